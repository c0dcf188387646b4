/*
 * Finds the CAS jar in OPatch's jlib directory and adds it to the class path through
 * ClassPathAdder. loadCasJars resolves the jlib path and scans it for a file whose name starts
 * with content-store-external-, then either loads that file or throws. isCASEnableHome runs the
 * same scan without loading anything. Each step appends a line to casDLMsg as well as to the log,
 * so getDebugMsg returns the trail of every call made on this instance.
 */
package oracle.opatch.opatchutil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public final class CasClasspathLoader
{

    /**
     * Cached by getOPatchJlibPath and reused only while that directory still exists.
     */
    Path opatchJlibPath;
    /**
     * Grows with every call on this instance and is never cleared; it is read through getDebugMsg.
     */
    StringBuffer casDLMsg = new StringBuffer("");
    public CasClasspathLoader()
    {
    }

    /**
     * loads the CAS jars into classpath
     * 
     * @throws Exception
     */
    public void loadCasJars() throws Exception
    {
        String casJarLoc = "";
        Path opatchJlib = getOPatchJlibPath();
        casDLMsg.append("\nCasJarLoader:  OPatch jlib Path: " + opatchJlib);
        OLogger.printlnOnLog("CasJarLoader: OPatch jlib Path: "
                + opatchJlib);
        casJarLoc = getCASJar(opatchJlib);
        // getCASJar signals no match with an empty string, which sends control to the throwing
        // branch.
        if (casJarLoc != null && casJarLoc != "")
        {
            loadCASJarToClassPath(casJarLoc);
        }
        else
        {
            casDLMsg
                    .append("\nERROR: cas jars does not exist at casJarLoc:"
                            + casJarLoc + ",opatchJlibPath:" + opatchJlib);
            OLogger.printlnOnLog("\nERROR: cas jars does not exist at casJarLoc:"
                + casJarLoc + "\n" + ",opatchJlibPath:" + opatchJlib);
            throw new Exception(
                    "\nERROR: cas jars does not exist at casJarLoc:"
                            + casJarLoc + ",opatchJlibPath:" + opatchJlib);            
        }
    }

    /**
     * True when OPatch/jlib holds the CAS jar, that is when the home is patched through CAS.
     */
    public boolean isCASEnableHome() throws IOException
    {
        return !getCASJar(getOPatchJlibPath()).equals("");
    }

    /**
     * checks the OPatch/jlib directory to get the availability of cas jar file
     * with pattern content-store-external-*
     *
     * @param casPathLoc
     *            Path of the CAS Jar directory
     * @return the path of the first matching jar, or an empty string
     */
    private String getCASJar(Path casPathLoc)
    {
        String casJarLoc = "";
        casDLMsg
                .append("\nCasJarLoader: casJarExists -> Directory to be searched :\n"
                        + casPathLoc.toString());
        OLogger.printlnOnLog("CasJarLoader: casJarExists -> Directory to be searched :\n"
            + casPathLoc.toString());
        MyFilenameFilter filter = new MyFilenameFilter("content-store-external-");
        // File.list returns null when the directory is missing or cannot be read, and that is
        // treated the same as an empty listing.
        String[] flist = casPathLoc.toFile().list(filter);
        if (flist != null && flist.length != 0)
        {
            // Only the first name is used, and File.list gives no ordering guarantee, so the pick
            // among several matching jars is not fixed. For example, a jlib directory holding
            // content-store-external-a.jar yields <jlib>/content-store-external-a.jar.
            casJarLoc = casPathLoc + File.separator + flist[0];
            casDLMsg.append("\nCasJarLoader:casJarLoc:" + casJarLoc);
            OLogger.printlnOnLog("CasJarLoader:casJarLoc:" + casJarLoc);

        }
        else
        {
            casDLMsg.append("\nCasJarLoader: Could not find cas jar");
            OLogger.printlnOnLog("CasJarLoader: Could not find cas jar");
        }
        return casJarLoc;
    }

    /**
     * adds the cas jars to ClassLoader
     *
     * @param casJarsPathLoc
     * @throws Exception
     */
    private void loadCASJarToClassPath(String casJarsPathLoc)
                                                                    throws Exception
    {
        try
        {
            casDLMsg.append("\nCasJarLoader: casJarsPathLoc : "
                    + casJarsPathLoc);
            OLogger.printlnOnLog("nCasJarLoader: casJarsPathLoc : "
                + casJarsPathLoc);
            // ClassPathAdder.add only logs a warning for a path that is neither a directory nor
            // ends in .jar. Any exception it throws is wrapped below, with the jar path as the
            // message and the original as the cause.
            ClassPathAdder.add(WrapperFactory.getNioServiceWrapper().getPath(casJarsPathLoc));

        }
        catch (Exception e)
        {
            casDLMsg.append("\nERROR: Exception while loading CasClassPath :"
                    + casJarsPathLoc);
            OLogger.printlnOnLog("ERROR: Exception while loading CasClassPath :"
                + casJarsPathLoc);
            throw new Exception(
                    "ERROR: Exception while loading CasClassPath :"
                            + casJarsPathLoc, e);

        }
    }

    private Path getOPatchJlibPath() throws IOException
    {
        // If the cached path has been removed, it is rebuilt from the current OPatch home instead
        // of being returned. The rebuilt path is returned whether or not it exists.
        if (opatchJlibPath != null && Files.exists(opatchJlibPath))
        {
            return opatchJlibPath;
        }
        opatchJlibPath =
                WrapperFactory.getNioServiceWrapper()
                        .getPath(OPatchEnv.getOPatchHome(),"jlib");
        return opatchJlibPath;
    }

    public String getDebugMsg()
    {
        return casDLMsg.toString();
    }
    /**
     * This is a case-sensitive prefix test with no check on the extension, so any entry starting
     * with the prefix matches.
     */
    class MyFilenameFilter implements FilenameFilter
    {
        String initials;
        public MyFilenameFilter(String initials)
        {
          this.initials = initials;
        }
        public boolean accept(File dir, String name)
        {
          return name.startsWith(initials);
        }
     }
}
