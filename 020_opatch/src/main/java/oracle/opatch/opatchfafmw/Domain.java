package oracle.opatch.opatchfafmw;

/**
 * A WebLogic domain the patch is deployed into, with the manager of its SOA server (null when
 * the domain has no SOA server).
 */
public class Domain {

    private final String name;
    /**
     * May be null. Callers must check it before any SOA work on the domain.
     */
    private final SOACompositeManager soaCompositeManager;

    public Domain(String name, SOACompositeManager soaCompositeManager) {
        this.name = name;
        this.soaCompositeManager = soaCompositeManager;
    }

    public String getName() {
        return name;
    }

    public SOACompositeManager getSOACompositeManager() {
        return soaCompositeManager;
    }
}
