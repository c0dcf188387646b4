/*
 * Supplies the English texts of the middleware artifact messages as a list bundle. The keys are
 * the enum constant names, so callers look up a text with Entry.X.name(). The {0} and {1}
 * placeholders are left for the caller to fill, as with MessageFormat.
 */
package oracle.opatch.opatchfafmw.rb;

import java.util.ListResourceBundle;

/**
 * Messages of the middleware artifact operations; each key is the name of an {@link Entry}.
 */
public class RB extends ListResourceBundle {

    /** Name of this bundle, for ResourceBundle.getBundle. */
    public static final String BUNDLE = RB.class.getName();

    /** The message keys. */
    public enum Entry {
        SOA_SERVER_NOT_FOUND,
        SOA_SERVER_NOT_READY,
        SOA_COMPOSITE_NOT_EXIST,
        TEMP_LOCATION_NOT_AVAILABLE,
        DEPLOY_SOA_COMPOSITES_NOT_CONFIGURED
    }

    /**
     * Each row pairs a key with its text. A constant added to Entry without a row here has no
     * message, and getString then throws MissingResourceException.
     */
    private static final Object[][] contents = {
        { Entry.SOA_SERVER_NOT_FOUND.name(), "SOA Server is not found. Please check that the SOA Server of the domain is running." },
        { Entry.SOA_SERVER_NOT_READY.name(), "SOA Server/soa-infra is not ready to accept requests." },
        { Entry.SOA_COMPOSITE_NOT_EXIST.name(), "The jar \"{0}\" of the SOA composite \"{1}\" does not exist." },
        { Entry.TEMP_LOCATION_NOT_AVAILABLE.name(), "Temp location not specified or does not have the read/write permissions." },
        { Entry.DEPLOY_SOA_COMPOSITES_NOT_CONFIGURED.name(), "SOA Composite \"{0}\" is not configured. Composite will not be redeployed during deployment operation." }
    };

    @Override
    protected Object[][] getContents() {
        // The same array is returned on each call, and ListResourceBundle builds its lookup from
        // it once, on first use.
        return contents;
    }
}
