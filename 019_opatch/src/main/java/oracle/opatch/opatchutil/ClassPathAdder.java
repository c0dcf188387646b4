package oracle.opatch.opatchutil;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import oracle.opatch.opatchlogger.OLogger;

/**
 * This class is used to load jars or directories into the System class loader.
 * It uses reflection on URLClassLoader when the system class loader is one,
 * otherwise the instrumentation set by premain/agentmain, and falls back to
 * OPatchCustomClassLoader when both fail.
 */
public class ClassPathAdder
{

    /** The loaded via pre main. */
    private static boolean loadedViaPreMain = false;

    /** The inst. */
    public static Instrumentation inst;

    /** The custom class loader. */
    private static ClassLoader customClassLoader = null;

    public static void setCustomClassLoader(ClassLoader classLoader) {
        customClassLoader = classLoader;
    }
    /**
     * Adds the.
     * 
     * @param toAdd
     *            the path of a jar or directory to add to System's class loader
     * @throws Exception
     */

    public static void add(Path toAdd) throws Exception
    {
        // Any other path is only logged as a warning and nothing is thrown, so callers cannot tell
        // it was skipped.
        if (Files.isDirectory(toAdd) || (toAdd.toString().endsWith(".jar")))
        {
            add(toAdd.toUri().toURL(),toAdd);
        }
        else
        {
            OLogger.justlog(OLogger.WARNING, toAdd + " is not a jar or a directory.");
        }
    }


    /**
     * @param toURL
     * @param path
     */
    private static void addCustomClassLoader(URL toURL, Path path){
        try{
            URL[] urls = {toURL};
            // The loader is a local that is never kept, so classes from the URL are not reachable
            // through it after this returns.
            OPatchCustomClassLoader opatchCustomClassLoader = new OPatchCustomClassLoader(urls, OPatchCustomClassLoader.class.getClass().getClassLoader());
            OLogger.justlog(OLogger.INFO, "Added to the classpath using OPatchCustomClassLoader" + path.toString());
        }catch(Exception e){
            // Errors here are printed but not rethrown, which makes the fallback always end
            // without an exception to the caller.
            e.printStackTrace();
        }
    }

    /**
     * injects classpath to system class loader.
     *
     * @param url
     *                the url to be added to System class loader
     * @param path
     *                the path the url was built from
     * @throws Exception
     *                 the exception
     */
    private static void add(URL url, Path path) throws Exception
    {
        // Every failure in this block, including the "inst is null" exception, is caught below and
        // sent to the custom loader fallback, so add(URL, Path) does not throw it.
        try {
            // On URLClassLoader, the addURL method is "protected", we have to use
            // java reflection to access.
            ClassLoader urlClassLoader = ClassLoader.getSystemClassLoader();
            if (urlClassLoader instanceof URLClassLoader) {
                Class<URLClassLoader> clazz = URLClassLoader.class;
                // Reflection on the protected addURL only works when the runtime allows
                // setAccessible on java.net, otherwise the call throws and the fallback is used.
                Method method = clazz.getDeclaredMethod("addURL", URL.class);
                method.setAccessible(true);

                if (customClassLoader != null) {
                    OLogger.justlog(OLogger.INFO, url + " Adding jars to custom class loader  " + customClassLoader.getClass().getCanonicalName());
                    // If the custom loader is not a URLClassLoader, invoke throws and the system
                    // loader is skipped too, because control goes to the fallback.
                    method.invoke(customClassLoader, url);
                }
                OLogger.justlog(OLogger.INFO, url + " Adding jars to System Class loader  " + urlClassLoader.getClass().getCanonicalName());
                method.invoke(urlClassLoader, url);
                OLogger.justlog(OLogger.INFO, url + " is loaded.");
            } else  {
                if (inst == null) {
                    OLogger.justlog(OLogger.WARNING, "inst is null. Could not load " + path.toString());
                    throw new Exception("Could not load " + path.toString());
                }

                // Instrumentation can only append jar files, so directories and missing jars are
                // logged and left out.
                if(path.toString().endsWith(".jar") && Files.exists(path)) {
                    inst.appendToSystemClassLoaderSearch(new JarFile(path.toAbsolutePath().toString()));
                    OLogger.justlog(OLogger.INFO, path.toString() + " is loaded.");
                } else {
                    OLogger.justlog(OLogger.WARNING, path.toString() + " not loaded.");
                }
            }
        }catch (Exception e) {
            OLogger.justlog(OLogger.INFO, "Falling back to Custom ClassLoader: OPatchCustomClassLoader");
            addCustomClassLoader(path.toUri().toURL(), path);
        }
    }

    /**
     * Entry point when ClassPathAdder is used with the -javaagent java parameter.
     *
     * @param agentArgs
     *                the agentargs
     * @param instrumentation
     *                the instrumentation
     */
    public static void premain(String agentArgs, Instrumentation instrumentation)
    {
        // Records that the class was started through -javaagent before the shared setup in
        // agentmain.
        loadedViaPreMain = true;
        agentmain(agentArgs, instrumentation);
    }

    /**
     * Entry point when ClassPathAdder is attached as an agent; keeps the first
     * instrumentation it receives.
     *
     * @param agentArgs
     *                the agentargs
     * @param instrumentation
     *                the instrumentation
     */
    public static void agentmain(String agentArgs, Instrumentation instrumentation)
    {
        if (instrumentation == null)
        {
            throw new NullPointerException("instrumentation");
        }

        // Keeps the first instrumentation, so a later attach does not replace one already set.
        if (inst == null) {
            inst = instrumentation;
        }
    }
}
