/*
 * Deploys one SOA resource bundle by passing its path to the composite manager's deployComposite,
 * after checking that the path exists, and records the outcome as steps on the context builder. In
 * report mode the manager is not called: a placeholder WLST connect step and a skipped deploy step
 * are recorded as successful.
 */
package oracle.opatch.opatchfafmw;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchsdk.OPatchFAStep;

/**
 * This class encapsulates the steps needed to deploy a SOA resource bundle to a running instance of WebLogic Server,
 * hosting a SOA-Infra application.
 * 
 */
final class DeploySOAResourceBundle implements Operation 
{

	@Override
	public void run(FMWContext context) 
	{
		SOACompositeManager scm = context.getDomain().getSOACompositeManager();
		// A composite must be on the context, since its path is read directly.
		SOAComposite sc = context.getSOAComposite();
 		String path = sc.getPath();
		String errorMsg = "";
		boolean report = OPatchEnv.isReport();
		
		// A missing path records a failed CHECK_PATH_EXISTS step and throws before any deploy step
		// is built.
		if (!Util.existFile(path)) {
			errorMsg = "Resource Bundle [" + path + "] does not exist";
			RuntimeException re = new RuntimeException(errorMsg);
			OPatchStepAdapter checkPath = new OPatchStepAdapter(OPatchFAStep.CHECK_PATH_EXISTS);
			checkPath.setStepDescription("Check if the path of the Resource Bundle exists");
			checkPath.setSuccess(false);
			checkPath.setErrorMessage(errorMsg);
			context.getContextBuilder().addExecutionStep(checkPath);
			Logger.loge(errorMsg);
			Logger.loge(re);
			throw re;
		}

        if (report) {        	
        	OPatchSOAStep connectPromptStep = new OPatchSOAStep(OPatchFAStep.SOA_WLST_SERVER_CONNECT);
        	connectPromptStep.setStepDescription("[Connects WLST to a WebLogic Server instance as online model, this step is need by following WLST commands but not done here]");
        	connectPromptStep.setSuccess(true);
        	context.getContextBuilder().addExecutionStep(connectPromptStep);
        }

		Logger.logi("[SOA RESOURCE BUNDLE] Deploying Resource Bundle ["
				+ path + "]");

		OPatchSOAStep deployRbStep = new OPatchSOAStep(OPatchFAStep.SOA_RB_DEPLOY);
		deployRbStep.setStepDescription("Deploy Resource Bundle");
		deployRbStep.setSarFile(path);
		try {
			
			if (!report) {
				// The bundle is deployed straight from its path, with no temp copy; the step is
				// marked successful once the call returns without throwing.
				scm.deployComposite(path,null);
			} else {
				deployRbStep.setStepDescription("Skip Deploy Resource Bundle");
			}
			deployRbStep.setSuccess(true);
			context.getContextBuilder().addExecutionStep(deployRbStep);
		} catch (Throwable t) {
            errorMsg = "Error in deploying SOA Resource Bundle.";
    	    if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
    	    {                       
    	        errorMsg += " Class \"" + t.getMessage() + 
    	                "\" is not found. Please check if runtime classpaths are properly set.";
    	    } 
    	    // Here the original throwable is kept as the cause, so its type and message stay
    	    // reachable from the rethrown exception.
    	    RuntimeException re = new RuntimeException(t);
			deployRbStep.setSuccess(false);
			deployRbStep.setErrorMessage(errorMsg);
			deployRbStep.setExceptionObject(re);

		
			Logger.loge(errorMsg);
			Logger.loge(re);

			throw re;

		}

	}

}
