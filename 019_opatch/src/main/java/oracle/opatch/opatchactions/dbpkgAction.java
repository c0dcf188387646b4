package oracle.opatch.opatchactions;

import java.util.ArrayList;

import oracle.opatch.PatchComponent;

/**
 * A database package delivered by the patch: its script runs against the database instances like
 * a sql action. Besides the sql action's arguments it takes "package_name" and "package_type";
 * conflicts between patches are found on the package, not on a file.
 */
public class dbpkgAction extends sqlAction {

    /**
     * These stay "" when the argument is absent, and the description then shows empty values.
     */
    private String packageName = "";

    private String pkgType = "";

    public dbpkgAction(PatchComponent pc, ArrayList argNames, ArrayList argValues, Integer lineNumber)
        throws NullPointerException, Exception, RuntimeException {
        super(pc, argNames, argValues, lineNumber);
        // argNames and argValues are parallel lists. If a name appears twice, the later value
        // wins. A value that is not a String throws ClassCastException.
        for (int i = 0; i < argNames.size(); i++) {
            if (argNames.get(i).equals("package_name"))
                packageName = (String) argValues.get(i);
            if (argNames.get(i).equals("package_type"))
                pkgType = (String) argValues.get(i);
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPkgType() {
        return pkgType;
    }

    public String getActionName() {
        return "dbpkgAction";
    }

    public String getActionDesc() {
        return "Install the database package " + packageName + " (" + pkgType + ").";
    }
}
