/*
 * Validates and builds single, non-composite OPatch patches, from a directory or from a map of zip
 * entries. A directory is valid when an OPatchPatch can be built from it; a map is valid when it
 * holds exactly one inventory.xml and one actions.xml, each under <digits>/etc/config/. Each
 * generate call wraps the parsed OPatchPatch in an OPatchSingletonPatch, copies its patch ID, then
 * records where the apply and rollback automation XMLs are. Both generate overloads print any
 * failure and return null instead of throwing, so callers must check the result.
 */
package oracle.opatch.patchsdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.patchsdk.patchmodel.PatchPackage;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Validate and generate an OPatchSingletonPatch object
 */
public class OPatchSingletonPatchValidatorAndGenerator 
    implements PatchValidatorAndGenerator
{

    /**
     * Parsing is the check itself: any exception from the OPatchPatch constructor means invalid,
     * and the parsed object is discarded.
     */
    @Override
    public boolean isPatchValid(String patchLocation)
    {
        try
        {
            new OPatchPatch(patchLocation);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    @Override
    public boolean isPatchValid(Map map){
        HashMap invMap = (HashMap) map.get(OPatchZipStringResource.INVENTORY);
        HashMap actionMap = (HashMap) map.get(OPatchZipStringResource.ACTION);
        int invNum = invMap.size();
        int actionNum = actionMap.size();
        
        Boolean isValid = true;
        
        // Both counts must be exactly one; e.g. two inventory entries fail before any pattern is
        // tried.
        if (invNum == 1 && actionNum == 1){
            String invPath = (String) invMap.keySet().toArray()[0];
            String actionPath = (String) actionMap.keySet().toArray()[0];
            
            // matches() needs the whole key to fit, so the path must start with a purely numeric
            // segment and use forward slashes, e.g. '12345/etc/config/inventory.xml' passes while
            // 'top/12345/etc/config/inventory.xml' does not.
            Pattern invPartern = Pattern.compile("\\d+/etc/config/inventory\\.xml");
            Pattern actionPartern = Pattern.compile("\\d+/etc/config/actions\\.xml");
            Matcher invMatcher = invPartern.matcher(invPath);
            Matcher actionMatcher = actionPartern.matcher(actionPath);
            
            if (!invMatcher.matches()){
                isValid = false;
            }
            if (!actionMatcher.matches()){
                isValid = false;
            }
        }
        else{
            isValid = false;
        }
        
        return isValid;
    }

    @Override
    public PatchPackage generate(String patchLocation)
    {
        // Created before parsing, but replaced by null if parsing or the automation lookup throws.
        OPatchSingletonPatch patch = new OPatchSingletonPatch(patchLocation);
        
        try
        {
            OPatchPatch po = new OPatchPatch(patchLocation);
            patch.setPatchID(po.getPatchId());
            patch.setPatchObject(po);
            
            constructSingletonPatchAutomationMetadata(patch);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            patch = null;
        }
        
        return patch;
    }
    
    @Override
    public PatchPackage generate(Map map) throws PatchPackageException{
        OPatchSingletonPatch patch = null;
        
        try{
            Map patchmap = OPatchPatch.getPatches(map);
            // Only the first OPatchPatch from the archive is used; an empty map makes toArray()[0]
            // throw, which the catch turns into a null result.
            OPatchPatch po = (OPatchPatch) patchmap.values().toArray()[0];
            patch = new OPatchSingletonPatch(po);
            String topDirName = (String) map.get(OPatchZipStringResource.TOPDIRNAME);
            patch.setPatchLocation(topDirName);
            patch.setPatchID(po.getPatchId());
            
            constructSingletonPatchAutomationMetadata(patch, map);
        }
        catch (Exception e){
            e.printStackTrace();
            patch = null;
        }
        
        return patch;
    }

    @Override
    public String getPatchTool() {
        return "OPATCH";
    }
    
    /**
     * Construct the automation xmls for a patch.
     * Falls back to automation.xml when apply_automation.xml is absent.
     * @param patch OPatchSingletonPatch object
     */
    private void constructSingletonPatchAutomationMetadata(OPatchSingletonPatch patch, Map map)
    {
        try{
            // Each map is keyed by a path prefix, and the location is rebuilt as prefix +
            // etcConfig + file name. apply_automation.xml wins over automation.xml, and the
            // rollback location is set on its own and may stay unset.
            Map apply_auto_map = (Map) map.get(OPatchZipStringResource.APPLYAUTO_ETC);
            Map auto_map = (Map) map.get(OPatchZipStringResource.AUTO_ETC);
            Map rollback_auto_map = (Map) map.get(OPatchZipStringResource.ROLLBACKAUTO_ETC);
            
            // e.g. prefix '123' gives '123/etc/config/apply_automation.xml' where the separator is
            // '/'.
            String etcConfig = File.separator + "etc" + File.separator + "config" + File.separator;
            
            if (apply_auto_map.size() != 0){
                byte[] apply_auto = (byte[]) apply_auto_map.values().toArray()[0]; 
                patch.setApplyAutomationXMLLoc(apply_auto_map.keySet().toArray()[0] + etcConfig + "apply_automation.xml");
            }
            else if (auto_map.size() != 0){
                byte[] auto = (byte[]) auto_map.values().toArray()[0]; 
                patch.setApplyAutomationXMLLoc(auto_map.keySet().toArray()[0] + etcConfig + "automation.xml");
            }
            
            if (rollback_auto_map.size() != 0){
                byte[] rollback_auto = (byte[]) rollback_auto_map.values().toArray()[0]; 
                patch.setRollbackAutomationXMLLoc(rollback_auto_map.keySet().toArray()[0] + etcConfig + "rollback_automation.xml");
            }
        }
        catch (Exception e)
        {
            // The unchecked exception is caught by generate(Map), which then returns null.
            e.printStackTrace();
            String msg = "Not able to get automation elements of the patch.";
            throw new RuntimeException(msg); // propagate the failure to the caller
        }
    }    
      
    
    /**
     * Construct the automation xmls for a patch.
     * Falls back to automation.xml when apply_automation.xml is absent.
     * @param patch OPatchSingletonPatch object
     */
    private void constructSingletonPatchAutomationMetadata(OPatchSingletonPatch patch)
    {
        try
        {
            // Checks etc/config under the patch location: apply_automation.xml first, then
            // automation.xml as the apply fallback, and rollback_automation.xml on its own. Each
            // file found is stored as an absolute path, and a missing file leaves its location
            // unset.
            StringBuffer applyAutomationXMLLoc =
                new StringBuffer(patch.getPatchLocation());
            applyAutomationXMLLoc.append(File.separator);
            applyAutomationXMLLoc.append("etc");
            applyAutomationXMLLoc.append(File.separator);
            applyAutomationXMLLoc.append("config");
            applyAutomationXMLLoc.append(File.separator);
            applyAutomationXMLLoc.append("apply_automation.xml");
            Path applyAutomationXML =
                WrapperFactory.getNioServiceWrapper().getPath(applyAutomationXMLLoc.toString());

            if (Files.exists(applyAutomationXML))
            {
                patch.setApplyAutomationXMLLoc(applyAutomationXML.
                    toAbsolutePath().toString());
            }
            else {
                applyAutomationXMLLoc =
                        new StringBuffer(patch.getPatchLocation());
                applyAutomationXMLLoc.append(File.separator);
                applyAutomationXMLLoc.append("etc");
                applyAutomationXMLLoc.append(File.separator);
                applyAutomationXMLLoc.append("config");
                applyAutomationXMLLoc.append(File.separator);
                applyAutomationXMLLoc.append("automation.xml");
                applyAutomationXML =
                        WrapperFactory.getNioServiceWrapper().getPath(applyAutomationXMLLoc.toString());
                
                if (Files.exists(applyAutomationXML)){
                    patch.setApplyAutomationXMLLoc(applyAutomationXML.
                            toAbsolutePath().toString());
                }
            }

            StringBuffer rollbackAutomationXMLLoc =
                new StringBuffer(patch.getPatchLocation());
            rollbackAutomationXMLLoc.append(File.separator);
            rollbackAutomationXMLLoc.append("etc");
            rollbackAutomationXMLLoc.append(File.separator);
            rollbackAutomationXMLLoc.append("config");
            rollbackAutomationXMLLoc.append(File.separator);
            rollbackAutomationXMLLoc.append("rollback_automation.xml");
            Path rollbackAutomationXML = 
                WrapperFactory.getNioServiceWrapper().getPath(rollbackAutomationXMLLoc.toString());

            if (Files.exists(rollbackAutomationXML))
            {
                patch.setRollbackAutomationXMLLoc(rollbackAutomationXML.
                    toAbsolutePath().toString());
            }
        }
        catch (Exception e)
        {
            // generate(String) catches this unchecked exception and returns null.
            e.printStackTrace();
            String msg = "Not able to get automation elements of the patch.";
            throw new RuntimeException(msg); // propagate the failure to the caller
        }
    }
}
