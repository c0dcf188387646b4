package oracle.opatchauto.core.binary.action;

/**
 * One step of a binary patching session, such as the analysis or the apply of the patches.
 */
public interface BinaryAction {

    /**
     * Declares no checked exception; the outcome of each patch comes back in the ActionResult.
     */
    ActionResult execute(PatchParamBag paramBag);
}
