/*
 * Builds an IConflictMap from a map file, from patches to apply with or without installed patches,
 * or from installed patches alone.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;

public interface IConflictMapBuilder
{
    public IConflictMap build(String mapFile);
    public void generate(String mapFile, IConflictMap map);
    public IConflictMap build(Collection<IPatch> pis);
    public IConflictMap build(Collection<IPatch> pis, Collection<IPatch> pohs);
    public IConflictMap buildOH(Collection<IPatch> pohs);
}
