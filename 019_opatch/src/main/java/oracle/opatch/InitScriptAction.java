package oracle.opatch;

/**
 * Runs a patch's init script through the platform shell, first of the patch's scripts, and
 * returns the script's exit code; it runs like the post script.
 */
public class InitScriptAction extends PostScriptAction {

    private static final long serialVersionUID = 1L;

    public InitScriptAction() { }

    public InitScriptAction(final String initScriptLoc) {
        super(initScriptLoc);
    }

    /**
     * Only the name and description differ from PostScriptAction; running the script and its exit
     * code are inherited.
     */
    public String getActionName() {
        return "InitScriptAction";
    }

    public String getActionDesc() {
        return "Run the init script of the patch.";
    }
}
