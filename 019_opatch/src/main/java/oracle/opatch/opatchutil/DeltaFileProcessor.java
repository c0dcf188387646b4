package oracle.opatch.opatchutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.opatch.PatchAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;

/**
 * Records the files napply and nrollback change (the delta), each with the ids of the patches
 * that change it, and tells whether a file to copy is the same as the one in place. With an
 * analysis report the delta is published in the report.
 */
public class DeltaFileProcessor
{
    /**
     * Maps each file to the set of patch ID strings that change it.
     */
    private Map<String, Set> napplyDeltaFiles = new HashMap<String, Set>();
    private Map<String, Set> nrollbackDeltaFiles = new HashMap<String, Set>();

    public DeltaFileProcessor(IAnalysisReport report)
    {
        // The report gets these maps before any file is recorded. Other report types get nothing.
        if (report instanceof OPatchAnalysisReport)
        {
            ((OPatchAnalysisReport) report).setNApplyDeltaFiles(napplyDeltaFiles);
            ((OPatchAnalysisReport) report).setNRollbackDeltaFiles(nrollbackDeltaFiles);
        }
    }

    public void addNApplyDeltaFiles(String file, Object action)
    {
        add(napplyDeltaFiles, file, action);
    }

    public void addNRollbackDeltaFiles(String file, Object action)
    {
        add(nrollbackDeltaFiles, file, action);
    }

    private static void add(Map<String, Set> map, String file, Object action)
    {
        Set patches = map.get(file);
        // The file is recorded even when the action carries no patch. It then counts as delta with
        // an empty set.
        if (patches == null)
        {
            patches = new HashSet();
            map.put(file, patches);
        }
        if (action instanceof PatchAction && ((PatchAction) action).getPatchObject() != null)
            patches.add(((PatchAction) action).getPatchObject().getPatchID());
    }

    /**
     * True when both files exist and have the same content. The hash of patchFile is kept on the
     * action.
     */
    public boolean compareHash(Path patchFile, Path ohFile, Object action)
    {
        try
        {
            // A missing patch file returns false without hashing, and no hash is stored on the
            // action.
            if (!Files.isRegularFile(patchFile))
                return false;
            String hash = hash(patchFile);
            // The hash is stored before ohFile is checked, so the action has it even when the home
            // file is missing or differs.
            if (action instanceof PatchAction)
                ((PatchAction) action).setHashValue(hash);
            return Files.isRegularFile(ohFile) && hash.equals(hash(ohFile));
        }
        catch (IOException e)
        {
            // A read failure counts as "different" and is logged only at debug level.
            OLogger.debug(new StringBuffer("DeltaFileProcessor: cannot compare ").append(patchFile).append(": ").append(e.getMessage()));
            return false;
        }
    }

    private static String hash(Path file) throws IOException
    {
        try (InputStream in = Files.newInputStream(file))
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 at end of stream and never 0 with a non-empty buffer, so "> 0" ends
            // the loop correctly.
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
            return PatchAction.getHex(md.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256. Wrapping the exception lets callers handle
            // only IOException.
            throw new IOException(e);
        }
    }
}
