/*
 * Opens a password-authenticated SSH session to the host from getHost(), storing the client and
 * session in the inherited _sshClient and _clientSession fields. connect returns early when
 * already connected; otherwise it builds a client that reads ~/.ssh/config and accepts only
 * servers listed in known hosts. It then optionally routes through an HTTP proxy, connects and
 * authenticates, wrapping any failure in RemoteConnectionException.
 */
package com.oracle.cie.remote;

import com.oracle.cie.common.util.StringUtil;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.DefaultConfigFileHostEntryResolver;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.future.CancelOption;
import org.eclipse.jgit.internal.transport.sshd.proxy.HttpClientConnector;

/**
 * SSH connection handler that authenticates with a password.
 */
public class SshConnectionHandlerImpl extends CommonSshConnectionHandlerImpl
{

    @Override
    public String getType()
    {
        return "ssh";
    }

    @Override
    public void connect() throws RemoteConnectionException
    {

        // Repeated calls keep the open session instead of creating another client.
        if (isConnected())
            return;

        RemoteConnectionHost hostInfo = getHost();
        String host = hostInfo.getHost();
        String user = hostInfo.getUsername();
        // A missing port takes the one ~/.ssh/config gives the host, else 22, the standard SSH
        // port. A missing proxy port falls back to 80.
        int port = hostInfo.getPort() == null ? 0 : hostInfo.getPort().intValue();
        String proxyHost = hostInfo.getProxyHost();
        int proxyPort = hostInfo.getProxyPort() == null ? 80 : hostInfo.getProxyPort().intValue();


        try {
            // Keep SSHD log output from reaching the parent handlers.
            Logger loggr = java.util.logging.Logger.getLogger("org.apache.sshd.common");
            loggr.setUseParentHandlers(false);

            _sshClient = SshClient.setUpDefaultClient();
            _sshClient.setHostConfigEntryResolver(DefaultConfigFileHostEntryResolver.INSTANCE);
            // Server keys missing from known hosts go to the reject-all verifier, so unknown hosts
            // fail to connect.
            _sshClient.setServerKeyVerifier(
                    new DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE, true));
            _sshClient.start();

            InetSocketAddress proxy = null;
            // Without a proxy host the client connects straight to host and port; for example, a
            // proxy host with no proxy port goes through proxyHost:80.
            if (!StringUtil.isNullOrEmpty(proxyHost, true)) {
                proxy = new InetSocketAddress(proxyHost, proxyPort);
                InetSocketAddress target = new InetSocketAddress(host, port);

                HttpClientConnector newproxy = new HttpClientConnector(proxy, target);

                _sshClient.setClientProxyConnector(newproxy);
            }

            // With a proxy, the client dials the proxy address and the connector tunnels to the
            // target. The wait lasts at most 7 seconds, and on timeout the attempt is cancelled
            // and verify throws.
            ConnectFuture future = (proxy == null ? _sshClient.connect(user, host, port) : _sshClient.connect(user, proxy))
                    .verify(7L, TimeUnit.SECONDS, CancelOption.CANCEL_ON_TIMEOUT);
            _clientSession = (ClientSession)future.getSession();

            // Setup the password for this session
            _clientSession.addPasswordIdentity(new String(hostInfo.getPassword()));


            // The verify method blocks until the client authentication is done
            _clientSession.auth().verify(11L, TimeUnit.SECONDS, CancelOption.CANCEL_ON_TIMEOUT);

        }
        catch (Exception e) {
            // Timeouts from either verify call also end up here, with the cause attached.
            throw new RemoteConnectionException("Failed to connect to remote host " + getHost(), e);
        }

    }
}
