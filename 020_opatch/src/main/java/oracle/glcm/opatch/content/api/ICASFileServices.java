package oracle.glcm.opatch.content.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The file services of the content store of one home: its store, its shadow homes (branches) and
 * the patch transactions in them. Maps of paths to strings name files to copy, link or ignore.
 */
public interface ICASFileServices {
    /**
     * Identifies the patch transaction a patch is applied in.
     */
    final class PatchKey {
        /**
         * Final and immutable: the key cannot change once a PatchKey is built.
         */
        private final String key;

        public PatchKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public boolean equals(Object o) {
            // Equal by key string alone, so PatchKey works as a map or set key.
            return o instanceof PatchKey && key.equals(((PatchKey) o).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            // Gives the bare key, so it can stand in wherever the string is printed.
            return key;
        }
    }

    /**
     * Options of a push from a branch; each setter returns the options.
     */
    interface CasApiOpts {
        /**
         * Push only what changed since the last push.
         */
        CasApiOpts setSyncDeltaOnly();
    }

    void buildCasStore(boolean force) throws Exception;

    boolean isCasReposPresent() throws Exception;

    void attachCasStore() throws Exception;

    void detachCasStore() throws Exception;

    void createShadowOH(String shadowDir, String branchKey, String tagKey, Map<Path, String> copy,
                        Map<Path, String> ignore, Map<Path, String> hardlink) throws Exception;

    void destroyShadowOH(String branchKey, boolean force) throws Exception;

    void cleanupShadowOH(String branchKey) throws Exception;

    void beginPatchBranch(String branchKey, PatchKey patchKey) throws Exception;

    void endPatchBranch(PatchKey patchKey, Map<Path, String> remove, boolean endSession, boolean prePostMake)
        throws Exception;

    void updateIOCMemento(PatchKey patchKey, List<IIOCPatch> patches, Set<String> activePatches,
                          Map<String, String> fileVersionMap) throws Exception;

    void copyHardLinkOH(String branchKey, String patternFile, Map<Path, String> ignore) throws Exception;

    /**
     * The files of the home created or changed since the given time (milliseconds since the
     * epoch).
     */
    Collection<Path> checkNewFiles(String branchKey, Long since) throws Exception;

    void normalizeOH(Collection<Path> newFiles, Map<Path, String> ignore) throws Exception;

    /**
     * Options are obtained here and passed on to pushFromBranch.
     */
    CasApiOpts getCasApiOpts();

    void pushFromBranch(String branchKey, PatchKey patchKey, Map<Path, String> ignore, CasApiOpts opts)
        throws Exception;

    void verifyCasBranch(String branchKey) throws Exception;

    void syncLatestToMaster(Map<Path, String> ignore) throws Exception;

    void rescanBuildMemento(PatchKey patchKey) throws Exception;

    void saveUserDefinedPatchInfo(String memento, List<String> patchKeys) throws Exception;

    List<String> getUserDefinedPatchInfo(String branchKey, String memento) throws Exception;

    List<String> getBlackList() throws Exception;
}
