package oracle.opatch.napplyhelper;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchObject;
import oracle.opatch.PreScriptAction;
import oracle.opatch.Rules;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs the pre scripts of all patches to apply before the Oracle home is changed, so a failing
 * script stops napply before any patch is applied. Each patch is then left with an empty pre
 * script, so applying it does not run the script again.
 */
public class RunConsolidatedScripts
{
    public RunConsolidatedScripts(NApplyData data)
    {
    }

    public void runScripts(String oracleHomePath, NApplyData data)
    {
        // With no pre scripts requested, no patch's pre script runs, and each patch keeps its own
        // pre script.
        if (OPatchEnv.isNoPreScript())
            return;
        for (PatchObject po : data.getApPatchObjects())
        {
            String patchID = po.getPatchID();
            PreScriptAction preScript = po.getPreScriptAction();
            int ret = preScript.process(OPatchSessionHelper.getPreScriptActionArgument(patchID), "apply", patchID);
            // The script is replaced before its result is checked, so even a failing script does
            // not run again during apply.
            po.setPreScriptAction(new PreScriptAction());
            if (ret == 0)
                continue;
            String msg = OLogger.getString("OUI-67133", new Object[] { "PRE", Integer.toString(ret) });
            OLogger.warn("OUI-67133", new Object[] { "PRE", Integer.toString(ret) });
            // A patch that asks to exit on a pre script error always stops napply, whatever the
            // continue rule says.
            if (po.isExitIfPreScriptError())
            {
                throw new RuntimeException(OLogger.getString("OUI-67717", new Object[] { patchID }));
            }
            // Otherwise the continue rule decides; the warning has been logged either way.
            if (!Rules.shouldContinueInCaseOfPrePostError(""))
                throw new RuntimeException(msg);
        }
    }
}
