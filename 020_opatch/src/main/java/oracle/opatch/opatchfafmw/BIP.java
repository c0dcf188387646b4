package oracle.opatch.opatchfafmw;

/**
 * One BI Publisher artifact of a patch: its path relative to the Oracle home (and to the patch
 * root) and the BI home it is deployed to.
 */
public class BIP {

    /**
     * Both fields are fixed at construction; the one relative path serves both the home and the
     * patch root.
     */
    private final String relativePath;
    private final String biHome;

    public BIP(String relativePath, String biHome) {
        this.relativePath = relativePath;
        this.biHome = biHome;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getBIHome() {
        return biHome;
    }

    @Override
    public String toString() {
        return "BIP [relativePath=" + relativePath + ", biHome=" + biHome + "]";
    }
}
