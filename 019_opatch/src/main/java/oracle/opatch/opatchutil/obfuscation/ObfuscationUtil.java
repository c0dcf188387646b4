package oracle.opatch.opatchutil.obfuscation;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;

import oracle.opatch.OPatchEnv;
import oracle.opatch.ZipUtilities;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class ObfuscationUtil {

	/**
	 * ONE_MB is used only to size the copy buffer below. That 30 MB buffer is allocated fresh on
	 * every content copy.
	 */
	private static final int ONE_MB = (1024 * 1024);
	private static final int FILE_COPY_BUFFER_SIZE = (30 * ONE_MB);
	/**
	 * Suffix that marks a name encoded whole by the current scheme, for example "ab" becomes
	 * "6162_O_". DeObfFileNameHex recognises the marker from the last three characters.
	 */
	private static final String HEX_EXT = "_O_";
	/**
	 * Suffix of names written by ObfFileName_old. DeObfFileNameHex still recognises it and routes
	 * such names to DeObfFilename_OLD.
	 */
	private static final String OLD_HEX_EXT = "_o_";
	/**
	 * Serves two roles. It is the first character of the length suffix for partly encoded names of
	 * 200 to 251 characters, and the single trailing marker added to names of 252 to 254
	 * characters.
	 */
	private static final String HEX_200 = "-";
	/**
	 * First character of the length suffix for partly encoded names of 127 to 199 characters.
	 */
	private static final String HEX_100 = "_";
	/**
	 * Number of leading characters the old scheme hex-encodes. The rest of a longer name is kept
	 * as is, so the decoder splits at twice this, 160 hex characters.
	 */
	private static final int HEX_PART = 80;

	/**
	 * Resolved once at class load from OPatchEnv's home directory. Every patch-storage walk lists
	 * the subdirectories of this path.
	 */
	private static final String PATCH_STORAGE = OPatchEnv.getOracleHome()
			+ File.separator + ".patch_storage";
	private static final String FILES = "files";
	private static List<String> obfuscatedFiles = new ArrayList<String>();
	private static List<String> nonObfuscatedFiles = new ArrayList<String>();

	/**
	 * Copies src to dest, inverting bytes of each chunk read. With all=true every byte is XORed
	 * with 0xff. Otherwise negate flips only the first and last byte of each chunk, so on large
	 * files the bytes flipped depend on the chunk boundaries. Any IOException is logged and
	 * rethrown as an unchecked RuntimeException.
	 */
	public static void obfuscateFileContent(Path srcPath, Path destPath,
			boolean all) {
		byte[] data = new byte[FILE_COPY_BUFFER_SIZE];
		File dest = destPath.toFile();
		File src = srcPath.toFile();
		try {
			// Source POSIX permissions are captured before anything is written and applied to dest
			// at the end. This is skipped on Windows, where the POSIX call is not used.
			Set<PosixFilePermission> perms = null;
			if (!OPatchEnv.isWindows()) {
				perms = java.nio.file.Files.getPosixFilePermissions(srcPath);
			}
			// dest must start empty, because each chunk is written with APPEND. Leftover content
			// from an earlier run would otherwise stay in front of the new data.
			if (dest.exists()) {
				dest.delete();
			}

			File parentDest = dest.getParentFile();
			if (parentDest != null && !parentDest.exists()) {
				java.nio.file.Files.createDirectories(parentDest.toPath());
			}

			dest.createNewFile();
			Path outpath = dest.toPath();

			FileInputStream fis = new FileInputStream(src);
			// The chunk size comes from available(), capped at the 30 MB buffer. The final chunk
			// gets an exact-sized array, so data.length always equals the bytes meant for that
			// chunk.
			int available = fis.available();
			while (available > 0) {
				if (available >= data.length) {
					fis.read(data);
				} else {
					data = new byte[available];
					fis.read(data);
				}
				// Both variants are their own inverse. Applying the same flag twice restores the
				// original, for example 0x41 ^ 0xff = 0xbe and 0xbe ^ 0xff = 0x41.
				if (all)
					negateAll(data, data.length);
				else
					negate(data, data.length);
				java.nio.file.Files.write(outpath, data, StandardOpenOption.APPEND);
				available = fis.available();
			}
			fis.close();
			if (!OPatchEnv.isWindows() && perms != null)
				java.nio.file.Files.setPosixFilePermissions(outpath, perms);
		} catch (IOException e) {
			OLogger.justlog(OLogger.SEVERE,
					"Failed in obfuscation file: " + srcPath.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the current entry of zin to destFileName, inverting every byte regardless of any
	 * flag. It reads until read returns -1, which marks the end of the current entry, so the
	 * caller positions the stream on the entry beforehand. The count n limits both the inversion
	 * and the write to the bytes actually read.
	 */
	public static void writeOneZipEntryToFileWithObfuscation(
			String destFileName, ZipInputStream zin) throws IOException {
		byte[] buff = new byte[FILE_COPY_BUFFER_SIZE];

		try {
			java.io.OutputStream fout = java.nio.file.Files
					.newOutputStream(WrapperFactory.getNioServiceWrapper()
							.getPath(destFileName));

			int n = 0;

			while ((n = zin.read(buff)) > -1) {
				negateAll(buff, n);
				fout.write(buff, 0, n);
			}

			fout.flush();
			fout.close();
		} catch (IOException e) {
			// The IOException is rethrown unchanged after the debug log, so the caller still sees
			// the original failure.
			StringBuffer db = new StringBuffer(
					"Error in writeOneZipEntryToStream(): ");
			db.append(e.getMessage());
			OLogger.debug(db);
			throw e;
		}
	}

	/**
	 * Because XOR with 0xff is self-inverse, restoring content is the same operation as masking
	 * it. The caller must pass the same all flag that was used to mask.
	 */
	public static void deObfuscateFileContent(Path src, Path dest, boolean all) {
		obfuscateFileContent(src, dest, all);
	}

	/**
	 * Older naming scheme, kept alongside ObfFileName. It hex-encodes the name through ObfString,
	 * appends "_o_" and rebuilds an absolute path from the parent.
	 */
	public static String ObfFileName_old(String fileFullPath) {
		File ff = new File(fileFullPath);
		String obsFilename = ObfString(ff.getName());
		String obfFullName = ff.getAbsoluteFile().getParent() + File.separator
				+ obsFilename + OLD_HEX_EXT;

		OLogger.debug("Converted file name: " + fileFullPath + " to :"
				+ obfFullName);
		return obfFullName;
	}

	public static String ObfFileName(String fileFullPath) {
		String result = null;
		File ff = new File(fileFullPath);
		String filename = ff.getName();
		String parent = ff.getParent();
		String obfuscatedFileName = ObfuscateFileNameHex(filename);
		if (obfuscatedFileName == filename) {
			result = fileFullPath;
			OLogger.justlog(OLogger.INFO, "No obfuscation for file:" + result
					+ ". Filename length is:" + filename.length());
		} else {
			if (parent != null && !parent.equals("")) {

				result = ff.getParent() + File.separator + obfuscatedFileName;
			} else {
				result = obfuscatedFileName;
			}
			OLogger.debug("Converted file name: " + fileFullPath + " to :"
					+ result);
		}

		return result;
	}

	/**
	 * Every branch keeps the result within 255 characters. Names of 1 to 126 characters become
	 * 2*len hex digits plus "_O_", so a 126-character ASCII name becomes exactly 255. Names of 0
	 * characters or 255 and over come back as the same reference.
	 */
	private static String ObfuscateFileNameHex(String clearFileName) {
		String result = null;
		int len = clearFileName.length();

		if ((len > 0) && (len < 127)) {
			result = String.format("%x",
					new BigInteger(1, clearFileName.getBytes())) + HEX_EXT;
		} else if ((len > 126) && (len < 252)) {
			// Only the first 252-len characters are hex-encoded, which doubles them for
			// single-byte characters, so the total is always 255. For len 200, 52 characters
			// become 104 hex digits, then 148 plain characters follow, then "-00", giving 255.
			int obfPartLen = 252 - len;
			String obfPart = clearFileName.substring(0, obfPartLen);
			String nonObfPart = clearFileName.substring(obfPartLen);
			obfPart = String.format("%x",
					new BigInteger(1, obfPart.getBytes()));
			String ext = null;

			// The suffix is always three characters and records the original length. For example,
			// 150 gives "_50", 205 gives "-05" and 230 gives "-30". The zero pad for 200 to 209
			// keeps it at three characters.
			if (len > 199) {
				if (len < 210)
					ext = HEX_200 + "0" + Integer.toString(len - 200);
				else
					ext = HEX_200 + Integer.toString(len - 200);
			} else {
				ext = HEX_100 + Integer.toString(len - 100);
			}

			result = obfPart + nonObfPart + ext;
		} else if (len < 255) {
			result = clearFileName + HEX_200;
		} else {
			result = clearFileName;
		}

		return result;
	}

	/**
	 * Hex-encodes the whole string if it is shorter than 80 characters. Otherwise it encodes the
	 * first 80 and appends the remainder unchanged, giving the layout that DeObfFilename_OLD
	 * undoes.
	 */
	private static String ObfString(String in) {
		String result = null;
		if (in.length() < HEX_PART) {
			result = String.format("%x", new BigInteger(1, in.getBytes()));
		} else {
			String hexpart = in.substring(0, HEX_PART);
			String unchangePart = in.substring(HEX_PART);
			result = String.format("%x",
					new BigInteger(1, hexpart.getBytes()))
					+ unchangePart;
		}

		return result;
	}

	/**
	 * Returns null instead of throwing when the input is not valid hex. parseHexBinary rejects odd
	 * lengths or non-hex digits, for example. Callers treat null as "not an encoded name" and keep
	 * the original.
	 */
	private static String hexToString(String hexString) {
		String result = null;
		try {
			byte[] bytes = DatatypeConverter.parseHexBinary(hexString);
			result = new String(bytes, "UTF-8");
		} catch (Exception e) {
			OLogger.justlog(OLogger.INFO, "Failed to convert from HEX to string:"
					+ e.getMessage());
			OLogger.justlog(OLogger.INFO, hexString
					+ " may not be a hex encoded string");
		}

		return result;
	}

	/**
	 * Strips the three-character suffix, then decodes the whole rest if it is under 160
	 * characters, or only its first 160 hex characters otherwise. Names shorter than 4 characters,
	 * and any decode failure, give back the input reference.
	 */
	private static String DeObfFilename_OLD(String in) {
		String result = null;
		int len = in.length();
		if (len < 4)
			return in;
		String obfFileNameNoExt = in.substring(0, len - 3);
		int noExtLen = obfFileNameNoExt.length();
		if (noExtLen < (HEX_PART * 2)) {
			result = hexToString(obfFileNameNoExt);
			if (result == null)
				result = in;
		} else {
			String hexPart = obfFileNameNoExt.substring(0, (HEX_PART * 2));
			String unchangePart = obfFileNameNoExt.substring((HEX_PART * 2));
			String decodedHexPart = hexToString(hexPart);
			if (decodedHexPart != null)
				result = decodedHexPart + unchangePart;
			else
				result = in;
		}
		return result;
	}

	/**
	 * Mirror of ObfFileName. It decodes only the last path element and returns the same
	 * FileFullPath reference when nothing was decoded, which the tree walkers use to tell encoded
	 * files from plain ones.
	 */
	public static String DeObfFileName(String FileFullPath) {
		String result = null;
		File ff = new File(FileFullPath);
		String filename = ff.getName();
		String parent = ff.getParent();
		String deobfuscatedFileName = DeObfFileNameHex(filename);
		if (deobfuscatedFileName == filename) {
			result = FileFullPath;
			OLogger.debug("No deobfuscation for file:" + result
					+ ". Filename length is:" + filename.length());
		} else {
			if (parent != null && !parent.equals("")) {
				result = ff.getParent() + File.separator + deobfuscatedFileName;
			} else {
				result = deobfuscatedFileName;
			}
			OLogger.debug("Converted file name: " + FileFullPath + " to :"
					+ result);
		}

		return result;
	}

	/**
	 * Chooses the decoding by suffix. "_o_" selects the old scheme, "_O_" a fully encoded name,
	 * and a trailing "-" with a length of 253 to 255 a tagged long name. A 255-character name
	 * ending in "_NN" or "-NN" is a partly encoded one. Anything else, or names outside 4 to 255
	 * characters, returns s itself.
	 */
	public static String DeObfFileNameHex(String s) {
		String result = null;
		int len = s.length();
		if (len < 4 || len > 255)
			return s;
		String extension = s.substring(len - 3);
		if (extension.equals(OLD_HEX_EXT))
			return DeObfFilename_OLD(s);
		else if (extension.equals(HEX_EXT)) {
			String obfFileNameNoExt = s.substring(0, len - 3);
			String deobfFilename = hexToString(obfFileNameNoExt);
			if (deobfFilename == null)
				return s;
			result = deobfFilename;
		} else if (s.endsWith(HEX_200) && (len > 252) && (len < 256)) {
			result = s.substring(0, len - 1);
		} else if ((len == 255)
				&& (extension.startsWith(HEX_100) || extension
						.startsWith(HEX_200))) {
			// The two digits after the suffix's first character give the original length minus 100
			// or 200. If they do not parse, the name is treated as plain.
			int orgLen = 0;
			try {
				orgLen = Integer.parseInt(extension.substring(1));
			} catch (NumberFormatException e) {
				OLogger.justlog(OLogger.INFO, "Extension " + extension
						+ " is not valid.");
				return s;
			}
			if (extension.startsWith(HEX_200))
				orgLen += 200;
			else if (extension.startsWith(HEX_100))
				orgLen += 100;
			else {
				OLogger.justlog(OLogger.INFO, "Extension " + extension
						+ " is not valid.");
				return s;
			}

			int obfPartLen = (255 - orgLen - 3) * 2;

			String obfFileNameNoExt = s.substring(0, len - 3);
			String obfPart = obfFileNameNoExt.substring(0, obfPartLen);
			String nonObfPart = obfFileNameNoExt.substring(obfPartLen);
			String deobfPart = hexToString(obfPart);
			if (deobfPart == null) {
				return s;
			}
			result = deobfPart + nonObfPart;
		} else {
			return s;
		}

		return result;
	}

	/**
	 * Flips only the first and last byte in the range. When len is 1 those are the same byte, so
	 * it is flipped once, and a len of 0 leaves the array alone.
	 */
	private static void negate(byte[] in, int len) {
		if (len == 1)
			in[0] = (byte) (in[0] ^ (0xff));
		else if (len > 1) {
			in[0] = (byte) (in[0] ^ (0xff));
			in[len - 1] = (byte) (in[len - 1] ^ (0xff));
		}

	}

	/**
	 * Only the first len bytes are touched, which lets callers pass a partly filled buffer.
	 */
	public static void negateAll(byte[] in, int len) {
		for (int i = 0; i < len; i++) {
			in[i] = (byte) (in[i] ^ (0xff));
		}
	}

	/**
	 * Walks a directory tree. For each file whose name decodes, it writes a content-restored copy
	 * under the decoded name, with only the first and last bytes flipped. The encoded original is
	 * not removed.
	 */
	public static void obfuscateDirs(Path srcFile) {
		if (java.nio.file.Files.isDirectory(srcFile)) {
			File[] files = srcFile.toFile().listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					obfuscateDirs(file.toPath());
				} else {
					String fileStr = file.toString();
					String deObfFilename = ObfuscationUtil
							.DeObfFileName(fileStr);
					if (deObfFilename != fileStr) {
						ObfuscationUtil.deObfuscateFileContent(file.toPath(),
								WrapperFactory.getNioServiceWrapper().getPath(
										deObfFilename), false);
					}
				}
			}
		}
	}

	/**
	 * Reports, for each requested patch id, whether the files under its storage directory carry
	 * encoded names. It removes every id it finds from patchIds, so the caller's list must be
	 * modifiable and ends up holding only the missing ids. A second directory with an id already
	 * handled is skipped.
	 */
	public static void obfuscateVerify(List<String> patchIds) {
		OLogger.justlog(OLogger.INFO,
				"Begin obfuscateVerify(List patchIds)" + "\n");

		File[] directories = new File(PATCH_STORAGE).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		if (directories == null)
			directories = new File[0];
		for (File dir : directories) {
			String patchID = isPatchDir(dir);
			if (patchID != null && patchIds.contains(patchID)) {
				OLogger.justlog(OLogger.INFO,
						"Verifying patch: " + dir.getName() + "\n");
				String backuparea = dir.toString() + File.separator + FILES;
				File backupareaFile = new File(backuparea);
				File[] files = backupareaFile.listFiles();
				verifyRecurDir(dir, files);
				if (obfuscatedFiles.size() > 0) {
					if (nonObfuscatedFiles.size() > 0) {
						OLogger.println("Patch " + dir.getName()
								+ " is obfuscated, except the following files:");
						for (String f : nonObfuscatedFiles) {
							OLogger.println(f);
						}
					} else {
						OLogger.println("Patch " + dir.getName()
								+ " is obfuscated.");
					}
				} else {
					OLogger.println("Patch " + dir.getName()
							+ " is not obfuscated.");
				}
				// The lists are replaced after each patch so the next patch's report starts empty.
				obfuscatedFiles = new ArrayList<String>();
				nonObfuscatedFiles = new ArrayList<String>();

				patchIds.remove(patchID);
				OLogger.justlog(OLogger.INFO,
						"obfuscateVerify patch: " + dir.getName() + " is done"
								+ "\n");
			}
		}

		// ids still in the list were not found in patch storage
		if (patchIds.size() > 0) {
			StringBuffer nonExistPatchIds = new StringBuffer();
			for (String id : patchIds) {
				nonExistPatchIds.append(" " + id);
			}
			OLogger.println("These patches do not exist in patch storage: "
					+ nonExistPatchIds.toString() + "\n");
		}

		OLogger.justlog(OLogger.INFO, "End obfuscatePatchStorage(List patchIds)"
				+ "\n");
	}

	/**
	 * Writes a masked copy of one file under its encoded name, next to the original, and leaves
	 * the original in place. It refuses directories, missing files and names ObfFileName cannot
	 * encode, which are 255 characters or longer or empty.
	 */
	public static void obfuscateFile(String fullpathFileLoc) {

		File file = new File(fullpathFileLoc);
		String filename = file.getName();
		if (!file.exists() || file.isDirectory()) {
			OLogger.println("File: "
					+ fullpathFileLoc
					+ " does not exist, or it's a directory. Please provide a file");
			return;
		}
		String obfFilename = ObfFileName(fullpathFileLoc);
		if (obfFilename == fullpathFileLoc) {
			OLogger.println("File: " + fullpathFileLoc
					+ " cannot be obfuscated. Please provide a file");
			OLogger.println("Filename length is: " + filename.length());
			return;
		}

		// OBFUSCATE_ALL=true negates every byte; otherwise only the first
		// and last bytes are negated.
		boolean obfFlag = false;
		String obfEnVar = System.getenv("OBFUSCATE_ALL");
		if (obfEnVar != null && obfEnVar.equals("true")) {
			obfFlag = true;
		} else {
			obfFlag = false;
		}
		ObfuscationUtil.obfuscateFileContent(WrapperFactory
				.getNioServiceWrapper().getPath(fullpathFileLoc),
				WrapperFactory.getNioServiceWrapper().getPath(obfFilename),
				obfFlag);

		OLogger.println("File:" + fullpathFileLoc
				+ " got obfuscated as:" + obfFilename);
		OLogger.println("Obfuscated all bytes:" + obfFlag);
	}

	public static void deobfuscateFile(String fullpathFileLoc) {

		File file = new File(fullpathFileLoc);
		String filename = file.getName();
		if (!file.exists() || file.isDirectory()) {
			OLogger.println("File: "
					+ fullpathFileLoc
					+ " does not exist, or it's a directory. Please provide an obfuscated file");
			return;
		}
		String deobfFilename = DeObfFileName(fullpathFileLoc);
		if (deobfFilename == fullpathFileLoc) {
			OLogger.println("File: " + fullpathFileLoc
					+ " cannot be deobfuscated. Please provide an obfuscated file");
			OLogger.println("Filename length is: " + filename.length());
			return;
		}

		// OBFUSCATE_ALL=true negates every byte; otherwise only the first
		// and last bytes are negated.
		boolean obfFlag = false;
		String obfEnVar = System.getenv("OBFUSCATE_ALL");
		if (obfEnVar != null && obfEnVar.equals("true")) {
			obfFlag = true;
		} else {
			obfFlag = false;
		}
		ObfuscationUtil.deObfuscateFileContent(WrapperFactory
				.getNioServiceWrapper().getPath(fullpathFileLoc),
				WrapperFactory.getNioServiceWrapper().getPath(deobfFilename),
				obfFlag);

		OLogger.println("File:" + fullpathFileLoc
				+ " got deobfuscated as:" + deobfFilename);
		OLogger.println("De-Obfuscated all bytes:" + obfFlag);
	}

	/**
	 * Masks the files of only the listed patch ids. Ids are removed from patchIds as their
	 * directories are processed, and whatever remains is logged as missing from storage.
	 */
	public static void obfuscatePatchStorage(List<String> patchIds) {
		OLogger.justlog(OLogger.INFO,
				"Begin obfuscatePatchStorage(List patchIds)" + "\n");

		File[] directories = new File(PATCH_STORAGE).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		if (directories == null)
			directories = new File[0];
		for (File dir : directories) {
			String patchID = isPatchDir(dir);
			if (patchID != null && patchIds.contains(patchID)) {
				OLogger.justlog(OLogger.INFO,
						"Obfuscating patch: " + dir.getName() + "\n");
				String backuparea = dir.toString() + File.separator + FILES;
				File backupareaFile = new File(backuparea);
				File[] files = backupareaFile.listFiles();
				obfuscateRecurDir(dir, files);
				patchIds.remove(patchID);
				OLogger.justlog(OLogger.INFO,
						"Obfuscating patch: " + dir.getName() + " is done"
								+ "\n");
			}
		}

		// ids still in the list were not found in patch storage
		if (patchIds.size() > 0) {
			StringBuffer nonExistPatchIds = new StringBuffer();
			for (String id : patchIds) {
				nonExistPatchIds.append(" " + id);
			}
			OLogger.justlog(OLogger.WARNING,
					"These patches do not exist in patch storage: "
							+ nonExistPatchIds.toString() + "\n");
		}

		OLogger.justlog(OLogger.INFO,
				"End obfuscatePatchStorage(List patchIds)" + "\n");
	}

	/**
	 * Same walk as the list-based overload, but every directory whose name starts with a numeric
	 * token is processed.
	 */
	public static void obfuscatePatchStorage() {
		OLogger.justlog(OLogger.INFO, "Begin obfuscatePatchStorage" + "\n");

		File[] directories = new File(PATCH_STORAGE).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		if (directories == null)
			directories = new File[0];
		for (File dir : directories) {
			if (isPatchDir(dir) != null) {
				OLogger.justlog(OLogger.INFO,
						"Obfuscating patch: " + dir.getName() + "\n");
				String backuparea = dir.toString() + File.separator + FILES;
				File backupareaFile = new File(backuparea);
				File[] files = backupareaFile.listFiles();
				obfuscateRecurDir(dir, files);
				OLogger.justlog(OLogger.INFO,
						"Obfuscating patch: " + dir.getName() + " is done"
								+ "\n");
			}
		}

		OLogger.justlog(OLogger.INFO, "End obfuscatePatchStorage" + "\n");
	}

	/**
	 * Restores the files of only the listed patch ids, removing each handled id from patchIds. The
	 * ids left over are logged as not found.
	 */
	public static void deobfuscatePatchStorage(List<String> patchIds) {
		OLogger.justlog(OLogger.INFO,
				"Begin deobfuscatePatchStorage(List patchIds)" + "\n");
		File[] directories = new File(PATCH_STORAGE).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		if (directories == null)
			directories = new File[0];
		for (File dir : directories) {
			String patchID = isPatchDir(dir);
			if (patchID != null && patchIds.contains(patchID)) {
				OLogger.justlog(OLogger.INFO,
						"Deobfuscating patch: " + dir.getName() + "\n");

				String backuparea = dir.toString() + File.separator + FILES;
				File backupareaFile = new File(backuparea);
				File[] files = backupareaFile.listFiles();
				deObfuscateRecurDir(dir, files);

				patchIds.remove(patchID);

				OLogger.justlog(OLogger.INFO,
						"Deobfuscating patch: " + dir.getName() + " is done"
								+ "\n");
			}
		}

		// ids still in the list were not found in patch storage
		if (patchIds.size() > 0) {
			StringBuffer nonExistPatchIds = new StringBuffer();
			for (String id : patchIds) {
				nonExistPatchIds.append(" " + id);
			}
			OLogger.justlog(OLogger.WARNING,
					"These patches do not exist in patch storage: "
							+ nonExistPatchIds.toString() + "\n");
		}

		OLogger.justlog(OLogger.INFO,
				"deobfuscatePatchStorage(List patchIds)" + "\n");
	}

	/**
	 * Restores every numbered patch directory in storage, using the same per-directory walk as the
	 * list-based overload.
	 */
	public static void deobfuscatePatchStorage() {
		OLogger.justlog(OLogger.INFO, "Begin deobfuscatePatchStorage" + "\n");
		File[] directories = new File(PATCH_STORAGE).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		if (directories == null)
			directories = new File[0];
		for (File dir : directories) {
			if (isPatchDir(dir) != null) {
				OLogger.justlog(OLogger.INFO,
						"Deobfuscating patch: " + dir.getName() + "\n");

				String backuparea = dir.toString() + File.separator + FILES;
				File backupareaFile = new File(backuparea);
				File[] files = backupareaFile.listFiles();
				deObfuscateRecurDir(dir, files);

				OLogger.justlog(OLogger.INFO,
						"Deobfuscating patch: " + dir.getName() + " is done"
								+ "\n");
			}
		}

		OLogger.justlog(OLogger.INFO, "End deobfuscatePatchStorage" + "\n");
	}

	/**
	 * Files ending in "+" or ".zip" are treated as archives and restored through the shallow
	 * archive routine. Every other file with an encoded name is restored under its clear name and
	 * then deleted. If a delete fails, the rest of that directory level is abandoned.
	 */
	private static void deObfuscateRecurDir(File patch, File[] files) {
		if (files == null) {
			OLogger.justlog(OLogger.INFO,
					"Patch " + patch.toString() + " has no backup files" + "\n");
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				String filename = f.toString();
				if (filename.endsWith("+") || filename.endsWith(".zip")) {
					deObfuscateZipFileShalow(patch, f);
					continue;
				}
				String clearFileName = DeObfFileName(filename);
				if (clearFileName != filename) {
					boolean obfuscateAll = false;
					int index = clearFileName.indexOf(".jar");
					int len = clearFileName.length();
					if (index == -1 || index == (len - 4)) {
						obfuscateAll = false;
					} else
						obfuscateAll = true;
					deObfuscateFileContent(Paths.get(filename),
							Paths.get(clearFileName), obfuscateAll);
					try {
						java.nio.file.Files.delete(Paths.get(filename));
					} catch (IOException e) {
						OLogger.justlog(
								OLogger.SEVERE,
								"IOException:Failed to remove original file after obfuscation "
										+ e.getMessage() + "\n");
						return;
					}
				} else
					OLogger.justlog(OLogger.WARNING,
							"Patch " + patch.toString()
									+ " is not yet obfuscated" + "\n");

			} else if (f.isDirectory()) {
				File[] subdirFiles = f.listFiles();
				deObfuscateRecurDir(patch, subdirFiles);
			}
		}
	}

	private static void deObfuscateRecurDirShalow(File patch, File[] files) {
		if (files == null) {
			OLogger.justlog(OLogger.INFO,
					"Patch " + patch.toString() + " has no backup files" + "\n");
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				String filename = f.toString();
				String clearFileName = DeObfFileName(filename);
				if (clearFileName != filename) {
					boolean obfuscateAll = false;
					int index = clearFileName.indexOf(".jar");
					int len = clearFileName.length();
					if (index == -1 || index == (len - 4)) {
						obfuscateAll = false;
					} else
						obfuscateAll = true;
					deObfuscateFileContent(Paths.get(filename),
							Paths.get(clearFileName), obfuscateAll);
					try {
						java.nio.file.Files.delete(Paths.get(filename));
					} catch (IOException e) {
						OLogger.justlog(
								OLogger.SEVERE,
								"IOException:Failed to remove original file after obfuscation "
										+ e.getMessage() + "\n");
						return;
					}
				} else
					OLogger.justlog(OLogger.WARNING,
							"Patch " + patch.toString()
									+ " is not yet obfuscated" + "\n");

			} else if (f.isDirectory()) {
				File[] subdirFiles = f.listFiles();
				deObfuscateRecurDirShalow(patch, subdirFiles);
			}
		}
	}

	/**
	 * Returns the part of the directory name before the first "_" when it parses as an int, so
	 * "12345_678" gives "12345". Non-numeric prefixes, an empty prefix such as "_x", and numbers
	 * too large for int give null.
	 */
	private static String isPatchDir(File dir) {
		String filename = dir.getName();
		String[] tokens = filename.split("_");
		if (tokens[0] != null && tokens[0].length() > 0) {
			try {
				Integer.parseInt(tokens[0]);
			} catch (NumberFormatException e) {
				return null;
			}

			return tokens[0];
		}
		return null;
	}

	private static void obfuscateRecurDir(File patch, File[] files) {
		if (files == null) {
			OLogger.justlog(OLogger.INFO,
					"Patch " + patch.toString() + " has no backup files" + "\n");
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				String filename = f.toString();
				if (filename.endsWith("+") || filename.endsWith(".zip")) {
					obfuscateZipFile(patch, f);
					continue;
				}
				String obfFilename = DeObfFileName(filename);
				if (obfFilename != filename) {
					OLogger.debug("File: " + filename + " in Patch "
							+ patch.toString() + " is already obfuscated." + "\n");
				} else {
					boolean obfuscateAll = false;
					int index = filename.indexOf(".jar");
					int len = filename.length();
					if (index == -1 || index == (len - 4)) {
						obfuscateAll = false;
					} else
						obfuscateAll = true;
					obfFilename = ObfFileName(filename);
					if (obfFilename != filename) {
						obfuscateFileContent(Paths.get(filename),
								Paths.get(obfFilename), obfuscateAll);
						try {
							java.nio.file.Files.delete(Paths.get(filename));
						} catch (IOException e) {
							OLogger.justlog(OLogger.SEVERE,
									"IOException:Failed to remove original file after obfuscation "
											+ e.getMessage() + "\n");
							return;
						}
					}
				}
			} else if (f.isDirectory()) {
				File[] subdirFiles = f.listFiles();
				obfuscateRecurDir(patch, subdirFiles);
			}
		}
	}

	/**
	 * Classifies each file by whether its name decodes, adding the clear name or the plain path to
	 * the shared lists. It descends into subdirectories and unpacked archives, so archive entries
	 * are counted alongside loose files.
	 */
	private static void verifyRecurDir(File patch, File[] files) {
		if (files == null) {
			OLogger.justlog(OLogger.INFO,
					"Patch " + patch.toString() + " has no backup files" + "\n");
			return;
		}

		for (File f : files) {
			if (f.isFile()) {
				String filename = f.toString();
				if (filename.endsWith("+") || filename.endsWith(".zip")) {
					verifyObfuscateZipFile(patch, f);
					continue;
				}
				String clearFileName = DeObfFileName(filename);
				if (clearFileName != filename) {
					obfuscatedFiles.add(clearFileName);
				} else {
					nonObfuscatedFiles.add(filename);
				}
			} else if (f.isDirectory()) {
				File[] subdirFiles = f.listFiles();
				verifyRecurDir(patch, subdirFiles);
			}
		}
	}

	/**
	 * Also deletes plain files, since the final delete runs whether or not dir is a directory. The
	 * result of each delete is ignored.
	 */
	private static void deleteDirectory(File dir) {
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files) {
					deleteDirectory(f);
				}
		}
		dir.delete();
	}

	private static void obfuscateZipFile(File patch, File f) {
		// One scratch directory per patch is reused for every top-level archive, so it is cleared
		// before each unzip to avoid mixing entries from different archives. An archive nested in
		// another is unpacked beside itself and that directory is removed after rezipping.
		String scratch = patch.toString() + File.separator + "scratch";
		boolean nested = f.getPath().startsWith(scratch + File.separator);
		if (nested)
			scratch = f.getPath() + ".scratch";
		File scratchFile = new File(scratch);
		try {
			if (scratchFile.exists()) {
				deleteDirectory(scratchFile);
			}
			ZipUtilities.unzip(f.toString(), scratch);
			File[] files = scratchFile.listFiles();

			obfuscateRecurDir(patch, files);

			String fString = f.toString();
			// A ".zip" archive is replaced by one whose name ends in "+" instead. For example,
			// "x.zip" becomes "x+", and the ".zip" file is deleted before packing. An archive
			// already named with "+" is packed back under the same name.
			if (fString.endsWith(".zip")) {
				fString = fString.substring(0,
						fString.length() - (".zip").length())
						+ "+";
				if (f.exists()) {
					java.nio.file.Files.delete(f.toPath());
				}
			}
			f = new File(fString);
			ZipUtilities.compressZipUnder(f.toString(), scratch);
			if (nested)
				deleteDirectory(scratchFile);
		} catch (Exception e) {
			OLogger.justlog(OLogger.SEVERE,
					"Failed to zip obfuscated files: " + e.getMessage() + "\n");
			return;
		}
	}

	private static void verifyObfuscateZipFile(File patch, File f) {
		OLogger.debug("Begin verifyObfuscateZipFile" + "\n");
		String scratch = patch.toString() + File.separator + "scratch";
		boolean nested = f.getPath().startsWith(scratch + File.separator);
		if (nested)
			scratch = f.getPath() + ".scratch";
		File scratchFile = new File(scratch);
		try {
			if (scratchFile.exists()) {
				deleteDirectory(scratchFile);
			}
			ZipUtilities.unzip(f.toString(), scratch);
			File[] files = scratchFile.listFiles();

			verifyRecurDir(patch, files);
			if (nested)
				deleteDirectory(scratchFile);
		} catch (Exception e) {
			OLogger.justlog(OLogger.SEVERE,
					"Failed to zip deObfuscated files: " + e.getMessage() + "\n");
			return;
		}
		OLogger.debug("End verifyObfuscateZipFile" + "\n");
	}

	private static void deObfuscateZipFileShalow(File patch, File f) {
		OLogger.debug("Begin deObfuscateZipFileShalow" + "\n");
		String scratch = patch.toString() + File.separator + "scratch";
		File scratchFile = new File(scratch);
		try {
			if (scratchFile.exists()) {
				deleteDirectory(scratchFile);
			}
			ZipUtilities.unzip(f.toString(), scratch);
			File[] files = scratchFile.listFiles();

			deObfuscateRecurDirShalow(patch, files);
			String fString = f.toString();
			f = new File(fString);
			ZipUtilities.compressZipUnder(f.toString(), scratch);
		} catch (Exception e) {
			OLogger.justlog(OLogger.SEVERE,
					"Failed to zip deObfuscated files: " + e.getMessage() + "\n");
			return;
		}
		OLogger.debug("End deObfuscateZipFileShalow" + "\n");
	}
}
