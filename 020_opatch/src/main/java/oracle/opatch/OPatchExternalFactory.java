/*
 * Builds a fresh class loader on each call, so that implementation classes packaged outside the
 * main OPatch jar can be created and handed back through interfaces the caller already knows. Each
 * public getter first finds opatch-external.jar through loadOPatchExternalLib. It then adds jars
 * from the Oracle home: srvm.jar for most getters, and three jars for getCrs. It builds a
 * URLClassLoader whose parent is this class's loader, stores it in the shared static
 * customClassLoader, and calls the implementation's no-argument constructor by reflection. Any
 * failure while loading or constructing is logged and rethrown as a RuntimeException that carries
 * the failure's stack trace.
 */
package oracle.opatch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.RacPrereqAPI;
import oracle.opatch.ops.EnvInfo;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Utility class used to create an opatch-external instance
 *
 */
public class OPatchExternalFactory
{

    /**
     * Shared by every getter and replaced on each call, so it only refers to the loader from the
     * most recent getter; earlier loaders are not closed here.
     */
    public static URLClassLoader customClassLoader;

    /**
     * Looks first in the directory of whatever EnvInfo.locateClass reports as holding this class,
     * then falls back to ORACLE_HOME/OPatch/jlib; returns null only if the chosen path cannot be
     * turned into a URL.
     */
    public static URL loadOPatchExternalLib()
    {
        URL externalJarURL = null;
        String opatchExtName = "opatch-external.jar";
        java.nio.file.Path opatchJarFile = WrapperFactory.getNioServiceWrapper().getPath(
            (new EnvInfo()).locateClass(OPatchExternalFactory.class.getName(), OPatchExternalFactory.class.getClassLoader()).toString());
        java.nio.file.Path externalJarFile = null;
        if (opatchJarFile != null)
            externalJarFile = WrapperFactory.getNioServiceWrapper().getPath(opatchJarFile.getParent().toString(), opatchExtName);
        // The null check comes first so Files.exists is never given a null path; the fallback path
        // is used without checking that it exists.
        if (opatchJarFile == null || !Files.exists(externalJarFile))
        {
            // For example, with ORACLE_HOME /u01/db on a Unix host this gives
            // /u01/db/OPatch/jlib/opatch-external.jar.
            String jarPath = OPatchEnv.getOracleHome() + File.separator + "OPatch" + File.separator + "jlib";
            externalJarFile = WrapperFactory.getNioServiceWrapper().getPath(jarPath, opatchExtName);
        }
        OLogger.printlnOnLog("opatch-external.jar is in " + externalJarFile.toAbsolutePath().toString());
        try
        {
            // The empty catch leaves externalJarURL null, and callers add that value to their URL
            // list unchecked.
            externalJarURL = externalJarFile.toUri().toURL();
        }
        catch (MalformedURLException e)
        {}
        return externalJarURL;
    }

    /**
     * Unlike the other getters, this one also prints the failure's stack trace to standard error
     * before logging.
     */
    public static LsInventoryRacInfo getLsInventoryRacInfo(String oracleHomePath)
    {
        // We assume the opatch-external.jar is under the same folder as the jar holding this class
        URL externalURL = loadOPatchExternalLib();
        List<URL> urls = new ArrayList<URL>();
        urls.add(externalURL);

        // we need to add srvm.jar to classpath of classloader
        String srvmLibPath = loadRACRelatedLibFile(oracleHomePath);
        URL srvmJarURL = null;
        try
        {
            // srvmLibPath is an empty string when system properties are unavailable, so this URL
            // then points at the current directory.
            srvmJarURL = new File(srvmLibPath).toURI().toURL();
            urls.add(srvmJarURL);
        }
        catch (MalformedURLException ex)
        {
        }
        URL[] urlArrays = new URL[urls.size()];
        // Parent-first delegation resolves the LsInventoryRacInfo interface from this class's own
        // loader, which keeps the cast below valid; only classes the parent cannot find come from
        // the added jars.
        customClassLoader = new URLClassLoader(urls.toArray(urlArrays), OPatchExternalFactory.class.getClassLoader());

        try
        {
            // The class must have a public no-argument constructor; a missing class, constructor
            // failure or bad cast all land in the catch below.
            return (LsInventoryRacInfo)customClassLoader.loadClass("oracle.opatch.LsInventoryRacInfoImpl").getConstructor().newInstance();
        }
        catch (Exception e)
        {
            StringBuffer exceptionBuff = new StringBuffer(
                "OPatch failed to load the LsInventoryRacInfo. Please refer log file for more details");
            OLogger.printStackTrace(e);
            e.printStackTrace();
            OLogger.log(OLogger.INFO, exceptionBuff.toString());
            RuntimeException re = new RuntimeException(exceptionBuff.toString());
            // Only the stack trace is copied onto the new exception; the original exception is not
            // attached as its cause.
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Same flow as the RAC getters, but it adds the three jars from loadCRSRelatedLibFiles instead
     * of srvm.jar.
     */
    public static Crs getCrs(String oracleHomePath)
    {
        // We assume the opatch-external.jar is under the same folder as the jar holding this class
        URL externalURL = loadOPatchExternalLib();
        List<URL> urls = new ArrayList<URL>();
        urls.add(externalURL);

        // we need to add srvmasm.jar, srvmhas.jar and netcfg.jar to classpath of classloader
        List<String> srvmLibPaths = loadCRSRelatedLibFiles(oracleHomePath);

        // Each path is converted separately, and a path that cannot become a URL is skipped, so
        // the loader may get fewer than the three jars.
        for (String srvmLibPath : srvmLibPaths)
        {
            try
            {
                URL url = new File(srvmLibPath).toURI().toURL();
                urls.add(url);
            }
            catch (MalformedURLException ex)
            {}
        }
        URL[] urlArrays = new URL[urls.size()];
        customClassLoader = new URLClassLoader(urls.toArray(urlArrays), OPatchExternalFactory.class.getClassLoader());
        try
        {
            return (Crs)customClassLoader.loadClass("oracle.opatch.CrsImpl").getConstructor().newInstance();
        }
        catch (Exception e)
        {
            StringBuffer exceptionBuff = new StringBuffer(
                "OPatch failed to load the Crs. Please refer log file for more details");
            OLogger.printStackTrace(e);
            OLogger.log(OLogger.INFO, exceptionBuff.toString());
            RuntimeException re = new RuntimeException(exceptionBuff.toString());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Same pattern as getLsInventoryRacInfo, built on srvm.jar, but failures are only logged and
     * rethrown, not printed to standard error.
     */
    public static Rac getRac(String oracleHomePath)
    {
        // We assume the opatch-external.jar is under the same folder as the jar holding this class
        URL externalURL = loadOPatchExternalLib();
        List<URL> urls = new ArrayList<URL>();
        urls.add(externalURL);

        // we need to add srvm.jar to classpath of classloader
        String srvmLibPath = loadRACRelatedLibFile(oracleHomePath);
        try
        {
            URL url = new File(srvmLibPath).toURI().toURL();
            urls.add(url);
        }
        catch (MalformedURLException ex)
        {}
        URL[] urlArrays = new URL[urls.size()];
        customClassLoader = new URLClassLoader(urls.toArray(urlArrays), OPatchExternalFactory.class.getClassLoader());
        try
        {
            return (Rac)customClassLoader.loadClass("oracle.opatch.RacImpl").getConstructor().newInstance();
        }
        catch (Exception e)
        {
            StringBuffer exceptionBuff = new StringBuffer(
                "OPatch failed to load the Rac. Please refer log file for more details");
            OLogger.printStackTrace(e);
            OLogger.log(OLogger.INFO, exceptionBuff.toString());
            RuntimeException re = new RuntimeException(exceptionBuff.toString());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Same srvm.jar-based pattern, but it loads RacPrereqAPIImpl from the opatchprereq package,
     * not from oracle.opatch.
     */
    public static RacPrereqAPI getRacPrereqAPI(String oracleHomePath)
    {
        // We assume the opatch-external.jar is under the same folder as the jar holding this class
        URL externalURL = loadOPatchExternalLib();
        List<URL> urls = new ArrayList<URL>();
        urls.add(externalURL);

        // we need to add srvm.jar to classpath of classloader
        String srvmLibPath = loadRACRelatedLibFile(oracleHomePath);
        try
        {
            URL url = new File(srvmLibPath).toURI().toURL();
            urls.add(url);
        }
        catch (MalformedURLException ex)
        {}
        URL[] urlArrays = new URL[urls.size()];
        customClassLoader = new URLClassLoader(urls.toArray(urlArrays), OPatchExternalFactory.class.getClassLoader());
        try
        {
            return (RacPrereqAPI)customClassLoader.loadClass("oracle.opatch.opatchprereq.RacPrereqAPIImpl").getConstructor().newInstance();
        }
        catch (Exception e)
        {
            StringBuffer exceptionBuff = new StringBuffer(
                "OPatch failed to load the RacPrereqAPI. Please refer log file for more details");
            OLogger.printStackTrace(e);
            OLogger.log(OLogger.INFO, exceptionBuff.toString());
            RuntimeException re = new RuntimeException(exceptionBuff.toString());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Same srvm.jar-based pattern, returning a RacSrvm built from RacSrvmImpl.
     */
    public static RacSrvm getRacSrvm(String oracleHomePath)
    {
        // We assume the opatch-external.jar is under the same folder as the jar holding this class
        URL externalURL = loadOPatchExternalLib();
        List<URL> urls = new ArrayList<URL>();
        urls.add(externalURL);

        // we need to add srvm.jar to classpath of classloader
        String srvmLibPath = loadRACRelatedLibFile(oracleHomePath);
        try
        {
            URL url = new File(srvmLibPath).toURI().toURL();
            urls.add(url);
        }
        catch (MalformedURLException ex)
        {}
        URL[] urlArrays = new URL[urls.size()];
        customClassLoader = new URLClassLoader(urls.toArray(urlArrays), OPatchExternalFactory.class.getClassLoader());
        try
        {
            return (RacSrvm)customClassLoader.loadClass("oracle.opatch.RacSrvmImpl").getConstructor().newInstance();
        }
        catch (Exception e)
        {
            StringBuffer exceptionBuff = new StringBuffer(
                "OPatch failed to load the RacSrvm. Please refer log file for more details");
            OLogger.printStackTrace(e);
            OLogger.log(OLogger.INFO, exceptionBuff.toString());
            RuntimeException re = new RuntimeException(exceptionBuff.toString());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Builds the srvm.jar path as text without checking that it exists. For example, with home
     * /u01/db, no OPatch.OUI_LOCATION and no NextGen, it gives /u01/db/oui/jlib/srvm.jar. With
     * OPatch.OUI_LOCATION set to /opt/oui and NextGen, it gives /opt/oui/modules/srvm.jar.
     */
    private static String loadRACRelatedLibFile(String oracleHomePath)
    {
        Properties prop = System.getProperties();
        // An explicit oracleHomePath always wins; the OPatch.ORACLE_HOME property is read only
        // when the argument is null.
        if (oracleHomePath == null && prop != null)
        {
            oracleHomePath = prop.getProperty("OPatch.ORACLE_HOME");
        }
        StringBuffer srvm_lib_location = new StringBuffer("");
        if (prop != null)
        {
            String oui = prop.getProperty("OPatch.OUI_LOCATION");
            // An empty OPatch.OUI_LOCATION is treated like an unset one, so the path falls back to
            // ORACLE_HOME/oui.
            if (oui != null && !oui.equals(""))
            {
                srvm_lib_location.append(oui);
            }
            else
            {
                srvm_lib_location.append(oracleHomePath);
                srvm_lib_location.append(File.separator);
                srvm_lib_location.append("oui");
            }
            srvm_lib_location.append(File.separator);
            srvm_lib_location.append(OPatchEnv.isNextGen() ? "modules" : "jlib");
            srvm_lib_location.append(File.separator);
            srvm_lib_location.append("srvm.jar");
        }
        return srvm_lib_location.toString();
    }

    /**
     * Returns three paths in a fixed order, based on the Oracle home directly rather than an OUI
     * location. For example, /u01/db without NextGen gives /u01/db/jlib/srvmasm.jar,
     * /u01/db/jlib/srvmhas.jar and /u01/db/jlib/netcfg.jar.
     */
    private static List<String> loadCRSRelatedLibFiles(String oracleHomePath)
    {
        Properties prop = System.getProperties();
        if (oracleHomePath == null && prop != null)
        {
            oracleHomePath = prop.getProperty("OPatch.ORACLE_HOME");
        }
        // If both the argument and the OPatch.ORACLE_HOME property are null, string concatenation
        // puts the text "null" at the start of each path.
        String jlibLoc = oracleHomePath + File.separator + (OPatchEnv.isNextGen() ? "modules" : "jlib");
        String srvmasm = jlibLoc + File.separator + "srvmasm.jar";
        String srvmhas = jlibLoc + File.separator + "srvmhas.jar";
        String netcfg = jlibLoc + File.separator + "netcfg.jar";
        List<String> crsLibFiles = new ArrayList<String>();
        crsLibFiles.add(srvmasm);
        crsLibFiles.add(srvmhas);
        crsLibFiles.add(netcfg);
        return crsLibFiles;
    }
}
