package oracle.opatchauto.core.patchanalyzer;

import java.io.File;

/**
 * Names of the files inside a patch directory.
 */
public class PatchingConstants {

    /** The inventory of a patch, relative to the patch directory. */
    public static final String INVENTORY_XML = "etc" + File.separator + "config" + File.separator + "inventory.xml";

    /** The constituent list of a composite patch, relative to the patch directory. */
    public static final String COMPOSITE_XML = "etc" + File.separator + "config" + File.separator + "composite.xml";

    /** The sub-patch list of a system patch, relative to the patch directory. */
    public static final String BUNDLE_XML = "bundle.xml";
}
