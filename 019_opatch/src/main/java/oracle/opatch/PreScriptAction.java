package oracle.opatch;

/**
 * Runs a patch's pre script through the platform shell, before the home is changed, and returns
 * the script's exit code; it runs like the post script.
 */
public class PreScriptAction extends PostScriptAction {

    private static final long serialVersionUID = 1L;

    public PreScriptAction() { }

    public PreScriptAction(final String preScriptLoc) {
        super(preScriptLoc);
    }

    /**
     * The name differs from the post script's, so the two runs can be told apart by name.
     */
    public String getActionName() {
        return "PreScriptAction";
    }

    public String getActionDesc() {
        return "Run the pre script of the patch.";
    }
}
