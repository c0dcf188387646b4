/*
 * Builds file paths under an Oracle home's inventory directory, probes by reflection whether the
 * loaded inventory classes offer optional methods, and answers questions about the home and host:
 * grid or database home, local host name, and NextGen upgrade patching support. The path builders
 * compose one another: the comps.xml and oui-patch.xml paths extend the ContentsXML path, and the
 * two-argument oneoffs path extends the one-argument one. isDBHome picks one of two inventory
 * routes by OPatchEnv.isNextGen(). Every method is static, and the only shared state is the
 * separator field.
 */
package oracle.opatch.ipm;

import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.OracleHomeInventory;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.opatch.NGOUIInventoryFactory;
import oracle.opatch.OPatchEnv;
import oracle.opatch.StringResource;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.nextgen.NextGenPatching;
import oracle.sysman.oii.oiii.OiiiCompInstallID;

public class IPMUtil
{
    /**
     * Platform separator used by every path builder here; isGridHome reads File.separator directly
     * instead.
     */
    private static String fileSeparator = File.separator;

    /**
     * Returns baseDir/inventory/ContentsXML/comps.xml, e.g. baseDir "/u01/home" on Unix gives
     * "/u01/home/inventory/ContentsXML/comps.xml"; a null baseDir yields an empty string, not a
     * path.
     */
    public static String getCompsXMLLocation(String baseDir) {
        if (baseDir == null) {
            return "";
        }

        String contentsXML = getContentsXMLLocation(baseDir);
        StringBuffer buff = new StringBuffer(contentsXML);
        buff.append(fileSeparator);
        buff.append("comps.xml");

        return buff.toString();
    }

    /**
     * Same layout as getCompsXMLLocation but ending in oui-patch.xml, e.g.
     * "/u01/home/inventory/ContentsXML/oui-patch.xml".
     */
    public static String getOuiPatchXMLLocation(String baseDir) {
        if (baseDir == null) {
            return "";
        }

        String contentsXML = getContentsXMLLocation(baseDir);
        StringBuffer buff = new StringBuffer(contentsXML);
        buff.append(fileSeparator);
        buff.append("oui-patch.xml");

        return buff.toString();
    }

    /**
     * Returns baseDir/inventory/oneoffs, the directory that holds one directory per patch id; null
     * baseDir yields an empty string.
     */
    public static String getOneoffsLocation(String baseDir) {
        if (baseDir == null) {
            return "";
        }

        StringBuffer buff = new StringBuffer(baseDir);
        buff.append(fileSeparator);
        buff.append("inventory");
        buff.append(fileSeparator);
        buff.append("oneoffs");

        return buff.toString();
    }

    /**
     * Appends patchId to the oneoffs directory, e.g. "/u01/home" and "12345" give
     * "/u01/home/inventory/oneoffs/12345"; StringBuffer writes a null patchId as the text "null".
     */
    public static String getOneoffsLocation(String baseDir, String patchId) {
        if (baseDir == null) {
            return "";
        }

        StringBuffer buff = new StringBuffer(getOneoffsLocation(baseDir));
        buff.append(fileSeparator);
        buff.append(patchId);

        return buff.toString();
    }

    /**
     * Common prefix baseDir/inventory/ContentsXML for the comps.xml and oui-patch.xml paths.
     */
    private static String getContentsXMLLocation(String baseDir) {
        if (baseDir == null) {
            return "";
        }

        StringBuffer buff = new StringBuffer(baseDir);
        buff.append(fileSeparator);
        buff.append("inventory");
        buff.append(fileSeparator);
        buff.append("ContentsXML");

        return buff.toString();
    }

    /**
     * True when the loaded OiiiOneoffInvEntry class has a public method, declared or inherited,
     * named getLangs; only the name is matched, not the parameters. Returns false when the class
     * cannot be loaded.
     */
    public static boolean canGetLangsForInvEntry() {
        try {
            Class chkClass = Class
                .forName("oracle.sysman.oii.oiii.OiiiOneoffInvEntry");
            boolean getLang = false;
            if (chkClass != null) {
                Method[] methods = chkClass.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getLangs")) {
                        getLang = true;
                        break;
                    }
                }
            }
            return getLang;
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    /**
     * Same name-only probe as canGetLangsForInvEntry, here looking for setDescription on
     * OiiiOneoffInvEntry.
     */
    public static boolean canGetDescForInvEntry() {
        try {
            Class chkClass = Class
                .forName("oracle.sysman.oii.oiii.OiiiOneoffInvEntry");
            boolean getLang = false;
            if (chkClass != null) {
                Method[] methods = chkClass.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("setDescription")) {
                        getLang = true;
                        break;
                    }
                }
            }
            return getLang;
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    /**
     * Probes a different class, OiiiInstallOneoffInvEntry, for a public setSupersededOneOffsList
     * method; false if that class is absent.
     */
    public static boolean canSetSubsetPatchesForInvEntry() {
        try {
            Class chkClass = Class
                .forName("oracle.sysman.oii.oiii.OiiiInstallOneoffInvEntry");
            boolean setSupercede = false;
            if (chkClass != null) {
                Method[] methods = chkClass.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("setSupersededOneOffsList")) {
                        setSupercede = true;
                        break;
                    }
                }
            }
            return setSupercede;
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    /**
     * Name-only probe for getUniqID on OiiiOneoffInvEntry; false if the class cannot be loaded.
     */
    public static boolean canGetUniqueIDForInvEntry() {
        try {
            Class chkClass = Class
                .forName("oracle.sysman.oii.oiii.OiiiOneoffInvEntry");
            boolean getUniq = false;
            if (chkClass != null) {
                Method[] methods = chkClass.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getUniqID")) {
                        getUniq = true;
                        break;
                    }
                }
            }
            return getUniq;
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    /**
     * A home counts as a grid home only if the crsctl binary exists at oracleHomePath plus
     * StringResource.CRSCTL_COMMAND, with ".exe" appended on Windows and ".bin" elsewhere.
     */
    public static boolean isGridHome(String oracleHomePath)
    {
        String crsctlCmd = oracleHomePath + File.separator + StringResource.CRSCTL_COMMAND;
        if (OPatchEnv.isWindows())
        {
            crsctlCmd = crsctlCmd + ".exe";
        }
        else
        {
            crsctlCmd = crsctlCmd + ".bin";
        }

        // The path is built through the NIO service wrapper rather than Paths.get, then checked
        // with Files.exists.
        Path crsctl = WrapperFactory.getNioServiceWrapper().getPath(crsctlCmd);
        if (Files.exists(crsctl))
            return true;
        return false;
    }

    /**
     * True when any matched component is named oracle.server or oracle.crs, so a home with the CRS
     * component also answers true.
     */
    public static boolean isDBHome(String oracleHomePath)
    {
        IPMReadServices readServices = new IPMReadServices();
        // Recorded first so the finally block releases only a lock that this call itself took.
        boolean isInvAlreadyLocked = readServices.isLocked();
        boolean readServicesUsed = false;
        if(OPatchEnv.isNextGen())
        {
            try
            {
                // This branch takes the home path from the read services' raw inventory rather
                // than from oracleHomePath, and takes no lock.
                OracleHomeInventory gdrInv = NGOUIInventoryFactory.getOracleHomeInventory(readServices.getRawInventory().getOracleHomePath());
                Collection<Component> allComps = gdrInv.getComponents();
                Iterator<Component> iter = allComps.iterator();
                while (iter.hasNext()) {
                    Component comp = (Component)(iter.next());
                    String name = comp.getName();
                    if (name != null) {
                        if (name.equals("oracle.server") || name.equals("oracle.crs")) {
                            return true;
                        }
                    }
                }
                return false;
            }
            catch(Throwable e)
            {
                OLogger.debug("Could not get oracle home component to check if Home is DB Home using NextGen APIs. Continuing with legacy OUI APIs." + e.getMessage());
                return false;
            }
        }
        else
        {
            try
            {
                // Set before locking so the finally block knows this call used the read services.
                readServicesUsed = true;
                if(!isInvAlreadyLocked)
                {
                    readServices.lock(oracleHomePath);
                }
                // Only top-level components are scanned, not their dependencies.
                Vector topLevelComps = readServices.getRawInventory().getTopLevelComps();
                Iterator iter = topLevelComps.iterator();
                while (iter.hasNext()) {
                    OiiiCompInstallID comp = (OiiiCompInstallID)(iter.next());
                    String name = comp.getName();
                    if (name != null) {
                        if (name.equals("oracle.server") || name.equals("oracle.crs")) {
                            return true;
                        }
                    }
                }
            }
            finally
            {
                // Runs on every exit, including the early return true, and leaves an inventory
                // lock that was already held to its owner.
                if((isInvAlreadyLocked == false) && (readServicesUsed == true))
                {
                    readServices.release();
                }
            }
            return false;
        }
    }

    /**
     * Returns null when getLocalHost yields null or a lookup throws UnknownHostException;
     * otherwise the short or fully qualified name, as isFullyQualified asks.
     */
    public static String getLocalHostName(boolean isFullyQualified)
    {
        String hostName = null;
        try
        {
            InetAddress ia = InetAddress.getLocalHost();
            if(ia == null)
            {
                return hostName;
            }
            if (isFullyQualified) {
                // look up the host address again to get the fully qualified name
                ia = InetAddress.getByName(ia.getHostAddress());
                if (ia != null) {
                    hostName = ia.getHostName();
                }
            }
            else {
                hostName = ia.getHostName();
            }
        }
        catch(UnknownHostException e)
        {
            OLogger.debug("Could not get local host name.");
        }

        return hostName;
    }

    /**
     * True only in NextGen mode and only when NextGenPatching itself declares both
     * processPatch(Patch, boolean, List, PatchCheckResults) and getPatchCheckResults(Patch,
     * boolean).
     */
    public static boolean isNextGenUpgradePatchingSupported ()
    {
        if(OPatchEnv.isNextGen())
        {
            try
            {
                Class[] array = {
                        Patch.class,
                        boolean.class,
                        List.class,
                        PatchCheckResults.class
                };
                // getDeclaredMethod sees only methods declared on NextGenPatching, not inherited
                // ones, and throws NoSuchMethodException when the signature is absent.
                NextGenPatching.class.getDeclaredMethod("processPatch", array);
                array = new Class[] {
                        Patch.class,
                        boolean.class
                };
                NextGenPatching.class.getDeclaredMethod("getPatchCheckResults", array);
                return true;
            }
            catch (Throwable e)
            {
                // the required NextGen methods are not available
                return false;
            }


        }
        return false;
    }
}
