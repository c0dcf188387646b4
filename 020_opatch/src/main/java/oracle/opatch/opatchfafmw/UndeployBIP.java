package oracle.opatch.opatchfafmw;

import java.nio.file.Path;
import java.util.Properties;

import oracle.as.biapps.patch.framework.opatch.OpatchEntryPoint;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Collects the relative paths of every BIP entry in the context and passes them in one undeploy
 * call; a failure is logged and rethrown.
 */
final class UndeployBIP implements Operation {
    
    @Override
    public void run(FMWContext context) {
        boolean isError = false;
        String oh = context.getOracleHome();         
        String patchLoc = context.getPatchLocation();
        String patchID = context.getPatchID();
        // Sized from the BIP collection, so count ends equal to its length and every slot is
        // filled before the undeploy call.
        String[] copyListRelativeToOracleHome = new String[context.getBIP().size()];
        String biHome="";
        Logger.logi("[BIP] BIP UnDeploy List: ");
        int count = 0;
        for(BIP bi: context.getBIP()) {
            copyListRelativeToOracleHome[count] = bi.getRelativePath();
            // Overwritten on each pass, so after the loop it holds the BI home of the last entry
            // only.
            biHome=bi.getBIHome();
            Logger.logi(bi.toString());
            count++;
        }
        for(int i=0; i<count; i++) {
             Logger.logi("Copy path relative to OH: " + copyListRelativeToOracleHome[i]);
        }
        
        if (Logger.debug)
        {            
            Logger.debug("[BIP] Oracle home : " + oh);        
            Logger.debug("[BIP] Patch archive root : " + patchLoc);        
            Logger.debug("[BIP] Patch ID : " + patchID);           
        }
        
        // A null result is only logged; the call below still receives null as the property
        // argument.
        Properties p = context.getInterviewProperties();
        if(p == null) {
            Logger.logi("[BIP] Since property object is null, " + 
            		"there are no interview elements defined in automation.xml"); 
        }
        
        // call the OpatchEntryPoint api
        java.nio.file.Path oracleHome = WrapperFactory
                .getNioServiceWrapper().getPath(oh);
        java.nio.file.Path explodedPatchArchiveRoot = WrapperFactory
                .getNioServiceWrapper().getPath(patchLoc);
        // Any exception from the undeploy is logged here and rethrown, so the session stops.
        try {
            OpatchEntryPoint.undeploy(oracleHome.toFile(), explodedPatchArchiveRoot.toFile(),
                    copyListRelativeToOracleHome, patchID, p);
        } catch (Exception e) {
            Logger.logi ("[BIP UNDEPLOY ERROR] " + e.getMessage());
            Logger.loge(e);
            isError = true;
            throw new RuntimeException("[BIP UNDEPLOY ERROR] " + e.getMessage(), e);
        }  
        
    } //end of run
} //end of class
