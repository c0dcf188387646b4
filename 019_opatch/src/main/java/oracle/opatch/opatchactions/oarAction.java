package oracle.opatch.opatchactions;

import java.util.ArrayList;

import oracle.opatch.PatchComponent;

/**
 * An Oracle application archive (.oar) the patch places in the Oracle home; it is copied into the
 * home like a one-way copy and takes the same arguments.
 */
public class oarAction extends onewaycopyAction {

    public oarAction(PatchComponent pc, ArrayList argNames, ArrayList argValues, Integer lineNumber)
        throws NullPointerException, Exception, RuntimeException {
        // All copy behavior comes from onewaycopyAction; only the action name and description
        // differ.
        super(pc, argNames, argValues, lineNumber);
    }

    public String getActionName() {
        return "oarAction";
    }

    public String getActionDesc() {
        return "Copy an application archive to the Oracle home.";
    }
}
