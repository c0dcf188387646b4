/*
 * Decides whether a patch, given as a directory on disk or as a map of zip entries, is a bundle
 * patch, and builds an OPatchBundlePatch model from it. Both forms turn on bundle.xml, parsed by
 * OPatchGIBundleXmlHelper: the isPatchValid overloads accept it only if it parses and yields a
 * non-empty patch order or patch-to-target list. The generate overloads parse the same bundle.xml
 * again, record its bundle type, raw text, optional messages.properties and automation XML texts,
 * then build the sub-patches in bundle order. The bundle's own patch ID is taken from its first
 * sub-patch, and getContent is the single reader that turns every stream into text.
 */
package oracle.opatch.patchsdk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.patchsdk.patchmodel.GenericPatch;
import oracle.opatch.patchsdk.patchmodel.PatchBundle;
import oracle.opatch.patchsdk.patchmodel.PatchPackage;
import oracle.opatch.patchsdk.util.BundleValidationException;
import oracle.opatch.patchsdk.util.BundleXmlException;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchBundlePatchValidatorAndGenerator
        implements PatchValidatorAndGenerator {

    /**
     * Class-wide logger; its INFO and FINE messages record why a validation returned false instead
     * of throwing.
     */
    static Logger logger = Logger.getLogger(OPatchBundlePatchValidatorAndGenerator.class.getName());
	
    /**
     * The class keeps no instance state, so every method works only from its arguments and one
     * instance can serve any number of patches.
     */
    public OPatchBundlePatchValidatorAndGenerator() {

    }

    /**
     * Separates "not a bundle patch" from "broken input": a missing bundle.xml, a
     * BundleValidationException or an empty order and target list each return false, while a
     * missing or non-directory location, a non-file bundle.xml and read or XML errors each throw
     * PatchPackageException.
     */
    @Override
    public boolean isPatchValid(String patchLocation)
            throws PatchPackageException {

        // The assert is checked only when the JVM runs with assertions enabled; otherwise a null
        // location goes straight into the path lookup.
        assert patchLocation != null;

        java.nio.file.Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(
                patchLocation);

        /*
         * patch location must be a directory
         * -existence: Condition 1
         * -directory: Condition 2
         * -bundle.xml exists: Condition 3
         * -bundle.xml is a regular file: Condition 4 
         */

        /* Condition 1 */
        if (!Files.exists(patchDir)) {
            throw new PatchPackageException("Patch Location "
                    + patchLocation + " does not exist.");
        }

        /* Condition 2 */
        if (!(Files.isDirectory(patchDir))) {
            throw new PatchPackageException(
                   
                    "The patch specified by the given location "
                            + patchLocation + " is not a directory");
        }
        
        
        // Builds the bundle.xml path by plain string joining, e.g. "/stage/p" becomes
        // "/stage/p/bundle.xml" with a "/" separator.
        StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
        bundleXMLLoc.append(File.separator);
        bundleXMLLoc.append("bundle.xml");
        
		Path bxml = WrapperFactory.getNioServiceWrapper().getPath(
				bundleXMLLoc.toString());
		/* Condition 3 -- DID NOT FIND BUNDLE-XML--> NOT A BUNDLE PATCH*/
                if(!Files.exists(bxml)){
                    logger.log(Level.INFO,"Bundle.xml does not exist");
                    // Unlike the two checks above, a missing bundle.xml is reported as a false
                    // result, not as an exception.
                    return false;
                }

		/* Condition 4 */
		if (!Files.isRegularFile(bxml)) {
			throw new PatchPackageException("Bundle.xml " + "exists at"
					+ " location " + bxml.toAbsolutePath().toString() + " but is not a file");
		}
                
                /*Condition 5: Check to see if this is an old format bundle.xml*/
		OPatchGIBundleXML gibxml = null;
		OPatchGIBundleXmlHelper gibhxml = new OPatchGIBundleXmlHelper();		
		try {
			InputStream in = Files.newInputStream(bxml);
			// getContent closes the reader it wraps, which also closes this file stream once the
			// whole text has been read.
			gibxml = gibhxml.readBundle((getContent(in)).toString());
		}  catch (IOException e) {
			throw new PatchPackageException(
					"Exception while reading the input stream.", e);
		} catch (BundleXmlException e) {
			throw new PatchPackageException(
					"Exception occured while trying to read the bundle.xml", e);
		} catch (BundleValidationException e) {
                     // A BundleValidationException means the XML was read but is not in the format
                     // this helper expects, so it is treated as "not this kind of bundle" and the
                     // method returns false.
                     logger.log(Level.INFO,
                            "Exception while making the OPatchGIBundleXML object. This might imply"
                            + "that the bundle.xml is of the new format corresponding to the EngineeredSystemPatch");
                     return false;
		}
                
                // Only when both lists are missing or empty is the bundle rejected; an empty order
                // with a non-empty target list still passes.
                if((gibxml.getPatchesOrder()==null || gibxml.getPatchesOrder().isEmpty()) && (gibxml.getPatchToTargetList()== null || gibxml.getPatchToTargetList().isEmpty())){
                    logger.log(Level.FINE, "Couldn't get the list of patches and order of patches from the bundle.xml");
                    return false;
                }


        return true;
    }

    /**
     * Zip-map form: the BUNDLE entry is an Object[] whose index 0 is bundle.xml's path inside the
     * zip and index 1 its bytes, and an empty array stands for "no bundle.xml found".
     */
    @Override
    public boolean isPatchValid(Map map)
            throws PatchPackageException {

        assert !map.isEmpty();

        // The map must contain a BUNDLE entry; the array's length, not whether the key is present,
        // tells whether bundle.xml was found.
        Object[] bundleXMLArray = (Object[]) map.get(ZipStringResource.BUNDLE);

        if (bundleXMLArray.length == 0) {

            logger.log(Level.FINE, "Bundle.xml was not found in the given patch zip file");

            return false;
        }
        

        // The bytes at index 1 are wrapped in memory, so nothing is read from disk in this
        // overload.
        InputStream bundleXML = new ByteArrayInputStream((byte[]) bundleXMLArray[1]);
        
        OPatchGIBundleXML gibxml = null;
		OPatchGIBundleXmlHelper gibhxml = new OPatchGIBundleXmlHelper();		
		try {
			gibxml = gibhxml.readBundle((getContent(bundleXML)).toString());
		}  catch (IOException e) {
			throw new PatchPackageException(
					"Exception while reading the input stream.", e);
		} catch (BundleXmlException e) {
			throw new PatchPackageException(
					"Exception occured while trying to read the bundle.xml", e);
		} catch (BundleValidationException e) {
                    logger.log(Level.INFO,
                            "Exception while making the OPatchGIBundleXML object. This might imply"
                            + "that the bundle.xml is of the new format corresponding to the EngineeredSystemPatch");
                    return false;
		}
                
                // Same acceptance rule as the directory form: at least one of patch order or
                // patch-to-target list must be non-empty.
                if((gibxml.getPatchesOrder()==null || gibxml.getPatchesOrder().isEmpty()) && (gibxml.getPatchToTargetList()== null || gibxml.getPatchToTargetList().isEmpty())){
                    logger.log(Level.FINE, "Couldn't get the list of patches and order of patches from the bundle.xml");
                    return false;
                }

        return true;
    }

    /**
     * Works in a fixed order: check the location, parse bundle.xml for its type, store the raw
     * texts, read automation files, build the sub-patches, and only then derive the patch ID,
     * since that ID is read from the first sub-patch.
     */
    @Override
    public PatchPackage generate(String patchLocation)
            throws PatchPackageException {

        assert patchLocation != null;

        java.nio.file.Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(
                patchLocation);

        /*
         * Obvious preconditions for patch location
         */

        if (!Files.exists(patchDir)) {
            throw new PatchPackageException("The given patchLocation "
                    + patchLocation + " does not exist");
        }

        if (!Files.isDirectory(patchDir)) {
            throw new PatchPackageException(
                    "The patchLocation " + patchLocation
                            + " specified is not a directory");
        }

        StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
        bundleXMLLoc.append(File.separator);
        bundleXMLLoc.append("bundle.xml");

        java.nio.file.Path bundlexml = WrapperFactory.getNioServiceWrapper().getPath(
                bundleXMLLoc.toString());


        // Here a missing bundle.xml is an error, unlike in isPatchValid, because generate has no
        // "not a bundle" result to give.
        if (!Files.exists(bundlexml) || !Files.isRegularFile(bundlexml)) {
            throw new PatchPackageException(
                    "Location " + patchDir.toAbsolutePath().toString()
                            + "does not contain 'bundle.xml' file.");
        }
        OPatchBundlePatch patch = new OPatchBundlePatch(patchLocation);

        patch.setBundleXmlLoc(bundlexml.toAbsolutePath().toString());
		
		/* Check whether this is a GI BUNDLE or a EXA BUNDLE or some random SHIT*/
		OPatchGIBundleXML gibxml = null;
		OPatchGIBundleXmlHelper gibhxml = new OPatchGIBundleXmlHelper();
		try {
			// bundle.xml is opened once here for parsing and again below for its raw text, because
			// getContent consumes and closes each stream it reads.
			gibxml = gibhxml.readBundle((getContent(Files
					.newInputStream(bundlexml))).toString());
			String bundleType = gibxml.getBundleType();
			// The type is chosen by prefix, so "GI_BUNDLE" followed by any suffix is stored as
			// plain "GI_BUNDLE", and a type starting with neither prefix raises a
			// PatchPackageException.
			if (bundleType.startsWith("GI_BUNDLE"))
				patch.setBundlePatchType("GI_BUNDLE");
			else if(bundleType.startsWith("EXA_BUNDLE"))
				patch.setBundlePatchType("EXA_BUNDLE");
                        else 
                                throw new PatchPackageException("This bundle patch is not valid as it's neither GI BUNDLE nor EXA BUNDLE");
		}catch (IOException ex) {
			throw new PatchPackageException("Exception while reading bundle.xml", ex);
		}	catch (BundleXmlException xmlExc) {
			throw new PatchPackageException("Exception occured while trying to create bundleXml object", xmlExc);
		}
		catch (BundleValidationException v) {
			// Should not happen. isValidPatch must've exited before this
			throw new PatchPackageException("The bundle.xml in the patch does not correspond to a Bundle Patch. Hence,"
					+ "OPatchGIBundleXML object cannot be created.", v);
		}


        /* Stage 1: get the string contents of bundle.xml,
         * resourceBundle (messages.properties) if any and all
         * the automationXmls
         */
        try {
            // The full bundle.xml text is kept on the patch alongside the parsed object used for
            // the sub-patch order.
            patch.setBundleXml(
                    (getContent(Files.newInputStream(bundlexml)))
                            .toString());
        } catch (IOException ex) {
            throw new PatchPackageException(
                    "Couldn't get the string content of the bundle.xml", ex);
        }

        //get resourcebundle
        String messagePropPath =
                patchLocation + File.separator + "automation" + File.separator + "messages.properties";

        java.nio.file.Path messageProp = WrapperFactory.getNioServiceWrapper().getPath(
                messagePropPath);

        if (Files.exists(messageProp) && Files.isRegularFile(messageProp)) {
            try {
                patch.setResourceBundle(
                        (getContent(Files.newInputStream(messageProp)))
                                .toString());
            } catch (IOException ex) {
                throw new PatchPackageException(
                        "Couldn't get the string content of the messages.properties",
                        ex);
            }
        } else {
            patch.setResourceBundle(null);
        }

        // An automation folder is optional, but if it exists it must be a directory with at least
        // one entry, or generation fails.
        java.nio.file.Path automationXmlFolderLocation =
                WrapperFactory.getNioServiceWrapper().getPath(patchDir + File.separator + "automation");


        if (Files.exists(automationXmlFolderLocation)) {
            DirectoryStream<Path> subFiles = null;
            if (Files.isDirectory(automationXmlFolderLocation)) {
                try{
                    // A failure to list the folder is only logged; subFiles then stays null and
                    // the check below reports the folder as having no automationXmls.
                    subFiles = Files.newDirectoryStream(automationXmlFolderLocation);
                }
                catch(IOException e){
                    OLogger.debug(e.getMessage());
                }
            }

            Iterator<Path> iterator = subFiles == null ? null : subFiles.iterator();
            // The directory check comes after the listing attempt, so a plain file named
            // automation leaves subFiles null and fails here.
            if (!Files.isDirectory(automationXmlFolderLocation)) {
                throw new PatchPackageException(
                        automationXmlFolderLocation.toAbsolutePath().toString()
                                + " exists but is not a folder");
            }

            // The check is on entries of any kind, so a folder holding only subdirectories passes
            // here and ends with an empty list.
            if (subFiles == null || !iterator.hasNext()) {
                throw new PatchPackageException(
                        automationXmlFolderLocation.toAbsolutePath().toString()
                                + " exists but does not contain any automationXmls.");

            }

            /* Set the location of the automationXml folder */
            patch.setAutomationXmlLocation(
                    automationXmlFolderLocation.toAbsolutePath().toString());

            // Texts are kept in the order the directory stream yields them, which java.nio.file
            // does not specify.
            List<String> automationXmls = new ArrayList<String>();
            while (iterator.hasNext()) {
                java.nio.file.Path automationXml = iterator.next();
                // Only regular files directly inside the folder are read; subdirectories are
                // skipped, not searched.
                if (!Files.isRegularFile(automationXml)) {
                    /* ignoring the xmls discovered in the subdirectory
                            of automation folder. */
                    continue;
                }

                try {
                    /* Store the string content of every automationXml in here. */
                    automationXmls.add(
                            (getContent(Files.newInputStream(automationXml)))
                                    .toString());
                } catch (IOException e) {
                    throw new PatchPackageException(
                            "Couldn't read the automationXmls", e);
                }

            }

            //set the automation xml strings into the patch variable
            patch.setAutoXmls(automationXmls);
        } else {

            /* Setting the location to null, as this is an optional
            field. Incase user needs to, they can set it.
             */
            patch.setAutomationXmlLocation(null);

        }

        /* Stage 2 : Iterate on the constituentOrder list specified in
            bundle.xml and verify that it specifies a patch and
            call the required Generators to create the corresponding child instances.
         */

        patch.setSubPatches(instantiatePatches(patchDir, gibxml));

        /* set the patchId for bundle patch alone.
         */
        patch.setPatchID(getPatchID(patch));

        /*
         * set the patchLocation of the top level patch.
         * The child patches store their own patch locations.
         */
        patch.setPatchLocation(patchLocation);

        // The returned patch has its own location set explicitly, while each sub-patch keeps the
        // location its generator gave it.
        return patch;
    }

    /**
     * Zip-map form. Entries used: BUNDLE and MESSAGE as [path, bytes] arrays, TOPDIRNAME as the
     * top folder name, AUTOS as a map whose values are automation XML bytes, COMPOSITE as
     * location-to-composite.xml bytes, and INVENTORY as inventory path-to-bytes.
     */
    @Override
    public PatchPackage generate(Map map)
            throws PatchPackageException {

        assert !map.isEmpty();

        Object[] bundleXMLArray = (Object[]) map.get(ZipStringResource.BUNDLE);

        // Unlike isPatchValid(Map), a missing bundle.xml here is an error.
        if (bundleXMLArray.length == 0) {

            logger.log(Level.FINE, "Bundle.xml was not found in the given patch zip file");

            throw new PatchPackageException(
                    "Bundle.xml was not found in the given patch zip file");
        }

        InputStream bundleXML = new ByteArrayInputStream((byte[]) bundleXMLArray[1]);

        OPatchBundlePatch patch = new OPatchBundlePatch(
                (String) map.get(OPatchZipStringResource.TOPDIRNAME));


        String bundleLoc = (String) bundleXMLArray[0];

        // A bundle.xml at the zip root gives an empty patch location and a bare "automation"
        // folder; otherwise both are based on TOPDIRNAME, e.g. TOPDIRNAME "t" gives location "t"
        // and automation "t/automation" with a "/" separator.
        if (bundleLoc.equals("bundle.xml")) {
            patch.setPatchLocation("");
            patch.setAutomationXmlLocation("automation");
        } else {
            patch.setPatchLocation(
                    (String) map.get(OPatchZipStringResource.TOPDIRNAME));

            patch.setAutomationXmlLocation(patch.getPatchLocation() + File.separator + "automation");
        }

        patch.setBundleXmlLoc((String) bundleXMLArray[0]);
		
		/* Check whether this is a GI BUNDLE or a EXA BUNDLE or some random SHIT*/
		OPatchGIBundleXML gibxml = null;
		OPatchGIBundleXmlHelper gibhxml = new OPatchGIBundleXmlHelper();
		try {
			// This read consumes and closes bundleXML, so the raw text below is read from a new
			// stream over the same bytes.
			gibxml = gibhxml.readBundle((getContent(bundleXML)).toString());
			String bundleType = gibxml.getBundleType();
			if (bundleType.startsWith("GI_BUNDLE"))
				patch.setBundlePatchType("GI_BUNDLE");
			else if(bundleType.startsWith("EXA_BUNDLE"))
				patch.setBundlePatchType("EXA_BUNDLE");
                        else 
                                throw new PatchPackageException("This bundle patch is not valid as it's neither GI BUNDLE nor EXA BUNDLE");
		} catch (IOException ex) {
			throw new PatchPackageException("Exception while reading bundle.xml", ex);
		}	catch (BundleXmlException xmlExc) {
			throw new PatchPackageException("Exception occured while trying to create bundleXml object", xmlExc);
		}
		catch (BundleValidationException v) {
			// Should not happen. isValidPatch must've exited before this
			throw new PatchPackageException("The bundle.xml in the patch does not correspond to a Bundle Patch. Hence,"
					+ "OPatchGIBundleXML object cannot be created.", v);
		}


        /* Stage 1: get the string contents of bundle.xml,
         * resourceBundle (messages.properties) if any and all
         * the automationXmls
         */
        try {
            patch.setBundleXml(
                    (getContent(new ByteArrayInputStream((byte[]) bundleXMLArray[1])))
                            .toString());
        } catch (IOException e) {
            throw new PatchPackageException(
                    "Couldn't get the string content of the bundle.xml", e);
        }

        //get resourcebundle

        Object[] messageArray = (Object[]) map.get(OPatchZipStringResource.MESSAGE);

        // Exactly two elements means messages.properties was found as [path, bytes]; any other
        // length leaves the resource bundle null.
        if (messageArray.length == 2) {

            InputStream messageStream = new ByteArrayInputStream((byte[]) messageArray[1]);

            try {
                patch.setResourceBundle(
                        getContent(messageStream).toString());
            } catch (IOException ex) {
                throw new PatchPackageException(
                        "Couldn't get the string content of the messages.properties",
                        ex);
            }
        } else {
            patch.setResourceBundle(null);
        }


        List<byte[]> automationList = new ArrayList<byte[]>();
        // Only the values of the AUTOS map are used; its keys are ignored and the texts follow the
        // map's iteration order.
        Map autoStreamMap = (Map) map.get(ZipStringResource.AUTOS);
        Iterator autoStreamIterator = autoStreamMap.values().iterator();

        while (autoStreamIterator.hasNext()) {
            automationList.add((byte[]) autoStreamIterator.next());
        }

        if (automationList.isEmpty()) {
            patch.setAutoXmls(null);
        }

        List<String> automationXmls = new ArrayList<String>();
        for (byte[] automationXml : automationList) {
            try {
                automationXmls.add(
                        getContent(new ByteArrayInputStream(automationXml)).toString());
            } catch (IOException e) {
                throw new PatchPackageException("Couldn't read the automationXmls", e);
            }
        }

        patch.setAutoXmls(automationXmls);

        /*
         * iterate and create GenericPatch objects of subpatches
         * Add those objects to the patch(gipatch)'s subpatches list.
         */
        List<GenericPatch> subPatchList = new ArrayList<GenericPatch>();


        // patchesMap maps each sub-patch location in the zip to its parsed OPatchPatch;
        // constituents of composites are taken from it and later removed so they are not also
        // added as standalone sub-patches.
        Map patchesMap = OPatchPatch.getPatches(map);

        List removePatchList = new ArrayList();

        Map compositeMap = (Map) map.get(OPatchZipStringResource.COMPOSITE);
        
        Iterator compositeIte = compositeMap.entrySet().iterator();

        Map inventoryMap = (Map) map.get(OPatchZipStringResource.INVENTORY);

        // For each composite location, its constituent IDs are read from composite.xml and looked
        // up as location plus separator plus ID, e.g. composite "t/c" with constituent "a" gives
        // "t/c/a".
        while (compositeIte.hasNext()) {
            Map.Entry comEntry = (Map.Entry) compositeIte.next();

            /* get all the subpatches of composite.xml*/
            List subCompositePatches = new ArrayList();

            String compositeLocation = (String) comEntry.getKey();
            byte[] compositBytes = (byte[]) comEntry.getValue();

            /* create the sub patch for composite patch */
            String[] subPatchIDs = CompositePatchObject.getConstituentList(new ByteArrayInputStream(compositBytes));

            for (String subPatchID : subPatchIDs) {


                String subPatchLoc = compositeLocation + File.separator + subPatchID;

                OPatchPatch subComOPP = (OPatchPatch) patchesMap.get(subPatchLoc);

                OPatchSingletonPatch subComPatch = new OPatchSingletonPatch(subComOPP);

                subComPatch.setPatchID(subComOPP.getPatchId());
                subComPatch.setPatchLocation(subPatchLoc);


                subCompositePatches.add(subComPatch);

                // Collected here and removed after the loop, so the lookups above still find every
                // constituent while composites are processed.
                removePatchList.add(subPatchLoc);

            }

            // A composite with no constituents is rejected; the check follows the loop because an
            // empty list makes the loop do nothing.
            if (subPatchIDs.length == 0) {
                throw new PatchPackageException(
                        "Invalid Bundle patch format, Could not get subpatch of the sub composite patch.");
            }


            // The composite's ID is the active constituent named in the inventory file of its
            // first listed constituent, found in INVENTORY under the path
            // PatchObject.getInventoryFilePath builds.
            String inventoryPath = PatchObject.getInventoryFilePath(compositeLocation + File.separator + subPatchIDs[0]);

            InputStream inventoryStr = new ByteArrayInputStream((byte[]) inventoryMap.get(inventoryPath));

            String patchID = CompositePatchObject.getActiveConstituent(inventoryStr);


            OPatchCompositePatch compPatch = new OPatchCompositePatch(patchID, compositeLocation, subCompositePatches);

            try {
                compPatch.setCompositeXml(getContent(new ByteArrayInputStream(compositBytes)).toString());
            } catch (IOException e) {

                throw new PatchPackageException("Exception while reading composite.xml", e);
            }

            // subPatchList ends up with every composite first and the remaining singletons after,
            // which is why it is reordered against bundle.xml below.
            subPatchList.add(compPatch);

        }

        Iterator removeIte = removePatchList.iterator();

        while (removeIte.hasNext()) {
            patchesMap.remove((String) removeIte.next());
        }

        // What is left in patchesMap are standalone patches, each wrapped as a singleton sub-patch
        // with its zip location.
        Iterator patchesIterator = patchesMap.entrySet().iterator();
        while (patchesIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) patchesIterator.next();

            String subpatchlocation = (String) entry.getKey();
            OPatchPatch opp = (OPatchPatch) entry.getValue();

            OPatchSingletonPatch subpatch = new OPatchSingletonPatch(opp);

            subpatch.setPatchID(opp.getPatchId());

            subpatch.setPatchLocation(subpatchlocation);

            subPatchList.add(subpatch);
        }




        // Reorders by bundle.xml's patch order; sub-patches matching no order entry are dropped,
        // and one matching several entries is added once per entry.
        List<GenericPatch> subPatchListInOrder = new ArrayList<GenericPatch>();

        // sort the patches according to bundle order.
        for (String subPatchLoc : gibxml.getPatchesOrder()) {
            for (GenericPatch gsubPatch : subPatchList) {
                String sublocation = gsubPatch.getPatchLocation();
                // A location matches when it ends with the order entry, but a location containing
                // "custom" matches only an entry that also contains "custom": entry "p" matches
                // "t/p" but not "t/custom/p", while "custom/p" matches "t/custom/p".
                if (sublocation.endsWith(subPatchLoc) && (!sublocation.contains("custom") || subPatchLoc.contains("custom"))) {
                    // Targets are looked up by the order entry string, not by the sub-patch's full
                    // location.
                    gsubPatch.setApplicableTargets(gibxml.getPatchToTargetList().get(subPatchLoc));
                    subPatchListInOrder.add(gsubPatch);
                }
            }
        }

        patch.setSubPatches(subPatchListInOrder);

        // Computed after the ordered list is set, so the ID comes from the first sub-patch in
        // bundle order.
        patch.setPatchID(getPatchID(patch));

        return patch;
    }

    /*
     * Iterates over the patch order mentioned in the bundle xml and
     * generates a singleton or composite sub-patch for every valid
     * sub-patch location, along with its applicable targets.
     */


    private List<GenericPatch> instantiatePatches(java.nio.file.Path patchDir, OPatchGIBundleXML gibxml)
            throws PatchPackageException {

        // Each patch-order entry is resolved under patchDir and must be a directory; it is then
        // offered to both the singleton and the composite validator, so a location accepted by
        // both adds two sub-patches and one accepted by neither adds none.
        List<GenericPatch> subPatches = new ArrayList<GenericPatch>();

        for (String patchloc : gibxml.getPatchesOrder()) {

            java.nio.file.Path subPatchDir = WrapperFactory.getNioServiceWrapper().getPath(patchDir + File.separator + patchloc);

            if (!Files.isDirectory(subPatchDir)) {
                throw new PatchPackageException(
                        "Sub-patch path " + subPatchDir
                                + " specified in bundle.xml does not exists.");
            }

            // The absolute path is what the singleton and composite generators receive and what
            // they record as the sub-patch location.
            String subPatchLoc = subPatchDir.toAbsolutePath().toString();
            /* once subpatch Location is obtained, we can create patch
             * generators of that type to validate the patch*/
            OPatchSingletonPatchValidatorAndGenerator osvg =
                    new OPatchSingletonPatchValidatorAndGenerator();

            OPatchCompositePatchValidatorAndGenerator ocvg =
                    new OPatchCompositePatchValidatorAndGenerator();

            if (osvg.isPatchValid(subPatchLoc)) {
                GenericPatch subPatch = (GenericPatch) osvg.generate(subPatchLoc);
                // Applicable targets are keyed by the order entry as written in bundle.xml, e.g.
                // "p" rather than the absolute path.
                subPatch.setApplicableTargets(gibxml.getPatchToTargetList().get(patchloc));
                subPatches.add(subPatch);
            }

            if (ocvg.isPatchValid(subPatchLoc)) {
                GenericPatch subPatch = (GenericPatch) ocvg.generate(subPatchLoc);
                subPatch.setApplicableTargets(gibxml.getPatchToTargetList().get(patchloc));
                subPatches.add(subPatch);
            }

        }

        return subPatches;
    }

    /* Obtains the patchId of the bundle patch.
     * Amounts to obtaining the patch id of the first sub-patch.
     */
    public String getPatchID(PatchBundle bundle) {

        // An empty sub-patch list gives null, so a bundle with no sub-patches ends up with a null
        // patch ID.
        if (bundle.getSubPatches().size() > 0) {
            return (bundle.getSubPatches().get(0)).getPatchID();
        }

        return null;

    }

    @Override
    public String getPatchTool() {
        // Fixed tool name reported for every bundle patch this class handles.
        return "OPATCH";
    }

    /*
     * get the string content of the input stream
     */
    public StringBuffer getContent(InputStream is)
            throws IOException {

        // The reader decodes with the platform default charset, since no charset is passed.
        InputStreamReader isr = new InputStreamReader(is);
        StringWriter sw = new StringWriter();

        char[] buff = new char[1024];
        int len = 0;

        try {
            // Copies up to 1024 chars per read until end of stream, so input of any length is read
            // whole; an empty stream yields an empty buffer.
            while ((len = isr.read(buff, 0, buff.length)) != -1) {
                sw.write(buff, 0, len);
            }
        } finally {
            sw.close();
            // Closing the reader also closes the caller's stream, so every caller passes a stream
            // it does not use again; closing a StringWriter has no effect on its buffer.
            isr.close();
        }
        // Returns the writer's own StringBuffer; callers call toString on it to get the text.
        return sw.getBuffer();
    }

}
