/*
 * Finds the content-store-external jar in the OPatch home's jlib directory and adds it to the
 * classpath through ClassPathAdder. loadCasJars is the entry point: it resolves the jlib path,
 * searches that directory with a name-prefix filter, and then either loads the first match or
 * throws. Each step writes to casDLMsg as well as to the log, so getDebugMsg returns the trail of
 * every call made so far on this instance.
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

public final class CasClasspathLoader {

    /**
     * Shared debug trail. Every method appends to it and nothing clears it, so messages from
     * repeated loadCasJars calls accumulate.
     */
    StringBuffer casDLMsg = new StringBuffer("");
    Path opatchJlibPath;

    public void loadCasJars() throws Exception {
        String casJarLoc = "";
        Path opatchJlib = getOPatchJlibPath();

        casDLMsg.append("\nCasJarLoader:  OPatch jlib Path: " + opatchJlib);
        OLogger.printlnOnLog("CasJarLoader: OPatch jlib Path: " + opatchJlib);
        casJarLoc = getCASJar(opatchJlib);

        // getCASJar returns an empty string when no file matches, and that empty result leads to
        // the exception below.
        if (casJarLoc != null && casJarLoc != "" ) {
            // LoadCASJar
            loadCASJarToClassPath(casJarLoc);
        } else {
            casDLMsg.append("\nERROR: cas jars does not exist at casJarLoc:" + casJarLoc + ",opatchJlibPath:" +
                    opatchJlib);
            OLogger.printlnOnLog("\nERROR: cas jars does not exist at casJarLoc:" + casJarLoc + "\n,opatchJlibPath:" +
                    opatchJlib);
            throw new Exception("\nERROR: cas jars does not exist at casJarLoc:" + casJarLoc + ",opatchJlibPath:" +
                    opatchJlib);
        }
    }

    private String getCASJar(Path casPathLoc) {
        String casJarLoc = "";
        casDLMsg.append("\nCasJarLoader: casJarExists -> Directory to be searched :\n" + casPathLoc.toString());
        OLogger.printlnOnLog("CasJarLoader: casJarExists -> Directory to be searched :\n" + casPathLoc.toString());

         //  Check if the content-store-external jar exists in OPatch Home/jlib folder
        MyFilenameFilter filter = new MyFilenameFilter(
                "content-store-external-");
        // File.list returns null when the path is not a readable directory, and it does not
        // guarantee any order. With several matches, flist[0] is whichever name is listed first.
        // Example: a jlib holding content-store-external-2.jar gives casJarLoc =
        // <jlib>/content-store-external-2.jar.
        String flist[] = casPathLoc.toFile().list(filter);
        if (flist != null && flist.length != 0) {
            casJarLoc = casPathLoc + File.separator + flist[0];
            casDLMsg.append("\nCasJarLoader:casJarLoc:" + casJarLoc);
            OLogger.printlnOnLog("CasJarLoader:casJarLoc:" + casJarLoc);
        } else {
            casDLMsg.append("\nCasJarLoader: Could not find cas jar");
            OLogger.printlnOnLog("CasJarLoader: Could not find cas jar");
        }

        return casJarLoc;
    }

    private void loadCASJarToClassPath(String casJarsPathLoc) throws Exception {
        try {
            casDLMsg.append("\nCasJarLoader: casJarsPathLoc : " +  casJarsPathLoc);
            OLogger.printlnOnLog("nCasJarLoader: casJarsPathLoc : " + casJarsPathLoc);
            ClassPathAdder.add(WrapperFactory.getNioServiceWrapper().getPath(casJarsPathLoc));
        } catch (Exception e) {
            casDLMsg.append("\nERROR: Exception while loading CasClassPath :" + casJarsPathLoc);
            OLogger.printlnOnLog("ERROR: Exception while loading CasClassPath :" + casJarsPathLoc);
            // The original exception is kept as the cause.
            throw new Exception("ERROR: Exception while loading CasClassPath :" + casJarsPathLoc, e);
        }
    }

    private Path getOPatchJlibPath() throws IOException {
        // The cached path is reused only while it still exists on disk. Otherwise it is rebuilt
        // from the OPatch home, and the rebuilt path is not checked for existence.
        if (opatchJlibPath != null && Files.exists(opatchJlibPath)) {
            return opatchJlibPath;
        } else {
            opatchJlibPath = WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOPatchHome(), "jlib");
            return opatchJlibPath;
        }
    }

    public String getDebugMsg() {
        return casDLMsg.toString();
    }

    /**
     * MyFilenameFilter class will be use a FilenameFilter to filter out all the
     * files with initials as given string.
     */
    class MyFilenameFilter implements FilenameFilter {
        String initials;

        public MyFilenameFilter(String initials) {
            this.initials = initials;
        }

        @Override
        public boolean accept(File dir, String name) {
            // The prefix match is case-sensitive and tests only the entry name, so directories
            // that start with the prefix also match.
            return name.startsWith(initials);
        }
    }
}
