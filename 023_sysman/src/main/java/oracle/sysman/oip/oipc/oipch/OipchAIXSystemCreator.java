package oracle.sysman.oip.oipc.oipch;

/**
 * Creates the system of a AIX host with the generic data only (memory, environment, user,
 * network and cluster details); its own data (CPUs, swap, groups) is not read by this build.
 */
class OipchAIXSystemCreator extends OipchSystemCreator
{
  OipchAIXSystemCreator(int iPlatID)
  {
    super(iPlatID);
  }

  protected OipchSystem createSystem()
  {
    OipchSystem oSystem = new OipchSystem();
    updateMemoryInfo(oSystem);
    updateEnvVarsInfo(oSystem);
    // The user name comes from the user.name property of the JVM.
    updateUserAndGroup(oSystem, System.getProperty("user.name"));
    updateNetworkDetails(oSystem);
    updateClusterInfo(oSystem);
    return oSystem;
  }

  public OipchUser updateUserAndGroup(OipchSystem oSystem, String sUser)
  {
    // The group is left null because AIX groups are not read.
    OipchUser oUser = new OipchUser(sUser, null);
    oSystem.setUser(oUser);
    return oUser;
  }
}
