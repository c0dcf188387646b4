package oracle.opatch;

/**
 * How a patch is put into the home: directly (legacy), in two phases, or through a CAS
 * repository.
 */
public enum PatchingFlow
{
    LEGACY, TWO_PHASE, CAS_REPO
}
