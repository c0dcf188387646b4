/*
 * Declares a machine in the topology that is also an SSH remote connection host. It holds the
 * homes installed on it and the credential used to reach it, and offers a remote check that may
 * throw OPatchAutoException.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.cie.remote.SshRemoteConnectionHost;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;

import java.io.Serializable;
import java.util.Set;

/** A host representation.
 */
public interface Host extends Serializable, SshRemoteConnectionHost {
  public Set<Home> getHomes();

  public void setHomes(final Set<Home> homes);

  public void addHome(final Home home);

  public Credential getCredential();

  public void setCredential(final Credential credential);

  public Set<Instance> getInstances();

  public boolean isRemote() throws OPatchAutoException;

  public Host getShallowCopy();

}
