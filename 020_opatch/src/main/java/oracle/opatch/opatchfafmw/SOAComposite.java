package oracle.opatch.opatchfafmw;

/**
 * A SOA composite of a patch: its name, the revision the patch brings and the path of its jar.
 */
public class SOAComposite {

    /**
     * All fields are fixed at construction, and nothing here checks them for null.
     */
    private final String name;
    private final String revision;
    private final String path;

    public SOAComposite(String name, String revision, String path) {
        this.name = name;
        this.revision = revision;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    public String getPath() {
        return path;
    }
}
