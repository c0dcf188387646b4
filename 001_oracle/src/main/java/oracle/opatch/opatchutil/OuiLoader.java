/*
 * Puts the OUI jars on the classpath through ClassPathAdder. It takes them from a GLCM home when
 * the OPatch code location sits three levels below a directory named glcm, and from the Oracle
 * Home otherwise. loadOUI picks the source, isNgHome classifies the Oracle Home as next-gen or
 * legacy, and loadJarFromOui adds the jars for that kind of home. Classifying a home also sets the
 * isNextGen system property as a side effect. The overload that takes a ClassLoader registers it
 * with ClassPathAdder before any jar is added.
 */
package oracle.opatch.opatchutil;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.glcm.common.nio.NioServiceFactory;
import oracle.opatch.OPatch;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.StringResource;
import oracle.opatch.opatchlogger.OLogger;

/**
 * This class is for loading the necessary OUI jars, from the GLCM Home when one is used,
 * otherwise from the Oracle Home.
 */
public final class OuiLoader {
    /**
     * Sets the given classloader and loads the necessary oui jars to opatch classpath.
     * @param oh:   Oracle Home
     * @param classLoader:  The defined classloader
     * @return oui_loc: OUI location
     * @throws Exception
     */
    public static String loadOUI(String oh, ClassLoader classLoader)
            throws Exception {
        ClassPathAdder.setCustomClassLoader(classLoader);
        return loadOUI(oh);
    }

    /**
     * Loads the oui necessary jars from the GLCM Home or the OH to opatch classpath.
     * @param oh - Oracle home location.
     *
     * @return --> the absolute path location from where the OUI is loaded.
     *
     * @throws Exception
     */
    public static String loadOUI(String oh) throws Exception {
        //get the glcmHome location
        String glcmPath = glcmHomeLocation();
        String oui_loc=null;
        // An empty glcmPath selects the Oracle Home branch. An exception from either branch is
        // rethrown with the same GLCM message and without the original exception as its cause.
        // Failures in glcmHomeLocation escape unwrapped, because that call comes before the try.
        try{
            if (glcmPath!="")
                oui_loc = loadOuiFromGlcmHome(oh, glcmPath);
            else
                oui_loc = loadOuiFromOH(oh);
            return oui_loc;
        } catch (Exception e) {
            throw new Exception("Loading jars from GLCM HOME failed.");
        }
    }

    private static String glcmHomeLocation() throws Exception {
        URI uri = OPatch.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        Path pathObj =  Paths.get(uri);
        String path = pathObj.toString();
        // strip the last three path segments of the OPatch jar location
        int sprCount=3;
        // Walks back three separators from the end of the path. Example:
        // /u01/glcm/x/lib/opatch.jar stops at the slash before x, giving /u01/glcm. The path needs
        // at least three separators; with fewer, slashIndex reaches -1 and substring throws.
        int slashIndex=path.length();
        while (sprCount > 0)
        {
            slashIndex=path.lastIndexOf(File.separatorChar, slashIndex-1);
            sprCount--;
        }
        String glcmPath = path.substring(0, slashIndex);
        //check if glcm home directory exists
        String lastPart= glcmPath.substring(glcmPath.lastIndexOf(File.separator)+1);
        // The path is accepted only if it is an existing directory whose last segment is exactly
        // glcm, matched case-sensitively. Otherwise the empty string signals that no GLCM home is
        // used.
        if (glcmPath!="" &&
                Files.isDirectory(NioServiceFactory.getNioService().getPath(glcmPath)) &&
                lastPart.equals("glcm")) {
            OLogger.justlog(OLogger.INFO, "GLCM Home location: " + glcmPath);
            return glcmPath;
        }else{
            OLogger.justlog(OLogger.INFO, "GLCM Home is not used.");
            return "";
        }
    }

    private static String loadOuiFromGlcmHome(String oh, String glcmPath) throws Exception {
        // The next-gen check looks at the Oracle Home, not the GLCM home. It decides between
        // <glcm>/nextgen/oui and <glcm>/oui.
        Boolean isNg=isNgHome(oh);
        //get the oui location from glcm home
        String oui_loc = isNg?glcmPath+ File.separator+"nextgen"+ File.separator+"oui":
                glcmPath+ File.separator+"oui";
        OLogger.justlog(OLogger.INFO, "OUI location is "+oui_loc);
        //load the oui jar from glcmhome oui location
        loadJarFromOui(oui_loc, isNg);
        return oui_loc;
    }

    private static String loadOuiFromOH(String oh) throws Exception{
        String oui_loc=oh+ File.separator+"oui";
        OLogger.justlog(OLogger.INFO, "OUI location is "+oui_loc);
        // For a next-gen Oracle Home no jar is added here, but the oui path is still returned.
        if (!isNgHome(oh))
            loadJarFromOui(oui_loc,false);
        return oui_loc;
    }

    /**
     * Check if home is of a Nextgen one.
     * @return true for ng home, false for non ng home.
     */
    private static boolean isNgHome(String oracleHomePath) throws Exception {
        if (isNextGenHome(oracleHomePath))
        {
            OLogger.printlnOnLog(OLogger.INFO, "This oh is ng_home.");
            // Every call records its outcome in the isNextGen system property and overwrites any
            // earlier value.
            System.setProperty("isNextGen", "true");
            return true;
        }
        else
        {
            OLogger.printlnOnLog(OLogger.INFO, "This oh isn't ng_home.");
            System.setProperty("isNextGen", "false");
            return false;
        }
    }

    private static boolean isNextGenHome(String oracleHome)
    {
        // The component check runs first. The inventory scan is only a fallback, used when the
        // class is not found.
        if (checkNextGenComp(oracleHome))
        {
            return true;
        }
        return checkNextGenInventory(oracleHome);
    }

    private static boolean checkNextGenComp(String oracleHome)
    {
        File installerLaunchJar = new File (oracleHome, "oui/modules/installer-launch.jar");
        try
        {
            // A null parent leaves only the bootstrap loader above this jar, so the class resolves
            // only if the jar itself provides it. A missing jar or a missing class makes loadClass
            // throw, and the catch turns that into false.
            URLClassLoader urlClassLoader = new URLClassLoader(new URL[] {installerLaunchJar.toURI().toURL()}, null);
            Class clazz = urlClassLoader.loadClass("com.oracle.cie.gdr.external.InventoryFactory");
            if (clazz == null)
            {
                return false;
            }
            return true;
        }
        catch (Exception ignore)
        {
            return false;
        }
    }

    private static boolean checkNextGenInventory(String oracleHome)
    {
        try
        {
            File file = new File(oracleHome, "inventory/distributions");
            if ( file.exists() && file.isDirectory())
            {
                File[] files = file.listFiles(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        if ( name.toLowerCase().endsWith(".xml") )
                        {
                            return true;
                        }
                        return false;
                    }
                });

                // Any .xml file counts, with the extension matched case-insensitively, if its text
                // contains distribution after position 0; a match only at index 0 is not counted.
                // The bytes are decoded with the platform default charset. Any read error ends the
                // scan and returns false.
                for ( int i = 0; i < files.length; i++ )
                {
                    String content = new String(Files.readAllBytes(files[i].toPath()));
                    if ( content.indexOf("distribution") > 0 )
                    {
                        return true;
                    }
                }
                return false;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static void loadJarFromOui(String oui_loc,Boolean isNg) throws Exception {
        if (isNg)
            ClassPathAdder.add(NioServiceFactory.getNioService().getPath(oui_loc+StringResource.OUI_JAR_FROM_NG_HOME));
        else{
            // The srvm jar is considered only for lsinventory or lsinv commands outside the CAS
            // flow. It comes from OPatchEnv's Oracle Home, not from oui_loc. It is added only when
            // checkExistenceOfClassInJar reports CloudFactoringImpl in it, which also sets
            // PRINT_CLID_LSINV. Each outcome leaves a note in printCLIDMsgs.
            if(!OPatchEnv.isCASFlow() && (StringResource.opatch_command.equalsIgnoreCase(OPatchSession.LSINVENTORY.toString())
                    || StringResource.opatch_command.equalsIgnoreCase("lsinv")))
            {
                String srvmLoc = OPatchEnv.getOracleHome() + File.separator + StringResource.SRVM_OH_LOC;
                Path srvmOHLoc = Paths.get(srvmLoc);
                if(Files.exists(srvmOHLoc))
                {
                    boolean printCLID = OPatchEnv.checkExistenceOfClassInJar(srvmLoc, "CloudFactoringImpl");
                    if (printCLID)
                    {
                        StringResource.PRINT_CLID_LSINV = true;
                        OPatchEnv.printCLIDMsgs.append("\nAdded jlib/srvm.jar to classpath : "+srvmLoc);
                        ClassPathAdder.add(srvmOHLoc);
                    }
                    else
                        OPatchEnv.printCLIDMsgs.append("\nRequired Class does not exist in the JAR : "+srvmLoc);
                }
                else
                    OPatchEnv.printCLIDMsgs.append("\nJar does not exist :" +srvmLoc);
            }
            else
                OPatchEnv.printCLIDMsgs.append("\nNo need to get the details from srvm.jar");
            // Each legacy suffix is joined directly onto oui_loc, and no separator is inserted
            // here.
            for (String s : StringResource.OUI_JAR_FROM_LEGACY_HOME)
                ClassPathAdder.add(NioServiceFactory.getNioService().getPath(oui_loc+s));
        }
    }

}
