package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A conflict result with a matrix of how each row patch (being applied) relates to each column
 * patch (being applied, then installed). A cell holds both patch IDs and types, the relation
 * found, and the bugs or files the relation is about. Cells with no relation report null.
 */
public class ConflictMatrixOutput extends ConflictOutput
{
    public enum ConflictType { BUG_CONFLICT, GENERIC_CONFLICT, BUG_SUPERSET, BUG_SUBSET,
                               IDENTICAL_PATCH, BETTER_PATCH, WORSER_PATCH }

    public enum PatchType { ONEOFF, SUBPATCH, COMPOSITE }

    private static class Cell
    {
        String rowID;
        String columnID;
        PatchType rowType;
        PatchType columnType;
        ConflictType type;
        /**
         * Never null, because add() turns a null list into an empty one. The details loop
         * therefore needs no check.
         */
        String[] items = new String[0];
    }

    /**
     * Only reported by the getters; cell indexes are not checked against them.
     */
    private int rows;
    private int columns;
    /** Cells by (row << 32 | column), so they list row by row. */
    private TreeMap<Long, Cell> cells = new TreeMap<Long, Cell>();
    private ConflictMatrixOutput compositeMatrix;

    public ConflictMatrixOutput()
    {
        this(0, 0);
    }

    public ConflictMatrixOutput(int rows, int columns)
    {
        this.rows = rows;
        this.columns = columns;
    }

    public int getRowLength()
    {
        return rows;
    }

    public int getColumnLength()
    {
        return columns;
    }

    private Cell cell(int i, int j)
    {
        // The row goes in the high 32 bits and the column in the low bits, so (1, 2) gives
        // 4294967298. The column must not be negative, because a negative int sign-extends over
        // the row bits.
        Long key = Long.valueOf(((long) i << 32) | j);
        Cell c = cells.get(key);
        // Getters create the cell too, so reading an unset cell adds an empty one. Its type is
        // null, so the details skip it.
        if (c == null) {
            c = new Cell();
            cells.put(key, c);
        }
        return c;
    }

    public void setRowPatchID(int i, int j, String id)
    {
        cell(i, j).rowID = id;
    }

    public String getRowPatchID(int i, int j)
    {
        return cell(i, j).rowID;
    }

    public void setColumnPatchID(int i, int j, String id)
    {
        cell(i, j).columnID = id;
    }

    public String getColumnPatchID(int i, int j)
    {
        return cell(i, j).columnID;
    }

    public void setRowPatchType(int i, int j, PatchType type)
    {
        cell(i, j).rowType = type;
    }

    public void setColumnPatchType(int i, int j, PatchType type)
    {
        cell(i, j).columnType = type;
    }

    public void setConflictType(int i, int j, ConflictType type)
    {
        cell(i, j).type = type;
    }

    public ConflictType getConflictType(int i, int j)
    {
        return cell(i, j).type;
    }

    /**
     * Records the relation of cell (i, j) with the bugs or files it is about.
     */
    public void add(int i, int j, String[] items, ConflictType type)
    {
        Cell c = cell(i, j);
        c.type = type;
        c.items = items == null ? new String[0] : items;
    }

    /**
     * The same relations at the level of whole composite patches.
     */
    public void setCompositeMatrix(ConflictMatrixOutput matrix)
    {
        compositeMatrix = matrix;
    }

    /**
     * IDs of the row patches found worse than another patch.
     */
    public List<String> getListOfWorsePatches()
    {
        List<String> worse = new ArrayList<String>();
        for (Cell c : cells.values()) {
            // Each worse row ID appears once, in row order.
            if (c.type == ConflictType.WORSER_PATCH && c.rowID != null && !worse.contains(c.rowID))
                worse.add(c.rowID);
        }
        return worse;
    }

    /**
     * The details and lists, then the relations found.
     */
    public String toString()
    {
        String details = getConflictDetailsString();
        // No blank line is added when there are no relations to list.
        return details.length() == 0 ? super.toString() : super.toString() + "\n" + details;
    }

    /**
     * One line per relation found between two different patches, then the composite level.
     */
    public String getConflictDetailsString()
    {
        StringBuffer buff = new StringBuffer();
        for (Map.Entry<Long, Cell> e : cells.entrySet()) {
            Cell c = e.getValue();
            // Cells with no relation or no row ID, and a patch compared with itself, print
            // nothing.
            if (c.type == null || c.rowID == null || c.rowID.equals(c.columnID))
                continue;
            if (buff.length() > 0)
                buff.append("\n");
            buff.append("Patch ").append(c.rowID);
            switch (c.type) {
            case BUG_CONFLICT:
                buff.append(" has bug conflict with patch ").append(c.columnID)
                    .append(". Conflicting bugs: ");
                break;
            case GENERIC_CONFLICT:
                buff.append(" has file conflict with patch ").append(c.columnID)
                    .append(". Conflicting files: ");
                break;
            case BUG_SUPERSET:
                buff.append(" is a superset of patch ").append(c.columnID).append(". Bugs: ");
                break;
            case BUG_SUBSET:
                buff.append(" is a subset of patch ").append(c.columnID).append(". Bugs: ");
                break;
            case IDENTICAL_PATCH:
                buff.append(" is identical to patch ").append(c.columnID).append(".");
                break;
            case BETTER_PATCH:
                buff.append(" is better than patch ").append(c.columnID).append(".");
                break;
            case WORSER_PATCH:
                buff.append(" is worse than patch ").append(c.columnID).append(".");
                break;
            }
            for (int k = 0; k < c.items.length; k++)
                buff.append(k == 0 ? "" : ", ").append(c.items[k].trim());
        }
        if (compositeMatrix != null) {
            String composite = compositeMatrix.getConflictDetailsString();
            // The composite part appears only when it has relations of its own.
            if (composite.length() > 0)
                buff.append("\n\nBetween composite patches:\n").append(composite);
        }
        return buff.toString();
    }
}
