package oracle.glcm.cas.content.api.out;

/**
 * The state of the home the repository preserved at a checkpoint; active while the checkpoint
 * is not ended.
 */
public interface PreservedStateInfo {
    /**
     * CasRepo.getPreservedState returns null, not an inactive state, when no checkpoint was taken.
     */
    boolean isActive();
}
