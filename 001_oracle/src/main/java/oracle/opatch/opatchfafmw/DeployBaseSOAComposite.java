/*
 * Deploys one SOA composite archive through the domain's composite manager and records each stage
 * as a step on the context builder. Control runs in order: check that the archive exists, copy it
 * into a per-composite temp location, disable EDN event delivery, deploy the copy, then re-enable
 * EDN in the finally block. Each failing stage records a failed step, logs it and throws a
 * RuntimeException, and the outer catch rewraps whatever escapes. In report mode
 * (OPatchEnv.isReport) the manager is never called: the stages are recorded as successful with
 * "[Skip]" descriptions, after a placeholder WLST connect step.
 */
package oracle.opatch.opatchfafmw;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchfafmw.rb.RB;
import oracle.opatch.opatchsdk.OPatchFAStep;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * This class encapsulates the steps required to deploy the composite specified into a running
 * instance of a WLS Server hosting a SOA-Infra application.
 * 
 */
final class DeployBaseSOAComposite implements Operation 
{
    /**
     * Returns without recording any step when the context holds no composite. Every later exit
     * passes through the finally block, so an enable-EDN step is recorded after success and after
     * any failure, including the early path and copy failures that happen before EDN is disabled.
     */
    @Override
    public void run(FMWContext context) 
    {
        SOACompositeManager scm = null;
        OPatchStepAdapter prereqAdapter = null;
        boolean enableEDN = false;

        // Read once, so every stage and the finally block see the same mode for the whole run.
        boolean report = OPatchEnv.isReport();
     
        // Fetched before the null-composite check; its calls below all sit under the non-report
        // branches.
        scm = context.getDomain().getSOACompositeManager();
        
        SOAComposite composite = context.getSOAComposite();
        if (composite == null)
        	return;
        
        String name = composite.getName();
        String revision = composite.getRevision();
        String path = composite.getPath();
        
        // This will be the full composite DN that is used throughout. 
        String newCompositeDN = "default" + "/" + name + "!" + revision;

		// The DN built above has the form default/name!revision, so name Foo and revision 1.0 give
		// default/Foo!1.0; it appears only in log and error text.
		String errorMsg = "";

        OPatchSOAStep enableEdnStep = null;
        try
        {
    
            // A missing archive records a failed CHECK_PATH_EXISTS step carrying the exception,
            // then throws before anything is copied or EDN is touched.
            if ( !Util.existFile(path))
            {
                errorMsg = Logger.getString(
                                            RB.Entry.SOA_COMPOSITE_NOT_EXIST, 
                                            path, 
                                            name);
                RuntimeException re = new RuntimeException(errorMsg);
    
                OPatchStepAdapter existFileStep = new OPatchStepAdapter(OPatchFAStep.CHECK_PATH_EXISTS);
                existFileStep.setStepDescription("Check SOA Composite exists");
                existFileStep.setErrorMessage(errorMsg);
                existFileStep.setExceptionObject(re);
                existFileStep.setSuccess(false);
    
                context.getContextBuilder().addExecutionStep(existFileStep);
                Logger.loge(errorMsg);
    
                // Since the composite did not exist for this patchFile
                throw re;
            }
    
            Logger.logi("Path where the jar is taken is -> " + path);
            // Find the temp location for this composite.
            String tempLocation = Util.getTempLocation(context.getTempLocation(), name);
            // deployJar is the temp location, the platform file separator and the archive's file
            // name joined; a temp location of /t/Foo and a path of /p/sca_Foo.jar give
            // /t/Foo/sca_Foo.jar where the separator is a slash.
            String jarName = WrapperFactory.getNioServiceWrapper().getPath(path).getFileName().toString();
            String deployJar = new StringBuilder(tempLocation)
                            .append(System.getProperty("file.separator")).append(jarName)
                            .toString();
    
           // Delete the deployjar
            Util.deleteFile(deployJar);
    
            // Copy the SAR from the archive directory to a temporary location
            if (!Util.copyFile(path, deployJar)) {
                // If unable to copy from the archive location to the temp location
                errorMsg = "OPatch was not able to copy composite jar to the temporary location";
                // A copy failure is recorded as COPY_JAR_TO_TEMP_LOCATION and thrown before EDN is
                // disabled, so no deploy step follows.
                Logger.loge(errorMsg);
                RuntimeException re = new RuntimeException(errorMsg);
    
                OPatchStepAdapter copyFileStep = new OPatchStepAdapter(OPatchFAStep.COPY_JAR_TO_TEMP_LOCATION);
                copyFileStep.setStepDescription("Copy composite Jar to temporary location");
                copyFileStep.setSuccess(false);
                copyFileStep.setErrorMessage(errorMsg);
                copyFileStep.setExceptionObject(re);
    
                context.getContextBuilder().addExecutionStep(copyFileStep);
                throw re;
            }
    

            // Records the connection the later commands depend on, as a successful placeholder, so
            // the report lists it in order.
            if (report) {
                OPatchSOAStep connectPromptStep = new OPatchSOAStep(OPatchFAStep.SOA_WLST_SERVER_CONNECT);
                connectPromptStep.setStepDescription("[Connects WLST to a WebLogic Server instance as online model, this step is need by following WLST commands but not done here]");
                connectPromptStep.setSuccess(true);

                context.getContextBuilder().addExecutionStep(connectPromptStep);
            }

    
            // Disable EDN before deploying the SAR.
            Logger.logi("[SOA COMPOSITE] Disable EDN Events Delivery");
            OPatchSOAStep disableEdnEventsStep = new OPatchSOAStep(OPatchFAStep.SOA_DISABLE_EDN_EVENTS);
            disableEdnEventsStep.setStepDescription("Disable EDN Events Delivery");
    
            try {
            	// Only a real run calls the manager; in report mode the same step is recorded as a
            	// successful skip.
            	if (!report) {
                    scm.disableEDNEvents();
                    enableEDN = true;
            	} else {
            		disableEdnEventsStep.setStepDescription("[Skip] Disable EDN Events Delivery");
            	}
                disableEdnEventsStep.setSuccess(true);
                context.getContextBuilder().addExecutionStep(disableEdnEventsStep);
    
            } catch (Throwable t) {
                // A disable failure records the failed step, logs it and throws; the finally block
                // still attempts to enable EDN.
                errorMsg = "Error in Disable EDN Events Delivery.";
    	        if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
    	        {                       
    	            errorMsg += " Class \"" + t.getMessage() + 
    	                "\" is not found. Please check if runtime classpaths are properly set.";
    	        }
                disableEdnEventsStep.setSuccess(false);
                disableEdnEventsStep.setErrorMessage(errorMsg);
                // The new exception copies the message and stack trace but keeps no cause, so
                // callers see the original frames under a RuntimeException.
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                disableEdnEventsStep.setExceptionObject(re);
                context.getContextBuilder().addExecutionStep(disableEdnEventsStep);

                
                Logger.loge(errorMsg);
                Logger.loge(re);
                // mark flag to re-enable EDN
                enableEDN = true;
                throw re;
            }

    
            // Actual deployment of the SAR
            Logger.logi("[SOA COMPOSITE] Deploying Base SOA Composite [" + newCompositeDN + "]");
    
            OPatchSOAStep deployStep = new OPatchSOAStep(OPatchFAStep.SOA_DEPLOY_COMPOSITE);
            deployStep.setStepDescription("Deploy Composite");
            // The step names the temp copy, not the archive path, since the copy is what gets
            // deployed.
            deployStep.setSarFile(deployJar);
    
            try {
            	// unless in report mode, do deployment
            	if (!report) {
            		// If the deployment failed
            		if(!scm.deployComposite(deployJar,null)){
                        errorMsg = "OPatch was not able to deploy the composite [" + newCompositeDN + "]";
                        throw new Exception(errorMsg);
            		}
            	}
                deployStep.setSuccess(true);
                // After a real deployment a successful timeout-check step is added first, so the
                // recorded order is timeout check, then deploy.
                if (!report) {
	                OPatchStepAdapter timeoutStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_SERVER_REQUEST_RESPONSE);
	                timeoutStep.setStepDescription("Check for timeout related issues in SOA deployment requests");
	                timeoutStep.setSuccess(true);
	                context.getContextBuilder().addExecutionStep(timeoutStep);
                } else {
                	deployStep.setStepDescription("[Skip] Deploy Composite");
                }
                context.getContextBuilder().addExecutionStep(deployStep);
                
            } catch (SOATimeoutException t) {
                // A timeout records only a failed CHECK_SOA_SERVER_REQUEST_RESPONSE step; the
                // deploy step is not added. This catch must come before the Throwable catch, which
                // would otherwise take it.
                errorMsg = "Timeout occurred when deploying SOA composite [" + newCompositeDN + "]. No SOA artifact recovery will be initiated.";
                OPatchStepAdapter deployTimeOutStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_SERVER_REQUEST_RESPONSE);
                deployTimeOutStep.setStepDescription("Check for timeout related issues in SOA deployment requests");
                deployTimeOutStep.setSuccess(false);
                RuntimeException re = new RuntimeException(t);
                deployTimeOutStep.setExceptionObject(re);

                context.getContextBuilder().addExecutionStep(deployTimeOutStep);
    
                Logger.loge(errorMsg);
                Logger.loge(re);
                enableEDN = true;

                // Do not try and do any further postpatch actions as we do not know the deployment state of the Composite.
                throw re;
    
            } catch (Throwable t) {
                // Covers every other failure, including the false return above; a missing class
                // adds its name to the message.
                errorMsg = "Error in deploying SOA composite [" + newCompositeDN + "].";
    	        if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
    	        {                       
    	            errorMsg += " Class \"" + t.getMessage() + 
    	                "\" is not found. Please check if runtime classpaths are properly set.";
    	        }
                deployStep.setErrorMessage(errorMsg);
                deployStep.setSuccess(false);
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                deployStep.setExceptionObject(re);

    
                context.getContextBuilder().addExecutionStep(deployStep);
                Logger.loge(errorMsg);
                Logger.loge(re);
    
                enableEDN = true;
                throw re;
            }
        } catch (Throwable t1) {
            // Every exception leaving the try, whether already a RuntimeException or not, is
            // rewrapped with the same message and stack trace and no cause.
            RuntimeException re = new RuntimeException(t1.getMessage());
            re.setStackTrace(t1.getStackTrace());
            throw re;
        } finally {
            // Re-enable EDN after the deployment attempt
            enableEdnStep = new OPatchSOAStep(OPatchFAStep.SOA_ENABLE_EDN_EVENTS);
            // Runs after each exit past the null-composite return. If enabling throws, its
            // exception replaces any exception already leaving the try.
            enableEdnStep.setStepDescription("Enable EDN Events Delivery");
            try {
                Logger.logi("[SOA COMPOSITE] Enable EDN Events Delivery");
                
                if (!report) {
                	scm.enableEDNEvents();
                } else {
                	enableEdnStep.setStepDescription("[Skip] Enable EDN Events Delivery");
                }
                enableEdnStep.setSuccess(true);
                enableEDN = false; 
                context.getContextBuilder().addExecutionStep(enableEdnStep);
            } catch (Throwable t) {
                errorMsg = "Error in Enable EDN Events Delivery API.";
    	        if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
    	        {                       
    	            errorMsg += " Class \"" + t.getMessage() + 
    	                "\" is not found. Please check if runtime classpaths are properly set.";
    	        }
                
                enableEdnStep.setSuccess(false);
                enableEdnStep.setErrorMessage(errorMsg);
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                enableEdnStep.setExceptionObject(re);
                
                // A failed enable is recorded as a recovery step, not an execution step, and its
                // exception is thrown.
                context.getContextBuilder().addRecoveryStep(enableEdnStep);
                enableEDN = false;
                
                Logger.loge(errorMsg);
                Logger.loge(re);
                throw re;
            }
        }

    }

}
