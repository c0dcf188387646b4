/*
 * Walks canGoPatches in its stored order, running each patch's init readme action and then its
 * init script with the session's init-script argument. The first nonzero return code is logged as
 * an error and thrown, so the init actions of later patches do not run.
 */
package oracle.opatch.napplyhelper;

import oracle.opatch.InitScriptAction;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs the init readme and init script of each patch to apply before anything else happens; a
 * failing init script stops napply.
 */
public class RunInit
{
    public RunInit(NApplyData data)
    {
    }

    public void runInit(String oracleHomePath, NApplyData data)
    {
        for (OneOffEntry oneOff : data.getCanGoPatches().getAllElements())
        {
            PatchObject po = oneOff.getPatchObject();
            // Entries without a patch object are skipped rather than failing.
            if (po == null)
                continue;
            String patchID = po.getPatchID();
            po.getInitReadMeAction().process();
            InitScriptAction initScript = po.getInitScriptAction();
            String arg = OPatchSessionHelper.getInitScriptActionArgument(patchID);
            OLogger.justlog(OLogger.INFO, "Processing initScript " + initScript.getActionName());
            int ret = initScript.process(arg, "apply", patchID);
            if (ret != 0)
            {
                OLogger.error("OUI-67133", new Object[] { "INIT", Integer.toString(ret) });
                throw new RuntimeException("Init Script failed.");
            }
        }
    }
}
