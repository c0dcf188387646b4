// Stands in for the memento of the content store (the com.oracle.glcm.patch.content-store jar),
// which can't be had: a recorded state of the files of a branch, a commit of the home's
// repository, named after the patch session (or "<time>_noncasflow" for a state recorded outside
// one). OPatch finds the content store on its class path by this class.
package oracle.glcm.opatch.content.patch;

import oracle.glcm.cas.content.api.CASOperationException;
import oracle.glcm.cas.content.api.entity.Memento;
import oracle.glcm.cas.content.api.entity.Tag;
import oracle.glcm.cas.content.api.param.TagCreationDetails;
import oracle.glcm.opatch.content.store.HomeRepo;
import oracle.glcm.opatch.content.store.Params;

public class PatchMemento implements Memento {
    private final HomeRepo repo;
    private final String commit;
    private final String name;
    private final boolean pristine;

    public PatchMemento(HomeRepo repo, String commit, String name, boolean pristine) {
        this.repo = repo;
        this.commit = commit;
        this.name = name;
        this.pristine = pristine;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isPristine() {
        return pristine;
    }

    @Override
    public Tag createTag(TagCreationDetails details) throws CASOperationException {
        String tagId = ((Params) details).tagId;
        repo.tag(commit, tagId);
        return () -> tagId;
    }
}
