/*
 * Answers questions about the running OPatch environment: the patching model code, execution mode,
 * OUI version and presence, and whether CAS or IOC classes or jars are available. Class checks go
 * through Class.forName. File checks look in OPatch/jlib or, for getCasJars, around the location
 * that locateClass derives from the resource URL of the OPS class. The methods share no state and
 * can be called in any order. Most failures are logged and reported as false or an empty result
 * rather than thrown.
 */
package oracle.opatch.ops;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSDK;
import oracle.opatch.PatchingModel;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class EnvInfo {
    private int modelCode = 1;
    private String execMode = "CLI";

    public int getModelCode(){
        // Computed from the current Oracle home on each call.
        return PatchingModel.returnModelCode(OPatchEnv.getOracleHome());
    }
    public String getExecMode(){
        if (OPatchEnv.isOPatchSDKMode())
            return "SDK";
        else
            return "CLI";
    }

    public String getOUIVersion()
    {
        String ouiVersion = OPatchSDK.getOUIVersion();
        String [] ouiVerParts = ouiVersion.split("\\.");
        String tempOuiVer = ouiVerParts[0]+"."+ouiVerParts[1];
        return tempOuiVer;
    }

    public boolean isOUIExists()
    {
        StringBuffer ouiLocation = null;
        String oracleHomePath = OPatchEnv.getOracleHome();

        // OUI location may be overridden by a system property
        String cmdOuiLocation
                        = System.getProperty("OPatch.OUI_LOCATION");
        // A blank or whitespace-only property falls back to the default location. A non-blank
        // value is used untrimmed.
        if (cmdOuiLocation != null && cmdOuiLocation.trim().length() != 0)
        {
            ouiLocation = new StringBuffer(cmdOuiLocation);
        }
        else
        {
            // The default location is <Oracle home>/oui, for example /u01/home becoming
            // /u01/home/oui.
            ouiLocation = new StringBuffer(oracleHomePath);
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        }
        OLogger.debug("isOUIBased: Path to oui location: " + ouiLocation.toString());
        Path f = WrapperFactory.getNioServiceWrapper().getPath(ouiLocation.toString());
        return Files.exists(f);
    }

    public boolean isIOCSupported(){
        try {
            // Whether this interface is present on the class path is the whole test; Class.forName
            // also initializes it when found.
            Class.forName("oracle.glcm.opatch.content.api.IIOCMgmt");
            return true;
        }catch (ClassNotFoundException e) {
            return false;
        }
    }

    public ArrayList<Path> getCasJars() {
        ArrayList<Path> casJars = new ArrayList<>();
        try {
            Path pathToClass = locateClass("oracle.opatch.ops.OPS", getClass().getClassLoader());
            Path classDir, glcmClassDir;
            // locateClass yields null for a class it cannot resolve or for a URL protocol other
            // than file or jar, and in that case an empty list is returned.
            if (pathToClass == null || !Files.exists(pathToClass)) {
                return casJars;
            }
            // A directory means OPS was loaded from a classes tree, so the GLCM directory is two
            // levels above its root: /x/y/classes gives /x.
            if (Files.isDirectory(pathToClass)) {
                classDir = pathToClass;
                glcmClassDir = pathToClass.getParent().getParent();
            } else {
                // For a jar, the jar's own directory is searched, plus a modules directory three
                // levels up: /a/b/c/ops.jar gives classDir /a/b/c and /a/modules.
                classDir = pathToClass.getParent();
                glcmClassDir = WrapperFactory.getNioServiceWrapper().getPath(pathToClass.getParent().getParent().getParent() + File.separator + "modules");
            }
            DirectoryStream<Path> files = Files.newDirectoryStream(classDir);
            for (Path casJar : files) {
                // Matches by substring on the full path string. Matches from classDir are added
                // first, then those from the modules directory.
                if (casJar.toString().contains("com.oracle.glcm.patch.content-store"))
                    casJars.add(casJar);
            }
            DirectoryStream<Path> filesInGlcm = Files.newDirectoryStream(glcmClassDir);
            for (Path casJar : filesInGlcm) {
                if (casJar.toString().contains("com.oracle.glcm.patch.content-store"))
                    casJars.add(casJar);
            }
        } catch (RuntimeException e) {
            // A RuntimeException, such as a missing parent directory or one rethrown by
            // locateClass, leaves whatever jars were already collected in the returned list.
            OLogger.println("OPatch cannot locate CAS jar.");
        } catch (IOException e1) {
            OLogger.println("Cannot list files in the directory.");
        }
        return casJars;
    }

    public boolean isCASJarExists() {
        boolean isExist = false;
        try{
            // Tests whether a class can be loaded rather than looking at files on disk, unlike
            // isCASJarsExists, which scans OPatch/jlib.
            boolean isCASClassExists = isCASExistsInClasspath("oracle.glcm.opatch.content.patch.PatchMemento");
            if (isCASClassExists)
                isExist = true;
        }catch (RuntimeException re) {
            OLogger.debug("OPatch cannot locate CAS jar.");
        }
        OLogger.debug("isCASJarExists: Is CAS jar exists: " + isExist);
        return isExist;
    }

    public boolean isCASJarsExists() {
        boolean isJarExists = false;
        try{
            Path opatchJlibPath = WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOPatchHome(), "jlib");
            OLogger.debug("isCASExternalJarExists: Opatch path to be searched for cas jars :" + opatchJlibPath.toString());
            CasExternalJarFilter filter = new CasExternalJarFilter("content-store-external-");
            // The same prefix scan as CasClasspathLoader; a missing jlib directory gives a null
            // list and so a result of false.
            String[] flist = opatchJlibPath.toFile().list(filter);
            if (flist != null && flist.length > 0) {
                OLogger.debug("isCASExternalJarExists of content-store-external* list:"+ flist.length);
                OLogger.debug("isCASExternalJarExists: CAS External Jar Exists in OPatch/jlib");
                isJarExists = true;
            }
        }catch (Exception e) {
            // Any exception is logged with its stack trace and reported as false.
            OLogger.warn("isCASExternalJarExists: OPatch cannot locate CAS External jar.");
            e.printStackTrace();
        }
        return  isJarExists;
    }

    /**
     * A case-sensitive prefix match on the file name, regardless of extension.
     */
    class CasExternalJarFilter implements FilenameFilter {

        String initials;

        public CasExternalJarFilter(String initials)
        {
            this.initials = initials;
        }

        public boolean accept(File dir, String name)
        {
            return name.startsWith(initials);
        }
    }

    /**
     * this method checks classpath for the availability of cas class.
     *
     * @param className
     * @return
     */
    private boolean isCASExistsInClasspath(String className)
    {
        // A null name returns false before any class lookup.
        if (className == null || className == "")
        {
            return false;
        }
        try
        {
            // A class that cannot be loaded throws ClassNotFoundException, which the catch below
            // turns into false after logging its message.
            Class c1 = Class.forName(className);
            if (c1 == null)
            {
                OLogger.debug("Unable to locate class " + className);
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            OLogger.debug("isCASExistsInClasspath:" + e.getMessage());
            return false;
        }
    }

    /**
     * Locate the {@link Path} containing the class File
     *
     * @param className
     * @param classloader
     * @return
     */
    public Path locateClass( String className, ClassLoader classloader ) throws RuntimeException
    {
        if( className == null || classloader == null){
            return null;
        }
        try {
            // Builds the resource name by replacing dots with slashes and adding .class, unless
            // the name already ends in .class. For example, oracle.opatch.ops.OPS becomes
            // oracle/opatch/ops/OPS.class.
            URL classResource = classloader.getResource( className.endsWith( ".class" ) ? className : className.replace('.','/')+".class" );

            if( classResource == null ){
                OLogger.println("Unable to locate class " + className);
                return null;
            }

            String fileComponent = classResource.getFile();

            if( classResource.getProtocol().equals("file") )
            {
                // The slash-separated resource name is cut off so the path points at the root of
                // the classes tree.
                int classFileIndex = fileComponent.lastIndexOf( className.endsWith( ".class" ) ? className : className.replace('.','/')+".class" );
                if( classFileIndex != -1 ) {
                    // Cutting at the resource name leaves the classes root, so
                    // /opt/x/classes/oracle/opatch/ops/OPS.class becomes /opt/x/classes/.
                    fileComponent = fileComponent.substring( 0, classFileIndex );
                }
                // Literal plus signs are escaped first because URLDecoder would otherwise turn
                // them into spaces. Decoding then turns escapes such as %20 back into characters.
                fileComponent = fileComponent.replaceAll("\\+","%2B");
                String urlDecoder = URLDecoder.decode(fileComponent, "UTF-8");

                if(OPatchEnv.isWindows()) {
                    urlDecoder = urlDecoder.replace("\\", "/");
                    // On Windows the leading slash of a path like /C:/x/ is dropped, so the result
                    // is C:/x/.
                    urlDecoder = urlDecoder.startsWith("/") ? urlDecoder.substring(1) : urlDecoder;
                }

                return WrapperFactory.getNioServiceWrapper().getPath(urlDecoder);
            }
            else if( classResource.getProtocol().equals("jar") ){
                // A jar URL's file part looks like
                // file:/opt/x/lib/ops.jar!/oracle/opatch/ops/OPS.class, and cutting at the last !
                // leaves the jar's own URL.
                int classSeparatorIndex = fileComponent.lastIndexOf( "!" );
                if( classSeparatorIndex != -1 ){
                    fileComponent = fileComponent.substring( 0, classSeparatorIndex );
                }
                fileComponent = fileComponent.replaceAll("\\+","%2B");

                URL u = new URL( URLDecoder.decode(fileComponent, "UTF-8" ) );

                // Parsing that string as a URL strips the file: scheme, leaving
                // /opt/x/lib/ops.jar.
                String jarPath = u.getFile();

                if(OPatchEnv.isWindows()) {
                    jarPath = jarPath.replace("\\", "/");
                    jarPath = jarPath.startsWith("/") ? jarPath.substring(1) : jarPath;
                }

                return WrapperFactory.getNioServiceWrapper().getPath(jarPath);
            }
        }
        catch( UnsupportedEncodingException e )
        {
            // Checked exceptions are rethrown unchecked with the original stack trace, so callers
            // such as getCasJars can catch them as RuntimeException.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        catch( MalformedURLException e )
        {
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        // Reached only for protocols other than file and jar.
        return null;
    }

}
