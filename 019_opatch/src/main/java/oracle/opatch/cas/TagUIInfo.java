package oracle.opatch.cas;

import java.util.LinkedList;

/**
 * What "opatch list" shows of a tag: its id and the patch information up to it.
 */
public class TagUIInfo
{
    private final String tagId;
    private final LinkedList<String> patchInfo;

    public TagUIInfo(String tagId, LinkedList<String> patchInfo) {
        this.tagId = tagId;
        this.patchInfo = patchInfo;
    }

    @Override
    public String toString() {
        // Each patch info line follows the tag line on its own line, indented four spaces; an
        // empty list gives the tag line alone.
        StringBuilder sb = new StringBuilder("  Tag id: ").append(tagId);
        for (String info : patchInfo) {
            sb.append("\n    ").append(info);
        }
        return sb.toString();
    }
}
