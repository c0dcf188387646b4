/*
 * Runs phase one against a shadow home in a fixed order: the rollback operator first, then
 * breaking hard links on the shadow home's inventory comps.xml and, when present, oui-patch.xml,
 * and only after that the apply operator.
 */
package oracle.opatch.twophase;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.PatchObject;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class PhaseOneExecutor {
    
    public void execute(String soh, PatchObject[] nApplyPatch, PatchObject[] nRollbackPatch) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: PhaseOneExecutor::execute(String soh, PatchObject[] nApplyPatch, PatchObject[] nRollbackPatch)");
        NRollbackOperator nRollback = new NRollbackOperator();
        OLogger.justlog(OLogger.INFO, "Start to run phase one for rollback patches.");
        nRollback.run(soh, nRollbackPatch);
        List<Path> files = new ArrayList<Path>();
        String comps = soh + File.separator + "inventory" + File.separator + "ContentsXML" + File.separator + "comps.xml";
        files.add(WrapperFactory.getNioServiceWrapper().getPath(comps));
        String ouiPatch = soh + File.separator + "inventory" + File.separator + "ContentsXML" + File.separator + "oui-patch.xml";
        // comps.xml is always passed on, while oui-patch.xml is passed only if it exists in the
        // shadow home.
        if(new File(ouiPatch).exists()) files.add(WrapperFactory.getNioServiceWrapper().getPath(ouiPatch));
        breakHardLink(files);
        OLogger.justlog(OLogger.INFO, "Start to run phase one for apply patches.");
        NApplyOperator nApply = new NApplyOperator();
        nApply.run(soh, nApplyPatch);
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: PhaseOneExecutor::execute(String soh, PatchObject[] nApplyPatch, PatchObject[] nRollbackPatch)");
    }
    
    /**
     * Each file goes to SystemCall.breakHardLink in list order, with a log entry before and after.
     */
    private void breakHardLink(final List<Path> files) {
        for(final Path f : files) {
            OLogger.justlog(OLogger.INFO, "Start to break hardlink for file \" {0} \"" + f.toAbsolutePath().toString());
            SystemCall.breakHardLink(f);
            OLogger.justlog(OLogger.INFO, "Complete breaking hardlink for file \" {0} \"" + f.toAbsolutePath().toString());
        }
    }
}
