package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * A configuration action a patch runs in a domain; its categories name the phases it runs in.
 */
public interface PatchConfigAction
{
    String getId();

    /**
     * Compared with phase names ignoring case; for example, "online" matches ONLINE.
     */
    List<String> getCategory();
}
