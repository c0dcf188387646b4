// Stands in for the repository of the content store (the com.oracle.glcm.patch.content-store jar),
// which can't be had: the repository of one home kept under <home>/.cas, a Git repository (JGit)
// whose commits are the mementos of the home, whose branches are master (the home itself), the
// views and the shadow homes, and whose tags are the tags of the repository.
package oracle.glcm.opatch.content.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FileUtils;

import oracle.glcm.cas.content.api.CASOperationException;
import oracle.glcm.cas.content.api.entity.Branch;
import oracle.glcm.cas.content.api.entity.CasRepo;
import oracle.glcm.cas.content.api.entity.Memento;
import oracle.glcm.cas.content.api.entity.PatchBranch;
import oracle.glcm.cas.content.api.entity.View;
import oracle.glcm.cas.content.api.out.BlackListFile;
import oracle.glcm.cas.content.api.out.PreservedStateInfo;
import oracle.glcm.cas.content.api.param.BranchCreationDetails;
import oracle.glcm.cas.content.api.param.PatchBranchCreationDetails;
import oracle.glcm.opatch.content.patch.PatchMemento;

public class HomeRepo implements CasRepo {
    static final String MASTER = "master";
    /** Folders of the home the repository does not track: itself, the tools' logs and patch storage. */
    static final List<String> UNTRACKED = List.of(".cas", "cfgtoollogs", ".patch_storage");
    /** Nor OPatch's run-time results, the plain files in inventory/oneoffs (phase one's status and keys). */
    static final String RESULTS = "inventory/oneoffs/[^/]+";

    final Path home;
    final Path casDir;
    private Repository git;

    HomeRepo(Path home) {
        this.home = home.toAbsolutePath().normalize();
        this.casDir = this.home.resolve(".cas");
    }

    boolean exists() {
        return Files.isDirectory(casDir.resolve("repo"));
    }

    /** Opens the repository, creating it with the pristine memento of the home if there is none. */
    HomeRepo open() throws CASOperationException {
        try {
            boolean create = !exists();
            git = new FileRepositoryBuilder().setGitDir(casDir.resolve("repo").toFile()).setBare().build();
            if (create) {
                git.create(true);
                ObjectId pristine = record(home, MASTER, stamp() + "_noncasflow");
                preserve(pristine, false);
            }
            return this;
        } catch (IOException e) {
            throw new CASOperationException("Cannot open the repository of " + home + ": " + e.getMessage(), e);
        }
    }

    Repository git() {
        return git;
    }

    static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
    }

    // ---- content: recording a directory as a memento and laying a memento out in a directory

    /** The files of a directory by path relative to it (with '/'), untracked folders left out. */
    static Map<String, Path> files(Path dir) throws IOException {
        Map<String, Path> files = new TreeMap<>();
        if (!Files.isDirectory(dir)) {
            return files;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                String rel = dir.relativize(p).toString().replace('\\', '/');
                if (rel.isEmpty() || UNTRACKED.contains(rel.split("/")[0]) || rel.matches(RESULTS)
                        || Files.isDirectory(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                files.put(rel, p);
            }
        }
        return files;
    }

    private ObjectId blob(ObjectInserter ins, Path p, boolean store) throws IOException {
        byte[] data = Files.isSymbolicLink(p) ? Files.readSymbolicLink(p).toString().getBytes()
            : Files.readAllBytes(p);
        return store ? ins.insert(Constants.OBJ_BLOB, data) : ins.idFor(Constants.OBJ_BLOB, data);
    }

    private static FileMode mode(Path p) {
        if (Files.isSymbolicLink(p)) {
            return FileMode.SYMLINK;
        }
        return Files.isExecutable(p) ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
    }

    /** Records the files of dir as a new memento on the branch and returns it. */
    ObjectId record(Path dir, String branch, String name) throws IOException {
        try (ObjectInserter ins = git.newObjectInserter()) {
            DirCache dc = DirCache.newInCore();
            DirCacheBuilder b = dc.builder();
            for (Map.Entry<String, Path> f : files(dir).entrySet()) {
                DirCacheEntry e = new DirCacheEntry(f.getKey());
                e.setFileMode(mode(f.getValue()));
                e.setObjectId(blob(ins, f.getValue(), true));
                b.add(e);
            }
            b.finish();
            CommitBuilder cb = new CommitBuilder();
            cb.setTreeId(dc.writeTree(ins));
            ObjectId parent = git.resolve(Constants.R_HEADS + branch);
            if (parent != null) {
                cb.setParentId(parent);
            }
            PersonIdent who = new PersonIdent("opatch", "opatch@" + home.getFileName());
            cb.setAuthor(who);
            cb.setCommitter(who);
            cb.setMessage(name);
            ObjectId id = ins.insert(cb);
            ins.flush();
            setRef(Constants.R_HEADS + branch, id);
            return id;
        }
    }

    void setRef(String ref, ObjectId id) throws IOException {
        RefUpdate ru = git.updateRef(ref);
        ru.setNewObjectId(id);
        ru.setForceUpdate(true);
        ru.forceUpdate();
    }

    void deleteRef(String ref) throws IOException {
        if (git.exactRef(ref) != null) {
            RefUpdate ru = git.updateRef(ref);
            ru.setForceUpdate(true);
            ru.delete();
        }
    }

    /** The files of a memento: path to blob id and mode. */
    Map<String, Object[]> tree(ObjectId commit) throws IOException {
        Map<String, Object[]> t = new TreeMap<>();
        try (RevWalk rw = new RevWalk(git); TreeWalk tw = new TreeWalk(git)) {
            tw.addTree(rw.parseCommit(commit).getTree());
            tw.setRecursive(true);
            while (tw.next()) {
                t.put(tw.getPathString(), new Object[] {tw.getObjectId(0), tw.getFileMode(0)});
            }
        }
        return t;
    }

    /** The paths whose content in dir differs from the memento (changed, added or gone). */
    List<String> changes(Path dir, ObjectId commit) throws IOException {
        Map<String, Object[]> t = tree(commit);
        Map<String, Path> f = files(dir);
        List<String> changed = new ArrayList<>();
        try (ObjectInserter.Formatter fmt = new ObjectInserter.Formatter()) {
            for (Map.Entry<String, Path> e : f.entrySet()) {
                Object[] inTree = t.get(e.getKey());
                if (inTree == null || !inTree[0].equals(blob(fmt, e.getValue(), false))) {
                    changed.add(e.getKey());
                }
            }
        }
        t.keySet().stream().filter(p -> !f.containsKey(p)).forEach(changed::add);
        return changed;
    }

    /**
     * Lays the files of a memento out in dir: each given path (all when null) is written as a new
     * file, so that a hard link to it elsewhere is left as it is; files the memento lacks go.
     */
    void layout(ObjectId commit, Path dir, Collection<String> only) throws IOException {
        Map<String, Object[]> t = tree(commit);
        for (String p : only == null ? files(dir).keySet() : only) {
            if (!t.containsKey(p)) {
                Files.deleteIfExists(dir.resolve(p));
            }
        }
        for (Map.Entry<String, Object[]> e : t.entrySet()) {
            if (only == null || only.contains(e.getKey())) {
                write(dir.resolve(e.getKey()), (ObjectId) e.getValue()[0], (FileMode) e.getValue()[1]);
            }
        }
    }

    void write(Path target, ObjectId blob, FileMode mode) throws IOException {
        Files.createDirectories(target.getParent());
        Files.deleteIfExists(target);
        byte[] data = git.open(blob).getBytes();
        if (mode == FileMode.SYMLINK) {
            Files.createSymbolicLink(target, Path.of(new String(data)));
            return;
        }
        Files.write(target, data);
        if (mode == FileMode.EXECUTABLE_FILE) {
            target.toFile().setExecutable(true);
        }
    }

    // ---- branches, mementos and tags

    ObjectId head(String branch) throws IOException {
        return git.resolve(Constants.R_HEADS + branch);
    }

    /** The mementos of a branch, oldest first. */
    List<RevCommit> history(String branch) throws IOException {
        List<RevCommit> list = new ArrayList<>();
        ObjectId head = head(branch);
        if (head != null) {
            try (RevWalk rw = new RevWalk(git)) {
                rw.markStart(rw.parseCommit(head));
                rw.forEach(list::add);
            }
        }
        java.util.Collections.reverse(list);
        return list;
    }

    PatchMemento memento(RevCommit c) {
        return new PatchMemento(this, c.getName(), c.getShortMessage(), c.getParentCount() == 0);
    }

    /** Tags a memento; the tag name is the tag id. */
    public void tag(String commit, String tagId) throws CASOperationException {
        try {
            if (git.exactRef(Constants.R_TAGS + tagId) != null) {
                throw new CASOperationException("Tag \"" + tagId + "\" already exists.");
            }
            setRef(Constants.R_TAGS + tagId, ObjectId.fromString(commit));
        } catch (IOException e) {
            throw new CASOperationException("Cannot create tag " + tagId + ": " + e.getMessage(), e);
        }
    }

    /** The tags on the mementos of a branch, in the order of the mementos: id to memento. */
    Map<String, String> tags(String branch) throws IOException {
        Map<String, List<String>> byCommit = new LinkedHashMap<>();
        for (Ref r : git.getRefDatabase().getRefsByPrefix(Constants.R_TAGS)) {
            byCommit.computeIfAbsent(r.getObjectId().getName(), k -> new ArrayList<>())
                .add(r.getName().substring(Constants.R_TAGS.length()));
        }
        Map<String, String> tags = new LinkedHashMap<>();
        for (RevCommit c : history(branch)) {
            for (String t : byCommit.getOrDefault(c.getName(), List.of())) {
                tags.put(t, c.getName());
            }
        }
        return tags;
    }

    ObjectId tagged(String tagId) throws IOException, CASOperationException {
        Ref r = git.exactRef(Constants.R_TAGS + tagId);
        if (r == null) {
            throw new CASOperationException("Tag \"" + tagId + "\" does not exist.");
        }
        return r.getObjectId();
    }

    // ---- records kept beside the repository: branches, checkpoint, patch infos

    Properties load(String name) throws IOException {
        Properties p = new Properties();
        Path f = casDir.resolve(name);
        if (Files.exists(f)) {
            try (InputStream in = Files.newInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    void save(String name, Properties p) throws IOException {
        try (OutputStream out = Files.newOutputStream(casDir.resolve(name))) {
            p.store(out, null);
        }
    }

    /** Branch records: "view.<id>" or "patch.<id>" to the directory of the branch. */
    HomeBranch branch(String id, String kind) throws IOException {
        if (MASTER.equals(id)) {
            return new HomeBranch(this, MASTER, "patch", home);
        }
        String dir = load("branches.properties").getProperty(kind + "." + id);
        return dir == null ? null : new HomeBranch(this, id, kind, Path.of(dir));
    }

    void note(String kind, String id, Path dir) throws IOException {
        Properties p = load("branches.properties");
        if (dir == null) {
            p.remove(kind + "." + id);
        } else {
            p.setProperty(kind + "." + id, dir.toString());
        }
        save("branches.properties", p);
    }

    void preserve(ObjectId memento, boolean active) throws IOException {
        Properties p = new Properties();
        p.setProperty("memento", memento.getName());
        p.setProperty("active", String.valueOf(active));
        save("checkpoint.properties", p);
    }

    // ---- CasRepo

    @Override
    public void destroy() throws CASOperationException {
        try {
            for (Branch b : listBranches()) {
                if (!MASTER.equals(b.getId()) && ((HomeBranch) b).kind.equals("patch")) {
                    ((HomeBranch) b).destroy(false);
                }
            }
            git.close();
            FileUtils.delete(casDir.toFile(), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
        } catch (IOException e) {
            throw new CASOperationException("Cannot remove the repository of " + home + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void cleanup() {
        git.close();
    }

    @Override
    public Memento getLatestMemento() throws CASOperationException {
        try {
            List<RevCommit> h = history(MASTER);
            return memento(h.get(h.size() - 1));
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    @Override
    public void createBranch(BranchCreationDetails details) throws CASOperationException {
        Params d = (Params) details;
        try {
            if (branch(d.branchId, "view") != null || head(d.branchId) != null) {
                throw new CASOperationException("View \"" + d.branchId + "\" already exists.");
            }
            ObjectId from = d.tagId == null ? head(MASTER) : tagged(d.tagId);
            setRef(Constants.R_HEADS + d.branchId, from);
            Path dir = Path.of(d.branchDir).toAbsolutePath().normalize();
            layout(from, dir, null);
            note("view", d.branchId, dir);
        } catch (IOException e) {
            throw new CASOperationException("Cannot create view " + d.branchId + ": " + e.getMessage(), e);
        }
    }

    /**
     * A shadow home under .cas: the files of the inventory map copied, every other file of the
     * home a hard link to it (files OPatch already put there stay), recorded as a branch from the
     * latest memento of master.
     */
    @Override
    public void createPatchBranch(PatchBranchCreationDetails details) throws CASOperationException {
        Params d = (Params) details;
        try {
            Path dir = home.resolve(d.branchDir).normalize();
            if (d.branchId == null || d.branchId.isEmpty() || !dir.startsWith(casDir) || dir.equals(casDir)) {
                throw new CASOperationException("A shadow home needs a branch id and a folder under " + casDir);
            }
            List<String> copies = new ArrayList<>();
            for (Path p : d.inventory == null ? List.<Path>of() : d.inventory.keySet()) {
                copies.add((p.isAbsolute() ? home.relativize(p) : p).toString().replace('\\', '/'));
            }
            for (Map.Entry<String, Path> f : files(home).entrySet()) {
                Path target = dir.resolve(f.getKey());
                if (Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                boolean copy = copies.stream().anyMatch(c -> f.getKey().equals(c) || f.getKey().startsWith(c + "/"));
                if (copy || Files.isSymbolicLink(f.getValue())) {
                    Files.copy(f.getValue(), target, java.nio.file.LinkOption.NOFOLLOW_LINKS);
                } else {
                    Files.createLink(target, f.getValue());
                }
            }
            ObjectId from = d.tagId == null ? head(MASTER) : tagged(d.tagId);
            setRef(Constants.R_HEADS + d.branchId, from);
            note("patch", d.branchId, dir);
        } catch (IOException e) {
            throw new CASOperationException("Cannot create shadow home " + d.branchId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public List<Branch> listBranches() throws CASOperationException {
        try {
            List<Branch> list = new ArrayList<>();
            list.add(branch(MASTER, "patch"));
            for (String key : new TreeMap<>(load("branches.properties")).keySet().stream().map(Object::toString)
                    .collect(Collectors.toList())) {
                String[] k = key.split("\\.", 2);
                list.add(branch(k[1], k[0]));
            }
            return list;
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    @Override
    public Branch getBranch(String branchId) throws CASOperationException {
        try {
            HomeBranch b = branch(branchId, "view");
            b = b != null ? b : branch(branchId, "patch");
            if (b == null) {
                throw new CASOperationException("Branch \"" + branchId + "\" does not exist.");
            }
            return b;
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    @Override
    public PatchBranch getPatchBranch(String branchId) throws CASOperationException {
        try {
            return branch(branchId, "patch");
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    @Override
    public View getView(String branchId) throws CASOperationException {
        try {
            View v = branch(branchId, "view");
            if (v == null) {
                throw new CASOperationException("View \"" + branchId + "\" does not exist.");
            }
            return v;
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    /**
     * The checkpoint: active while it is not ended, or while the home differs from the memento
     * preserved with it.
     */
    @Override
    public PreservedStateInfo getPreservedState() throws CASOperationException {
        try {
            Properties p = load("checkpoint.properties");
            if (p.getProperty("memento") == null) {
                return null;
            }
            boolean active = Boolean.parseBoolean(p.getProperty("active"))
                || !changes(home, ObjectId.fromString(p.getProperty("memento"))).isEmpty();
            return () -> active;
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    @Override
    public void preserveCurrentState(boolean active) throws CASOperationException {
        if (!exists()) {
            return; // detached (destroyed) after a database home's switch: no checkpoint to keep
        }
        try {
            ObjectId latest = head(MASTER);
            if (!changes(home, latest).isEmpty()) {
                latest = record(home, MASTER, stamp() + "_noncasflow");
            }
            preserve(latest, active);
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    /** Brings the files of the home back to the memento of the last checkpoint and ends it. */
    @Override
    public void restoreToPreservedState() throws CASOperationException {
        try {
            String m = load("checkpoint.properties").getProperty("memento");
            if (m == null) {
                throw new CASOperationException("No checkpoint of " + home + " was taken.");
            }
            ObjectId memento = ObjectId.fromString(m);
            layout(memento, home, changes(home, memento));
            preserve(memento, false);
        } catch (IOException e) {
            throw new CASOperationException("Cannot restore " + home + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Collection<Path> getModifiedFilesByTimestamp(Long since) throws CASOperationException {
        try {
            List<Path> list = new ArrayList<>();
            for (Path p : files(home).values()) {
                if (since == null || Files.getLastModifiedTime(p).compareTo(FileTime.fromMillis(since)) > 0) {
                    list.add(p);
                }
            }
            list.sort(Comparator.naturalOrder());
            return list;
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    @Override
    public void syncPrimordialHome(Map<Path, String> ignore) throws CASOperationException {
        try {
            if (!changes(home, head(MASTER)).isEmpty()) {
                record(home, MASTER, stamp() + "_noncasflow");
            }
        } catch (IOException e) {
            throw new CASOperationException(e.getMessage(), e);
        }
    }

    @Override
    public List<BlackListFile> getBlackListFiles() {
        List<BlackListFile> list = new ArrayList<>();
        for (String u : UNTRACKED) {
            list.add(() -> home.resolve(u));
        }
        return list;
    }
}
