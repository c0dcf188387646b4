/*
 * Copies the jars and directories a class loader chain loads from, plus extra paths, out of a
 * product home into a destination directory, keeping each entry's path relative to the home. main
 * checks its arguments and calls copyOPatchAuto. copyOPatchAuto adds the home's OPATCH_PATH and
 * OUI_PATH entries, builds a copier from the plugin class loader, runs copy, and on non-Windows
 * runs chmod -R 700 on the result. The constructor fills _classpath with loader URLs, parent
 * loaders first, then the additional files. copy maps each entry under the home into _destMap,
 * following jar manifest Class-Path references through addFile, and only then does the copying, in
 * the order the entries were found.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.IOUtil;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

/**
 * Copy the classpath of an arbitrary class loader into a specified directory.
 *
 */
public class ClasspathCopier
{
   private static final Logger _log = Logger.getLogger(ClasspathCopier.class.getName());

   /**
    * Runs once when the class is loaded, so it happens before main prints any localized text.
    */
   static
   {
      OPatchAutoHelper.manageResourceBundles();
   }

   public static void main(String[] args)
   {
      try
      {
         // Home and destination are required; a third argument is optional. Too few arguments
         // prints usage and exits with -2, which is kept apart from the -1 used for failures
         // below.
         if (args.length < 2)
         {
            System.out.println(OPatchAutoHelper.getLocalizedString("ClasspathCopier.incorrect.arguments"));
            usage();
            System.exit(-2);
         }
         // The first argument must name an existing directory; it is both the root that entries
         // must lie under and the prefix removed from their paths.
         File home = new File(args[0]);
         if (!home.isDirectory())
         {
            throw new OPatchAutoException("68136", new Object[]{ home });
         }
         File destDir = new File(args[1]);
         // An existing destination must be a directory; a missing one is created together with any
         // missing parent directories.
         if (destDir.exists())
         {
            if (!destDir.isDirectory())
            {
               throw new OPatchAutoException("68137", new Object[]{ destDir });
            }
         }
         else
         {
            if (!destDir.mkdirs())
            {
               throw new OPatchAutoException("68138", new Object[]{ destDir });
            }
         }
         // The optional third argument is a comma-separated list, so "a.jar,lib" adds the two
         // paths "a.jar" and "lib" to the product-supplied extras.
         Collection<String> additional = OPatchAutoHelper.getAdditionalCopyFiles(ProductSupportManager.getInstance());
         if (args.length > 2)
         {
            additional.addAll(Arrays.asList(args[2].split(",")));
         }
         copyOPatchAuto(home, destDir, additional);
      }
      catch (Exception e)
      {
         // Any failure, including an unchecked one from copy, prints the stack trace and exits
         // with -1.
         e.printStackTrace();
         System.exit(-1);
      }
   }

   /**
    * Methods other than the commandline main can use this method
    * to simply copy the opatchauto classpath for the given home from
    * the running classloader to the destination directory.
    *
    * @param home             // Product Home
    * @param destDir          // the destination directory
    * @param additionalPaths  // additional (product specific) paths to add to the copy from classpath
    */
   public static void copyOPatchAuto(File home, File destDir, Collection<String> additionalPaths)
   throws OPatchAutoException
   {
      // A null collection becomes an empty set so the two home paths can still be added; a
      // non-null collection passed by the caller is itself modified by the adds below.
      if (additionalPaths == null)
      {
         additionalPaths = new HashSet<String>();
      }
      // These home paths go through addAdditional, so a directory here contributes every regular
      // file beneath it, not the directory itself.
      additionalPaths.add(home + "/" + OPatchAutoHelper.OPATCH_PATH);
      additionalPaths.add(home + "/" + OPatchAutoHelper.OUI_PATH);
      ClasspathCopier copier = new ClasspathCopier(OPatchAutoHelper.getPluginClassLoader(), additionalPaths);
      // Directory entries are included unless the system property
      // ClasspathCopier.exclude.directories is set to "true".
      copier.copy(home, destDir, !Boolean.getBoolean("ClasspathCopier.exclude.directories"));

      if (!ComdevHelper.isWindows()) // chmod
      {
         List<String> chmodCommands = new ArrayList<String>();
         chmodCommands.add("/bin/sh");
         chmodCommands.add("-c");
         // The path is wrapped in single quotes for sh -c, and each embedded quote becomes '\'' so
         // that /tmp/it's is passed as '/tmp/it'\''s'.
         chmodCommands.add("chmod -R 700 '" + destDir.getAbsolutePath().replace("'", "'\\''") + "'");
         try
         {
            // A nonzero exit status from chmod is reported as 68046; failing to start the command
            // at all is reported as 68047.
            if (OPatchAutoHelper.runtimeExec(chmodCommands, false, true) != 0)
            {
               throw new OPatchAutoException("68046");
            }
         }
         catch (IOException e)
         {
            throw new OPatchAutoException("68047", e);
         }
      }
   }

   public static void usage()
   {
      System.out.println(OPatchAutoHelper.getLocalizedString("ClasspathCopier.usage", ClasspathCopier.class.getName()));
   }

   /**
    * A null loader falls back to the loader of this class. Additional paths are added after the
    * loader entries, so loader entries keep the earlier positions.
    */
   public ClasspathCopier(ClassLoader classLoader, Collection<String> additionalPaths)
   throws OPatchAutoException
   {
      if (classLoader == null)
      {
         classLoader = ClasspathCopier.class.getClassLoader();
      }
      _classpath = getClasspath(classLoader);
      if (additionalPaths != null)
      {
         for (String path : additionalPaths)
         {
            addAdditional(new File(path));
         }
      }
   }

   /**
    * Recurses through directories so that only non-directory paths reach _classpath. An empty
    * directory, or one whose listFiles returns null, adds nothing. A path that does not exist is
    * added as is and later skipped by copy with a log message. Duplicates are dropped by a linear
    * contains check.
    */
   private void addAdditional(File additional)
   {
      if (additional != null)
      {
         if (additional.isDirectory())
         {
            File[] files = additional.listFiles();
            if (files != null && files.length > 0)
            {
               for (File file : files)
               {
                  addAdditional(file);
               }
            }
         }
         else
         {
            if (!_classpath.contains(additional))
            {
               _classpath.add(additional);
            }
         }
      }
   }

   /**
    * Get the classpath entries sans any Jar Manifest classpath contributions.
    *
    * @param classLoader
    *
    * @return the classpath entries sans any Jar Manifest classpath contributions.
    * 
    * @throws OPatchAutoException
    */
   public List<File> getClasspath(ClassLoader classLoader)
   throws OPatchAutoException
   {
      // The result is parent-first: for a chain app -> parent, the parent's URLs come before the
      // app loader's URLs.
      List<File> classpath = new ArrayList<File>();

      ClassLoader parent = classLoader.getParent();

      if (parent != null)
      {
         classpath.addAll(getClasspath(parent));
      }

      // The check runs after the recursion, so every loader up to the root must be a
      // URLClassLoader or the whole call fails with 68139.
      if (!URLClassLoader.class.isAssignableFrom(classLoader.getClass()))
      {
         throw new OPatchAutoException("68139");
      }

      URLClassLoader urlClassLoader = (URLClassLoader)classLoader;
      URL[] urls = urlClassLoader.getURLs();
      if (urls != null && urls.length > 0)
      {
         for (URL url : urls)
         {
            try
            {
               // A URL that is not a valid URI is reported as 68140 together with the URL.
               classpath.add(new File(url.toURI()));
            }
            catch (URISyntaxException e)
            {
               throw new OPatchAutoException("68140", e, url);
            }
         }
      }
      return classpath;
   }

   /**
    * Copy the classpath entries (if they are found to be
    * within the given <code>commonParentDir</code> - if not,
    * they are not copied)
    *
    * @param commonParentDir       lowest common parent dir in the source filesystem.
    * @param destDir               destination parent dir -- for each classpath ele,
    *                              destDir + (cp ele's abs path - commonParentDir) will be the dest file
    */
   public void copy(File commonParentDir, File destDir, boolean includeDirs)
   {
      try
      {
         // The home path is normalized to forward slashes, and on Windows it goes through
         // IOUtil.getFile first, just as each entry does below, so that both sides of the prefix
         // test have the same form.
         String commonParentDirPath = (ComdevHelper.isWindows() ? IOUtil.getFile(commonParentDir) : commonParentDir).getAbsolutePath().replace("\\","/");

         for (File file : _classpath)
         {
            if (!file.exists())
            {
               _log.info("File did not exist -- " + file);
               continue;
            }
            if (!includeDirs && file.isDirectory())
            {
               _log.info("Skipping directory -- " + file);
               continue;
            }
            if (ComdevHelper.isWindows())
            	file = IOUtil.getFile(file);
            String filePath = file.getAbsolutePath().replace("\\","/");
            // A plain string prefix test. With home /u01/home and entry /u01/home/lib/a.jar, the
            // relative part is /lib/a.jar and the destination is destDir/lib/a.jar. Entries
            // outside the home are only logged.
            if (filePath.startsWith(commonParentDirPath))
            {
               String homeRelativePath = filePath.substring(commonParentDirPath.length(), filePath.length());
               File destFile = new File(destDir, homeRelativePath);
               addFile(file, destFile, destDir, commonParentDirPath, includeDirs);
            }
            else
            {
               _log.info("Skipping file which was outside home -- " + file);
            }
         }

         // Copying waits until every mapping, including manifest references, has been collected,
         // so each source is copied exactly once.
         if (!_destMap.isEmpty())
         {
            for (Map.Entry<File,File> entry : _destMap.entrySet())
            {
               if (entry.getKey().isDirectory())
               {
                  // The filter accepts only non-directories, so only a directory's direct files
                  // are copied. Only when ClasspathCopier.recursive.directory.copy is "true" is no
                  // filter passed.
                  DirectoryCopy.copy(entry.getKey(), entry.getValue(), Boolean.getBoolean("ClasspathCopier.recursive.directory.copy") ? null : new FileFilter()
                  {
                     @Override
                     public boolean accept(File pathname)
                     {
                        return !pathname.isDirectory();
                     }
                  });
               }
               else
               {
                  FileCopy.copy(entry.getKey(), entry.getValue());
               }
            }
         }
      }
      catch (Exception e)
      {
         // Failures are printed and rethrown unchecked, so a copy that stops partway is not seen as
         // normal completion.
         e.printStackTrace();
         throw new RuntimeException(e);
      }
   }

   /**
    * Records srcFile -> destFile and, for a jar, recursively records the jars and directories its
    * manifest Class-Path names, placing each at the same relative position under destDir.
    */
   public void addFile(File srcFile, File destFile, File destDir, String commonParentDirPath, boolean includeDirs)
   throws IOException
   {
      // The map doubles as the visited set, so jars listed more than once, or jars whose manifests
      // refer to each other, are processed once.
      if (_destMap.containsKey(srcFile))
      {
         // already seen
         return;
      }

      // The entry is stored before the manifest is read, so a manifest cycle leading back to this
      // jar stops at the containsKey check.
      _destMap.put(srcFile, destFile);
      if (srcFile.getName().endsWith(".jar"))
      {
         JarFile jarFile = new JarFile(srcFile);
         Manifest manifest = jarFile.getManifest();
         if (manifest != null)
         {
            Attributes attributes = manifest.getMainAttributes();
            if (attributes != null)
            {
               String classpath = attributes.getValue(Attributes.Name.CLASS_PATH);
               if (classpath != null)
               {
                  File parentDir = srcFile.getParentFile();
                  String parentPath = parentDir.getAbsolutePath().replace("\\", "/");
                  // Makes the jar's directory relative to the home: the parent /u01/home/lib
                  // becomes /lib.
                  parentPath = parentPath.substring(commonParentDirPath.length(), parentPath.length());
                  // Class-Path entries are separated by whitespace. "a.jar ../ext/b.jar" yields
                  // two entries, each resolved against the jar's own directory.
                  String[] split = classpath.split("\\s+");

                  for (String s : split)
                  {
                     File src = new File(parentDir, s);
                     if (!src.exists())
                     {
                        _log.info("File did not exist -- " + src);
                        continue;
                     }
                     if (!includeDirs && src.isDirectory())
                     {
                        _log.info("Skipping directory -- " + src);
                        continue;
                     }
                     src = IOUtil.getFile(src);
                     // For ../ext/b.jar listed in /lib/x.jar, the destination is
                     // destDir/lib/../ext/b.jar, so relative manifest references still resolve the
                     // same way inside the copy.
                     File dest = new File(destDir, parentPath + "/" + s);
                     addFile(src, dest, destDir, commonParentDirPath, includeDirs);
                  }
               }
            }
         }
         jarFile.close();
      }
   }


   /**
    * Candidate entries in discovery order: loader URLs first, then additional files. It can hold
    * paths that do not exist.
    */
   private List<File> _classpath;

   /**
    * Maps each source to its destination. Insertion order is kept, so copies run in the order the
    * entries were found.
    */
   private Map<File, File> _destMap = new LinkedHashMap<File,File>();
}
