// Stands in for the parameter builders of the content store (the
// com.oracle.glcm.patch.content-store jar), which can't be had: one object is the builder and the
// parameters it builds, for tags, views, shadow homes and repositories.
package oracle.glcm.opatch.content.store;

import java.nio.file.Path;
import java.util.Map;

import oracle.glcm.cas.content.api.CasParamBuilder;
import oracle.glcm.cas.content.api.param.CasRepoCreationDetails;
import oracle.glcm.cas.content.api.param.PatchBranchCreationDetails;
import oracle.glcm.cas.content.api.param.TagCreationDetails;

public class Params implements CasParamBuilder, TagCreationDetails, TagCreationDetails.Builder,
        PatchBranchCreationDetails, PatchBranchCreationDetails.Builder, CasRepoCreationDetails,
        CasRepoCreationDetails.Builder {
    public String tagId;
    String branchId;
    String branchDir;
    Map<Path, String> hardLinks;
    Map<Path, String> inventory;

    public Params getTagCreationDetailsBuilder() {
        return new Params();
    }

    public Params getBranchCreationDetailsBuilder() {
        return new Params();
    }

    public Params getPatchBranchDetailsBuilder() {
        return new Params();
    }

    public Params getCasRepoDetailsBuilder() {
        return new Params();
    }

    public Params tagId(String tagId) {
        this.tagId = tagId;
        return this;
    }

    public Params branchId(String branchId) {
        this.branchId = branchId;
        return this;
    }

    public Params branchDir(String branchDir) {
        this.branchDir = branchDir;
        return this;
    }

    public Params hardLinks(Map<Path, String> hardLinks) {
        this.hardLinks = hardLinks;
        return this;
    }

    public Params inventory(Map<Path, String> inventory) {
        this.inventory = inventory;
        return this;
    }

    /** Equal files are stored once whatever is asked: Git keeps content by its hash. */
    public Params dedupeEnabled(boolean enabled) {
        return this;
    }

    /** Owners are not recorded by this store; OPatch asks for none (false). */
    public Params recordRootOwnedFiles(boolean record) {
        return this;
    }

    public Params build() {
        return this;
    }
}
