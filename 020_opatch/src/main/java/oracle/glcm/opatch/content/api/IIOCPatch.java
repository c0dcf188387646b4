package oracle.glcm.opatch.content.api;

import java.util.Set;

/**
 * A patch as the inventory of the content store keeps it.
 */
public interface IIOCPatch {
    String getId();

    String getDescription();

    Set<String> getBugs();

    /**
     * When the patch was applied, as yyyy-MM-dd_HH-mm-ssa.
     */
    String getAppliedDate();

    /**
     * IOCPatch gives an empty set here unless components were set.
     */
    Set<IIOCPatchComponent> getComponents();
}
