/*
 * Static entry points that forward to OPatchEnv, OLogger, Version, inventory read services,
 * PatchObject and ApplySession. Each public method first runs check on the caller argument and
 * only then delegates, so a refused caller changes no state. invokeOLogger reaches OLogger by
 * reflection, choosing a static method by name and by whether the arguments fit its parameter
 * types. setLogFileLevel stores a parsed level in OPatchEnv and then pushes it into OLogger
 * through that path.
 */
package oracle.opatch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.logging.Level;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Access gate to the protected members of OPatchEnv, OLogger and the sessions. Every call names
 * its caller; only OPatch's own classes (package oracle.opatch and below) get through, others
 * get IllegalAccessException.
 */
public class OPatchACL
{
    private OPatchACL()
    {
    }

    /**
     * Decides access from the fully qualified class name of the caller. The trailing dot in the
     * prefix matters: oracle.opatch.OPatchSession passes, while a class in a package named
     * oracle.opatchx is refused.
     */
    private static void check(Object caller) throws IllegalAccessException
    {
        if (caller == null)
            throw new IllegalAccessException("OPatchACL: no caller given");
        // A Class object stands for itself, so static code can pass Foo.class. Any other object is
        // judged by its runtime class, so passing a String yields java.lang.String and is refused.
        String name = (caller instanceof Class) ? ((Class<?>) caller).getName() : caller.getClass().getName();
        if (!name.startsWith("oracle.opatch."))
            throw new IllegalAccessException("OPatchACL: access denied to " + name);
    }

    /**
     * Calls the static OLogger method of that name whose parameters take args (null means none)
     * and returns its result, or "" for a void method. An exception thrown by the method is
     * rethrown unchecked.
     */
    public static Object invokeOLogger(Object caller, String methodName, Object[] args)
            throws IllegalAccessException
    {
        check(caller);
        Object[] a = (args == null) ? new Object[0] : args;
        Method found = null;
        // The first matching declared method wins, and getDeclaredMethods returns methods in no
        // particular order, so overloads that accept the same arguments can resolve to either one.
        for (Method m : OLogger.class.getDeclaredMethods())
        {
            if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
                    && fits(m.getParameterTypes(), a))
            {
                found = m;
                break;
            }
        }
        if (found == null)
            throw new IllegalAccessException("OPatchACL: OLogger has no method " + methodName
                    + " for " + a.length + " argument(s)");
        try
        {
            // Lets non-public OLogger methods be called, since getDeclaredMethods also returns
            // private and package-private ones.
            found.setAccessible(true);
            Object result = found.invoke(null, a);
            // invoke yields null both for a void method and for a method that returns null, and
            // both come back as the empty string, so callers cannot tell the two apart.
            return (result == null) ? "" : result;
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the exception thrown inside the OLogger method. Unchecked exceptions and
            // errors are rethrown as they are, and a checked one is wrapped in RuntimeException
            // with it as the cause.
            Throwable t = e.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new RuntimeException(t);
        }
    }

    /**
     * True when args can be passed to a method with these parameter types: the counts are equal, a
     * null argument stands only for a reference parameter, and each other argument is an instance
     * of its parameter type.
     */
    private static boolean fits(Class<?>[] types, Object[] args)
    {
        if (types.length != args.length)
            return false;
        for (int i = 0; i < types.length; i++)
        {
            if (args[i] == null)
            {
                // A null cannot be unboxed into a primitive parameter, so such a method is
                // skipped.
                if (types[i].isPrimitive())
                    return false;
                continue;
            }
            Class<?> t = types[i];
            // Only int, boolean and long are mapped to their wrappers, and isInstance on any other
            // primitive class is false. Example: args {500} against an int parameter checks
            // Integer, and the boxed 500 fits.
            if (t == int.class) t = Integer.class;
            else if (t == boolean.class) t = Boolean.class;
            else if (t == long.class) t = Long.class;
            if (!t.isInstance(args[i]))
                return false;
        }
        return true;
    }

    // ---- OPatchEnv ----

    public static void setOracleHome(Object caller, String oracleHome) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setOracleHome(oracleHome);
    }

    public static void setSilent(Object caller, boolean silent) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setSilent(silent);
    }

    public static void setPatchChecksum(Object caller, boolean val) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setPatchChecksum(val);
    }

    public static void setRollbackPatchid(Object caller, String id) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setRollbackPatchid(id);
    }

    public static void setUserSuppliedPatchIDs(Object caller, String[] ids) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setUserSuppliedPatchIDs(ids);
    }

    public static void setDelay(Object caller, int delay) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setDelay(delay);
    }

    public static void setRetry(Object caller, int retry) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setRetry(retry);
    }

    public static void setLocal(Object caller, boolean local) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setLocal(local);
    }

    public static void setInvPtrLocSpecified(Object caller) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setInvPtrLocSpecified();
    }

    public static void setInvPtrLoc(Object caller, String invPtrLoc) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setInvPtrLoc(invPtrLoc);
    }

    public static void setUserSuppliedRemoteNodes(Object caller, String[] nodes) throws IllegalAccessException
    {
        check(caller);
        OPatchEnv.setUserSuppliedRemoteNodes(nodes);
    }

    public static void setArgumentError(Object caller, String msg) throws IllegalAccessException
    {
        check(caller);
        // The flag is always set to true here, and the message is stored along with it.
        OPatchEnv.setArgumentError(true, msg);
    }

    /** Sets the log file level from a level name such as "FINE". */
    public static void setLogFileLevel(Object caller, String levelName) throws IllegalAccessException
    {
        check(caller);
        // Level.parse accepts a name such as FINE (500) or a number string and throws
        // IllegalArgumentException for anything else, before any state changes.
        int level = Level.parse(levelName).intValue();
        // OPatchEnv is updated first. The boxed int then matches an OLogger setLogFileLevel taking
        // int or Integer through fits, and invokeOLogger checks the caller a second time.
        OPatchEnv.setFileLogLevel(level);
        invokeOLogger(caller, "setLogFileLevel", new Object[] { level });
    }

    /** Console level chosen by the user, 0 when none was. */
    public static int getConsoleLogLevel(Object caller) throws IllegalAccessException
    {
        check(caller);
        return OPatchEnv.getConsoleLogLevel();
    }

    /** File log level chosen by the user, 0 when none was. */
    public static int getFileLogLevel(Object caller) throws IllegalAccessException
    {
        check(caller);
        return OPatchEnv.getFileLogLevel();
    }

    public static String getLogFileLocation(Object caller, String oracleHomePath) throws IllegalAccessException
    {
        check(caller);
        return OPatchEnv.getLogFileLocation(oracleHomePath);
    }

    public static String getLogFileNameAndLocation(Object caller, String baseDir) throws IllegalAccessException
    {
        check(caller);
        return OPatchEnv.getLogFileNameAndLocation(baseDir);
    }

    public static String getLogFileForJavaLog(Object caller, String baseDir) throws IllegalAccessException
    {
        check(caller);
        return OPatchEnv.getLogFileForJavaLog(baseDir);
    }

    public static String getLsInvOutputFileLocation(Object caller, String baseDir) throws IllegalAccessException
    {
        check(caller);
        return OPatchEnv.getLsInvOutputFileLocation(baseDir);
    }

    // ---- version ----

    public static String getOPatchVersion(Object caller) throws IllegalAccessException
    {
        check(caller);
        // The version is read from a fresh Version object, while the release date comes from a
        // static method.
        return new Version().getOPatchVersion();
    }

    public static String getOPatchReleaseDate(Object caller) throws IllegalAccessException
    {
        check(caller);
        return Version.getReleaseDate();
    }

    // ---- inventory ----

    public static OPatchSDK.OracleHome[] getOracleHomes(Object caller, IIPMReadServices readServices)
            throws IllegalAccessException
    {
        check(caller);
        return readServices.getOracleHomes();
    }

    // ---- patch object and apply session ----

    public static void setPreReadMeAction(Object caller, PreReadMeAction action, PatchObject po)
            throws IllegalAccessException
    {
        check(caller);
        // Each of these setters attaches one script or readme action to the given PatchObject, and
        // only after the caller check.
        po.setPreReadMeAction(action);
    }

    public static void setPreScriptAction(Object caller, PreScriptAction action, PatchObject po)
            throws IllegalAccessException
    {
        check(caller);
        po.setPreScriptAction(action);
    }

    public static void setPostReadMeAction(Object caller, PostReadMeAction action, PatchObject po)
            throws IllegalAccessException
    {
        check(caller);
        po.setPostReadMeAction(action);
    }

    public static void setPostScriptAction(Object caller, PostScriptAction action, PatchObject po)
            throws IllegalAccessException
    {
        check(caller);
        po.setPostScriptAction(action);
    }

    public static void setInitReadMeAction(Object caller, InitReadMeAction action, PatchObject po)
            throws IllegalAccessException
    {
        check(caller);
        po.setInitReadMeAction(action);
    }

    public static void setInitScriptAction(Object caller, InitScriptAction action, PatchObject po)
            throws IllegalAccessException
    {
        check(caller);
        po.setInitScriptAction(action);
    }

    /** Applies one patch through the given apply session. */
    public static void processApply(Object caller, ApplySession session, String patchLocation,
            String oracleHomePath, PatchObject po, HashSet filteredPatchActions) throws IllegalAccessException
    {
        check(caller);
        // The caller check runs before the session touches the home, and filteredPatchActions is
        // passed through as given.
        session.process(patchLocation, oracleHomePath, po, filteredPatchActions);
    }

    /** Checks that the applied patches are recorded in the inventory. */
    public static IIPMReadServices verifyApply(Object caller, ApplySession session, IIPMRWServices rwServices,
            String oracleHomePath, PatchObject[] patchObjects) throws IllegalAccessException
    {
        check(caller);
        return session.wasThisPatchApplied(rwServices, oracleHomePath, patchObjects);
    }
}
