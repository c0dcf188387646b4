package oracle.opatch.opatchfafmw;

import oracle.opatch.opatchsdk.OPatchFAStep;

/*
 * This operation attempts to determine if there is a base composite deployed with name same as the revisioned composite name.
 */
final class CheckBaseSOACompositeDeploy implements Operation {
  @Override
  public void run(FMWContext c) {

    SOACompositeManager scm = null;
    OPatchStepAdapter prereqStep = null;
    scm = c.getDomain().getSOACompositeManager();
    SOAComposite composite = c.getSOAComposite();

    String name = composite.getName();
    String revision = composite.getRevision();
    String errorMsg = "";
    // Composite DN has the form "default/<name>!<revision>", e.g. "default/Foo!2.0".
    String compositeDN = "default" + "/" + name + "!" + revision;

    try {
      // fail if given revision of the composite is deployed
      boolean deployed = scm.isDeployed(compositeDN);
      if (deployed) {
        throw new RuntimeException("The composite \"" + name + "\" with revision \"" + revision + "\" is already deployed. Current Operation cannot be performed.");
      }
      Logger.logi("Input revision of the composite is not deployed");
    } catch (Throwable t) {
      OPatchStepAdapter isDeployedStep =
        new OPatchStepAdapter(OPatchFAStep.CHECK_COMPOSITE_DEPLOYED);
      isDeployedStep.setStepDescription("Find if the composite revision is not deployed");
      isDeployedStep.setSuccess(false);
      // check if the error is due to class not found
      if(t instanceof ClassNotFoundException || t instanceof java.lang.NoClassDefFoundError) {
        errorMsg = "Class \"" + t.getMessage() + "\" is not found. Please check if runtime classpaths are properly set.";
      } else {
        errorMsg = t.getMessage();
      }
      // A Throwable with no message leaves the step's error message unset.
      if(errorMsg != null) {
        isDeployedStep.setErrorMessage(errorMsg);
      }
      RuntimeException re = new RuntimeException(t);
      isDeployedStep.setExceptionObject(re);
      c.getContextBuilder().setFailedPrereqStep(isDeployedStep);
      throw re;
    }

    // Determine if any version of the base composite is deployed. If so, then fail,
    // else pass.
    try{
      // Second check: no version of the base composite may be deployed; it runs only when the
      // first check passed.
      if(scm.isBaseCompositeDeployed(name)){
        throw new RuntimeException( "Version of the composite " + "\"" + name + "\"" + " is already deployed." + " Current Operation cannot be executed.");
      }
      Logger.logi("No Version of the composite " + "\"" + name + "\"" + "is deployed");   
    }catch(Throwable t){
       prereqStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_BASE_COMPOSITE_NOT_CONFIGURED);
       prereqStep.setSuccess(false);
       prereqStep.setStepDescription("Check if base composite is not configured");
       // check if the error is due to class not found
       if(t instanceof ClassNotFoundException || t instanceof java.lang.NoClassDefFoundError) {
         errorMsg = "Class \"" + t.getMessage() + "\" is not found. Please check if runtime classpaths are properly set.";
       } else {
         errorMsg = t.getMessage();
       }
       if(errorMsg != null) {
         prereqStep.setErrorMessage( errorMsg );
       }
       RuntimeException re = new RuntimeException(t);
       prereqStep.setExceptionObject( re );
       c.getContextBuilder().setFailedPrereqStep( prereqStep );
       throw re; 

    }    
  }
}
