package oracle.opatch.patchlevel;

/**
 * Reads patch levels.
 */
public class PatchLevelFactory {
    private PatchLevelFactory() {
    }

    /**
     * Returns the patch level written as dot separated numbers, e.g. "3" or "2.1", or null when
     * the text is empty or not of that form.
     */
    public static PatchLevel createPatchLevelInstance(String patchLevel) {
        // Outer blanks are trimmed. Signs, inner spaces and empty parts such as "2..1" or "2."
        // fail the pattern.
        if (patchLevel == null || !patchLevel.trim().matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        String[] parts = patchLevel.trim().split("\\.");
        int[] levels = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                levels[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new PatchLevel(levels, patchLevel.trim());
    }
}
