/*
 * Picks and creates the FMW platform wrapper that matches the installed platform version. The
 * version comes from the fmw.platform.version system property when it is set. Otherwise it is read
 * from the Implementation-Version in the jar manifest of the envspec Topology class, with any
 * suffix after the first "-" removed. A version below 2.0.0, or one that cannot be found, selects
 * the V1 class; any other version selects V2. The chosen class is loaded by name through the
 * caller's class loader and created with its no-argument constructor.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.fmwplatform.envspec.model.topology.Topology;
import oracle.fmwplatform.util.manifest.JarManifest;

public class FmwPlatformWrapperFactory {
    /**
     * Threshold version: a platform version below this selects the V1 wrapper, and this version or
     * any later one selects V2.
     */
    public static final Version MIN_VERSION_V2 = new Version("2.0.0");
    public static final String WRAPPER_V1_CLASSNAME =
        "com.oracle.glcm.patch.auto.product.FmwPlatformWrapperV1Impl";
    public static final String WRAPPER_V2_CLASSNAME =
        "com.oracle.glcm.patch.auto.product.FmwPlatformWrapperV2Impl";

    private static final Logger _log = Logger.getLogger(FmwPlatformWrapperFactory.class.getName());

    public static FmwPlatformWrapper getFmwPlatformWrapper(ClassLoader classLoader)
    throws OPatchAutoException {
        Version version = null;

        String sysPropVer = System.getProperty("fmw.platform.version");
        // When the property is present it takes priority, and the jar manifest is never consulted.
        if (!StringUtil.isNullOrEmpty(sysPropVer, true)) {
            _log.info("Using fmw platform version from system property: " + sysPropVer);

            version = new Version(sysPropVer);
        } else {
            try {
                // Any failure while reading the manifest is caught and logged at FINE, which
                // leaves version null so the V1 wrapper is chosen.
                JarManifest manifest = new JarManifest(Topology.class);
                String manifestVersion = manifest.getImplementationVersion();
                if (StringUtil.isNullOrEmpty(manifestVersion, true)) {
                    _log.log(Level.FINE, "Unable to get determine fmw platform version.");
                } else {
                    // For example, "2.1.0-SNAPSHOT" becomes "2.1.0" before it is parsed.
                    int index = manifestVersion.indexOf("-");

                    if (index > -1) {
                        // Strip off any suffix starting at the first "-"
                        manifestVersion = manifestVersion.substring(0, index);
                    }
                    version = new Version(manifestVersion);
                    _log.info("Found fmw platform version " + version);
                }
            } catch (Exception e) {
                _log.log(Level.FINE, "Unable to get determine fmw platform version.", e);
            }
        }

        String className = null;

        if (version == null) {
            _log.fine("Using V1 FMW platform wrapper since version could not be determined.");
            className = WRAPPER_V1_CLASSNAME;
        } else {
            // compareTo is greater than zero only when the found version is older than 2.0.0, so
            // 1.3.0 gives V1 while 2.0.0 and 2.2.1 give V2.
            className = MIN_VERSION_V2.compareTo(version) > 0
                ? WRAPPER_V1_CLASSNAME : WRAPPER_V2_CLASSNAME;
        }

        try {
            _log.finer("Loading FMW platform wrapper class " + className);

            // Any class-not-found, instantiation, access or cast failure is wrapped in a single
            // OPatchAutoException.
            return (FmwPlatformWrapper)classLoader.loadClass(className).newInstance();
        } catch (Exception e) {
            throw new OPatchAutoException("Failed to load FMW platform wrapper.", e);
        }
    }
    
}
