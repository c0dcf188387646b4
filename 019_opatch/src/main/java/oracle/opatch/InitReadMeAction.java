package oracle.opatch;

/**
 * Displays a patch's init readme, shown before the init script runs; it behaves like the pre
 * readme.
 */
public class InitReadMeAction extends PreReadMeAction {

    /**
     * Serializable through PreReadMeAction; keep this value fixed so stored actions still read
     * back.
     */
    private static final long serialVersionUID = 1L;

    public InitReadMeAction() { }

    public InitReadMeAction(final String readMeFileLoc) {
        super(readMeFileLoc);
    }

    public String getActionName() {
        // Only the name and description differ from PreReadMeAction; the display itself is
        // inherited.
        return "InitReadMeAction";
    }

    public String getActionDesc() {
        return "Display the init readme.";
    }
}
