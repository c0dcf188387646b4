package oracle.opatch.opatchfafmw;

import oracle.opatch.opatchfafmw.rb.RB;
import oracle.opatch.opatchsdk.OPatchFAStep;

/**
 * This class encapsulates the steps to check if the SOA Server instance
 * is ready to accept requests to deploy/redeploy/undeploy any SOA composites.
 * This is a prereq check.
 * 
 */
final class CheckSOAServer implements Operation 
{

	/**
	 * This method runs through a list of steps as required for Checking SOAServer availability.
	 * 
	 * @param context The context of the Patching session.
	 */
	@Override
	public void run(FMWContext context) 
	{
		// A missing composite manager records a failed prereq step and then throws with that
		// message, without running the readiness check below.
		OPatchStepAdapter prereqStep = null;
		SOACompositeManager scm = null;

		try
		{	
			scm = context.getDomain().getSOACompositeManager();
			if (scm == null) {
				prereqStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_SERVER_AVAILABLE);
				prereqStep.setSuccess(false);
				prereqStep.setStepDescription("Check if SOA Server is available");
				prereqStep.setErrorMessage( Logger.getString(RB.Entry.SOA_SERVER_NOT_FOUND));
				context.getContextBuilder().setFailedPrereqStep(prereqStep);
				Logger.error(RB.Entry.SOA_SERVER_NOT_FOUND);
			}
		}
		catch (Throwable e)
		{
		    // Missing-class errors get a classpath hint because the SOA client classes are loaded
		    // at runtime and may be absent from the classpath.
		    String errorMsg = "Error in connecting to SOA Server.";
		    if (e instanceof  ClassNotFoundException || e instanceof NoClassDefFoundError)
		    {
		    	errorMsg += " Class \"" + e.getMessage() +
			        "\" is not found. Please check if runtime classpaths are properly set.";
		    }
			
    	    prereqStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_SERVER_AVAILABLE);
    	    prereqStep.setSuccess(false);
    	    prereqStep.setStepDescription("Check if SOA Server is available");
    	    prereqStep.setErrorMessage( errorMsg );
    	    // The recorded step keeps the original throwable as the cause, while the rethrown
    	    // exception below copies only its message and stack trace.
    	    prereqStep.setExceptionObject( new RuntimeException(e) );
    	    context.getContextBuilder().setFailedPrereqStep(prereqStep);
			
			// Rethrowing as a RuntimeException lets checked throwables leave run(), which declares
			// no exceptions.
			RuntimeException re = new RuntimeException(e.getMessage());
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
		if (scm == null) {
			throw new RuntimeException(Logger.getString(RB.Entry.SOA_SERVER_NOT_FOUND));
		}

		// Now that we have a composite manager, we check its state
		// for deployability.
		try
		{
            // A not-ready platform is recorded as a failed prereq but does not throw, so the
            // caller has to inspect the prereq result.
            if (!scm.isSOAPlatformReady()) {
                prereqStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_SERVER_STATUS_READY);
                prereqStep.setSuccess(false);
                prereqStep.setStepDescription("Check if soa-infra is ready to accept requests");
                prereqStep.setErrorMessage("SOA Server/soa-infra is not ready to accept requests.");
                context.getContextBuilder().setFailedPrereqStep(prereqStep);
                Logger.error(RB.Entry.SOA_SERVER_NOT_READY);
            }
			else {
				Logger.logi("The soa-infra application is ready to accept deployment requests.");
			}
		}
		catch (Throwable t)
		{
		    // This catch receives any failure raised by the SOA API call above.
		    String errorMsg = "Error in executing SOA API while checking if soa-infra is ready to accept requests.";
		    if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
		    {
		        errorMsg += " Class \"" + t.getMessage() + 
		                "\" is not found. Please check if runtime classpaths are properly set.";
		    }

			OPatchStepAdapter serverReadyStep = new OPatchStepAdapter(OPatchFAStep.CHECK_SOA_SERVER_STATUS_READY);
			serverReadyStep.setSuccess(false);
			serverReadyStep.setStepDescription("Check if soa-infra is ready to accept requests");
			serverReadyStep.setErrorMessage(errorMsg);
			RuntimeException re = new RuntimeException(t.getMessage());
			re.setStackTrace(t.getStackTrace());
			serverReadyStep.setExceptionObject(re);
			context.getContextBuilder().setFailedPrereqStep(serverReadyStep);
			throw re;
		}

	}

}
