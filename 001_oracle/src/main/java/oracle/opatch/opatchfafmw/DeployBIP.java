package oracle.opatch.opatchfafmw;

import java.nio.file.Path;
import java.util.Properties;

import oracle.as.biapps.patch.framework.opatch.OpatchEntryPoint;
import oracle.opatch.opatchsdk.OPatchFAStep;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * This class encapsulates the operation required to deploy BIP - BI Publisher
 * artifacts onto an instance of BIAPPS environment running Oracle BI Publisher.
 * The actual deployment is done by an SDK provided by the owning component.
 * 
 */
final class DeployBIP implements Operation 
{
	@Override
	public void run(FMWContext context) 
	{
	    String oh           = context.getOracleHome();
	    String patchLoc     = context.getPatchLocation(); 
	    String patchID      = context.getPatchID();

		
		String errorMsg = "";
		
		// The array is sized to the BIP list, and count tracks how many slots were filled.
		String[] copyListRelativeToOracleHome = new String[ context.getBIP().size()]; 

        // BI home taken from the BIP items
        String biHome = ""; // of the last BIP item.
        
		Logger.logi("[BIP] BIP Deploy List: ");
		int count = 0;
		for (BIP bi : context.getBIP()) {
			copyListRelativeToOracleHome[count] = bi.getRelativePath();
			// With several items, only the last item's BI home is passed to the deploy call.
			biHome = bi.getBIHome();  // It is assumed here all items in bip has the same value for biHome.
			Logger.logi(bi.toString());
			count++;
		}

		for ( int i=0; i<count; i++)
			Logger.logi("Copy path relative to OH: " + copyListRelativeToOracleHome[i]);

		Logger.logi("[BIP] Oracle home : " + oh);
		Logger.logi("[BIP] Patch archive root : " + patchLoc);
		Logger.logi("[BIP] Patch ID : " + patchID);

		// Get the property object that contains the interview keys from automation.xml.
        Properties interviewProperties = context.getInterviewProperties();
        // A null property object is only logged and is still passed through to the deploy call.
        if (interviewProperties == null) {
            Logger.logi("[BIP] Since property object is null, there are no interview elements defined in automation.xml");
        }

		// Convert the paths to FS object
		Path oracleHome = WrapperFactory.getNioServiceWrapper().getPath(oh);
		Path explodedPatchArchiveRoot = WrapperFactory.getNioServiceWrapper().getPath(patchLoc);
		Path biHomeObj = WrapperFactory.getNioServiceWrapper().getPath(biHome);

		OPatchStepAdapter bipDeployStep = new OPatchStepAdapter(
				OPatchFAStep.BIP_DEPLOY);

		bipDeployStep.setStepDescription("Deploy BIP");

		try 
		{
			// call entry point 
			OpatchEntryPoint.deploy(biHomeObj.toFile(), explodedPatchArchiveRoot.toFile(), copyListRelativeToOracleHome, patchID, interviewProperties);
			// if this is reached no exception and was successful.
			bipDeployStep.setSuccess(true);
			context.getContextBuilder().addExecutionStep(bipDeployStep);
		} 
		catch (Throwable t) 
		{
	        errorMsg = "Error in deploying BIP. ";
	        if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
	        {                       
	            errorMsg += " Class \"" + t.getMessage() + 
	                "\" is not found. Please check if runtime classpaths are properly set.";
	        }
			
			// The failed step is recorded before the rethrow so the report lists it even though
			// run() aborts.
			RuntimeException re = new RuntimeException(t);
			bipDeployStep.setSuccess(false);
			bipDeployStep.setErrorMessage(errorMsg);
			bipDeployStep.setExceptionObject(re);
		
			context.getContextBuilder().addExecutionStep(bipDeployStep);
			
			Logger.logi("[BIP DEPLOY ERROR] " + re.getMessage());
			Logger.loge(re);
			
			throw re;
		}
	}
}
