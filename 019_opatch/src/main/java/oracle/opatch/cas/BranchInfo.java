package oracle.opatch.cas;

import java.nio.file.Path;
import java.util.LinkedList;

/**
 * What "opatch list" shows of a branch (view) of the content store: its key, location, last tag
 * and the patch information of its mementos.
 */
public class BranchInfo
{
    private final String branchKey;
    private final Path location;
    private final String tagKey;
    /**
     * The list is kept as given, not copied, so later changes by the caller show in toString. It
     * must not be null.
     */
    private final LinkedList<String> patchInfo;

    public BranchInfo(String branchKey, Path location, String tagKey, LinkedList<String> patchInfo) {
        this.branchKey = branchKey;
        this.location = location;
        this.tagKey = tagKey;
        this.patchInfo = patchInfo;
    }

    public String getBranchKey() {
        return branchKey;
    }

    public String getTagKey() {
        return tagKey;
    }

    @Override
    public String toString() {
        // For example: "View id: b1", "  Location: /v/b1", "  Tag id: t1", then one indented line
        // for each patch info entry.
        StringBuilder sb = new StringBuilder("View id: ").append(branchKey)
            .append("\n  Location: ").append(location);
        // When there is no tag, its line is left out rather than printed as "null".
        if (tagKey != null) {
            sb.append("\n  Tag id: ").append(tagKey);
        }
        for (String info : patchInfo) {
            sb.append("\n  ").append(info);
        }
        return sb.toString();
    }
}
