/*
 * Builds OPatchCompositePatch models for composite patches, either from a patch directory on disk
 * or from a map of entries already read from a zip, and decides whether a location or map holds a
 * composite patch. Both generate paths read the constituent list from composite.xml, take the
 * composite's patch ID from the active constituent named in the first constituent's inventory, add
 * one singleton sub-patch per constituent, and store composite.xml's text on the result. The
 * directory path hands each constituent to OPatchSingletonPatchValidatorAndGenerator, while the
 * map path wraps OPatchPatch objects already parsed from the archive. getContent is the shared
 * helper that turns a stream into text.
 */
package oracle.opatch.patchsdk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.patchsdk.patchmodel.PatchPackage;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Validate and generate a OPatchCompositePatch object
 */
public class OPatchCompositePatchValidatorAndGenerator 
    implements PatchValidatorAndGenerator
{
    /**
     * The constituent list is read from composite.xml before anything else, and the patch ID comes
     * from the first listed constituent's inventory, so with no constituents the ID stays unset
     * and the sub-patch list stays empty. A constituent that fails the singleton validity check is
     * skipped rather than failing the whole composite.
     */
    @Override
    public PatchPackage generate(String patchLocation)throws PatchPackageException
    {
        OPatchCompositePatch compositePatch = null;
        compositePatch = new OPatchCompositePatch(patchLocation);
        String compositeXmlLoc = compositePatch.getCompositeXmlLoc();

        PatchValidatorAndGenerator vg =
            new OPatchSingletonPatchValidatorAndGenerator();
        
        // Get patch ID from active patch's inventory
        String[] subPatchIDs = CompositePatchObject.getConstituentList(compositeXmlLoc);
        if(subPatchIDs.length > 0) {
            // Only the first constituent's inventory is consulted; e.g. for constituents [A, B]
            // under /p, the inventory path derived for /p/A decides which constituent is active.
            String inventoryFile = PatchObject.getInventoryFilePath(patchLocation + File.separator + subPatchIDs[0]);
            String patchID = CompositePatchObject.getActiveConstituent(inventoryFile);
            compositePatch.setPatchID(patchID);
        }
        
        for (int i = 0; i < subPatchIDs.length; i++)
        {
            String subPatchLoc = compositePatch.getPatchLocation() +
                File.separator + subPatchIDs[i];
            if(vg.isPatchValid(subPatchLoc))
            {
                OPatchSingletonPatch subPatch = (OPatchSingletonPatch)
                    vg.generate(subPatchLoc);
                compositePatch.getSubPatches().add(subPatch);
            }
        }

        Path compositeXmlFile =
            WrapperFactory.getNioServiceWrapper().getPath(compositeXmlLoc);
        // The stream opened here is closed by getContent's finally block.
        try 
        {
            compositePatch.
                setCompositeXml(getContent(Files.newInputStream(compositeXmlFile)).toString());
        } 
        catch (FileNotFoundException e) 
        {
            throw new PatchPackageException
                ("Can not find composite.xml", e);
        }
        catch (IOException e) 
        {
            throw new PatchPackageException
                ("Exception while reading composite.xml", e);
        }
        return compositePatch;
    }

    /**
     * Works from an unpacked archive map: COMPOSITE maps a path prefix to composite.xml bytes,
     * INVENTORY maps entry paths to inventory bytes, and TOPDIRNAME is the top directory used to
     * build sub-patch keys.
     */
    @Override
    public PatchPackage generate(Map map) throws PatchPackageException
    {
        OPatchCompositePatch compositePatch = null;
        
        Map compositeMap = (Map) map.get(OPatchZipStringResource.COMPOSITE);
        // Only the first COMPOSITE entry is used; its bytes are read twice, once here for the
        // constituent list and again at the end for the stored text, so a fresh stream is made
        // each time.
        byte[] compositeXMLByte = (byte[]) compositeMap.values().toArray()[0];
        InputStream compositeXMLStream = new ByteArrayInputStream(compositeXMLByte);        
                
        Map patchesmap = OPatchPatch.getPatches(map);
        
        Map inventoryMap = (Map) map.get(OPatchZipStringResource.INVENTORY);
        Iterator invIte = inventoryMap.entrySet().iterator();
        
        String topDirName = (String) map.get(OPatchZipStringResource.
            TOPDIRNAME);
        String[] subPatchIDs =
            CompositePatchObject.getConstituentList(compositeXMLStream);
        compositePatch = new OPatchCompositePatch();
        compositePatch.setPatchLocation(topDirName);
       
        // generate an osp for each of the sub patches and add them to the
        // OPatchCompositePatch object
        for(int i = 0; i < subPatchIDs.length; i++){
            String subPatchLoc = topDirName + File.separator + subPatchIDs[i];
            // Sub-patches are looked up by top directory plus separator plus constituent ID, e.g.
            // top 'p' and constituent '123' give 'p' + File.separator + '123', so the keys from
            // OPatchPatch.getPatches must have this form.
            OPatchPatch subPatch = (OPatchPatch) patchesmap.get(subPatchLoc);
            
            OPatchSingletonPatch osp = new OPatchSingletonPatch(subPatch);
            osp.setPatchLocation(subPatchLoc);
            osp.setPatchID(subPatch.getPatchId());
            compositePatch.getSubPatches().add(osp);
        }

        // Get patch ID from active patch's inventory
        while (invIte.hasNext()) {
            Map.Entry entry = (Map.Entry) invIte.next();
            String invPath = (String) entry.getKey();
            // Picks the inventory entry whose path ends with the first constituent's inventory
            // path; only the first match is used, and with no match the patch ID and composite.xml
            // location stay unset.
            if(invPath.endsWith(PatchObject.getInventoryFilePath(subPatchIDs[0]))) {
                InputStream inventoryStr =
                    new ByteArrayInputStream((byte[]) entry.getValue());
                String patchID = CompositePatchObject.getActiveConstituent(inventoryStr);
                compositePatch.setPatchID(patchID);
                // For COMPOSITE key K and active ID 123 the location becomes
                // K/123/etc/config/composite.xml, built with the platform separator.
                compositePatch.setCompositeXmlLoc((String) compositeMap.keySet().toArray()[0] + File.separator + patchID
                    + File.separator + "etc" + File.separator + "config" + File.separator + "composite.xml");
                break;
            }
        }
        
        try
        {
            compositePatch.
                setCompositeXml(getContent(new ByteArrayInputStream(compositeXMLByte)).toString());
        }
        catch (IOException e) 
        {
            throw new PatchPackageException
                ("Exception while reading composite.xml", e);
        }
        
        return compositePatch;
    }

    @Override
    public String getPatchTool() {
        return "OPATCH";
    }

    /**
     * A location counts as composite when validateComposite returns a non-empty path. An exception
     * whose message contains the text OLogger returns for OUI-67923 means "not composite"; any
     * other failure is wrapped and rethrown.
     */
    @Override
    public boolean isPatchValid(String patchLocation) throws PatchPackageException
    {
        try
        {
            String compositeXmlFilePath =
                CompositePatchObject.validateComposite(patchLocation);
            
            if (compositeXmlFilePath == null || 
                compositeXmlFilePath.equals(""))
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            String errorMsg = OLogger.getString("OUI-67923");
            if (ex.getMessage().contains(errorMsg))
            {
                return false;
            }
            throw new PatchPackageException(ex);
        }

        return true;
    }
    
    @Override
    public boolean isPatchValid(Map map) throws PatchPackageException{
        Boolean isComposite = CompositePatchObject.validateComposite(map);
        return isComposite;
    }

    /**
     * Copies the stream through a 1024-char buffer into a StringWriter and returns its backing
     * buffer; the reader and the stream are closed in finally, and bytes are decoded with the
     * platform default charset because none is given.
     */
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
