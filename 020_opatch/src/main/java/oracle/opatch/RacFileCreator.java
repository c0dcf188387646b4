/*
 * Builds and merges the plain-text lists kept under a patch's RAC storage directory. The create
 * methods all go through createFile, which makes that directory if needed and leaves an empty file
 * named from a prefix, the patch ID and ".txt". mergeFiles reads a set of such files line by line
 * into an insertion-ordered set, drops repeated lines and rewrites one final list. The
 * createFp…Final and mergeTo…Final methods build the input lists it needs. mergeMakeActions does
 * the same for make commands taken from PatchObjects, and createRacModeFile writes a single word
 * naming the operation. Every write goes through createZeroByteFile, which deletes any existing
 * file first, so each call replaces earlier content instead of appending to it.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class RacFileCreator
{

	/**
	 * Mode codes that createFile maps to a name helper; an unlisted value makes createFile throw
	 * IOException.
	 */
	private   static final int    COPY_FILE                 = 0;
	private   static final int    REMOVE_FILE               = 1;
	private   static final int    COPY_DIR                  = 2;
	private   static final int    REMOVE_DIR                = 3;
	private   static final int    AUTO_COPY_FILE            = 4;
	private   static final int    AUTO_REMOVE_FILE          = 5;
	private   static final int    AUTO_REMOVE_DIR           = 6;
	private   static final int    COMMAND_FILE              = 7;
	private   static final int    AUTO_COMMAND_FILE         = 8;
	
	/**
	 * Op codes for mergeFiles, each choosing one final list; they are public so callers can pass
	 * them to mergeFiles directly.
	 */
	public    static final int    MERGE_FP                  = 20;
	public    static final int    MERGE_FR                  = 21;
	public    static final int    MERGE_DP                  = 22;
	public    static final int    MERGE_DR                  = 23;
	public    static final int    MERGE_RC                  = 24;

	/**
	 * Per-patch prefixes; a name is dir + separator + prefix + patchID + ".txt", e.g.
	 * "copy_files_" and patch 123 give "<dir>/copy_files_123.txt". Each autorb prefix begins with
	 * its plain prefix, so matching on the plain prefix alone would also match the autorb files.
	 */
	private   static final String FP_NAME                   = "copy_files_";
	private   static final String AUTO_FP_NAME              = "copy_files_autorb_";
	private   static final String DP_NAME                   = "copy_dirs_";
	private   static final String FR_NAME                   = "remove_files_";
	private   static final String AUTO_FR_NAME              = "remove_files_autorb_";
	private   static final String DR_NAME                   = "remove_dirs_";
	private   static final String AUTO_DR_NAME              = "remove_dirs_autorb_";
	
	/**
	 * Names of the merged lists; unlike the per-patch names they carry no patch ID.
	 */
	private   static final String FP_FINAL_NAME             = "copy_files";
	private   static final String DP_FINAL_NAME             = "copy_dirs";
	private   static final String DR_FINAL_NAME             = "remove_dirs";
	private   static final String FR_FINAL_NAME             = "remove_files";
	private   static final String MP_FINAL_NAME             = "make_cmds";

	private	  static final String RC_NAME			= "remote_cmds_";
	private	  static final String RC_FINAL_NAME		= "remote_cmds";
	private	  static final String AUTO_RC_NAME		= "remote_cmds_autorb_";

	private	  static final String FILE_EXTENTION           = ".txt";
	/**
	 * Suffix that getInstantiatedFile appends after the full name, including its ".txt".
	 */
	private   static final String INSTANTIATED_FILE_EXTENTION  = ".instantiated";
	
	/**
	 * Writes one word into the mode file: auto_rb takes precedence over rollback, and when neither
	 * is set the word is "apply". For example, auto_rb=true with rollback=true writes "auto rolled
	 * back".
	 */
	protected static void createRacModeFile(String oracleHomePath, String cookedPatchID,
											boolean apply, boolean rollback, boolean auto_rb){

		StringBuffer buff = new StringBuffer("createRacModeFile()");
		OLogger.debug(buff);

		String key = "apply";
		if (auto_rb)
			key = "auto rolled back";
		else if (rollback)
			key = "rollback";
		
		String racFileName = OPatchEnv.getPatchStorageRacModeFile(oracleHomePath, cookedPatchID);

		Path racModeFile = null;
		
		try {
			// createZeroByteFile empties any old mode file, so the file holds only the word
			// written below, with no trailing newline.
			racModeFile = createZeroByteFile(racFileName);

			if (Files.exists(racModeFile)) {
				BufferedWriter fw = Files.newBufferedWriter(racModeFile,
						Charset.forName("UTF-8"));
				BufferedWriter bw = new BufferedWriter(fw);

				buff = new StringBuffer("Creating mode file for ");
				buff.append(key);

				OLogger.verbose(null, buff);

				bw.write(key);

				bw.close();
				fw.close();
			}
		}
		catch (IOException e){
			OLogger.printStackTrace(e);

			buff = new StringBuffer(" failed to create mode file");
			OLogger.debug(buff);
		}
	}
	
	/**
	 * Creates an empty copy_files_<patchID>.txt in the rac directory, replacing any existing one.
	 * The catch only rethrows, so the caller gets createFile's IOException unchanged.
	 */
	protected static Path createFP(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, COPY_FILE);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Same as createFP, but with the copy_files_autorb_ prefix.
	 */
	protected static Path createAutoFP(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, AUTO_COPY_FILE);
		}
		catch (IOException e){
			throw e;
		}
	}
	
	/**
	 * Creates an empty remote_cmds_autorb_<patchID>.txt, replacing any existing file.
	 */
	protected static Path createAutoRC(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, AUTO_COMMAND_FILE);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Creates an empty copy_dirs_<patchID>.txt, replacing any existing file.
	 */
	protected static Path createDP(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, COPY_DIR);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Creates an empty remove_files_<patchID>.txt, replacing any existing file.
	 */
	protected static Path createFR(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, REMOVE_FILE);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Creates an empty remove_files_autorb_<patchID>.txt, replacing any existing file.
	 */
	protected static Path createAutoFR(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, AUTO_REMOVE_FILE);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Creates an empty remove_dirs_<patchID>.txt, replacing any existing file.
	 */
	protected static Path createDR(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, REMOVE_DIR);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Creates an empty remove_dirs_autorb_<patchID>.txt, replacing any existing file.
	 */
	protected static Path createAutoDR(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, AUTO_REMOVE_DIR);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Creates an empty remote_cmds_<patchID>.txt, replacing any existing file.
	 */
	protected static Path createRC(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		try {
			return createFile(oracleHomePath, cookedPatchID, patchID, COMMAND_FILE);
		}
		catch (IOException e){
			throw e;
		}
	}

	private static Path createFile(String oracleHomePath, String cookedPatchID, String patchID, int mode)
	throws IOException {
		/*
		 *  Description: creates the zero-byte per-patch list file chosen
		 *               by mode under patch_storage/<cooked patch ID>/rac,
		 *               creating that directory if needed.
		 *
		 */
		StringBuffer buff = new StringBuffer("RacFileCreator::createFile()");
		OLogger.debug(buff);

		// All three values are checked up front, because the name helpers would otherwise write a
		// null patchID into the file name as the text "null".
		if (oracleHomePath == null || cookedPatchID == null || patchID == null){
			buff = new StringBuffer("   either oracleHomePath, cookedPatchID or patchID is null: ");
			buff.append("oracleHomePath = \"");
			buff.append(oracleHomePath);
			buff.append("\", cookedPatchID = \"");
			buff.append(cookedPatchID);
			buff.append("\", patchID = \"");
			buff.append(patchID);
			buff.append("\"");

			OLogger.debug(buff);

			throw new IOException(buff.toString());
		}

		buff = new StringBuffer("   createFile(): ");
		buff.append("oracleHomePath = \"");
		buff.append(oracleHomePath);
		buff.append("\", cookedPatchID = \"");
		buff.append(cookedPatchID);
		buff.append("\", patchID = \"");
		buff.append(patchID);
		buff.append("\"");

		OLogger.debug(buff);

		// The rac directory is also the parent of every list; createZeroByteFile does not create
		// parents, so the directory has to exist before the switch below.
		String path = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);

		buff = new StringBuffer("   creating dir. \"");
		buff.append(path);
		buff.append("\" if not exist");

		Path file = WrapperFactory.getNioServiceWrapper().getPath(path);

		boolean ok = true;
		
		// Any exception from createDirectories is swallowed. The existence check afterwards turns
		// both a thrown error and a silent miss into the same IOException.
		if (!Files.exists(file)) {
			try {
				Files.createDirectories(file);
				ok = true;
			}
			catch (Exception e){
				ok = false;
			}
			
			if (!ok || !Files.exists(file)){
				buff = new StringBuffer(" failed to create dir \"");
				buff.append(path);
				buff.append("\"");
				
				OLogger.debug(buff);
				
				throw new IOException(buff.toString());
			}
		}

		String filePathName = null;

		// Each case returns or rethrows inside its own block, so no case falls through to the next
		// one.
		switch (mode) {
		case COPY_FILE:
			filePathName = getFPName(path, patchID);
			
			try {
				file = createZeroByteFile(filePathName);

				return file;
			}
			catch (IOException e){
				throw e;
			}

		case AUTO_COPY_FILE:
			filePathName = getAutoFPName(path, patchID);
			
			try {
				file = createZeroByteFile(filePathName.toString());

				return file;
			}
			catch (IOException e){
				throw e;
			}

		case AUTO_COMMAND_FILE:
			filePathName = getAutoRCName(path, patchID);

			try {
				file = createZeroByteFile(filePathName.toString());

				return file;
			}
			catch (IOException e){
				throw e;
			}

		case REMOVE_FILE:
			filePathName = getFRName(path, patchID);

			try {
				file = createZeroByteFile(filePathName.toString());

				return file;
			}
			catch (IOException e){
				throw e;
			}
			
		case AUTO_REMOVE_FILE:
			filePathName = getAutoFRName(path, patchID);

			try {
				file = createZeroByteFile(filePathName.toString());

				return file;
			}
			catch (IOException e){
				throw e;
			}

		case COPY_DIR:
			filePathName = getDPName(path, patchID);

			try {
				file = createZeroByteFile(filePathName.toString());

				return file;
			}
			catch (IOException e){
				throw e;
			}

		case REMOVE_DIR:
			filePathName = getDRName(path, patchID);

			try {
				file = createZeroByteFile(filePathName.toString());

				return file;
			}
			catch (IOException e){
				throw e;
			}
		
		case AUTO_REMOVE_DIR:
			filePathName = getAutoDRName(path, patchID);

			try {
				file = createZeroByteFile(filePathName.toString());

				return file;
			}
			catch (IOException e){
				throw e;
			}
		
		case COMMAND_FILE:
			filePathName = getRCName(path, patchID);

			try {
				file = createZeroByteFile(filePathName.toString());

				return file;
			}
			catch (IOException e){
				throw e;
			}

		// An unknown mode throws only after the directory above may already have been created.
		default:
			buff = new StringBuffer("RacFileCreator::createFile() called with unknown option ");
			buff.append(mode);
			OLogger.debug(buff);
			throw new IOException(buff.toString());
		}
	}

	/**
	 * Builds a name only and does no file I/O, e.g. "<dir>/copy_files.txt" becomes
	 * "<dir>/copy_files.txt.instantiated".
	 */
	public static String getInstantiatedFile(String fileName)
	throws IOException
	{

		if (fileName == null)
			throw new IOException("Null filename");
		
		String path = fileName + INSTANTIATED_FILE_EXTENTION;
		
		return path;
	}

	/**
	 * Returns the full path of the merged copy list; the no-argument form below returns only
	 * "copy_files.txt", for callers that join the directory themselves.
	 */
	public static String getFPFinalName(String patchStorageRacDir) {
		/*
		 *  This routine is to generate the final (cooked) copy_files.txt
		 *  file based on all copy_files_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(FP_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	/**
	 * Returns the path unchanged when it exists. Otherwise it records error code 203 with the
	 * state manager before throwing, so the stored code and the exception both report the failure.
	 */
	public static String checkPsRac(String path)
	throws IOException {
		if (path == null)
			throw new IOException("Cannot get patch_storage/rac location, null value.");

		Path file = WrapperFactory.getNioServiceWrapper().getPath(path);

		if (!Files.exists(file)){
						
			OPatchStateManagerFactory.getInstance().setErrorCode(203);
			throw new IOException("Dir. not exist: \""+path+"\"");
			
		}

		return path;
	}
	
	public static String getFPFinalName() {
		/*
		 *  This routine is to generate the final (cooked) copy_files.txt
		 *  file based on all copy_files_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer();
		
		filePathName.append(FP_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	/**
	 * Full path of the merged copy_dirs list; its no-argument twin below returns the bare name.
	 */
	public static String getDPFinalName(String patchStorageRacDir) {
		/*
		 *  This routine is to generate the final (cooked) copy_dirs.txt
		 *  file based on all copy_dirs_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(DP_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	public static String getDPFinalName() {
		/*
		 *  This routine is to generate the final (cooked) copy_dirs.txt
		 *  file based on all copy_dirs_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer();
		
		filePathName.append(DP_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	/**
	 * Full path of the merged remove_dirs list; its no-argument twin below returns the bare name.
	 */
	public static String getDRFinalName(String patchStorageRacDir) {
		/*
		 *  This routine is to generate the final (cooked) remove_dirs.txt
		 *  file based on all remove_dirs_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(DR_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	public static String getDRFinalName() {
		/*
		 *  This routine is to generate the final (cooked) remove_dirs.txt
		 *  file based on all remove_dirs_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer();
				filePathName.append(DR_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	/**
	 * Full path of the merged remove_files list; its no-argument twin below returns the bare name.
	 */
	public static String getFRFinalName(String patchStorageRacDir) {
		/*
		 *  This routine is to generate the final (cooked) remove_files.txt
		 *  file based on all remove_files_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(FR_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	public static String getFRFinalName() {
		/*
		 *  This routine is to generate the final (cooked) remove_files.txt
		 *  file based on all remove_files_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer();
		
				filePathName.append(FR_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	/**
	 * patchID is appended exactly as given, with no check or escaping. The same pattern holds for
	 * every per-patch name helper that follows.
	 */
	private static String getAutoDRName(String patchStorageRacDir, String patchID) {

		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(AUTO_DR_NAME);
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	/**
	 * Also called directly by createFpDpFrDrRcFinal, which passes an existing patch ID instead of
	 * going through createFile.
	 */
	protected static String getDRName(String patchStorageRacDir, String patchID) {

		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(DR_NAME);
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	private static String getAutoFRName(String patchStorageRacDir, String patchID) {

		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(AUTO_FR_NAME);
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	protected static String getFRName(String patchStorageRacDir, String patchID) {

		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(FR_NAME);
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	/**
	 * Used both to create the per-patch copy list and, in the final-merge methods, to name it as
	 * merge input, so both sides must use this same helper.
	 */
	protected static String getFPName(String patchStorageRacDir, String patchID) {

		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(FP_NAME);
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	private static String getAutoFPName(String patchStorageRacDir, String patchID) {
		
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(AUTO_FP_NAME);
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	private static String getAutoRCName(String patchStorageRacDir, String patchID) {
		
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(AUTO_RC_NAME);
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}
	
	protected static String getDPName(String patchStorageRacDir, String patchID) {

		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(DP_NAME);
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	protected static String getRCName(String patchStorageRacDir, String patchID) {
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);

		filePathName.append(File.separator);	
		filePathName.append(RC_NAME);	
		filePathName.append(patchID);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	/**
	 * Path that mergeMakeActions rewrites; unlike the other final lists, it is built from
	 * PatchObjects and not from per-patch files.
	 */
	public static String getMPFinalName(String patchStorageRacDir) {
		/*
		 *  This routine is to generate the name of the merged make
		 *  command file under patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(MP_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}

	public static String getMPFinalName() {
		/*
		 *  This routine is to generate the name of the merged make
		 *  command file
		 *
		 */
		StringBuffer filePathName = new StringBuffer();
		
		filePathName.append(MP_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);
		
		return filePathName.toString();
	}
	
	/**
	 * Full path of the merged remote command list; its no-argument twin below returns the bare
	 * name.
	 */
	public static String getRCFinalName(String patchStorageRacDir) {
		/*
		 *  This routine is to generate the final (cooked) remote command
		 *  file based on all remote_cmds_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer(patchStorageRacDir);
		filePathName.append(File.separator);
		filePathName.append(RC_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);

		return filePathName.toString();
	}
	
	public static String getRCFinalName() {
		/*
		 *  This routine is to generate the final (cooked) remote command
		 *  file based on all remote_cmds_<patch ID>.txt files under
		 *  patch_storage/<cooked patch ID>/rac
		 *
		 */
		StringBuffer filePathName = new StringBuffer();
		
		filePathName.append(RC_FINAL_NAME);
		filePathName.append(FILE_EXTENTION);
		
		return filePathName.toString();
	}
	
	/**
	 * The parent directory must already exist; otherwise Files.createFile fails and this method
	 * throws IOException. A file that appears between the delete and the create also makes
	 * createFile fail, and that is reported the same way.
	 */
	public static Path createZeroByteFile(String filePathName)
	throws IOException {

		StringBuffer buff = new StringBuffer("RacFileCreator::createZeroByteFile(): creating zero-byte \"");
		buff.append(filePathName);
		buff.append("\"");

		OLogger.debug(buff);

		boolean ok = true;
		
		Path file = WrapperFactory.getNioServiceWrapper().getPath(filePathName.toString());
		
		try {
			// Deleting first means a file that already existed comes back empty instead of keeping
			// its old lines.
			Files.deleteIfExists(file);
		}
		catch (Exception e1) {
			buff = new StringBuffer(" Cannot remove file \"");
			buff.append(filePathName.toString());
			buff.append("\"");
			
			OLogger.debug(buff);
			
			throw new IOException(buff.toString());
		}

		
		try {
			Files.createFile(file);
			ok = true;
		}
		catch (Exception e){
			ok = false;
		}

		// Success needs both a clean create and a file visible afterwards; either failure gives
		// the same "Cannot create" IOException.
		if (ok && Files.exists(file)){
			return file;
		}
		else {
			buff = new StringBuffer(" Cannot create zero-byte file \"");
			buff.append(filePathName.toString());
			buff.append("\"");
			
			OLogger.debug(buff);
			
			throw new IOException(buff.toString());
		}
		
	}

	protected static void mergeMakeActions(String oracleHomePath, String cookedPatchID,
			PatchObject[] patchObjects)
			throws IOException
	{
		/*
		 * Description: Loop thru the patches, get  Make cmds
		 *                and merge all unique Make commands.
		 */

		StringBuffer buff = new StringBuffer("mergeMakeActions()");
		OLogger.debug(buff);

		// Same directory that createFile makes; this method does not create it, so
		// createZeroByteFile below fails if it is absent.
		String path = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);

		if (path == null) {
			buff = new StringBuffer("Null patch_storage/<ID>/rac: cannot merge");
			OLogger.debug(buff);

			throw new IOException(buff.toString());
		}
		
		try{
			// A NullPointerException from the array check is re-thrown as IOException with the
			// same message and stack trace, so callers only need to handle IOException.
			OPatchSessionHelper.checkArrayForNull("PatchObject", patchObjects);
		}
		catch (NullPointerException e){
			IOException ioe = new IOException(e.getMessage());
			ioe.setStackTrace(e.getStackTrace());
			throw ioe;
		}
		
		String   mpFinalName = getMPFinalName(path);

		Path file = null; 
		
		try {
			// make_cmds.txt is emptied before any patch is read, so it never keeps commands from
			// an earlier run.
			file = createZeroByteFile(mpFinalName);
		}
		catch (IOException e){
			throw e;
		}

		buff = new StringBuffer("  opening file to write: \"");
		buff.append(mpFinalName);
		buff.append("\"");

		OLogger.debug(buff);

		BufferedWriter fw = Files.newBufferedWriter(file,Charset.forName("UTF-8"));		
		BufferedWriter bw = new BufferedWriter(fw);

		// A LinkedHashSet keeps each command at the position where it was first seen and ignores
		// later copies.
		Set set = new LinkedHashSet();

		// Get all the makeActions, and merge them

		for (int i=0; i<patchObjects.length; i++) {
			PatchObject po = patchObjects[i];

			po.getPatchLocation();

			String patchID = po.getPatchID();

			buff = new StringBuffer(" processing MakeAction[] of patch ");
			buff.append(patchID);
			OLogger.debug(buff);
			
			// Each patch contributes the make actions that apply to this home; null entries in the
			// array are skipped below.
			MakeAction [] makes = po.getAplicableMakeActions(oracleHomePath);

			boolean getMakeCmdWithEchoPostFix = true;

			for (int j=0; j<makes.length; j++) {
				MakeAction applicableMake = makes [j];

				if (applicableMake == null){
					buff = new StringBuffer("  NULL make action in make list returned by PatchObject. Skip.");
					OLogger.debug(buff);
					continue;
				}
				
				// The command is built with StringResource.getLiteralOracleHome() instead of
				// oracleHomePath, so that value decides both the written text and the duplicate
				// comparison.
				String remoteCmd = applicableMake.getRemoteCommand(StringResource.getLiteralOracleHome(),
						true,
						getMakeCmdWithEchoPostFix);

				buff = new StringBuffer("  checking make cmd for duplicate: \"");
				buff.append(remoteCmd);
				buff.append("\"");

				OLogger.debug(buff);
				
				// For example, patch A giving [x, y] and patch B giving [y, z] produce the lines
				// x, y, z.
				if (!set.contains(remoteCmd)){
					buff = new StringBuffer(" add entry \"");
					buff.append(remoteCmd);
					buff.append("\" to merged make file");

					OLogger.debug(buff);

					set.add(remoteCmd);
				}
				else {
					buff = new StringBuffer(" skip dup. entry \"");
					buff.append(remoteCmd);
					buff.append("\"");

					OLogger.debug(buff);

				}
			}
		}
		
		Iterator iter = set.iterator();

		while (iter.hasNext()) {
			String  remoteCmd = (String) iter.next();

			// Null or empty commands survive the set but are never written, so the file has no
			// blank lines.
			if (remoteCmd != null && !remoteCmd.equals("")){
				bw.write(remoteCmd);
				bw.write("\n");
			}
		}

		// Flushing and closing the outer writer pushes the buffered lines to disk before the
		// method returns.
		bw.flush();
		bw.close();
		fw.close();
		
		set.clear();
	}
	
	protected static void mergeFpFilesToFpFinal(String oracleHomePath, String cookedPatchID, String[] files)
	throws IOException {
		try {
			mergeFiles(oracleHomePath, cookedPatchID, files, MERGE_FP);
		}
		catch (IOException e){
			throw e;
		}
	}

	protected static void mergeRcFilesToRcFinal(String oracleHomePath, String cookedPatchID, String[] files)
	throws IOException {
		try {
			mergeFiles(oracleHomePath, cookedPatchID, files, MERGE_RC);
		}
		catch (IOException e){
			throw e;
		}
	}

	protected static void mergeDpFilesToDpFinal(String oracleHomePath, String cookedPatchID, String[] files)
	throws IOException {
		try {
			mergeFiles(oracleHomePath, cookedPatchID, files, MERGE_DP);
		}
		catch (IOException e){
			throw e;
		}
	}

	protected static void mergeDrFilesToDrFinal(String oracleHomePath, String cookedPatchID, String[] files)
	throws IOException {
		try {
			mergeFiles(oracleHomePath, cookedPatchID, files, MERGE_DR);
		}
		catch (IOException e){
			throw e;
		}
	}

	protected static void mergeFrFilesToFrFinal(String oracleHomePath, String cookedPatchID, String[] files)
	throws IOException {
		try {
			mergeFiles(oracleHomePath, cookedPatchID, files, MERGE_FR);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Reads every listed file in order and keeps each distinct line once, in first-seen order. It
	 * then replaces the chosen final file with those lines.
	 */
	public static void mergeFiles(String oracleHomePath, String cookedPatchID, String[] files, int code)
	throws IOException {
		/*
		 * Description: Loop thru all passed in files to create
		 *                the final file; strip out any duplicates.
		 */

		StringBuffer buff = new StringBuffer("RacFileCreator::mergeFiles()");
		OLogger.debug(buff);
		
		String path = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);

		String finalFile = null;

		// The op code is resolved before any file is touched, so an unknown code throws without
		// changing the directory.
		switch (code) {
		case MERGE_FP:
			finalFile = getFPFinalName(path);
			break;
		case MERGE_FR:
			finalFile = getFRFinalName(path);
			break;
		case MERGE_DP:
			finalFile = getDPFinalName(path);
			break;
		case MERGE_DR:
			finalFile = getDRFinalName(path);
			break;
		case MERGE_RC:
			finalFile = getRCFinalName(path);
			break;
		default:
			buff = new StringBuffer("Unknown op code.  Cannot merge file.  code = ");
			buff.append(code);
			OLogger.debug(buff);
			throw new IOException(buff.toString());
		}

		buff = new StringBuffer("Merging all files into \"");
		buff.append(finalFile);
		buff.append("\"");

		OLogger.debug(buff);

		Path racDir = WrapperFactory.getNioServiceWrapper().getPath(path);
		
		// A missing rac directory is logged and the method returns without error, so callers
		// cannot tell this apart from a successful merge. This check comes before the list check,
		// so an empty list with no directory also returns quietly.
		if (!Files.exists(racDir)) {
			buff = new StringBuffer("Directory \"");
			buff.append(path);
			buff.append("\" does not exist.  Cannot merge RAC-related files.");
			
			OLogger.info("OUI-67011", new Object[]{path});
			OLogger.info("OUI-67124", new Object[]{buff.toString()});
			
			return;
		}

		// A null or empty list is an error only once the directory exists.
		if (files == null || files.length == 0) {
			buff = new StringBuffer("Null or empty file list.  Cannot merge files.");
			OLogger.debug(buff);
			throw new IOException(buff.toString());
		}
		

		buff = new StringBuffer("Looping thru all files to merge into \"");
		buff.append(finalFile);
		buff.append("\"");

		OLogger.debug(buff);


		Path fFinal = null;
		try {
			// The final file is emptied before the inputs are read; if it were also listed as an
			// input, it would contribute nothing.
			fFinal = createZeroByteFile(finalFile);
		}
		catch (IOException e){
			throw e;
		}

		Set set = new LinkedHashSet();

		for (int i=0; i<files.length; i++) {
			String       eachFileName = files [i];

			Path eachFile = WrapperFactory.getNioServiceWrapper().getPath(eachFileName);
			
			// A missing input is logged and skipped, so the merge still succeeds with the files
			// that do exist.
			if (!Files.exists(eachFile)) {
				buff = new StringBuffer("File \"");
				buff.append(eachFileName);
				buff.append("\" does not exist, skipping.");

				OLogger.info("OUI-67011", new Object[]{eachFileName});
				OLogger.info("OUI-67124", new Object[]{buff.toString()});

				continue;
			}

			// Zero-byte inputs are skipped without being opened.
			if (Files.size(eachFile) > 0 )	{
				BufferedReader fr = Files.newBufferedReader(eachFile,Charset.forName("UTF-8"));
				BufferedReader br = new BufferedReader(fr); 

				String entry = null;

				// Lines are compared exactly, spaces included, so "a" and "a " both survive. A
				// blank line is kept once, unlike in mergeMakeActions, which drops empty commands.
				while ((entry=br.readLine()) != null) {
					if (!set.contains(entry)){
						buff = new StringBuffer("  add entry \"");
						buff.append(entry);
						buff.append("\" to set");

						OLogger.debug(buff);

						set.add(entry);
					}
					else {
						buff = new StringBuffer("  skip dup entry \"");
						buff.append(entry);
						buff.append("\"");

						OLogger.debug(buff);
					}
				}

				br.close();
				fr.close();
			}
		}

		// Every kept line is written with "\n", whatever the platform's line separator.
		BufferedWriter fw = Files.newBufferedWriter(fFinal,Charset.forName("UTF-8"));
		BufferedWriter bw = new BufferedWriter(fw);

		Iterator iter = set.iterator();

		while (iter.hasNext()) {
			String   entry = (String)iter.next();

			bw.write(entry);
			bw.write("\n");
		}

		bw.close();
		fw.close();
		
		set.clear();
	}

	/**
	 * Rebuilds copy_files.txt, copy_dirs.txt and remote_cmds.txt from this patch's own lists, each
	 * without repeated lines. The merges run in order fp, dp, rc; if one throws, the later ones do
	 * not run and the earlier ones are already rewritten.
	 */
	protected static void createFpDpRcFinal(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		/*
		 * Description: merge fp, dp and rc files into cooked version.
		 *
		 */
		StringBuffer buff = new StringBuffer("RacFileCreator::createFpDpRcFinal()");
		OLogger.debug(buff);

		// The path from OPatchEnv must match the one createFile used, or the per-patch lists will
		// not be found and will be skipped as missing.
		String path = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);

		StringBuffer tmpPath = new StringBuffer(path);
		tmpPath.append(File.separator);

		// Each merge receives a one-element array naming only this patch's list.
		String       fpFile = getFPName(path,patchID);
		String []    fpFiles = new String[1];
		fpFiles [0]  = fpFile;

		String       dpFile = getDPName(path,patchID);
		String []    dpFiles = new String[1];
		dpFiles [0]  = dpFile;

		String       rcFile = getRCName(path, patchID);
		String [] rcFiles = new String [1];
		rcFiles [0] = rcFile;

		try {
			mergeFpFilesToFpFinal(oracleHomePath, cookedPatchID, fpFiles);
			mergeDpFilesToDpFinal(oracleHomePath, cookedPatchID, dpFiles);
			mergeRcFilesToRcFinal(oracleHomePath, cookedPatchID, rcFiles);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Merges this patch's lists with those of the patches being rolled back automatically.
	 * autorbPatches and its entries must be non-null, or the loop throws NullPointerException.
	 */
	protected static void mergeToFpDpFrDrRcFinal(String oracleHomePath, String cookedPatchID, String patchID, PatchObject[] autorbPatches)
	throws IOException {
		/*
		 * Description: merge fp, dp, fr, dr and rc files into cooked
		 *                version; add the auto rollback patch files into
		 *                the files to be merged.
		 *
		 */
		StringBuffer buff = new StringBuffer("RacFileCreator::mergeToFpDpRcFinal()");
		OLogger.debug(buff);

		String path = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);

		StringBuffer tmpPath = new StringBuffer(path);
		tmpPath.append(File.separator);

		ArrayList allAutoFp = new ArrayList();
		ArrayList allAutoFr = new ArrayList();
		ArrayList allAutoDr = new ArrayList();
		ArrayList allAutoRc = new ArrayList();

		// Collects the four autorb names for each rolled-back patch, in array order.
		for (int i=0; i<autorbPatches.length; i++) {
			PatchObject     eachPatch = autorbPatches [i];

			String eachID = eachPatch.getPatchID();

			String eachFpAuto = getAutoFPName(path, eachID);

			allAutoFp.add(eachFpAuto);

			String eachFrAuto = getAutoFRName(path, eachID);
			allAutoFr.add(eachFrAuto);

			String eachDrAuto = getAutoDRName(path, eachID);
			allAutoDr.add(eachDrAuto);

			String eachRcAuto = getAutoRCName(path, eachID);
			allAutoRc.add(eachRcAuto);
		}

		String applyFp = getFPName(path, patchID); 
		String applyDp = getDPName(path, patchID);
		String applyRc = getRCName(path, patchID); 

		// the to-be-applied patch file comes first, followed by
		// the auto rollback patch files
		
		int size = 1 + allAutoFp.size(); 
		// The applied patch's file goes first, so its lines keep their place ahead of any repeats
		// from the autorb files. With patch 10 and autorb patches 7 and 8, allFPs is
		// [copy_files_10.txt, copy_files_autorb_7.txt, copy_files_autorb_8.txt].
		String[] allFPs = new String[size];

		allFPs [0] = applyFp;

		for (int i=0; i<allAutoFp.size(); i++) {
			String eachFpAuto = (String) allAutoFp.get(i);

			allFPs [i + 1] = eachFpAuto;
		}

		// do the same for rc

		size = 1 + allAutoRc.size();
		// Built the same way as allFPs: remote_cmds_<patchID>.txt first, then each
		// remote_cmds_autorb_<id>.txt.
		String[] allRCs = new String[size];

		allRCs [0] = applyRc;

		for (int i=0; i<allAutoRc.size(); i++) {
			String eachRcAuto = (String) allAutoRc.get(i);

			allRCs [i + 1] = eachRcAuto;
		}

		// dp only has the to-be-applied patch file
		size = 1;
		// Only this patch's copy_dirs list is merged; no autorb copy_dirs name exists.
		String[] allDPs = new String[size];

		allDPs[0] = applyDp;

		// build fr and dr; don't need applyFr, etc 
		size = allAutoFr.size();
		// Only autorb files are used here, e.g. [remove_files_autorb_7.txt,
		// remove_files_autorb_8.txt]. With no autorb patches this array is empty.
		String [] allFRs = new String [size];

		for (int i=0; i<allAutoFr.size(); i++) {
			String eachFrAuto = (String) allAutoFr.get(i);

			allFRs [i] = eachFrAuto;
		}
		
		size = allAutoDr.size();
		String[] allDRs = new String[size];

		for (int i=0; i<allAutoDr.size(); i++) {
			String eachDrAuto = (String) allAutoDr.get(i);

			allDRs [i] = eachDrAuto;
		}
		
		// With an empty autorb list, the fr merge throws IOException once the fp, dp and rc finals
		// are already written, as long as the rac directory exists.
		try {

			mergeFpFilesToFpFinal(oracleHomePath, cookedPatchID, allFPs);
			mergeDpFilesToDpFinal(oracleHomePath, cookedPatchID, allDPs);
			mergeRcFilesToRcFinal(oracleHomePath, cookedPatchID, allRCs);
			mergeFrFilesToFrFinal(oracleHomePath, cookedPatchID, allFRs);

			mergeDrFilesToDrFinal(oracleHomePath, cookedPatchID, allDRs);
		}
		catch (IOException e){
			throw e;
		}
	}

	/**
	 * Like createFpDpRcFinal, but also rebuilds remove_files.txt and remove_dirs.txt, from this
	 * patch's own remove lists.
	 */
	protected static void createFpDpFrDrRcFinal(String oracleHomePath, String cookedPatchID, String patchID)
	throws IOException {
		/*
		 * Description: merge fp, fr, dp, dr and rc files into cooked version.
		 *
		 */
		StringBuffer buff = new StringBuffer("RacFileCreator::createFpFrDrRcFinal()");
		OLogger.debug(buff);

		String path = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);

		StringBuffer tmpPath = new StringBuffer(path);
		tmpPath.append(File.separator);

		// fp
		String       fpFile = getFPName(path,patchID);
		String []    fpFiles = new String[1];
		fpFiles [0]  = fpFile;

		// dp
		String       dpFile = getDPName(path,patchID);
		String []    dpFiles = new String[1];
		dpFiles [0]  = dpFile;

		// fr
		String       frFile = getFRName(path,patchID);
		String []    frFiles = new String[1];
		frFiles[0]  = frFile;

		// dr
		String       drFile = getDRName(path,patchID);
		String []    drFiles = new String[1];
		drFiles[0]  = drFile;

		String       rcFile = getRCName(path, patchID);
		String [] rcFiles = new String [1];
		rcFiles [0] = rcFile;

		// Runs in the order fp, dp, fr, dr, rc; if one throws, the later merges do not run and the
		// earlier final files are already rewritten.
		try {
			mergeFpFilesToFpFinal(oracleHomePath, cookedPatchID, fpFiles);
			mergeDpFilesToDpFinal(oracleHomePath, cookedPatchID, dpFiles);

			mergeFrFilesToFrFinal(oracleHomePath, cookedPatchID, frFiles);
			mergeDrFilesToDrFinal(oracleHomePath, cookedPatchID, drFiles);

			mergeRcFilesToRcFinal(oracleHomePath, cookedPatchID, rcFiles);
		}
		catch (IOException e){
			throw e;
		}
	}
}
