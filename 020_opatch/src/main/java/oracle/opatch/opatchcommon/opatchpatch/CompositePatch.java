package oracle.opatch.opatchcommon.opatchpatch;

/**
 * A composite patch of the software library; "opatch apply" installs it with its constituents.
 */
public class CompositePatch extends OneoffPatch {
}
