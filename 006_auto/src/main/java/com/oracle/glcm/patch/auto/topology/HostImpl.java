package com.oracle.glcm.patch.auto.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A host by name and port; the account to reach it with is its credential. Equality uses the
 * name (ignoring case) and the port only.
 */
public class HostImpl implements Host {
  private String _host;
  private Integer _port;
  private Credential _credential;
  private String _remoteConnectionType;
  private List<Home> _homes = new ArrayList<Home>();
  /**
   * Cache of isRemote; transient, so a deserialized copy works it out again.
   */
  private transient Boolean _remote;
  private String _patchLocation;

  public String getHost() {
    return _host;
  }

  public void setHost(final String host) {
    _host = host;
    // A new name clears the cached answer of isRemote.
    _remote = null;
  }

  /** Where the patch is put on this host (its copy on a remote host). */
  public String getPatchLocation() {
    return _patchLocation;
  }

  public void setPatchLocation(final String patchLocation) {
    _patchLocation = patchLocation;
  }

  public Integer getPort() {
    return _port;
  }

  public void setPort(final Integer port) {
    _port = port;
  }

  public Credential getCredential() {
    return _credential;
  }

  public void setCredential(final Credential credential) {
    _credential = credential;
  }

  public String getUsername() {
    return _credential != null ? _credential.getUsername() : null;
  }

  public char[] getPassword() throws RemoteConnectionException {
    try {
      return _credential != null ? _credential.getPassword() : null;
    } catch (OPatchAutoException e) {
      throw new RemoteConnectionException("Failed to read the password for host " + _host, e);
    }
  }

  public String getSSHPrivateKeyLocation() {
    return _credential != null ? _credential.getAccessKeyLocation() : null;
  }

  public String getProxyHost() {
    return null;
  }

  public Integer getProxyPort() {
    return null;
  }

  public String getFileTransferType() {
    return null;
  }

  public String getRemoteConnectionType() {
    return _remoteConnectionType;
  }

  public void setRemoteConnectionType(final String remoteConnectionType) {
    _remoteConnectionType = remoteConnectionType;
  }

  public Set<Home> getHomes() {
    // A copy: adding or removing here does not change the host's homes.
    return new LinkedHashSet<Home>(_homes);
  }

  public void setHomes(final Set<Home> homes) {
    _homes.clear();
    if (homes != null) {
      for (Home home : homes) {
        addHome(home);
      }
    }
  }

  public void addHome(final Home home) {
    // Null and homes equal to one already held are ignored.
    if (home != null && !_homes.contains(home)) {
      _homes.add(home);
    }
  }

  public Set<Instance> getInstances() {
    Set<Instance> instances = new LinkedHashSet<Instance>();
    for (Home home : _homes) {
      // Instances equal across homes appear once.
      instances.addAll(home.getInstances());
    }
    return instances;
  }

  /**
   * A host is local when it is named as this host is (its name, its canonical name, localhost)
   * or given by an address of this machine (loopback or one of its interfaces); a blank name is
   * local. Any other name is remote, even a second name of this machine.
   */
  public boolean isRemote() throws OPatchAutoException {
    if (_remote == null) {
      boolean remote = false;
      // A blank name, the name of this OPatchAuto host or localhost, compared ignoring case, is
      // local without any lookup.
      if (!StringUtil.isNullOrEmpty(_host, true) && !_host.equalsIgnoreCase(OPatchAutoHelper.getOPatchAutoHost())
          && !_host.equalsIgnoreCase("localhost")) {
        try {
          // This asks the resolver for the local host; a failure throws 68039.
          remote = !_host.equalsIgnoreCase(InetAddress.getLocalHost().getCanonicalHostName());
          // an address literal (IPv4 digits and dots, or IPv6 with colons) is not looked up
          if (remote && (_host.indexOf(':') >= 0 || _host.matches("[0-9.]+"))) {
            InetAddress address = InetAddress.getByName(_host);
            // Local when the address is loopback, a wildcard, or bound to an interface of this
            // machine. A name like "host1" is never looked up here and stays remote.
            remote = !(address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null);
          }
        } catch (UnknownHostException | SocketException e) {
          throw new OPatchAutoException("68039", e, _host);
        }
      }
      // Cached, including the answer for a blank name.
      _remote = remote;
    }
    return _remote;
  }

  /**
   * The copy has no homes; the caller attaches them again.
   */
  public Host getShallowCopy() {
    // The credential object is shared, not copied; the cached isRemote is not carried over.
    HostImpl host = new HostImpl();
    host._host = _host;
    host._port = _port;
    host._credential = _credential;
    host._remoteConnectionType = _remoteConnectionType;
    return host;
  }

  @Override
  public String toString() {
    String username = getUsername();
    // E.g. "user@host1:22", or just "host1" with no user and port.
    return (username != null ? username + "@" : "") + _host + (_port != null ? ":" + _port : "");
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof HostImpl)) {
      return false;
    }
    HostImpl that = (HostImpl) o;
    // Credential, connection type, homes and patch location take no part; "Host1" and "host1" on
    // the same port are equal.
    return (_host != null ? _host.equalsIgnoreCase(that._host) : that._host == null)
        && (_port != null ? _port.equals(that._port) : that._port == null);
  }

  @Override
  public int hashCode() {
    // Lowercased to match the case-insensitive equals.
    int result = _host != null ? _host.toLowerCase().hashCode() : 0;
    return 31 * result + (_port != null ? _port.hashCode() : 0);
  }
}
