// Stands in for the file services of the content store (the com.oracle.glcm.patch.content-store
// jar), which can't be had: the operations CASServices hands OPatch for one home, done on the
// home's repository (HomeRepo), which is opened, and created if missing, at the first call that
// needs it.
package oracle.glcm.opatch.content.store;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.glcm.cas.content.api.CASOperationException;
import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.glcm.opatch.content.api.IIOCPatch;
import oracle.glcm.opatch.content.sdk.CasSDK;

public class FileServices implements ICASFileServices, CasSDK {
    private final Path home;
    private HomeRepo repo;
    private final Set<String> warnings = new LinkedHashSet<>();

    FileServices(Path home) {
        this.home = home;
    }

    private HomeRepo repo() throws CASOperationException {
        if (repo == null) {
            repo = new HomeRepo(home).open();
        }
        return repo;
    }

    /** The shadow home a patch session was begun in. */
    private HomeBranch sessionBranch(PatchKey patchKey) throws Exception {
        String v = repo().load("sessions.properties").getProperty(patchKey.getKey());
        if (v == null) {
            throw new CASOperationException("No patch session " + patchKey + " was begun.");
        }
        return (HomeBranch) repo().getBranch(v.split(",")[0]);
    }

    private HomeBranch branch(String branchKey) throws Exception {
        return (HomeBranch) repo().getBranch(branchKey == null ? HomeRepo.MASTER : branchKey);
    }

    public void buildCasStore(boolean force) throws Exception {
        if (force) {
            repo().syncPrimordialHome(null);
        }
        repo();
    }

    public boolean isCasReposPresent() {
        return new HomeRepo(home).exists();
    }

    public void attachCasStore() throws Exception {
        repo();
    }

    public void detachCasStore() throws Exception {
        repo().destroy();
        repo = null;
    }

    public void createShadowOH(String shadowDir, String branchKey, String tagKey, Map<Path, String> copy,
                               Map<Path, String> ignore, Map<Path, String> hardlink) throws Exception {
        repo().createPatchBranch(new Params().branchDir(shadowDir).branchId(branchKey).tagId(tagKey)
            .inventory(copy).hardLinks(hardlink));
    }

    public void destroyShadowOH(String branchKey, boolean force) throws Exception {
        HomeBranch b = repo().branch(branchKey, "patch");
        if (b != null) {
            b.destroy(false);
        }
    }

    public void cleanupShadowOH(String branchKey) throws Exception {
        branch(branchKey).cleanupFiles();
    }

    public void beginPatchBranch(String branchKey, PatchKey patchKey) throws Exception {
        branch(branchKey).beginPatchSession(patchKey.getKey());
    }

    public void endPatchBranch(PatchKey patchKey, Map<Path, String> remove, boolean endSession, boolean prePostMake)
            throws Exception {
        sessionBranch(patchKey).endPatchSession(patchKey.getKey(), remove, endSession);
    }

    /** Keeps the patches and active patch ids with the memento of the patch session. */
    public void updateIOCMemento(PatchKey patchKey, List<IIOCPatch> patches, Set<String> activePatches,
                                 Map<String, String> fileVersionMap) throws Exception {
        Properties p = repo().load("ioc.properties");
        p.setProperty(patchKey.getKey() + ".patches",
            patches.stream().map(IIOCPatch::getId).collect(Collectors.joining(",")));
        p.setProperty(patchKey.getKey() + ".active", String.join(",", activePatches));
        repo().save("ioc.properties", p);
    }

    public void copyHardLinkOH(String branchKey, String patternFile, Map<Path, String> ignore) throws Exception {
        branch(branchKey).copyHardLink(patternFile, ignore);
    }

    public Collection<Path> checkNewFiles(String branchKey, Long since) throws Exception {
        return repo().getModifiedFilesByTimestamp(since);
    }

    public void normalizeOH(Collection<Path> newFiles, Map<Path, String> ignore) throws Exception {
        branch(null).updateMementoAndRestoreHardLinkInHome(newFiles, ignore);
    }

    public CasApiOpts getCasApiOpts() {
        return new CasApiOpts() {
            public CasApiOpts setSyncDeltaOnly() {
                return this;
            }
        };
    }

    /** Merges what the shadow home changed into the home (only the changes: the delta). */
    public void pushFromBranch(String branchKey, PatchKey patchKey, Map<Path, String> ignore, CasApiOpts opts)
            throws Exception {
        branch(branchKey).mergeToMaster(patchKey == null ? null : patchKey.getKey(), ignore);
    }

    public void verifyCasBranch(String branchKey) throws Exception {
        branch(branchKey).validate();
    }

    public void syncLatestToMaster(Map<Path, String> ignore) throws Exception {
        repo().syncPrimordialHome(ignore);
    }

    public void rescanBuildMemento(PatchKey patchKey) throws Exception {
        branch(null).rescanBuildMemento(patchKey.getKey());
    }

    public void saveUserDefinedPatchInfo(String memento, List<String> patchKeys) throws Exception {
        branch(null).savePatchInfos(memento, patchKeys);
    }

    public List<String> getUserDefinedPatchInfo(String branchKey, String memento) throws Exception {
        return branch(branchKey).getPatchInfos(memento);
    }

    public List<String> getBlackList() throws Exception {
        return repo().getBlackListFiles().stream().map(b -> b.getFilePath().toString()).collect(Collectors.toList());
    }

    public void cleanup() {
        if (repo != null) {
            repo.cleanup();
            repo = null;
        }
    }

    public Set<String> getWarnings() {
        return warnings;
    }
}
