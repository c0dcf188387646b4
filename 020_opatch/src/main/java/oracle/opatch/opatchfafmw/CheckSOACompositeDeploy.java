/*
 * Prerequisite for redeploying a revisioned SOA composite. It lists the deployed composites,
 * requires a base composite, and reads that base's default revision. When the default revision
 * appears in the list, it checks that the input revision is not yet deployed. It then copies the
 * composite jar to a temp area and runs a prerequisite single deploy, adding that step to the
 * context. When the default revision is absent, it drops the composite from the context and
 * records a failed step without throwing. A failed query records a failed prerequisite step and
 * rethrows it wrapped.
 */
package oracle.opatch.opatchfafmw;

import oracle.integration.platform.blocks.deploy.patch.PatchStatus;
import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchfafmw.rb.RB;
import oracle.opatch.opatchsdk.OPatchFAStep;
import oracle.opatch.wrappers.WrapperFactory;

final class CheckSOACompositeDeploy implements Operation {
  @Override
  public void run(FMWContext c) {

    SOACompositeManager scm = null;
    String list = "";
    OPatchStepAdapter prereqStep = null;
    // The manager fetched here is reused by every later check. If it cannot be reached, or the
    // listing fails, nothing further runs.
    try {
      scm = c.getDomain().getSOACompositeManager();
      list = Util.norm(scm.listDeployedComposites());
    } catch (Throwable t) {
      prereqStep = new OPatchStepAdapter(
        OPatchFAStep.GET_LIST_OF_SOA_COMPOSITES);
      prereqStep.setSuccess(false);
      prereqStep.setStepDescription(
        "Try to get list of deployed SOA Composites");
      String errorMsg = "OPatch was not able to get the list of deployed SOA Composites.";
      // A class-loading failure appends a classpath hint to the generic message; other causes keep
      // only the generic text.
      if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
          errorMsg = errorMsg + " " + "Class " + "\"" + t.getMessage() + "\"" +
            " is not found. Please check if runtime classpaths are properly set.";
      }
      prereqStep.setErrorMessage(errorMsg);
      RuntimeException re = new RuntimeException(t);
      prereqStep.setExceptionObject(re);
      c.getContextBuilder().setFailedPrereqStep(prereqStep);
      throw re;
    }

    // Shared by the catch blocks below; each one overwrites it before use.
    String errorMsg = "";
    String compositeDN = "";
    String newCompositeDN = "";
    String defaultRevision = "";

    if (Logger.debug) Logger.debug("Details of deployed SOA Composites\n" + list);
    SOAComposite sc = c.getSOAComposite();
    String name = sc.getName();
    String path = sc.getPath();
    String revision = sc.getRevision();

    // Base composite is supposed to be there and if not, fail
    try{
      // A missing base composite is thrown here on purpose, so it is reported through the same
      // failed-step path as a query error.
      if(!scm.isBaseCompositeDeployed(name)){
        throw new RuntimeException( "No Base composite is deployed for the composite \"" + name +"\"");
      }
      Logger.logi("Base composite for composite with name \"" + name + "\" is found");
    }catch(Throwable t){
       prereqStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_BASE_COMPOSITE_CONFIGURED);
       prereqStep.setSuccess(false);
       prereqStep.setStepDescription("Check if Base composite is configured");
       // check if the error is due to class not found
       if(t instanceof ClassNotFoundException || t instanceof java.lang.NoClassDefFoundError) {
         errorMsg = "Class \"" + t.getMessage() + "\" is not found. Please check if runtime classpaths are properly set.";
       } else {
         errorMsg = t.getMessage();
       }
       // getMessage() can be null, for example for an exception built without a message. In that
       // case the step keeps its failed state and exception object but gets no error text.
       if(errorMsg != null) {
         prereqStep.setErrorMessage( errorMsg );
       }
       RuntimeException re = new RuntimeException(t);
       prereqStep.setExceptionObject( re );
       c.getContextBuilder().setFailedPrereqStep( prereqStep );
       throw re; 

    }    

    try {
      defaultRevision = Util.norm(scm.getDefaultRevision(name));
    }catch (Throwable t) {
      prereqStep = new OPatchStepAdapter(OPatchFAStep.SOA_GET_DEFAULT_REVISION);
      prereqStep.setSuccess(false);
      // check if the error is due to class not found
      if(t instanceof ClassNotFoundException || t instanceof java.lang.NoClassDefFoundError) {
        errorMsg = "Class \"" + t.getMessage() + "\" is not found. Please check if runtime classpaths are properly set.";
      } else {
        errorMsg = t.getMessage();
      }
      prereqStep.setStepDescription("Get the default revision of the composite");
      RuntimeException re = new RuntimeException(t);
      if (errorMsg != null) {
        prereqStep.setErrorMessage(errorMsg);
      }
      // The step is stored before its exception object is attached; both happen before the throw,
      // so the caller sees the full step.
      c.getContextBuilder().setFailedPrereqStep(prereqStep);
      prereqStep.setExceptionObject(re);
      throw re;
    }
    
    // A plain substring search in the listing text. For name "Foo" and default revision "1.0", it
    // looks for "Foo[1.0]". An empty revision, or one not found, takes the else branch.
    if ( !"".equals(defaultRevision) && list.indexOf(name + "[" + defaultRevision + "]") != -1) {
      // Built from the input revision, not the default one, so "Foo" with revision "2.0" gives
      // "default/Foo!2.0".
      compositeDN = "default" + '/' + name + '!' + revision;

      try {
        Logger.logi("Check if the input revision of the composite is not deployed [" + compositeDN + "]");
        // fail if the given revision of the composite is deployed
        if (scm.isDeployed(compositeDN)) {
          throw new RuntimeException("The composite \"" + name + "\" with revision \"" + revision + "\" is already deployed. Current Operation cannot be performed.");
        }
        Logger.logi("Input revision of the composite is not deployed");
      } catch (Throwable t) {
        OPatchStepAdapter isDeployedStep = new OPatchStepAdapter(OPatchFAStep.CHECK_COMPOSITE_DEPLOYED);
        isDeployedStep.setStepDescription("Find if the composite revision is not deployed");
        isDeployedStep.setSuccess(false);
        // check if the error is due to class not found
        if(t instanceof ClassNotFoundException || t instanceof java.lang.NoClassDefFoundError) {
          errorMsg = "Class \"" + t.getMessage() + "\" is not found. Please check if runtime classpaths are properly set.";
        } else {
          errorMsg = t.getMessage();
        }
        if(errorMsg != null) {
          isDeployedStep.setErrorMessage(errorMsg);
        }
        RuntimeException re = new RuntimeException(t);
        isDeployedStep.setExceptionObject(re);
        c.getContextBuilder().setFailedPrereqStep(isDeployedStep);
        throw re;
      }
      
     // Records the failed step and logs the error but does not return, so the checks below still
     // run.
     if (c.getSOAComposite() != null && c.getTempLocation() == null) {
        prereqStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_TEMP_LOCATION);
        prereqStep.setSuccess(false);
        prereqStep.setStepDescription("Check if temp location is accessible");
        prereqStep.setErrorMessage("Temp location not specified or doesn't have the read/write permissions");
        c.getContextBuilder().setFailedPrereqStep(prereqStep);
        Logger.error(RB.Entry.TEMP_LOCATION_NOT_AVAILABLE);
      } 
      // check if path is good too
      if (!Util.existFile(path)) {
        errorMsg = Logger.getString(RB.Entry.SOA_COMPOSITE_NOT_EXIST, path, name);
        Logger.loge(errorMsg);
        RuntimeException re = new RuntimeException(errorMsg);
        throw re;
      }

      try {
	        // Per-composite temp directory derived from the context's temp location and the
	        // composite name.
	        String tempLocation  = Util.getTempLocation(c.getTempLocation(), name);
		Logger.logi("Temporary Location used to store jars generated in SOA Composite Prerequisite checks -> [" + tempLocation + "]" );
        // Common prefix for the scratch files. With temp location "/tmp/t", name "Foo" and default
        // revision "1.0" on a "/" separator, it is "/tmp/t/sca_Foo_rev1.0-", so the composite file
        // becomes "/tmp/t/sca_Foo_rev1.0-composite.jar".
        String s = new StringBuilder(tempLocation).
            append(System.getProperty("file.separator")).append("sca_").
            append(name).append("_rev").append(defaultRevision).
            append("-").toString();

        String composite = s + "composite.jar";
        String customization = s + "customization.jar";
        String property = s + "property.jar";
        String runtime = s + "runtime.jar";
        String plan = s + "configplan.xml";
        String log = s + "mergelog.xml";
        String result = s + "result.jar";

        // Removes any files left under these seven names by an earlier run for the same name and
        // revision.
        Util.deleteFile(composite);
        Util.deleteFile(customization);
        Util.deleteFile(property);
        Util.deleteFile(runtime);
        Util.deleteFile(plan);
        Util.deleteFile(log);
        Util.deleteFile(result);
        
        Logger.logi( "Path where the jar is taken is -> " + path );
        String jarName = WrapperFactory.getNioServiceWrapper().getPath(path).getFileName().toString();
        // Uses the context's temp location directly, not the per-composite one above. For example
        // "/tmp/s" and a source path ending in "Foo.jar" give "/tmp/s/Foo.jar".
        String jarWithPlan = new StringBuilder( c.getTempLocation() ).append(
            System.getProperty("file.separator")).append(jarName).toString();
        Util.deleteFile( jarWithPlan );
        // Any earlier copy at that spot was deleted just above, so a false result means this copy
        // itself failed, and the operation stops.
        boolean isCopied = Util.copyFile(path, jarWithPlan);
        if (!isCopied) {
          errorMsg =
              "OPatch was not able to copy the 'jar with plan' to temporary scratch area";
          Logger.loge(errorMsg);
          RuntimeException re = new RuntimeException( errorMsg );
          throw re;
        }
        
        
        OPatchSOAStep singleDeployStep =
            new OPatchSOAStep(OPatchFAStep.SOA_SINGLE_DEPLOY);
        singleDeployStep.setSarFile(jarWithPlan);

        // detect configplan=none option is needed or not
        boolean noneConfigPlan = c.isNoneConfigPlan();
        if (noneConfigPlan) {
          Logger.logi("CheckSOACompositeDeploy OPatch uses configplan=\"none\" for composite deployment");
        }
        else{
          Logger.logi("CheckSOACompositeDeploy OPatch uses config plan from base composite for deployment");
        }

          // In report mode the deploy prerequisite is not run, and the step is marked successful
          // with a "[skip]" description.
          boolean report = OPatchEnv.isReport();
          if (!report ) {
              singleDeployStep.setStepDescription(
                      "  CheckSOACompositeDeploy composite deployment with single coarse api");

              PatchStatus status = scm.prereqSingleDeploy(jarWithPlan, noneConfigPlan);
              // The status is stored on the context whatever its outcome.
              c.getContextBuilder().setSOAOpResult(status);
              Logger.logi("Summary of the execution Steps:");
              Logger.logi(status.getStepInfoSummary());
              // Only patchSuccess and validateSuccess count as a pass. Any other state marks the
              // step failed and stores it as the failed prerequisite, without throwing.
              if (status.getState() != PatchStatus.PATCH_STATE.patchSuccess 
                       && status.getState() != PatchStatus.PATCH_STATE.validateSuccess) {
                  Logger.logi("CheckSOACompositeDeploy failed");
                  singleDeployStep.setSuccess(false);
                  singleDeployStep.setErrorMessage("CheckSOACompositeDeploy Composite validation failed. "+status.getStepInfoSummary());
                  c.getContextBuilder().setFailedPrereqStep(singleDeployStep);
              } else {
                 Logger.logi("CheckSOACompositeDeploy succeeded."); 
                 singleDeployStep.setSuccess(true);
              }
          } else {
               singleDeployStep.setStepDescription(
                  "[skip] CheckSOACompositeDeploy  composite deployment with single coarse api");
               singleDeployStep.setSuccess(true);
          }
          // Added in every branch, so the step appears among the execution steps whether it
          // passed, failed or was skipped.
          c.getContextBuilder().addExecutionStep(singleDeployStep);
      } catch (Exception e) {
        Logger.loge( e );
        RuntimeException re = new RuntimeException( e );
        throw re;
      }      
    } else {
      Logger.warn( RB.Entry.DEPLOY_SOA_COMPOSITES_NOT_CONFIGURED, name );
      // Removes the composite from the context. The method then records a failed step and returns
      // normally instead of throwing.
      c.clearSOAComposite();

      prereqStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_BASE_COMPOSITE_CONFIGURED);
      prereqStep.setSuccess(false);
      prereqStep.setStepDescription("Check if base SOA Composite is configured");
      prereqStep.setErrorMessage("SOA Composite is not configured. Composite will not be redeployed during deployment operation.");
      c.getContextBuilder().setFailedPrereqStep(prereqStep);
    }
  }
}
