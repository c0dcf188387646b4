package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * The record, kept in a domain, of which configuration actions of which patches have run there
 * in each phase and with what status.
 */
public interface DomainConfigInventory
{
    /**
     * The names are written to and compared with the inventory file, so renaming a constant stops
     * older entries from matching.
     */
    enum PhaseType
    {
        OFFLINE,
        ONLINE
    }

    /**
     * Only SUCCESS counts an action as done; WARNING keeps the patch in the delta.
     */
    enum Status
    {
        SUCCESS,
        WARNING,
        FAILURE
    }

    /**
     * The patches whose configuration actions of the phase have not yet run successfully in the
     * domain.
     */
    List<Patch> getDelta(List<Patch> patches, PhaseType phase) throws DomainInventoryUpdatingException;

    /**
     * Adds an entry for each patch the inventory does not have yet.
     */
    void createPatchEntries(List<Patch> patches) throws DomainInventoryUpdatingException;

    /**
     * Records the status of an action of the patch in the phase; a null action id stands for all
     * actions of the patch in the phase.
     */
    void updateActionStatus(String actionId, String patchId, PhaseType phase, Status status)
        throws DomainInventoryUpdatingException;
}
