// Stands in for a branch of the content store (the com.oracle.glcm.patch.content-store jar), which
// can't be had: master (the home itself), a view (a directory the branch is laid out in) or a
// shadow home (copies and hard links of the home's files, patched in patch sessions and merged
// back into master).
package oracle.glcm.opatch.content.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.FileUtils;

import oracle.glcm.cas.content.api.CASOperationException;
import oracle.glcm.cas.content.api.entity.Memento;
import oracle.glcm.cas.content.api.entity.PatchBranch;
import oracle.glcm.cas.content.api.entity.Tag;
import oracle.glcm.cas.content.api.entity.View;

public class HomeBranch implements PatchBranch, View {
    final HomeRepo repo;
    final String id;
    final String kind;
    final Path dir;

    HomeBranch(HomeRepo repo, String id, String kind, Path dir) {
        this.repo = repo;
        this.id = id;
        this.kind = kind;
        this.dir = dir;
    }

    interface Work<T> {
        T run() throws IOException, CASOperationException;
    }

    static <T> T io(Work<T> w) throws CASOperationException {
        try {
            return w.run();
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLocation() {
        return dir.toString();
    }

    @Override
    public List<Memento> listMementoes() throws CASOperationException {
        return io(() -> {
            List<Memento> list = new ArrayList<>();
            for (RevCommit c : repo.history(id)) {
                list.add(repo.memento(c));
            }
            return list;
        });
    }

    @Override
    public List<Tag> listTags() throws CASOperationException {
        return listTags(null);
    }

    @Override
    public List<Tag> listTags(String tagId) throws CASOperationException {
        return io(() -> {
            List<Tag> list = new ArrayList<>();
            for (String t : repo.tags(id).keySet()) {
                if (tagId == null || tagId.equals(t)) {
                    list.add(() -> t);
                }
            }
            return list;
        });
    }

    @Override
    public List<Memento> getDeltaMementoes(String tagId) throws CASOperationException {
        return io(() -> {
            String tagged = repo.tagged(tagId).getName();
            List<Memento> list = new ArrayList<>();
            boolean after = false;
            for (RevCommit c : repo.history(id)) {
                if (after) {
                    list.add(repo.memento(c));
                }
                after |= c.getName().equals(tagged);
            }
            return list;
        });
    }

    /** The files of the branch must be those of its latest memento. */
    @Override
    public void validate() throws CASOperationException {
        List<String> changed = io(() -> repo.changes(dir, repo.head(id)));
        if (!changed.isEmpty()) {
            throw new CASOperationException("The files of branch \"" + id + "\" differ from its latest memento: "
                + changed);
        }
    }

    // ---- View

    /** Moves the view to the tagged memento. */
    @Override
    public void sync(String tagId) throws CASOperationException {
        io(() -> {
            repo.setRef(Constants.R_HEADS + id, tagId == null ? repo.head(HomeRepo.MASTER) : repo.tagged(tagId));
            return null;
        });
    }

    /** Lays the tagged memento out in the view's directory. */
    @Override
    public void restore(String tagId) throws CASOperationException {
        io(() -> {
            repo.layout(tagId == null ? repo.head(id) : repo.tagged(tagId), dir, null);
            return null;
        });
    }

    // ---- PatchBranch: patch sessions in a shadow home

    private Properties sessions() throws IOException {
        return repo.load("sessions.properties");
    }

    @Override
    public void beginPatchSession(String patchKey) throws CASOperationException {
        io(() -> {
            Properties p = sessions();
            p.setProperty(patchKey, id + "," + System.currentTimeMillis());
            repo.save("sessions.properties", p);
            return null;
        });
    }

    /** Records the shadow home as the memento of the patch; the removed files go first. */
    @Override
    public void endPatchSession(String patchKey, Map<Path, String> remove, boolean endSession)
            throws CASOperationException {
        io(() -> {
            for (Path p : remove == null ? List.<Path>of() : remove.keySet()) {
                Files.deleteIfExists(dir.resolve(p));
            }
            repo.record(dir, id, patchKey);
            if (endSession) {
                Properties p = sessions();
                p.remove(patchKey);
                repo.save("sessions.properties", p);
            }
            return null;
        });
    }

    /** Replaces the hard links of the branch's directory by copies of their own. */
    @Override
    public void copyHardLink(String patternFile, Map<Path, String> ignore) throws CASOperationException {
        io(() -> {
            for (Map.Entry<String, Path> f : HomeRepo.files(dir).entrySet()) {
                Path p = f.getValue();
                boolean ignored = ignore != null && ignore.keySet().stream().anyMatch(i -> p.endsWith(i));
                if (!ignored && !Files.isSymbolicLink(p)
                        && ((Number) Files.getAttribute(p, "unix:nlink")).intValue() > 1) {
                    Path tmp = p.resolveSibling(p.getFileName() + ".cascopy");
                    Files.copy(p, tmp, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
                    Files.move(tmp, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return null;
        });
    }

    @Override
    public void cleanupFiles() throws CASOperationException {
        io(() -> {
            FileUtils.delete(dir.resolve(".patch_storage").toFile(), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
            return null;
        });
    }

    /** Records the changed files of the home in master; files unchanged stay as they are. */
    @Override
    public void updateMementoAndRestoreHardLinkInHome(Collection<Path> modifiedFiles, Map<Path, String> ignore)
            throws CASOperationException {
        io(() -> {
            if (!repo.changes(repo.home, repo.head(HomeRepo.MASTER)).isEmpty()) {
                repo.record(repo.home, HomeRepo.MASTER, HomeRepo.stamp() + "_noncasflow");
            }
            return null;
        });
    }

    /**
     * Writes the files the shadow home changed against master into the home and records them in
     * master as the memento of the patch.
     */
    @Override
    public void mergeToMaster(String patchKey, Map<Path, String> ignore) throws CASOperationException {
        io(() -> {
            ObjectId master = repo.head(HomeRepo.MASTER);
            ObjectId mine = repo.record(dir, id, patchKey == null ? HomeRepo.stamp() + "_noncasflow" : patchKey);
            List<String> changed = repo.changes(dir, master);
            if (ignore != null) {
                changed.removeIf(c -> ignore.keySet().stream().anyMatch(i -> c.equals(i.toString().replace('\\', '/'))));
            }
            repo.layout(mine, repo.home, changed);
            repo.record(repo.home, HomeRepo.MASTER, patchKey == null ? HomeRepo.stamp() + "_noncasflow" : patchKey);
            return null;
        });
    }

    @Override
    public void rescanBuildMemento(String patchKey) throws CASOperationException {
        io(() -> repo.record(dir, id, patchKey));
    }

    @Override
    public void savePatchInfos(String memento, List<String> patchKeys) throws CASOperationException {
        io(() -> {
            Properties p = repo.load("patchinfo.properties");
            p.setProperty(id + "." + memento, String.join(",", patchKeys));
            repo.save("patchinfo.properties", p);
            return null;
        });
    }

    @Override
    public List<String> getPatchInfos(String memento) throws CASOperationException {
        return io(() -> {
            String v = repo.load("patchinfo.properties").getProperty(id + "." + memento);
            return v == null ? new ArrayList<String>() : new ArrayList<>(List.of(v.split(",")));
        });
    }

    /**
     * Removes the directory of the branch and, for a view always and for a shadow home unless
     * keepBranchRecord, the branch itself (View.destroy(force) and PatchBranch.destroy).
     */
    @Override
    public void destroy(boolean keepBranchRecord) throws CASOperationException {
        if (HomeRepo.MASTER.equals(id)) {
            throw new CASOperationException("The home itself (master) cannot be destroyed as a branch.");
        }
        io(() -> {
            FileUtils.delete(dir.toFile(), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
            if (kind.equals("view") || !keepBranchRecord) {
                repo.deleteRef(Constants.R_HEADS + id);
                repo.note(kind, id, null);
            }
            return null;
        });
    }
}
