/*
 * Deploys the BIP content listed on the context. It gathers a copy path and a BI home from each
 * BIP entry, logs the inputs, and calls OpatchEntryPoint.deploy with the BI home and the exploded
 * patch root. One BIP_DEPLOY execution step records the result. On success it is added after the
 * try block. On failure it is marked failed, added in the catch, and the cause is rethrown
 * wrapped. Either way, the step is added exactly once.
 */
package oracle.opatch.opatchfafmw;

import java.nio.file.Path;
import java.util.Properties;

import oracle.as.biapps.patch.framework.opatch.OpatchEntryPoint;
import oracle.opatch.opatchsdk.OPatchFAStep;
import oracle.opatch.wrappers.WrapperFactory;

// BIP deploy
final class DeployBIP implements Operation {
  @Override
  public void run(FMWContext c) {
    String oh = c.getOracleHome();
    String patchLoc = c.getPatchLocation();
    String patchID = c.getPatchID();
    String errorMsg = "";

    // One slot per BIP entry, filled in list order by the loop below.
    String[] copyListRelativeToOracleHome = new String[c.getBIP().size()];
    String biHome = "";

    Logger.logi("[BIP] " + "BIP Deploy List: ");

    int count = 0;
	for (BIP bi : c.getBIP()) {
      copyListRelativeToOracleHome[count] = bi.getRelativePath();
      // Reassigned each pass, so the last entry's BI home is the base passed to deploy.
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

    OPatchStepAdapter bipDeployStep = null;
    // Created before the call so that both the success and the failure paths record the same step.
    bipDeployStep = new OPatchStepAdapter(OPatchFAStep.BIP_DEPLOY);
    bipDeployStep.setStepDescription( "Deploy BIP" );

    try {
      OpatchEntryPoint.deploy(biHomeObj.toFile(), explodedPatchArchiveRoot.toFile(),
                                copyListRelativeToOracleHome, patchID, p);
      bipDeployStep.setSuccess(true);
    } catch (Throwable t) {
      errorMsg = "Error in deploying BIP. ";
      // Only class-loading failures add detail. Other causes leave the fixed text, and their
      // message travels only in the exception object.
      if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
        errorMsg = errorMsg + " " + "Class " + "\"" + t.getMessage() + "\"" +
                   " is not found. Please check if runtime classpaths are properly set.";
      RuntimeException re = new RuntimeException( t );
      bipDeployStep.setSuccess(false);
      bipDeployStep.setErrorMessage(errorMsg);
      bipDeployStep.setExceptionObject(re );
      // Added here because the throw below skips the add after the try block.
      c.getContextBuilder().addExecutionStep(bipDeployStep);
      Logger.logi("[BIP DEPLOY ERROR] " + re.getMessage());
      Logger.loge(re);
      throw re;
    }
    // Reached only on success; the step was already marked successful inside the try.
    c.getContextBuilder().addExecutionStep(bipDeployStep);
  }
}
