package oracle.opatch.wrappers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.OPatchEnv;

/** Constructs factory instances that wrap Glcm platforms. */
public class WrapperFactory {

    private static final Logger _log = Logger.getLogger(WrapperFactory.class.getName());

    public static final String PROVIDER_WRAPPER_13_9_5_CLASSNAME = "oracle.opatch.wrappers.WrapperProvider1395Impl";
    public static final String PROVIDER_WRAPPER_13_9_4_CLASSNAME = "oracle.opatch.wrappers.WrapperProvider1394Impl";

    public static final String COMMON_API_MARKER_CLASS = "oracle.glcm.opatch.common.api.Patch";

    public static final String NGNIST_MARKER_CLASS = "com.oracle.cie.gdr.external.OracleHomeInventory";
    private static WrapperProvider _wrapperProvider;

    public static NioServiceWrapper getNioServiceWrapper() {
        return loadWrapperProvider().getNioServiceWrapper();
    }

    public static CommonApiWrapper getCommonApiWrapper() {
        return loadWrapperProvider().getCommonApiWrapper();
    };

    public static NextGenApiWrapper getNextGenApiWrapper() {
        return loadWrapperProvider().getNextGenApiWrapper();
    };

    public static WrapperProvider loadWrapperProvider() {
        // Lazily cached without synchronization; concurrent first calls may each build a provider,
        // and the last assignment wins. A failed load is not cached, so later calls retry.
        if (_wrapperProvider == null) {
            try {
                _wrapperProvider = loadWrapperProvider(WrapperFactory.class.getClassLoader());
            } catch (WrapperException e) {
                _log.log(Level.SEVERE, "Failed to load provider wrapper.", e);
                // Converted to an unchecked exception so the static getters need no throws clause.
                throw new IllegalStateException("Failed to load provider wrapper.", e);
            }

        }
        return _wrapperProvider;
    }

    /**
     * Loads and constructs the appropriate wrapper provider based upon the FMW Platform being bundled.
     * @param classLoader the classloader to use to locate the FMW Platform marker class
     * @return a wrapper provider implementation.
     * @throws WrapperException if the provider class cannot be loaded.
     */
    public static WrapperProvider loadWrapperProvider(ClassLoader classLoader) throws WrapperException {
        /*
        1. Determine the version of FMW platform. Try system property override first (wrapper.provider.version).
        2. Fall back to the commonAPI MANIFEST mechanism.
        3. Determine if the Oracle home supports the NIO feature.
        */

        String version = "0.0.0.0";
        Boolean is_ng_support_nio = false;

        // Allow system property to override the version.
        String sysPropVer = System.getProperty("wrapper.provider.version");
        if (sysPropVer != null && sysPropVer.trim().length() > 0) {
            _log.info("Using wrapper provider version from system property: "+sysPropVer);
            version = sysPropVer;
        } else {
            // Try to determine FMW platform version from Manifest
            FileSystem zipFileSystem = null;

            // Quiet org.apache logging below WARNING
            Logger apacheLogger = Logger.getLogger("org.apache");
            apacheLogger.setLevel(Level.WARNING);
            try {
                // Returns null when the marker class is absent; the resulting exception is caught
                // below and version stays at its default.
                Path commonApiPath = locateClass(COMMON_API_MARKER_CLASS, classLoader);
                Path manifestPath;
                // A directory means the classes are unpacked on disk; otherwise the path is a jar,
                // which is opened as a zip file system to read its manifest.
                if (!Files.isDirectory(commonApiPath)) {
                    zipFileSystem = FileSystems.newFileSystem(commonApiPath, (ClassLoader) null);
                    manifestPath = zipFileSystem.getPath("META-INF/MANIFEST.MF");
                } else {
                    manifestPath = commonApiPath.resolve("META-INF/MANIFEST.MF");
                }

                InputStream fis = Files.newInputStream(manifestPath);
                Manifest manifest = new Manifest(fis);
                fis.close();
                Attributes attributes = manifest.getMainAttributes();

                // Can be null if the manifest lacks Implementation-Version; compareVersion then
                // returns -1, so the 13.9.4 provider is chosen.
                version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            } catch (Exception e) {
                _log.log(Level.WARNING, "Unable to get determine fmw platform version.", e);

            } finally {
                // The zip file system is only created for the jar case and must be closed even
                // when reading the manifest fails.
                if (zipFileSystem != null) {
                    try {
                        zipFileSystem.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        // Try to determine current oh installed nextgen
        boolean isNGHome = false;
        try {
            // Any failure, including a null Oracle home or a linkage error, is treated as a
            // classic home.
            isNGHome = isNextGenHome(OPatchEnv.getOracleHome());
        }catch(Throwable t) {
            isNGHome = false;
        }

        if (isNGHome) {
            // if the inst is the Next Gen home
            try {
                // The getHomeDirPath method serves as the indicator that the next gen inventory
                // supports NIO; either a missing class or a missing method disables it.
                Class<?> chkClass = Class.forName(NGNIST_MARKER_CLASS);
                chkClass.getMethod("getHomeDirPath");
                is_ng_support_nio = true;
            } catch (ClassNotFoundException e) {
                _log.fine("com.oracle.cie.gdr.external.OracleHomeInventory not found. NGNIST not support NIO feature.");
                is_ng_support_nio = false;
            } catch (NoSuchMethodException e) {
                _log.fine("com.oracle.cie.gdr.external.OracleHomeInventory.getHomeDirPath() not found. NGNIST not support NIO feature.");
                is_ng_support_nio = false;
            }catch(Exception e) {
                _log.fine("NGNIST not support NIO feature.");
                is_ng_support_nio = false;
            }
        }
        else {
            // Assume classic home non-ngnis support nio feature
            is_ng_support_nio = true;
        }


        // Pick the provider by platform version and NIO support
        String className;
        if ((compareVersion(version, "13.9.5.0") == -1) || (is_ng_support_nio==false)) {
            _log.fine("Using 13.9.4.0.0 wrapper provider since version could not be determined.");
            className = PROVIDER_WRAPPER_13_9_4_CLASSNAME;
        } else {
            className = PROVIDER_WRAPPER_13_9_5_CLASSNAME;
        }

        try {
            _log.finer("Loading FMW platform wrapper class " + className);

            // The class is loaded reflectively by name so only the chosen provider and its
            // platform dependencies are linked.
            return (WrapperProvider) classLoader.loadClass(className).newInstance();

        } catch (Exception e) {
            throw new WrapperException("Failed to load wrapper provider: " + className, e);
        }
    }
    /**
     * Locates the full file / resource URL for <code>className</code> through the given <code>classloader</code>.
     * @param className The classname w/ packaging, e.g. oracle.glcm.Patch
     * @param classloader The ClassLoader to use to find the class URL.
     * @return The Path to the top-level resource containing the specified classname, or <code>null</code> if not resolvable.
     */
    private static Path locateClass(String className, ClassLoader classloader) {
        if (className == null || classloader == null) {
            return null;
        }

        try {

            URL classResource = classloader.getResource((className.endsWith(".class") ? className : className.replace('.', '/') + ".class"));

            if (classResource == null) {
                if (_log.isLoggable(Level.FINE)) {
                    _log.fine("Unable to locate class " + className);
                }
                return null;
            }

            // file:/D:/om_patching/oui1/opatch_test/opatch/opatch/fmw_fodc/common/lib/commonapi.jar!/oracle/glcm/Asset.class
            String fileComponent = classResource.getFile();
            if (classResource.getProtocol().equals("file")) {
                // An unpacked class yields the path of the .class file itself; walk up one level per
                // resource name segment to reach the classpath root.
                String resourceName = className.endsWith(".class") ? className : className.replace('.', '/') + ".class";
                Path classRoot = Paths.get(classResource.toURI());
                for (String segment : resourceName.split("/")) {
                    classRoot = classRoot.getParent();
                }
                return classRoot;
            } else if (classResource.getProtocol().equals("jar")) {
                // remove the !/oracle/glcm/Asset.class
                int classSeparatorIndex = fileComponent.lastIndexOf("!");
                if (classSeparatorIndex != -1) {
                    fileComponent = fileComponent.substring(0, classSeparatorIndex);
                }

                // file:/D:/om_patching/oui1/opatch_test/opatch/opatch/fmw_fodc/common/lib/commonapi.jar

                // This is for the '+' sign
                fileComponent = fileComponent.replaceAll("\\+", "%2B");

                // This is for the '%' sign
                fileComponent = fileComponent.replaceAll("\\%", "%25");

                // Ensures a file: scheme so the URI resolves to a local path.
                if (!fileComponent.startsWith("file:")) {
                    fileComponent = "file:" + fileComponent;
                }

                // file:/D:/om_patching/oui1/opatch_test/opatch/opatch/fmw_fodc/common/lib/commonapi.jar
                return Paths.get(new URI(URLDecoder.decode(fileComponent, "UTF-8")));
            }

        } catch (UnsupportedEncodingException | URISyntaxException e) {
            if ( _log.isLoggable(Level.FINE)) _log.fine(e.getMessage());
            return null;
        }

        // Protocols other than file and jar are not resolved.
        return null;
    }
    /*
    Returns -1 if version s1 is older than version s2; 1 if version s1 is newer than version s2; ( 0 if the same )
    Also returns -1 if either version is null or not numeric.
    If version is x.y.z, it gives value as [x,y,z]. When the versions have a different number of parts, missing parts count as 0. For example, x.y vs x.y.z
    */
    public static int compareVersion(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return -1;
        }

        String[] s1array = s1.split("\\.");
        String[] s2array = s2.split("\\.");
        try {
            for (int i = 0; i < s1array.length || i < s2array.length; i++) {
                int num1 = 0, num2= 0;
                if (i<s1array.length)
                    num1 = Integer.parseInt(s1array[i]);
                if (i<s2array.length)
                    num2 = Integer.parseInt(s2array[i]);
                if (num1 > num2) {
                    return 1;
                } else if (num1 < num2) {
                    return -1;
                }
            }
        } catch (NumberFormatException e) {
             _log.fine("Common api version mismatching.");
             return -1;
        }
        return 0;
    }

    /*
     A home is treated as next gen if its oui/modules/installer-launch.jar provides
     com.oracle.cie.gdr.external.InventoryFactory.
    */
    public static boolean isNextGenHome(String oracleHome) {
        Path installerLaunchJar = Paths.get(oracleHome, "oui/modules/installer-launch.jar");
        try {
            // The loader is never closed, so the jar may stay open. A missing jar yields
            // ClassNotFoundException and thus false.
            URLClassLoader urlClassLoader = new URLClassLoader(new URL[] {installerLaunchJar.toUri().toURL()});
            Class clazz = urlClassLoader.loadClass("com.oracle.cie.gdr.external.InventoryFactory");
            // loadClass does not return null, so in practice the result is true whenever loading
            // succeeds.
            if (clazz==null)
                return false;
            else
                return true;
        }catch (Exception e) {
            return false;
        }
    }
}
