package com.oracle.cie.remote;

import com.oracle.cie.common.util.StringUtil;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.DefaultConfigFileHostEntryResolver;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.future.CancelOption;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.eclipse.jgit.internal.transport.sshd.proxy.HttpClientConnector;

/**
 * SSH connection handler that authenticates with a private key file.
 */
public class SshUserEquivalenceConnHandlerImpl extends CommonSshConnectionHandlerImpl {
    private static final Logger _logger = Logger.getLogger(SshUserEquivalenceConnHandlerImpl.class.getName());

    @Override
    public String getType() {
        return "sshuserequivalence";
    }

    @Override
    public void connect() throws RemoteConnectionException {

        if (isConnected())
            return;

        // This cast requires an SshRemoteConnectionHost. Any other host type throws here, and the
        // catch below wraps that failure.
        SshRemoteConnectionHost hostInfo = (SshRemoteConnectionHost) getHost();


        try {
            // Keep SSHD log output from reaching the parent handlers.
            Logger loggr = java.util.logging.Logger.getLogger("org.apache.sshd.common");
            loggr.setUseParentHandlers(false);

            _sshClient = SshClient.setUpDefaultClient();
            // Unknown hosts are rejected, the same as in the password handler, so the target must
            // already appear in known_hosts.
            _sshClient.setServerKeyVerifier(
                    new DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE, true));


            // Only the single key file at the configured location is offered. It is registered
            // before start so that authentication can use it. Without one (the user equivalence
            // of a cluster's nodes) the keys and per-host settings of the user's ~/.ssh are used.
            boolean userKeys = StringUtil.isNullOrEmpty(hostInfo.getSSHPrivateKeyLocation());
            if (userKeys) {
                _sshClient.setHostConfigEntryResolver(DefaultConfigFileHostEntryResolver.INSTANCE);
                List<Path> keys = new ArrayList<Path>();
                for (String name : new String[] { "id_ecdsa", "id_ed25519", "id_rsa" }) {
                    Path key = PublicKeyEntry.getDefaultKeysFolderPath().resolve(name);
                    if (Files.isRegularFile(key)) {
                        keys.add(key);
                    }
                }
                _sshClient.setKeyIdentityProvider(new FileKeyPairProvider(keys));
            } else {
                FileKeyPairProvider fileKeyPairProvider =
                        new FileKeyPairProvider(Arrays.asList(Paths.get(hostInfo.getSSHPrivateKeyLocation())));
                _sshClient.setKeyIdentityProvider(fileKeyPairProvider);
            }


            String userName = hostInfo.getUsername();
            // A null or empty user name falls back to the account running this JVM. The chosen
            // name is logged so the fallback is visible.
            if (StringUtil.isNullOrEmpty(userName)) {
                userName = System.getProperty("user.name");
                _logger.info("Using default user i.e. user.name=" + userName + " for connection.");
            }
            String host = hostInfo.getHost();
            // The defaults match the password handler: port 22 for SSH and port 80 for the proxy.
            // With the user's keys, port 0 takes the one ~/.ssh/config gives the host, else 22.
            int port = hostInfo.getPort() != null ? hostInfo.getPort() : userKeys ? 0 : 22;
            String proxyHost = hostInfo.getProxyHost();
            int proxyPort = hostInfo.getProxyPort() == null ? 80 : hostInfo.getProxyPort();

            // The proxy connector is attached only when a proxy host is supplied. Otherwise the
            // client connects directly to the target.
            InetSocketAddress proxy = null;
            if (!StringUtil.isNullOrEmpty(proxyHost, true)) {
                proxy = new InetSocketAddress(hostInfo.getProxyHost(), proxyPort);
                InetSocketAddress target = new InetSocketAddress(host, port);


                HttpClientConnector newproxy = new HttpClientConnector(proxy, target);

                _sshClient.setClientProxyConnector(newproxy);

            }

            _sshClient.start();
            ConnectFuture future = proxy == null
                    ? _sshClient.connect(userName, host, port).verify(7L, TimeUnit.SECONDS, CancelOption.CANCEL_ON_TIMEOUT)
                    : _sshClient.connect(userName, proxy).verify(7L, TimeUnit.SECONDS, CancelOption.CANCEL_ON_TIMEOUT);
            _clientSession = (ClientSession) future.getSession();

            // The verify method blocks until the client authentication is done
            _clientSession.auth().verify(11L, TimeUnit.SECONDS, CancelOption.CANCEL_ON_TIMEOUT);

        } catch (Exception e) {
            throw new RemoteConnectionException("Failed to connect to remote host " + getHost(), e);
        }
    }

}
