package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

import java.util.HashMap;

import oracle.opatch.OneOffEntry;

/**
 * Builds lookup maps of patches by language and bugs (duplicate) or by id, language and bugs
 * (identical).
 */
public interface IBuildRelationMap
{
    /**
     * Raw HashMap: key and value types are not checked by the compiler.
     */
    public HashMap buildDuplicatePiMap(OneOffEntry[] pIs);
    public HashMap buildDuplicatePohMap(OneOffEntry[] pOHs);
    public HashMap buildIdenticalPohMap(OneOffEntry[] pOHs);
    public HashMap buildIdenticalPiMap(OneOffEntry[] pIs);
}
