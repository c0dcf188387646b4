/*
 * Prerequisite that runs the BIP undeploy for the context's BIP entries. It builds the relative
 * copy path list the same way as the deploy check. It then calls OpatchEntryPoint.undeploy with
 * the Oracle home and the exploded patch root. It records no step on the context builder. A
 * failing Exception is logged and rethrown as a RuntimeException whose message carries a "[BIP
 * PREREQ UNDEPLOY ERROR]" prefix.
 */
package oracle.opatch.opatchfafmw;

import java.nio.file.Path;
import java.util.Properties;

import oracle.as.biapps.patch.framework.opatch.OpatchEntryPoint;
import oracle.opatch.wrappers.WrapperFactory;

// BIP undeploy prereq
final class CheckBIPUndeploy implements Operation {
  @Override
  public void run(FMWContext c) {
    boolean isError = false;
    String oh = c.getOracleHome();
    String patchLoc = c.getPatchLocation();
    String patchID = c.getPatchID();
    // One slot per BIP entry; count below tracks how many were filled.
    String[] copyListRelativeToOracleHome = new String[c.getBIP().size()];
    String biHome = "";
    Logger.logi("[BIP] " + "BIP UnDeploy List to prereq: ");
    int count = 0;
    for (BIP bi : c.getBIP()) {
      copyListRelativeToOracleHome[count] = bi.getRelativePath();
      biHome = bi.getBIHome();
      Logger.logi(bi.toString());
      count++;
    }
    for (int i = 0; i < count; i++) {
      Logger.logi("Copy path relative to OH: " + copyListRelativeToOracleHome[i]);
    }
    // The three input values are logged only when debug logging is on, unlike the deploy check,
    // which always logs them.
    if (Logger.debug) {
      Logger.debug("[BIP] " + "Oracle home" + " " + ":" + " " + oh);
      Logger.debug("[BIP] " + "Patch archive root" + " " + ":" + " " + patchLoc);
      Logger.debug("[BIP] " + "Patch ID" + " " + ":" + " " + patchID);
    }

    Properties p = c.getInterviewProperties();
    if (p == null) {
      Logger.logi("[BIP] " +
                  "Since property object is null, there are no interview elements defined in automation.xml");
    }
    // Get root of Oracle Fusion Middleware Home
    Path oracleHome = WrapperFactory.getNioServiceWrapper().getPath(oh);
    // This is the top directory in the exploded patch archive directory
    Path explodedPatchArchiveRoot = WrapperFactory.getNioServiceWrapper().getPath(patchLoc);
    try {
      // The Oracle home, not a BI home, is the base directory passed to undeploy.
      OpatchEntryPoint.undeploy(oracleHome.toFile(), explodedPatchArchiveRoot.toFile(),
                                copyListRelativeToOracleHome, patchID, p);
    } catch (Exception e) {
      Logger.logi("[BIP PREREQ UNDEPLOY ERROR] " + e.getMessage());
      Logger.loge(e);
      isError = true;
      throw new RuntimeException("[BIP PREREQ UNDEPLOY ERROR] " + e.getMessage(), e);
    }
  }
}
