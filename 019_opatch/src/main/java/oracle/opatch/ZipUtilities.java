/*
 * Extracts and builds archives on the local file system. Zip, jar/war and gzip-compressed tar
 * inputs are unpacked under a target directory, and directory trees are packed into zip files.
 * depressFiles picks an extractor from the file suffix via getType. Each extractor passes every
 * entry path through checkEntryPath before writing, and the zip and tar extractors restore POSIX
 * permissions through toPerms when not on Windows. The gz path first inflates to a temporary tar,
 * then untars it and deletes it. Packing walks the tree with getFiles or getFilesUnder and stores
 * modes computed by toInt.
 */
package oracle.opatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class ZipUtilities
{
  /**
   * Platform separator used to join target directories with entry names and to mark directory
   * entries when packing.
   */
  private static String fileSeparator = File.separator;
  /**
   * Same size as the 2048-byte copy buffers written as literals in unzip, unJar and the compress
   * methods.
   */
  static final int BUFFER = 2048;
  /**
   * Shared formatter for the name of the temporary tar in unGz, giving a 17-digit stamp down to
   * milliseconds.
   */
  public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmssSSS");
  /**
   * Codes returned by getType. depressFiles switches on the same numbers as literals, and DEFAULT
   * falls through to unzip.
   */
  public static final int DEFAULT = 0;
  public static final int ZIP = 1;
  public static final int JAR_WAR_MAR = 2;
  public static final int TAR_GZ_TGZ = 3;

  /**
   * Streams entries through OPatchZipInputStream, which also supplies a map from entry name to
   * stored mode. It returns the name of the first entry read as the top-level directory, or an
   * empty string for an archive with no entries. Any failure comes out as a RuntimeException
   * "Unzip failed" wrapping the cause, including a missing mode for an entry.
   */
  public static String unzip(String zipFile, String toLocation)
    throws RuntimeException
  {
    StringBuffer buff = new StringBuffer("ZipUtilities::unzip");

    OLogger.debug(buff);
    BufferedOutputStream dest = null;

    boolean topLevel = true;
    String topLevelDir = "";
    try {
      InputStream fis = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(zipFile, new String[0]), new OpenOption[0]);

      OPatchZipInputStream zis = new OPatchZipInputStream(new BufferedInputStream(fis), zipFile);

      HashMap externalAttrInfo = zis.getPermissionInfo();

      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null)
      {
        OLogger.debug(new StringBuffer("Extracting : " + entry));
        String extractPath = toLocation + fileSeparator + entry.getName();
        // Rejects names such as ../x that would resolve outside toLocation, before anything is
        // created for the entry.
        checkEntryPath(WrapperFactory.getNioServiceWrapper().getPath(toLocation + fileSeparator, new String[0]),
            WrapperFactory.getNioServiceWrapper().getPath(extractPath, new String[0]));

        // The stored value is parsed as a decimal integer, and toPerms keeps only its low nine
        // bits. A name absent from the map makes get return null, so this call throws and the
        // catch turns it into an unzip failure.
        int mode = Integer.parseInt(externalAttrInfo.get(entry.getName()).toString());

        Set permission = toPerms(mode);
        if (topLevel)
        {
          topLevel = false;
          topLevelDir = entry.getName();
        }

        long time = entry.getTime();

        // Directories are created with any missing parents and given their permissions, but no
        // timestamp is set on them.
        if (entry.isDirectory()) {
          Path e = WrapperFactory.getNioServiceWrapper().getPath(extractPath, new String[0]);
          if (!Files.exists(e, new LinkOption[0])) {
            Files.createDirectories(e, new FileAttribute[0]);
          }
          if ((!OPatchEnv.isWindows()) && (permission != null))
            Files.setPosixFilePermissions(Paths.get(extractPath, new String[0]), permission);
          continue;
        }

        Path entryFile = WrapperFactory.getNioServiceWrapper().getPath(extractPath, new String[0]);
        // An existing file is deleted so the new content replaces it. Otherwise missing parents
        // are created, because a zip need not list them as entries.
        if (Files.exists(entryFile, new LinkOption[0]))
          Files.delete(entryFile);
        else if (!Files.exists(entryFile.getParent(), new LinkOption[0]))
          Files.createDirectories(entryFile.getParent(), new FileAttribute[0]);
        byte[] data = new byte[2048];

        OutputStream fos = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(extractPath, new String[0]), new OpenOption[0]);

        dest = new BufferedOutputStream(fos, 2048);

        int count;
        // read returns -1 at the end of the current entry, not the whole archive, so this loop
        // copies exactly one entry.
        while ((count = zis.read(data, 0, 2048)) != -1) {
          dest.write(data, 0, count);
        }

        // Closing here releases the file before its permissions and modification time are changed.
        dest.flush();
        dest.close();

        if ((!OPatchEnv.isWindows()) && (permission != null)) {
          Files.setPosixFilePermissions(Paths.get(extractPath, new String[0]), permission);
        }

        // A zero time is skipped, leaving the time of writing in place.
        if ((Long.valueOf(time) == null) || (time == 0L)) {
          continue;
        }
        Path setTimeStampFile = WrapperFactory.getNioServiceWrapper().getPath(extractPath, new String[0]);

        Files.setLastModifiedTime(setTimeStampFile, FileTime.fromMillis(time));
      }

      zis.close();
    }
    catch (Exception e)
    {
      buff = new StringBuffer("Failed to unzip the given file : ");
      buff.append(zipFile);
      OLogger.debug(buff);
      RuntimeException re = new RuntimeException("Unzip failed", e);
      throw re;
    }
    return topLevelDir;
  }

  /**
   * Dispatches on getType: 3 goes to unGz, 1 to unzip and 2 to unJar, and any unrecognised suffix
   * is still tried as a zip. Every exception thrown, checked or not, comes out wrapped in a new
   * RuntimeException.
   */
  public static void depressFiles(String fileLoc, String parentLoc)
  {
    try
    {
      switch (getType(fileLoc)) {
      case 3:
        unGz(fileLoc, parentLoc);
        break;
      case 1:
        unzip(fileLoc, parentLoc);
        break;
      case 2:
        unJar(fileLoc, parentLoc);
        break;
      default:
        unzip(fileLoc, parentLoc);
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Extracts every jar entry under parentLoc. IOExceptions are rethrown unchecked, so the
   * caller sees the failure.
   */
  public static void unJar(String fileLoc, String parentLoc) {
    StringBuffer buff = new StringBuffer("ZipUtilities::depressFiles");
    OLogger.debug(buff);
    InputStream is = null;
    OutputStream fos = null;
    BufferedOutputStream bos = null;
    BufferedInputStream bis = null;
    try {
      JarFile jar = new JarFile(fileLoc);
      Enumeration enums = jar.entries();
      while (enums.hasMoreElements()) {
        JarEntry file = (JarEntry)enums.nextElement();
        // Entry names are resolved against parentLoc and checked the same way as in unzip. Unlike
        // unzip, no permissions or timestamps are restored.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(parentLoc, new String[] { file.getName() });
        checkEntryPath(WrapperFactory.getNioServiceWrapper().getPath(parentLoc, new String[0]), f);
        if (file.isDirectory())
          Files.createDirectories(f, new FileAttribute[0]);
        else {
          if (!Files.exists(f.getParent(), new LinkOption[0]))
            Files.createDirectories(f.getParent(), new FileAttribute[0]);
          int count = 0;
          byte[] data = new byte[2048];
          is = jar.getInputStream(file);
          bis = new BufferedInputStream(is);
          fos = Files.newOutputStream(f, new OpenOption[0]);
          bos = new BufferedOutputStream(fos, 2048);
          while ((count = bis.read(data, 0, 2048)) != -1) {
            bos.write(data, 0, count);
          }
          bos.flush();
          bos.close();
          bis.close();
          // Nulling the streams after a normal close keeps the finally block from closing them
          // again. Only an entry cut short by an exception leaves them set.
          bos = null;
          fos = null;
          bis = null;
          is = null;
        }
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      try {
        // streams stay null when no file entry was extracted
        if (bis != null)
          bis.close();
        if (bos != null)
          bos.close();
        if (fos != null)
          fos.close();
        if (is != null)
          is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes the fully decompressed bytes of src to tarPath, creating loc first when it is missing.
   * It does not unpack the tar itself.
   */
  public static void unGzip(String src, String loc, String tarPath) throws Exception {
    if (!Files.exists(WrapperFactory.getNioServiceWrapper().getPath(loc, new String[0]), new LinkOption[0])) {
      Files.createDirectories(WrapperFactory.getNioServiceWrapper().getPath(loc, new String[0]), new FileAttribute[0]);
    }
    InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(src, new String[0]), new OpenOption[0]);

    BufferedInputStream in = new BufferedInputStream(fin);

    OutputStream out = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(tarPath, new String[0]), new OpenOption[0]);

    GzipCompressorInputStream gzIn = new GzipCompressorInputStream(in);

    byte[] buffer = new byte[1024];
    int n = 0;
    while (-1 != (n = gzIn.read(buffer))) {
      out.write(buffer, 0, n);
    }
    out.close();
    gzIn.close();
  }

  /**
   * Walks the tar entries in order. IOUtils.copy stops at the end of the current entry, because
   * the tar stream reports end of data there, so each file gets only its own bytes.
   */
  public static void unTar(String srcPath, String destPath) throws Exception
  {
    InputStream inputStream = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(srcPath, new String[0]), new OpenOption[0]);

    TarArchiveInputStream in = new TarArchiveInputStream(inputStream);

    TarArchiveEntry entry = in.getNextTarEntry();

    while (entry != null) {
      Path curfile = WrapperFactory.getNioServiceWrapper().getPath(destPath, new String[] { entry.getName() });
      checkEntryPath(WrapperFactory.getNioServiceWrapper().getPath(destPath, new String[0]), curfile);

      int mode = entry.getMode();
      Set permission = toPerms(mode);
      if (entry.isDirectory()) {
        if (!Files.exists(curfile, new LinkOption[0])) {
          Files.createDirectories(curfile, new FileAttribute[0]);
        }
      }
      else {
        Path parent = curfile.getParent();
        if (!Files.exists(parent, new LinkOption[0])) {
          Files.createDirectories(parent, new FileAttribute[0]);
        }
        OutputStream out = Files.newOutputStream(curfile, new OpenOption[0]);
        IOUtils.copy(in, out);
        out.close();
      }

      // Permissions and modification time from the tar header are applied to directories as well
      // as files. For example, mode 0644 (420) gives the owner read-write and gives group and
      // others read.
      if (!OPatchEnv.isWindows()) {
        Files.setPosixFilePermissions(curfile, permission);
      }
      FileTime fileTime = FileTime.fromMillis(entry.getModTime().getTime());

      Files.setLastModifiedTime(curfile, fileTime);

      entry = in.getNextTarEntry();
    }

    in.close();
  }

  /**
   * Inflates into a timestamp-named tar under OPatchEnv's patch unzip location, then unpacks that
   * tar into parentLoc. The temporary tar is deleted only after unTar returns normally, so a
   * failure leaves it in place.
   */
  public static void unGz(String fileLoc, String parentLoc) throws Exception {
    String extractLoc = OPatchEnv.getPatchUnzipLocation();
    String timestamp = sdf.format(new Date());
    String tarName = extractLoc + fileSeparator + timestamp + ".tar";
    unGzip(fileLoc, extractLoc, tarName);
    unTar(tarName, parentLoc);
    if (Files.exists(WrapperFactory.getNioServiceWrapper().getPath(tarName, new String[0]), new LinkOption[0]))
      Files.delete(WrapperFactory.getNioServiceWrapper().getPath(tarName, new String[0]));
  }

  /**
   * Entry names are relative to the parent of rootDir, so the root folder itself appears in the
   * archive. For rootDir /a/b, file /a/b/c.txt becomes b/c.txt and the directory /a/b becomes b
   * plus a separator. getFiles lists each directory after its contents.
   */
  public static void compressZip(String jarName, String rootDir)
    throws IOException, ArchiveException
  {
    ArchiveOutputStream jos = new ArchiveStreamFactory().createArchiveOutputStream("zip", Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(jarName, new String[0]), new OpenOption[0]));

    ArrayList fileList = getFiles(rootDir);

    String parentDir = WrapperFactory.getNioServiceWrapper().getPath(rootDir, new String[0]).getParent().toString();

    Iterator iterator = fileList.iterator(); while (iterator.hasNext()) { Path f = (Path)iterator.next();

      if (Files.exists(f, new LinkOption[0]))
      {
        ZipArchiveEntry je = new ZipArchiveEntry(getEntryName(f, parentDir));

        // On POSIX systems the file's mode is stored in the entry; on Windows no mode is stored.
        if (!OPatchEnv.isWindows()) {
          Set permissions = Files.getPosixFilePermissions(f, new LinkOption[0]);

          int mode = toInt(permissions);
          je.setUnixMode(mode);
        }

        long time = Files.getLastModifiedTime(f, new LinkOption[0]).toMillis();

        je.setTime(time);
        jos.putArchiveEntry(je);

        // Directory entries carry no data, so the entry is closed straight away.
        if (je.isDirectory()) {
          jos.closeArchiveEntry();
        }
        else
        {
          BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(f, new OpenOption[0]));

          IOUtils.copy(bis, jos, 2048);

          jos.closeArchiveEntry();

          bis.close();
        } } } jos.finish();
  }

  /**
   * Works like compressZip, but names are relative to rootDir itself and getFilesUnder returns
   * files only. For rootDir /a/b, /a/b/c.txt becomes c.txt, and no directory entries are written.
   */
  public static void compressZipUnder(String jarName, String rootDir)
    throws IOException, ArchiveException
  {
    ArchiveOutputStream jos = new ArchiveStreamFactory().createArchiveOutputStream("zip", Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(jarName, new String[0]), new OpenOption[0]));

    ArrayList<Path> fileList = getFilesUnder(rootDir);

    Iterator iterator = fileList.iterator(); while (iterator.hasNext()) { Path f = (Path)iterator.next();

      if (Files.exists(f, new LinkOption[0]))
      {
        ZipArchiveEntry je = new ZipArchiveEntry(getEntryName(f, rootDir));

        if (!OPatchEnv.isWindows()) {
          Set permissions = Files.getPosixFilePermissions(f, new LinkOption[0]);

          int mode = toInt(permissions);
          je.setUnixMode(mode);
        }

        long time = Files.getLastModifiedTime(f, new LinkOption[0]).toMillis();

        je.setTime(time);
        jos.putArchiveEntry(je);

        if (je.isDirectory()) {
          jos.closeArchiveEntry();
        }
        else
        {
          BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(f, new OpenOption[0]));

          IOUtils.copy(bis, jos, 2048);

          jos.closeArchiveEntry();

          bis.close();
        } } } jos.finish();
  }

  /**
   * Both paths are made absolute and normalized so .. segments are resolved before comparison.
   * startsWith compares whole path elements, so with base /opt/p both /opt/p2/x and /opt/x (from
   * entry ../x) are rejected.
   */
  private static void checkEntryPath(Path base, Path target) throws IOException {
    Path normalizedBase = base.toAbsolutePath().normalize();
    Path normalizedTarget = target.toAbsolutePath().normalize();
    if (!normalizedTarget.startsWith(normalizedBase)) {
      throw new IOException("Archive entry is outside of the target directory: " + target);
    }
  }

  /**
   * Cuts the path after rootPath and the separator that follows it: with rootPath /a and file
   * /a/b/c.txt the result is b/c.txt. When rootPath does not occur in the absolute path, only the
   * file name is used. Directory names get a trailing separator.
   */
  private static String getEntryName(Path f, String rootPath) {
    String fPath = f.toAbsolutePath().toString();
    String entryName;
    if (fPath.indexOf(rootPath) != -1)
      entryName = fPath.substring(rootPath.length() + 1);
    else {
      entryName = f.getFileName().toString();
    }
    if (Files.isDirectory(f, new LinkOption[0])) {
      entryName = entryName + fileSeparator;
    }
    return entryName;
  }

  /**
   * Recurses depth first, adding each subdirectory after everything below it and ending with the
   * given directory itself. A listing failure is logged at debug level and the entries gathered so
   * far are kept, so an unreadable directory contributes only itself.
   */
  private static ArrayList<Path> getFiles(String directory) {
    Path dir = WrapperFactory.getNioServiceWrapper().getPath(directory, new String[0]);
    ArrayList fileNameList = new ArrayList();
    try {
      DirectoryStream<Path> files = Files.newDirectoryStream(dir);
      Throwable primaryException = null;
      try {
        if (files != null)
          for (Path file : files)
            if (Files.isDirectory(file, new LinkOption[0]))
            {
              fileNameList.addAll(getFiles(file.toString()));
            }
            else
              fileNameList.add(file);
      }
      catch (Throwable t)
      {
        primaryException = t;

        throw t;
      }
      finally
      {
        // Closes the stream on both paths. When the body already failed, a close error is attached
        // as suppressed, so the first exception is the one thrown.
        if (files != null)
          if (primaryException != null)
            try { files.close(); } catch (Throwable closeException) { primaryException.addSuppressed(closeException); } 
          else
            files.close(); 
      }
    } catch (IOException e) {
      OLogger.debug(e.getMessage());
    }
    fileNameList.add(dir);
    return fileNameList;
  }

  /**
   * Same walk as getFiles, but directories are never added. An empty subdirectory leaves no trace,
   * and an unreadable one is skipped after a debug log.
   */
  private static ArrayList<Path> getFilesUnder(String directory) {
    Path dir = WrapperFactory.getNioServiceWrapper().getPath(directory, new String[0]);
    ArrayList fileNameList = new ArrayList();
    try {
      DirectoryStream<Path> files = Files.newDirectoryStream(dir);
      Throwable primaryException = null;
      try {
        if (files != null)
          for (Path file : files)
            if (Files.isDirectory(file, new LinkOption[0]))
            {
              fileNameList.addAll(getFilesUnder(file.toString()));
            }
            else
              fileNameList.add(file);
      }
      catch (Throwable t)
      {
        primaryException = t;

        throw t;
      }
      finally
      {
        if (files != null)
          if (primaryException != null)
            try { files.close(); } catch (Throwable closeException) { primaryException.addSuppressed(closeException); } 
          else
            files.close(); 
      }
    }
    catch (IOException e) {
      OLogger.debug(e.getMessage());
    }
    return fileNameList;
  }

  /**
   * Builds the nine-bit mode with owner bits highest. Owner read-write plus read for group and
   * others gives 256+128+32+4 = 420, that is 0644.
   */
  public static int convertPermissionsSetToInt(Set<PosixFilePermission> permissions)
  {
    int result = 0;

    if (permissions.contains(PosixFilePermission.OWNER_READ)) {
      result |= 256;
    }
    if (permissions.contains(PosixFilePermission.OWNER_WRITE)) {
      result |= 128;
    }
    if (permissions.contains(PosixFilePermission.OWNER_EXECUTE)) {
      result |= 64;
    }
    if (permissions.contains(PosixFilePermission.GROUP_READ)) {
      result |= 32;
    }
    if (permissions.contains(PosixFilePermission.GROUP_WRITE)) {
      result |= 16;
    }
    if (permissions.contains(PosixFilePermission.GROUP_EXECUTE)) {
      result |= 8;
    }
    if (permissions.contains(PosixFilePermission.OTHERS_READ)) {
      result |= 4;
    }
    if (permissions.contains(PosixFilePermission.OTHERS_WRITE)) {
      result |= 2;
    }
    if (permissions.contains(PosixFilePermission.OTHERS_EXECUTE)) {
      result |= 1;
    }
    return result;
  }

  /**
   * Gives the same value as convertPermissionsSetToInt by shifting in one bit per constant, in
   * PosixFilePermission's declaration order with owner read first. For rwxr-xr-x this is binary
   * 111101101 = 493 (0755).
   */
  public static int toInt(Set<PosixFilePermission> perms)
  {
    int mode = 0;
    for (PosixFilePermission action : PosixFilePermission.values()) {
      mode <<= 1;
      mode += (perms.contains(action) ? 1 : 0);
    }
    return mode;
  }

  /**
   * Inverse of toInt for the low nine bits; higher bits are ignored, so 0100644 and 0644 both give
   * owner read-write with read for group and others. Mode 0 gives an empty set, not null.
   */
  public static Set<PosixFilePermission> toPerms(int mode) {
    Set perms = new HashSet();
    if ((mode & 0x100) != 0) {
      perms.add(PosixFilePermission.OWNER_READ);
    }
    if ((mode & 0x80) != 0) {
      perms.add(PosixFilePermission.OWNER_WRITE);
    }
    if ((mode & 0x40) != 0) {
      perms.add(PosixFilePermission.OWNER_EXECUTE);
    }

    if ((mode & 0x20) != 0) {
      perms.add(PosixFilePermission.GROUP_READ);
    }
    if ((mode & 0x10) != 0) {
      perms.add(PosixFilePermission.GROUP_WRITE);
    }
    if ((mode & 0x8) != 0) {
      perms.add(PosixFilePermission.GROUP_EXECUTE);
    }

    if ((mode & 0x4) != 0) {
      perms.add(PosixFilePermission.OTHERS_READ);
    }
    if ((mode & 0x2) != 0) {
      perms.add(PosixFilePermission.OTHERS_WRITE);
    }
    if ((mode & 0x1) != 0) {
      perms.add(PosixFilePermission.OTHERS_EXECUTE);
    }
    return perms;
  }

  /**
   * Tests suffixes in order: .zip gives 1; .jar, .war or any name ending in mar gives 2; .tar.gz,
   * .gz or any name ending in tgz gives 3; anything else gives 0. Matching is case sensitive, so
   * X.ZIP returns 0.
   */
  public static int getType(String fileLoc)
  {
    if (fileLoc.endsWith(".zip")) {
      return 1;
    }
    if ((fileLoc.endsWith(".jar")) || (fileLoc.endsWith(".war")) || (fileLoc.endsWith("mar"))) {
      return 2;
    }
    if ((fileLoc.endsWith(".tar.gz")) || (fileLoc.endsWith(".gz")) || (fileLoc.endsWith("tgz"))) {
      return 3;
    }

    return 0;
  }
}
