/*
 * Checks and loads engineered-system patches, either from a patch directory on disk or from a map
 * of zip entries already read into memory. The isPatchValid overloads parse bundle.xml through
 * BundleXmlHelper. They then pick a hash routine from the static hashFunctions table by the fvalue
 * function id and compare the recomputed hash with the stored fvalue. The generate overloads parse
 * the same bundle.xml and copy its patch id, raw text, scripts, automation XMLs and
 * messages.properties into a new EngineeredSystemPatch with an empty sub-patch list. getContent
 * turns each of those streams into text, and IsSubPatchCompositePatch is a standalone check for
 * composite sub-patch folders.
 */
package oracle.opatch.patchsdk.engineeredsystem;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.patchsdk.PatchValidatorAndGenerator;
import oracle.opatch.patchsdk.ZipStringResource;
import oracle.opatch.patchsdk.bundle_xml.SystemPatchBundleXML;
import oracle.opatch.patchsdk.bundle_xml.fvalue;
import oracle.opatch.patchsdk.patchmodel.EngineeredSystemPatch;
import oracle.opatch.patchsdk.patchmodel.PatchPackage;
import oracle.opatch.patchsdk.util.BundleValidationException;
import oracle.opatch.patchsdk.util.BundleXmlException;
import oracle.opatch.patchsdk.util.BundleXmlHelper;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * <code> EngineeredSystemPatchValidatorAndGenerator</code> validate an
 * Engineered system patch and generate a PatchPackage object from a give path
 * location
 *
 */
public class EngineeredSystemPatchValidatorAndGenerator implements
		PatchValidatorAndGenerator {
	/**
	 * Must stay declared above the path constants below, because their initializers read it while
	 * the class is being initialized.
	 */
	private static String fileSeparator = File.separator;
	static Logger logger = Logger
			.getLogger(EngineeredSystemPatchValidatorAndGenerator.class
					.getName());
	/**
	 * BUNDLE_XML and BUNDLE_XML_NAME hold the same name; the path-based methods join BUNDLE_XML
	 * directly under the patch directory.
	 */
	public static final String BUNDLE_XML = "bundle.xml";
	/**
	 * Holds the folder name "automation", which generate(String) resolves directly under the patch
	 * directory to find the automation XMLs.
	 */
	public static final String AUTOMATION_XML = "automation";
	public static final String BUNDLE_XML_NAME = "bundle.xml";
	
	/**
	 * In the directory form this file is taken out of the automation folder and stored as the
	 * resource bundle; the zip form reads it from the MESSAGE_PROPERTIES entry instead.
	 */
	public static final String RESOURCE_BUNDLE = "messages.properties";
	/**
	 * Relative paths built with the platform separator, e.g. "etc/config/inventory.xml" on Unix;
	 * IsSubPatchCompositePatch resolves INVENTORY_XML and COMPOSITE_XML against each sub-patch
	 * directory.
	 */
	public static final String ETC_CONFIG ="etc"+fileSeparator+"config";
	public static final String ACTIONS_XML = ETC_CONFIG+fileSeparator+"actions.xml";
	public static final String INVENTORY_XML = ETC_CONFIG+fileSeparator+"inventory.xml";
	public static final String COMPOSITE_XML = ETC_CONFIG+fileSeparator+"composite.xml";

	// map that stores integer to class relationship for hash computation
	public static HashMap<Integer, HashComputeFunction> hashFunctions = new HashMap<Integer, HashComputeFunction>();;
	// static block to initialize hash functions
	static {
		// function id"1" corresponds to the class to get the inventory.xml and
		// action.xml files
		hashFunctions.put(1, new InventoryAndActionOnly());
		// function id"2" corresponds to the class to get the inventory.xml,
		// action.xml and AutomationXml files
		hashFunctions.put(2, new IncludeAutomationXml());
		// Id 3 maps to InventoryAndActionOnlyV2. The map is public, static and mutable, so it is
		// shared by all instances; any id not present makes both isPatchValid overloads throw.
		hashFunctions.put(3, new InventoryAndActionOnlyV2());
	}

	/**
	 * This method tells whether the patch of the given patchLocation is a
	 * valid Engineered System patch. It uses the fvalue hash of the bundle xml
	 * to check that the patch was not modified.
	 *
	 * @param patchLocation
	 *            String that tells the location of the patch.
	 * @return a boolean value that tells whether the present patch is
	 *         valid.
	 */
	public boolean isPatchValid(String patchLocation)
			throws PatchPackageException {
		// Assertions run only when the JVM is started with -ea, so without it nothing here rejects
		// a null location.
		assert patchLocation != null;

		Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(
				patchLocation);
		if (!Files.exists(patchDir)) {
			throw new PatchPackageException("The given patchLocation "
					+ patchLocation + " does not exist");
		}

		if (!Files.isDirectory(patchDir)) {
			throw new PatchPackageException(
					"The patch specified by the given location "
							+ patchLocation + " is not a directory");
		}

		// Builds "<patchLocation><separator>bundle.xml", so bundle.xml is only looked for at the
		// top level of the patch directory.
		StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
		bundleXMLLoc.append(fileSeparator);
		bundleXMLLoc.append(BUNDLE_XML);

		Path bxml = WrapperFactory.getNioServiceWrapper().getPath(
				bundleXMLLoc.toString());
		// A missing bundle.xml is reported as false, while a bundle.xml that exists but is not a
		// regular file throws; callers see "not this kind of patch" differently from a broken one.
		if (!Files.exists(bxml)) {
			logger.log(Level.INFO,
					"Bundle.xml was not found at the given patch location "
							+ patchLocation);
			return false;
		}
		if (!Files.isRegularFile(bxml)) {
			logger.log(Level.INFO, "Bundle.xml was found but it is not a file.");
			throw new PatchPackageException(
					"Bundle.xml was found at location "
							+ bxml.toAbsolutePath().toString()
							+ " but it is not a file");
		}

		// A parse failure (BundleXmlException) is an error and throws, but a bundle that parses
		// and fails engineered-system validation only yields false.
		SystemPatchBundleXML esysbundle;
		try {
			BundleXmlHelper bhxml = new BundleXmlHelper();
			esysbundle = (SystemPatchBundleXML) bhxml.readBundle(bxml);

		} catch (BundleXmlException e) {
			throw new PatchPackageException(
					"Exception was thrown while creating the bundleXml object from the bundleXml. ",
					e);
		} catch (BundleValidationException e) {
			logger.log(
					Level.INFO,
					"The given patch has bundle.xml but it could not be"
							+ "validated to be a Engineered System Patch bundleXml. ");
			return false;
		}
		fvalue fv = esysbundle.getFvalue();
		String hv = fv.getValue();
		if (hv == null) {
			// A missing stored hash is compared as an empty string, so equals below gets a
			// non-null argument.
			hv = new String();
		}
		String function = fv.getFunction();
		// The function id is text from bundle.xml; a null or non-numeric id makes the Integer
		// constructor throw NumberFormatException before the table lookup.
		HashComputeFunction trueFunc = hashFunctions.get(new Integer(function));
		if(trueFunc != null){
			// The chosen routine decides which files under patchLocation feed the hash. A mismatch
			// throws rather than returning false, so false from this method only means bundle.xml
			// is absent or not an engineered-system bundle.
			List<String> metaList = trueFunc.fileList(patchLocation, esysbundle);		//get the filelist
			String valueComp = trueFunc.computeHash(metaList);							//call the right hash function
			//check if the two hashvalues are equal
			if (!valueComp.equals(hv)){
				throw new PatchPackageException("Engineered System Patch may be modified. Please " +
						"try the same patch from MOS");
			}
		}
		else{
			throw new PatchPackageException("Hash function of fvalue in \"" + bxml.toAbsolutePath().toString() + 
					"\" is not supported in current version.");
		}
		return true;
	}

	/**
	 * This method tells whether the patch contained in the given zip content
	 * map is a valid Engineered System patch. It uses the fvalue hash of the
	 * bundle xml to check that the patch was not modified.
	 *
	 * @param map the map contains the zip entries with their content and path
	 * @return a boolean value that tells whether the present patch is
	 *         valid.
	 */
	public boolean isPatchValid(Map map) throws PatchPackageException {
		// Expected map shape: single-file keys (BUNDLE, APPLYAUTO, ROLLBACKAUTO) map to Object[]
		// {entry name, byte[] content}, while INVENTORY and ACTION map to a Map of entry name to
		// byte[].
		assert !map.isEmpty();
		Object[] bundleXMLArray = (Object[]) map.get(ZipStringResource.BUNDLE);
		// A zero-length array marks bundle.xml as absent in the zip; otherwise index 1 is read as
		// its bytes.
		if (bundleXMLArray.length == 0) {
			logger.log(Level.FINE,
					"Bundle.xml was not found in the given patch zip file ");
			return false;
		}
		Object[] applyAutoArray = (Object[]) map
				.get(ZipStringResource.APPLYAUTO);
		Object[] rollbackAutoArray = (Object[]) map
				.get(ZipStringResource.ROLLBACKAUTO);
		InputStream bundleXML = new ByteArrayInputStream(
				(byte[]) bundleXMLArray[1]);
		byte[] applyAutomation = null;
		byte[] rollbackAutomation = null;
		String applyAutoEntry = null;
		String rollbackAutoEntry = null;
		// The automation entries are optional: a null or empty array leaves both the bytes and the
		// entry name null, and the null name later keeps them out of the hash map.
		if (applyAutoArray != null && applyAutoArray.length != 0) {
			applyAutomation = (byte[]) applyAutoArray[1];
			applyAutoEntry = (String) applyAutoArray[0];

		}
		if (rollbackAutoArray != null && rollbackAutoArray.length != 0) {
			rollbackAutomation = (byte[]) rollbackAutoArray[1];
			rollbackAutoEntry = (String) rollbackAutoArray[0];
		}
		Map.Entry invEntry;
		// put all the file needed into a single hashmap
		HashMap<String, byte[]> metaMap = new HashMap<String, byte[]>();

		// get the inventory file
		if (map.containsKey(ZipStringResource.INVENTORY)) {
			// Keys are zip entry names, so an inventory and an action entry with the same name
			// would leave only the later one in metaMap.
			Map inventoryAutoMap = (Map) map.get(ZipStringResource.INVENTORY);
			Iterator invIterator = inventoryAutoMap.entrySet().iterator();
			while (invIterator.hasNext()) {
				invEntry = (Map.Entry) invIterator.next();
				metaMap.put((String) invEntry.getKey(), (byte[]) invEntry.getValue());
			}
		}

		// get the action file
		if (map.containsKey(ZipStringResource.ACTION)) {
			Map actionAutoMap = (Map) map.get(ZipStringResource.ACTION);
			Iterator actionIterator = actionAutoMap.entrySet().iterator();
			while (actionIterator.hasNext()) {
				Map.Entry actionEntry = (Map.Entry) actionIterator.next();
				metaMap.put((String) actionEntry.getKey(), (byte[]) actionEntry.getValue());
			}
		}
		
		// Same parse-and-classify rule as the path overload: parse errors throw, failed
		// engineered-system validation returns false.
		SystemPatchBundleXML esysbundle;
		try {
			BundleXmlHelper bhxml = new BundleXmlHelper();
			esysbundle = (SystemPatchBundleXML) bhxml.readBundle(bundleXML);

		} catch (BundleXmlException e) {
			throw new PatchPackageException(
					"Exception was thrown while creating the bundleXml object from the bundleXml. ",
					e);
		} catch (BundleValidationException e) {
			logger.log(
					Level.INFO,
					"The given patch has bundle.xml but it could not be validated"
							+ " to be a Engineered System Patch bundleXml. ");
			return false;
		}
		
		fvalue fv = esysbundle.getFvalue();
		String hv = fv.getValue();
		if (hv == null) {
			hv = new String();
		}
		String function = fv.getFunction();
		
		// Only function id "2" adds the apply and rollback automation files to the hashed set; for
		// ids 1 and 3 the hash covers just the inventory and action entries collected above.
		if(function.equals("2")){
			if(applyAutoEntry != null){
				metaMap.put(applyAutoEntry, applyAutomation);
			}
			if(rollbackAutoEntry != null){
				metaMap.put(rollbackAutoEntry, rollbackAutomation);
			}
		}
		
		// Unlike the path overload, the routine here hashes the in-memory map through
		// computeHash(Map) instead of listing files on disk.
		HashComputeFunction trueFunc = hashFunctions.get(new Integer(function));
		if(trueFunc != null){
			String valueComp = trueFunc.computeHash(metaMap);							//call the right hash function
			//check if the two hashvalues are equal
			if (!valueComp.equals(hv)){
				throw new PatchPackageException("Engineered System Patch may be modified. Please " +
						"try the same patch from MOS");
			}
		}
		else{
			throw new PatchPackageException("Hash function of fvalue in the given patch zip file is not supported in current version.");
		}
		return true;
	}

	/**
	 *
	 * @param is
	 *            the input of the inventory
	 * @param filterWord
	 *            the word that will be removed
	 * @param newLine
	 *            newLine character will be added at the end if the parameter is
	 *            true
	 * @return the new content without the line with filterWord.
	 */
	public StringBuffer getContentWithFilter(InputStream is, String filterWord,
			boolean newLine) throws IOException {
		// Scanner splits on "\n" only, so a "\r" from CRLF input stays at the end of each line and
		// is written back unchanged.
		Scanner sc = new Scanner(is);
		sc.useDelimiter("\n");
		StringWriter sw = new StringWriter();
		String line = null;
		String tempLine = null;
		// Each kept line is written one iteration late, once the next line is known, so only the
		// final kept line misses its "\n". Example: "a\nXb\nc" with filterWord "X" keeps "a",
		// drops "Xb", keeps "c" and returns "a\nc", plus a trailing "\n" when newLine is true.
		while (sc.hasNext()) {
			if (tempLine != null) {
				sw.write(line);
				sw.write('\n');
			}
			line = sc.next();
			if (!line.contains(filterWord)) {
				tempLine = line;
			} else {
				tempLine = null;
			}
		}
		// tempLine is null here if the last line was filtered out; then the output ends with the
		// newline written after the previous kept line, whatever newLine says.
		if (tempLine != null) {
			sw.write(tempLine);
			if (newLine) {
				sw.write('\n');
			}
		}
		// Closing a StringWriter has no effect, so the buffer stays readable after this.
		sw.close();
		return sw.getBuffer();

	}

	/**
	 * This method returns a PatchPackage object given a patchLocation.
	 *
	 * @param patchLocation
	 *            String that tells the location of the patch.
	 * @return a PatchPackage object with patch details - an EngineeredSystemPatch
	 *         object.
	 */
	public PatchPackage generate(String patchLocation)
			throws PatchPackageException {
		// Same location and bundle.xml checks as isPatchValid(String), except that a missing
		// bundle.xml or a failed engineered-system validation throws here instead of returning
		// false.
		assert patchLocation != null;
		Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(
				patchLocation);
		if (!Files.exists(patchDir)) {
			throw new PatchPackageException("The given patchLocation "
					+ patchLocation + " does not exist");
		}

		if (!Files.isDirectory(patchDir)) {
			throw new PatchPackageException(
					"The patch specified by the given location "
							+ patchLocation + " is not a directory");
		}

		StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
		bundleXMLLoc.append(fileSeparator);
		bundleXMLLoc.append(BUNDLE_XML);
		Path bxml = WrapperFactory.getNioServiceWrapper().getPath(
				bundleXMLLoc.toString());

		if (!Files.exists(bxml)) {
			logger.log(Level.SEVERE,
					"Bundle.xml was not found at the given patch location "
							+ patchLocation);
			throw new PatchPackageException(
					"Bundle.xml was not found at the given patch location");
		}
		if (!Files.isRegularFile(bxml)) {
			logger.log(Level.SEVERE, "Bundle.xml was found but it is not a file.");
			throw new PatchPackageException(
					"Bundle.xml was found at location "
							+ bxml.toAbsolutePath().toString()
							+ " but it is not a file");
		}

		SystemPatchBundleXML esysbundle;
		try {
			BundleXmlHelper bhxml = new BundleXmlHelper();
			esysbundle = (SystemPatchBundleXML) bhxml.readBundle(bxml);

		} catch (BundleXmlException e) {
			throw new PatchPackageException(
					"Exception was thrown while creating the bundleXml object from the bundleXml. ",
					e);
		} catch (BundleValidationException e) {
			logger.log(
					Level.INFO,
					"The given patch has bundle.xml but it could not be"
							+ "validated to be a Engineered System Patch bundleXml. ");
			throw new PatchPackageException(
					"The given patch has bundle.xml but it could not be"
							+ "validated to be a Engineered System Patch bundleXml. ",
					e);
		}

		EngineeredSystemPatch patch = new EngineeredSystemPatch();
		patch.setPatchLocation(patchLocation);
		patch.setPatchID(esysbundle.getPatchID());
		patch.setBundleXmlLoc(bxml.toAbsolutePath().toString());
		// If the loaded bundle class has no getScripts method, the resulting NoSuchMethodError is
		// swallowed and the patch keeps no scripts.
		try {
			patch.setScripts(esysbundle.getScripts());
		} catch (NoSuchMethodError e1) {
		}
		try {
			// getContent closes the reader and with it the stream opened here, so no separate
			// close is needed.
			patch.setBundleXml(this.getContent(Files.newInputStream(bxml))
					.toString());
		} catch (IOException e) {
			throw new PatchPackageException(
					"Couldn't get the string content of the bundle.xml", e);
		}
		patch.setPatchTool(this.getPatchTool());

		Path automationXmlFolderLocation = WrapperFactory
				.getNioServiceWrapper().getPath(patchDir.toString(),
						AUTOMATION_XML);
		// The automation folder is optional, but if present it must be a directory with at least
		// one entry.
		if (Files.exists(automationXmlFolderLocation)) {
			if (!Files.isDirectory(automationXmlFolderLocation)) {
				throw new PatchPackageException(
						automationXmlFolderLocation.toAbsolutePath().toString()
								+ " exists but is not a folder");
			}
			try (DirectoryStream<Path> automationXmlFiles = Files
					.newDirectoryStream(automationXmlFolderLocation)) {
				Iterator<Path> iterator = automationXmlFiles.iterator();
				// The emptiness check counts any entry, so a folder holding only subdirectories
				// passes and yields an empty automation list.
				if ((automationXmlFiles == null) || (!iterator.hasNext())) {
					throw new PatchPackageException(
							automationXmlFolderLocation.toAbsolutePath()
							.toString()
							+ " exists but does not contain any automationXmls.");
				}
				patch.setAutomationXmlLocation(automationXmlFolderLocation
						.toAbsolutePath().toString());
				List<String> automationXmls = new ArrayList<String>();
				while (iterator.hasNext()) {
					Path file = (Path) iterator.next();
					// Only regular files are read; subdirectories and other entries in the
					// automation folder are skipped.
					if (!Files.isRegularFile(file)) {
						continue;
					}
					try {
						// messages.properties is the resource bundle, not an automation xml
						if (EngineeredSystemPatchValidatorAndGenerator.RESOURCE_BUNDLE
								.equals(file.getFileName().toString())) {
							patch.setResourceBundle(this.getContent(
									Files.newInputStream(file)).toString());
							continue;
						} else {
							automationXmls.add(this.getContent(
									Files.newInputStream(file)).toString());
						}
					} catch (IOException e) {
						throw new PatchPackageException(
								"Couldn't read the file from automation folder",
								e);
					}
				}
				patch.setAutoXmls(automationXmls);
			} catch (IOException e) {
				OLogger.debug(e.getMessage());
			}
		} else {
			// Without an automation folder the location is null and setAutoXmls is never called.
			patch.setAutomationXmlLocation(null);
		}
		// Sub-patches are never discovered here; the list is always empty.
		List<PatchPackage> subPatches = new ArrayList<PatchPackage>();
		patch.setSubPatches(subPatches);
		return patch;
	}

	/**
	 * This method returns a PatchPackage object give the patch stream containing
	 * bundleXml, inventoryXml, actionXml and so forth
	 *
	 * @param map
	 *            Map that provides the stream comprising a patch.
	 *
	 * @return a PatchPackage object with patch details - an EngineeredSystemPatch
	 *         object.
	 */
	public PatchPackage generate(Map map) throws PatchPackageException {
		// Zip form: there is no directory on disk, so the patch location and automation location
		// are set to null and the bundle location becomes the zip entry name.
		assert !map.isEmpty();
		Object[] bundleXMLArray = (Object[]) map.get(ZipStringResource.BUNDLE);
		if (bundleXMLArray.length == 0) {
			logger.log(Level.FINE,
					"Bundle.xml was not found in the given patch zip file");
			throw new PatchPackageException(
					"Bundle.xml was not found in the given patch zip file");
		}
		byte[] bundleXML = (byte[]) bundleXMLArray[1];
		List<byte[]> automationList = new ArrayList<>();

		// AUTOS is optional; its byte[] values are collected in the map's iteration order, and
		// their entry names are not kept.
		Map autoStreamMap = (Map) map.get(ZipStringResource.AUTOS);
		if (autoStreamMap != null) {
			for (Iterator autoStreamIterator = autoStreamMap.values()
					.iterator(); autoStreamIterator.hasNext();) {
				automationList.add((byte[]) autoStreamIterator.next());
			}
		}

		SystemPatchBundleXML esysbundle;
		try {
			BundleXmlHelper bhxml = new BundleXmlHelper();
			esysbundle = (SystemPatchBundleXML) bhxml
					.readBundle(new ByteArrayInputStream(bundleXML));
		} catch (BundleXmlException e) {
			throw new PatchPackageException(
					"Exception was thrown while creating the bundleXml object from the bundleXml. ",
					e);
		} catch (BundleValidationException e) {
			logger.log(
					Level.INFO,
					"The given patch has bundle.xml but it could not be"
							+ "validated to be a Engineered System Patch bundleXml. ");
			// Unlike isPatchValid(Map), a bundle that fails engineered-system validation is an
			// error here.
			throw new PatchPackageException(
					"The given patch has bundle.xml but it could not be"
							+ "validated to be a Engineered System Patch bundleXml. ",
					e);
		}

		EngineeredSystemPatch patch = new EngineeredSystemPatch();
		patch.setPatchLocation(null);
		patch.setPatchID(esysbundle.getPatchID());
		patch.setBundleXmlLoc((String) bundleXMLArray[0]);
		try {
			patch.setBundleXml(this.getContent(
					new ByteArrayInputStream(bundleXML)).toString());
		} catch (IOException e) {
			throw new PatchPackageException(
					"Couldn't get the string content of the bundle.xml");
		}
		patch.setPatchTool(this.getPatchTool());
		try {
			patch.setScripts(esysbundle.getScripts());
		} catch (NoSuchMethodError e) {
			// version of bundleXml does not have scripts tag. ignoring it.
		}
		// setAutoXmls is only called when at least one automation entry was present, matching the
		// directory form, which skips it when there is no folder.
		if (!automationList.isEmpty()) {
			List<String> automationXmls = new ArrayList<String>();
			for (byte[] automationXml : automationList) {
				try {
					automationXmls.add(this.getContent(
							new ByteArrayInputStream(automationXml))
							.toString());
				} catch (IOException e) {
					throw new PatchPackageException(
							"Couldn't read the automationXmls", e);
				}
			}
			patch.setAutoXmls(automationXmls);
		}
		patch.setAutomationXmlLocation(null);

		Object[] messageXMLArray = (Object[]) map
				.get(ZipStringResource.MESSAGE_PROPERTIES);
		// The message properties entry counts as present only when its array holds exactly a name
		// and a content element.
		if (messageXMLArray.length == 2) {
			byte[] message = (byte[]) messageXMLArray[1];
			try {
				patch.setResourceBundle(this.getContent(
						new ByteArrayInputStream(message)).toString());
				logger.fine("resource bundle in osys s:\t"
						+ patch.getResourceBundle());
			} catch (IOException e) {
				throw new PatchPackageException(
						"Couldn't read the message.properties", e);
			}
		}

		List<PatchPackage> subPatches = new ArrayList<PatchPackage>();
		patch.setSubPatches(subPatches);
		return patch;
	}

	@Override
	public String getPatchTool() {
		// Fixed tag identifying this generator; both generate overloads store it on the
		// EngineeredSystemPatch they build.
		return "EsysPatch";
	}

	/**
	 * Reads the whole stream as text in 1024-char chunks using the platform default charset, then
	 * closes the reader, which also closes the caller's stream.
	 */
	public StringBuffer getContent(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		StringWriter sw = new StringWriter();
		char[] buff = new char[1024];
		int len = 0;
		try {
			while ((len = isr.read(buff, 0, buff.length)) != -1)
				sw.write(buff, 0, len);
		} finally {
			sw.close();
			isr.close();
		}
		return sw.getBuffer();
	}

	/**
	 * Returns true as soon as one immediate subdirectory of subLocation holds both
	 * etc/config/inventory.xml and etc/config/composite.xml as regular files; a missing
	 * subLocation or no such subdirectory gives false.
	 */
	public static boolean IsSubPatchCompositePatch(String subLocation) {
		Path compositePatchDir = WrapperFactory.getNioServiceWrapper().getPath(
				subLocation);
		if (Files.exists(compositePatchDir)) {
			try
			{
				// Only direct children are examined, and only directories among them; plain files
				// in subLocation are ignored.
				for (Path subPatch : Files.newDirectoryStream(compositePatchDir)) {
					if (Files.isDirectory(subPatch)) {
						Path subPatchinvxml = WrapperFactory
						.getNioServiceWrapper().getPath(
								subPatch.toString(),
								EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML);
						Path compositeXml = WrapperFactory
						.getNioServiceWrapper().getPath(
								subPatch.toString(),
								EngineeredSystemPatchValidatorAndGenerator.COMPOSITE_XML);
						if (Files.isRegularFile(subPatchinvxml)
								&& Files.isRegularFile(compositeXml)) {
							EngineeredSystemPatchValidatorAndGenerator.logger
							.info("There is a composite patch in "
									+ subLocation);
							return true;
						}
					}
				}
				return false;
			} catch (IOException e) {
				// An I/O error while listing the folder is logged at debug level and treated as
				// "no composite patch".
				OLogger.debug(e.getMessage());
				return false;
			}
		}
		return false;
	}
}
