/*
 * Prerequisite that asks the BIP framework whether a deploy can go ahead. It gathers a copy path
 * and a BI home from each BIP entry on the context and logs the inputs. It then calls
 * OpatchEntryPoint.checkDeploymentCanProceed with the BI home and the exploded patch root. Any
 * Throwable from that call is recorded as a failed CHECK_BIP_DEPLOYMENT_CAN_PROCEED prerequisite
 * step on the context builder, then rethrown wrapped in a RuntimeException.
 */
package oracle.opatch.opatchfafmw;

import java.nio.file.Path;
import java.util.Properties;

import oracle.as.biapps.patch.framework.opatch.OpatchEntryPoint;
import oracle.opatch.opatchsdk.OPatchFAStep;
import oracle.opatch.wrappers.WrapperFactory;

// checking if BIP deploy is allowed
final class CheckBIPDeploy implements Operation {
  @Override
  public void run(FMWContext c) {
    String oh = c.getOracleHome();
    String patchLoc = c.getPatchLocation();
    String patchID = c.getPatchID();

    // Sized to the BIP list, and count fills it in order, so the array holds exactly one relative
    // path per entry.
    String[] copyListRelativeToOracleHome = new String[c.getBIP().size()];
    String biHome = "";

    Logger.logi("[BIP] " + "BIP Deploy List to prereq: ");

    int count = 0;
	for (BIP bi : c.getBIP()) {
      copyListRelativeToOracleHome[count] = bi.getRelativePath();
      // Overwritten on every pass, so the home of the last entry is the one used. With no entries
      // it stays empty.
      biHome = bi.getBIHome();
      Logger.logi(bi.toString());
      count++;
    }

    for (int i = 0; i < count; i++) {
      Logger.logi("Copy path relative to OH: " + copyListRelativeToOracleHome[i]);
    }

    Logger.logi("[BIP] " + "Oracle home" + " " + ":" + " " + oh);
    Logger.logi("[BIP] " + "Patch archive root" + " " + ":" + " " + patchLoc);
    Logger.logi("[BIP] " + "Patch ID" + " " + ":" + " " + patchID);

    Properties p = c.getInterviewProperties();
    if (p == null) {
      Logger.logi("[BIP] " +
                  "Since property object is null, there are no interview elements defined in automation.xml");
    }

    // Get root of Oracle Fusion Middleware Home
    Path oracleHome = WrapperFactory.getNioServiceWrapper().getPath(oh);

    // This is the top directory in the exploded patch archive directory
    Path explodedPatchArchiveRoot = WrapperFactory.getNioServiceWrapper().getPath(patchLoc);

    // This is the BIP HOME
    Path biHomeObj = WrapperFactory.getNioServiceWrapper().getPath(biHome);

    try {
      // The BI home, not the Oracle home, is passed as the base directory for this check.
      OpatchEntryPoint.checkDeploymentCanProceed(biHomeObj.toFile(), explodedPatchArchiveRoot.toFile(),
                                                 copyListRelativeToOracleHome, patchID, p);
    } catch (Throwable t) {
      String errorMsg = "";
      // Class-loading failures get a classpath hint; other throwables add nothing beyond the
      // wrapped message.
      if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
        errorMsg = "Class \"" + t.getMessage() +
                   "\" is not found. Please check if runtime classpaths are properly set.";

      Logger.logi("[BIP DEPLOY PREREQ ERROR] " + t.getMessage());
      OPatchStepAdapter prereqStep =
        new OPatchStepAdapter(OPatchFAStep.CHECK_BIP_DEPLOYMENT_CAN_PROCEED);
      RuntimeException re = new RuntimeException(t);
      prereqStep.setSuccess(false);
      prereqStep.setStepDescription("Prereq to check if BIP deploy can be done.");
      // RuntimeException(t) takes t.toString() as its message, so a ClassNotFoundException "x.Y"
      // gives "java.lang.ClassNotFoundException: x.Y" followed by the hint.
      prereqStep.setErrorMessage(re.getMessage() + errorMsg);
      prereqStep.setExceptionObject(re);
      // The failed step is stored on the context before the throw, so the caller can report which
      // prerequisite failed.
      c.getContextBuilder().setFailedPrereqStep(prereqStep);
      Logger.loge(re);
      throw re;
    }
  }
}
