package oracle.opatch.opatchprereq;

import java.io.File;
import java.nio.file.Paths;

import oracle.opatch.OPatchEnv;
import oracle.opatch.StringResource;

/**
 * Names and paths the prerequisite checks look for, relative to an Oracle Home.
 */
public class PrereqResource
{
    /** Platform IDs that stand for every platform (2000: "Generic Platform" of a patch). */
    public static final String[] GENERIC_PLATFORM_ID = { "0", "2000" };

    /**
     * Relative to the Oracle Home, e.g. "jdk/bin" on Unix and "jdk\bin" on Windows.
     */
    public static final String JDK_BIN_PATH = "jdk" + File.separator + "bin";

    /** Where a next-generation home keeps the installer jars. */
    public static final String OUI_JLIB_PATH = "oui" + File.separator + "modules";

    /** The installer jars that must be in the installer's jlib; the first holds its version. */
    public static final String[] reqdLibs = new String[StringResource.OUI_JAR_FROM_LEGACY_HOME.length];
    static {
        // Only the file name of each jar is kept, e.g. "lib/x.jar" gives "x.jar".
        for (int i = 0; i < reqdLibs.length; i++)
            reqdLibs[i] = Paths.get(StringResource.OUI_JAR_FROM_LEGACY_HOME[i]).getFileName().toString();
    }

    /** Where a patch keeps its custom pre and post scripts. */
    public static final String CUSTOM_SCRIPTS_PATH = "custom" + File.separator + "scripts";

    private PrereqResource()
    {
    }

    /**
     * Relative to the Oracle Home and built with the platform separator.
     */
    public static String getInventoryContentsXML()
    {
        return "inventory" + File.separator + "ContentsXML";
    }

    /**
     * Returns only the file name; the directory part of the resource path is dropped. Windows or
     * Unix is chosen by OPatchEnv.
     */
    public static String getPreScriptFileName()
    {
        return Paths.get(OPatchEnv.isWindows() ? StringResource.PATCH_CUSTOM_WINDOWS_PRE
                         : StringResource.PATCH_CUSTOM_UNIX_PRE).getFileName().toString();
    }

    public static String getPostScriptFileName()
    {
        return Paths.get(OPatchEnv.isWindows() ? StringResource.PATCH_CUSTOM_WINDOWS_POST
                         : StringResource.PATCH_CUSTOM_UNIX_POST).getFileName().toString();
    }
}
