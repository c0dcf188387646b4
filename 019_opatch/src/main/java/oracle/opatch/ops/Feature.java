package oracle.opatch.ops;

/**
 * Capabilities that depend on what is installed with OPatch and in the Oracle Home.
 */
public enum Feature
{
    /** The content-store (CAS) classes are on the class path. */
    CAS,
    /** The home has an installer (OUI) to keep its inventory. */
    OUI_BASED,
    /** The home keeps symbols in its inventory, so symbol copy actions can be resolved. */
    SYMBOL,
    /** Install-on-clone (IOC) management classes are on the class path. */
    IOC,
    /** The home follows the snowball model, patched in two phases. */
    FA_TWO_PHASE
}
