/*
 * Turns a system patch recognised by the EngineeredSystemPatchValidatorAndGenerator base class
 * into an OPatchEngineeredSystemPatch, working either from a directory or from a map of zip
 * entries. Validity checks go unchanged to the base class; each generate call first lets the base
 * class build an EngineeredSystemPatch, then copies its ID, bundle.xml data, automation data and
 * sub-patches into the OPatch type. It then attaches the text of automation/messages.properties as
 * the resource bundle when that file is present, and last records whether apply and rollback
 * automation XMLs exist. The directory path checks files on disk, while the map path reads arrays
 * the zip scan already collected.
 */
package oracle.opatch.patchsdk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.patchsdk.engineeredsystem.EngineeredSystemPatchValidatorAndGenerator;
import oracle.opatch.patchsdk.patchmodel.EngineeredSystemPatch;
import oracle.opatch.patchsdk.patchmodel.GenericPatch;
import oracle.opatch.patchsdk.patchmodel.PatchPackage;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Validate and generate an OPatchEngineeredSystemPatch object
 */
public class OPatchEngineeredSystemPatchValidatorAndGenerator
        extends EngineeredSystemPatchValidatorAndGenerator
{

    @Override
    public boolean isPatchValid(String patchLocation) throws PatchPackageException
    {

        return super.isPatchValid(patchLocation);
    }
    
    @Override
    public boolean isPatchValid(Map map) throws PatchPackageException{
        return super.isPatchValid(map);
    }

    @Override
    public PatchPackage generate(String patchLocation) throws PatchPackageException
    {
        // The base result must be an EngineeredSystemPatch; a null or any other PatchPackage type
        // is reported as an invalid location rather than returned.
        PatchPackage patch = super.generate(patchLocation);

        if (patch == null || !(patch instanceof EngineeredSystemPatch)){
            throw new PatchPackageException("Location \"" + patchLocation +
                "\" is not a valid System Patch location.");
        }
        
        EngineeredSystemPatch eSysPatch = (EngineeredSystemPatch) patch;
        OPatchEngineeredSystemPatch oESysPatch = new OPatchEngineeredSystemPatch();
        oESysPatch.setPatchID(eSysPatch.getPatchID());
        oESysPatch.setPatchLocation(eSysPatch.getPatchLocation());
        oESysPatch.setBundleXmlLoc(eSysPatch.getBundleXmlLoc());
        oESysPatch.setBundleXml(eSysPatch.getBundleXml());
        oESysPatch.setAutomationXmlLocation(eSysPatch.getAutomationXmlLocation());
        oESysPatch.setAutoXmls(eSysPatch.getAutoXmls());
        
        List<GenericPatch> subPatchList = eSysPatch.getSubPatches();
        oESysPatch.setSubPatches(subPatchList);
 
        // For resource bundle
        String path = patchLocation + File.separator +
            "automation" + File.separator +
            "messages.properties";

        Path messageProp = WrapperFactory.getNioServiceWrapper().getPath(path);

        // Both checks are needed so that a directory named messages.properties counts as absent,
        // which leaves the resource bundle null.
        if (Files.exists(messageProp) && Files.isRegularFile(messageProp))
        {
            try
            {
                oESysPatch.setResourceBundle((getContent(Files.newInputStream(messageProp))).toString());
            }
            catch (IOException ex)
            {
                throw new PatchPackageException("Couldn't get the string content of the messages.properties",ex);
            }
        }
        else {
            oESysPatch.setResourceBundle(null);
        }                
        
        // Runs last because it reads the automation XML location copied above.
        constructESysPatchAutomationMetadata(oESysPatch);
        
        return oESysPatch;
    }
    
    @Override
    public PatchPackage generate(Map map) throws PatchPackageException{
        // Unlike the directory path, location, bundle.xml path and automation directory come from
        // the archive map, not from the base result.
        PatchPackage patch = super.generate(map);
        
        if(patch == null || !(patch instanceof EngineeredSystemPatch)){
            throw new PatchPackageException
                ("The given zip file is not a valid System Patch.");
        }
        
        // Get bundle xml location
        Object[] bundleXMLArray = (Object[])((Object[])map.get(ZipStringResource.BUNDLE));
        
        
        EngineeredSystemPatch eSysPatch = (EngineeredSystemPatch) patch;
        OPatchEngineeredSystemPatch oESysPatch = new OPatchEngineeredSystemPatch();
        oESysPatch.setPatchID(eSysPatch.getPatchID());
        oESysPatch.setPatchLocation((String) map.get(OPatchZipStringResource.TOPDIRNAME));
        // The BUNDLE entry is an array whose first element is taken as the bundle.xml path.
        oESysPatch.setBundleXmlLoc((String) bundleXMLArray[0]); 
        oESysPatch.setBundleXml(eSysPatch.getBundleXml());
        // e.g. top directory 'p' gives automation location 'p' + File.separator + 'automation'.
        oESysPatch.setAutomationXmlLocation((String) map.get(OPatchZipStringResource.TOPDIRNAME) + File.separator + "automation");
        oESysPatch.setAutoXmls(eSysPatch.getAutoXmls());
        
        List<GenericPatch> subPatchList = eSysPatch.getSubPatches();
        
       
        // return map of OPatchPatch maps key is patchloc which are disassembled from bundle
        Map oppsmap = OPatchPatch.getPatches(map); 
        // Every OPatchPatch taken from the archive is wrapped as a singleton sub-patch keyed by
        // its archive location and appended to the base result's sub-patch list, which is then set
        // on the new patch.
        Iterator iterator = oppsmap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry entry = (Map.Entry)iterator.next();
            String patchloc = (String) entry.getKey();
            OPatchPatch opp = (OPatchPatch) entry.getValue();
            OPatchSingletonPatch subpatch = new OPatchSingletonPatch(opp);
            subpatch.setPatchID(opp.getPatchId());
            subpatch.setPatchLocation(patchloc);
            subPatchList.add(subpatch);            
        }
        
        oESysPatch.setSubPatches(subPatchList);
        
        // For resource bundle
        Object[] messageArray = (Object[])((Object[])map.get(OPatchZipStringResource.MESSAGE));
        
        // When the MESSAGE array holds two elements, index 1 holds the messages.properties bytes;
        // any other length leaves the resource bundle null.
        if (messageArray.length == 2){
            InputStream messageStream = new ByteArrayInputStream((byte[])messageArray[1]);
            try
            {
                oESysPatch.setResourceBundle((getContent(messageStream)).toString());
            }
            catch (IOException ex)
            {
                throw new PatchPackageException("Couldn't get the string content of the messages.properties",ex);
            }                            
        }
        else {
            oESysPatch.setResourceBundle(null);
        }      
        
        // The map overload is used here because archive entries are not on disk.
        constructESysPatchAutomationMetadata(oESysPatch, map);
        
        return oESysPatch;
    }

    @Override
    public String getPatchTool() {
        return "OPATCH";
    }    

    /**
     * Constructs all the automation elements from a directory
     * @param patch OPatchEngineeredSystemPatch object
     */
    private void constructESysPatchAutomationMetadata(OPatchEngineeredSystemPatch patch)
    {
        // isAuto starts true and is cleared when the automation location is null or empty, or when
        // either apply_automation.xml or rollback_automation.xml is missing. A file that is found
        // still has its absolute path stored, so one location can be set while isAutoPatch()
        // returns false.
        boolean isAuto = true;
        try
        {
            // Determine whether the ESS patch has automation XMLs defined
            if (patch.getAutomationXmlLocation() == null || patch.getAutomationXmlLocation().equals("")){
                isAuto = false;
            }
            
            if (isAuto){
                StringBuffer applyAutomationXMLLoc =
                        new StringBuffer(patch.getAutomationXmlLocation());
                applyAutomationXMLLoc.append(File.separator);
                applyAutomationXMLLoc.append("apply_automation.xml");
                Path applyAutomationXML = WrapperFactory.getNioServiceWrapper().getPath(applyAutomationXMLLoc.toString());

                if (Files.exists(applyAutomationXML))
                {
                    patch.setApplyAutomationXMLLoc(applyAutomationXML.
                            toAbsolutePath().toString());
                } else {
                    isAuto = false;
                }

                StringBuffer rollbackAutomationXMLLoc =
                        new StringBuffer(patch.getAutomationXmlLocation());
                rollbackAutomationXMLLoc.append(File.separator);
                rollbackAutomationXMLLoc.append("rollback_automation.xml");
                Path rollbackAutomationXML = WrapperFactory.getNioServiceWrapper().getPath(rollbackAutomationXMLLoc.toString());

                if (Files.exists(rollbackAutomationXML))
                {
                    patch.setRollbackAutomationXMLLoc(rollbackAutomationXML.
                            toAbsolutePath().toString());
                } else {
                    isAuto = false;
                } 
            }
            
        }
        catch (Exception e)
        {
            // Any failure while probing paths is printed and rethrown unchecked, so generate never
            // returns a patch whose automation flag was not set.
            e.printStackTrace();
            String msg = "Not able to get automation elements of the patch.";
            throw new RuntimeException(msg); // propagate the failure to the caller
        }
        // Reached only when the try block finished without an exception.
        patch.setIsAuto(isAuto);
    }  
    
    /**
     * Archive counterpart: APPLYAUTO and ROLLBACKAUTO are arrays whose first element is read as
     * the XML path. When either array is empty, neither location is set, unlike the directory
     * overload, which can set one.
     */
    private void constructESysPatchAutomationMetadata(OPatchEngineeredSystemPatch patch, Map map)
    {
        boolean isAuto = false;
        try
        {                      
            Object[] applyAutoArray = (Object[])((Object[])map.get(OPatchZipStringResource.APPLYAUTO));
            Object[] rollbackAutoArray = (Object[])((Object[])map.get(OPatchZipStringResource.ROLLBACKAUTO));
            
            // Both arrays must be non-empty to mark the patch automatic, matching the directory
            // case where both apply and rollback XMLs are required.
            if (applyAutoArray.length != 0 && rollbackAutoArray.length != 0){
                isAuto = true;
                patch.setApplyAutomationXMLLoc((String)applyAutoArray[0]);
                patch.setRollbackAutomationXMLLoc((String)rollbackAutoArray[0]);
                patch.setIsAuto(isAuto);
            }
            else{
                patch.setIsAuto(isAuto);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String msg = "Not able to get automation elements of the patch.";
            throw new RuntimeException(msg); // propagate the failure to the caller
        }
    }

    /**
     * Same stream-to-text routine as the composite generator: the reader and the stream are closed
     * in finally, and decoding uses the platform default charset.
     */
    @Override
    public StringBuffer getContent(InputStream is) 
        throws IOException
    {
        InputStreamReader isr = new InputStreamReader(is);
        StringWriter sw = new StringWriter();
        char [] buff = new char[1024];
        int len = 0;
        try
        {
            while ((len = isr.read(buff, 0, buff.length)) != -1)
                sw.write(buff, 0, len);
        }
        finally
        {
            sw.close();
            isr.close();
        }
        return sw.getBuffer(); 
    }                  
}
