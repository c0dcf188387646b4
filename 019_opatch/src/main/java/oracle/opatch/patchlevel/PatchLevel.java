package oracle.opatch.patchlevel;

/**
 * The patch level of a component or file: dot separated numbers, where each number after the
 * first counts patches made on a branch off the level before it. "2.1" is the first patch on a
 * branch off level 2, so it is higher than "2" and "1" but on a different branch than "3".
 */
public class PatchLevel {
    private final int[] levels;
    private final String text;

    PatchLevel(int[] levels, String text) {
        this.levels = levels;
        this.text = text;
    }

    /**
     * Compares this level with the other: HIGHER when the other is this level or one it was
     * built on, LOWER in the opposite case, DIFFERENT_BRANCH when neither holds.
     */
    public PatchLevelRelation compare(PatchLevel other) {
        // Only equal arrays are SAME. "2.0" against "2" is not SAME: "2" lies on the line of
        // "2.0", so the result is HIGHER.
        if (java.util.Arrays.equals(levels, other.levels)) {
            return PatchLevelRelation.SAME;
        }
        if (isBuiltOn(levels, other.levels)) {
            return PatchLevelRelation.HIGHER;
        }
        if (isBuiltOn(other.levels, this.levels)) {
            return PatchLevelRelation.LOWER;
        }
        return PatchLevelRelation.DIFFERENT_BRANCH;
    }

    /**
     * True when level b lies on the line of level a: b is not longer than a, agrees with a up to
     * its last number, and its last number is not above a's number there.
     */
    private static boolean isBuiltOn(int[] a, int[] b) {
        // A level longer than a cannot lie on a's line.
        if (b.length > a.length) {
            return false;
        }
        // All numbers but b's last must match. For a = 3.2 and b = 3.1, the 3s match and 1 <= 2,
        // so the result is true. For a = 2.1 and b = 3, 3 > 2 gives false.
        for (int i = 0; i < b.length - 1; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        // Levels from PatchLevelFactory hold at least one number, so b[b.length - 1] exists.
        return b[b.length - 1] <= a[b.length - 1];
    }

    @Override
    public String toString() {
        return text;
    }
}
