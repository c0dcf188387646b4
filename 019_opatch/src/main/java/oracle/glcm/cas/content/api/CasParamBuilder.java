/*
 * Groups the four parameter builders that a content store implementation supplies: one each for
 * tags, branches, patch branches and repository creation. A caller fetches a builder, sets values
 * with its chained setters and then calls build.
 */
package oracle.glcm.cas.content.api;

import oracle.glcm.cas.content.api.param.BranchCreationDetails;
import oracle.glcm.cas.content.api.param.CasRepoCreationDetails;
import oracle.glcm.cas.content.api.param.PatchBranchCreationDetails;
import oracle.glcm.cas.content.api.param.TagCreationDetails;

/**
 * Hands out the builders of the parameters of repository operations.
 */
public interface CasParamBuilder {
    TagCreationDetails.Builder getTagCreationDetailsBuilder();

    BranchCreationDetails.Builder getBranchCreationDetailsBuilder();

    PatchBranchCreationDetails.Builder getPatchBranchDetailsBuilder();

    CasRepoCreationDetails.Builder getCasRepoDetailsBuilder();
}
