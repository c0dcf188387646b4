/*
 * Keeps one process-wide map from host to connected handler. A handler is built on the first
 * request for a host, with a class chosen by the host's connection type. It is connected, cached
 * and then reused for equal hosts. closeAll closes the handlers in creation order and empties the
 * map, so later requests connect afresh.
 */
package com.oracle.cie.remote;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out one open connection handler per host, of the type the host asks for, and closes
 * them all at the end.
 */
public class RemoteConnectionManager
{
    private static final RemoteConnectionManager _instance = new RemoteConnectionManager();

    private final Map<RemoteConnectionHost, RemoteConnectionHandler> _handlers = new LinkedHashMap<RemoteConnectionHost, RemoteConnectionHandler>();

    public static RemoteConnectionManager getRemoteConnectionManager()
    {
        return _instance;
    }

    public synchronized RemoteConnectionHandler getRemoteConnectionHandler(RemoteConnectionHost host) throws RemoteConnectionException
    {
        RemoteConnectionHandler handler = _handlers.get(host);
        if (handler == null)
        {
            String type = host.getRemoteConnectionType();
            // For example, a type of null or "ssh" gives the SSH handler, and
            // "linuxclisshuserequivalence" gives the user-equivalence handler.
            if (type == null || type.equals("ssh"))
            {
                handler = new SshConnectionHandlerImpl();
            }
            else if (type.equals("sshuserequivalence") || type.equals("linuxclisshuserequivalence"))
            {
                handler = new SshUserEquivalenceConnHandlerImpl();
            }
            else
            {
                throw new RemoteConnectionException("Unsupported remote connection type " + type + " for host " + host.getHost());
            }
            handler.setHost(host);
            // When connect throws, nothing is cached, so the next request for the host tries
            // again.
            handler.connect();
            _handlers.put(host, handler);
        }
        return handler;
    }

    public static void closeAll()
    {
        _instance.close();
    }

    private synchronized void close()
    {
        for (RemoteConnectionHandler handler : _handlers.values())
        {
            handler.close();
        }
        _handlers.clear();
    }
}
