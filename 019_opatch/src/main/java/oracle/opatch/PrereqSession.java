/*
 * Runs one named prerequisite check found by reflection, and provides the shared read services for
 * the checks. process takes the option from OPatchEnv, and findCheck matches it to a public static
 * one-String method of the checks class. The method is then invoked with the home path, and an
 * exception it throws is rethrown unchecked. getReadServices loads the home's inventory into the
 * singleton read services at most once, locking around the load only when no lock is held.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;

/**
 * "opatch prereq &lt;check&gt;": each check is a public static method(String oracleHomePath) of
 * oracle.opatch.opatchprereq.PQSession, named like the check without regard to case. Also gives
 * the shared read services with the home's inventory loaded.
 */
public class PrereqSession extends OPatchSession implements Help
{
    private static final String CHECKS_CLASS = "oracle.opatch.opatchprereq.PQSession";

    protected PrereqSession(String name, boolean readOnly)
    {
        super(name, readOnly);
    }

    /**
     * The shared read services with the inventory of the home loaded. A lock is taken only for the
     * load and only when none is held.
     */
    public static IIPMReadServices getReadServices(String oracleHomePath) throws RuntimeException
    {
        // An empty path is rejected the same way as a null one, with a NullPointerException.
        if (oracleHomePath == null || oracleHomePath.equals("")) {
            throw new NullPointerException("PrereqSession::getReadServices() got a null oracleHomePath");
        }
        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        if (!readServices.isInventoryLoaded()) {
            // A lock the caller already holds is neither taken again nor released here.
            boolean alreadyLocked = readServices.isLocked();
            try {
                if (!alreadyLocked) {
                    readServices.lock(oracleHomePath);
                }
                readServices.loadInventory(oracleHomePath);
            } finally {
                if (!alreadyLocked) {
                    readServices.release();
                }
            }
        }
        // Re-checked because loadInventory can return without loading; the caller then gets the
        // OUI-67121 message.
        if (!readServices.isInventoryLoaded()) {
            throw new RuntimeException(OLogger.getString("OUI-67121"));
        }
        return readServices;
    }

    public static boolean isPrereqOptionValid(String option)
    {
        return findCheck(option) != null;
    }

    public void process(String oracleHomePath) throws RuntimeException
    {
        String option = OPatchEnv.getPrereqOption();
        Method check = findCheck(option);
        // An empty, unknown or unresolvable option shows the help text instead of failing.
        if (check == null) {
            displayHelp();
            return;
        }
        OLogger.println("Invoking prereq \"" + check.getName() + "\"");
        try {
            // The check is static, so the target is null and the only argument is the home path.
            check.invoke(null, new Object[] {oracleHomePath});
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // Runtime exceptions from the check are rethrown as they are; checked ones are wrapped
            // below, keeping their original stack trace.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            RuntimeException re = new RuntimeException(t.getMessage(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean helpPresent()
    {
        return true;
    }

    public void displayHelp()
    {
        String helpFile = "prereq_help.txt";
        StringBuffer helpM = new StringBuffer("\n");
        try {
            // getResourceAsStream looks up the file next to this class; a missing file yields
            // null, the reader then throws, and the catch prints OUI-67108 instead.
            InputStream is = getClass().getResourceAsStream(helpFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                helpM.append(line).append("\n");
            }
            br.close();
            OLogger.println(helpM.toString());
        } catch (Exception e) {
            OLogger.println(OLogger.getString("OUI-67108", new Object[] {helpFile}));
        }
    }

    // the public static check method(String) of PQSession named like option, or null
    private static Method findCheck(String option)
    {
        if (option == null || option.equals("")) {
            return null;
        }
        try {
            // getMethods includes inherited public methods. The first match is taken in the order
            // it returns, which the JDK does not specify.
            Method[] methods = Class.forName(CHECKS_CLASS).getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                Class[] p = m.getParameterTypes();
                // The name is matched ignoring case, so "checkconflict" and "CheckConflict" find
                // the same method; it must be static and take exactly one String.
                if (m.getName().equalsIgnoreCase(option) && Modifier.isStatic(m.getModifiers())
                    && p.length == 1 && p[0] == String.class) {
                    return m;
                }
            }
        } catch (ClassNotFoundException e) {
            // A missing checks class is only logged at debug level, so process falls back to help.
            OLogger.debug(new StringBuffer("PrereqSession: " + e.getMessage()));
        }
        return null;
    }
}
