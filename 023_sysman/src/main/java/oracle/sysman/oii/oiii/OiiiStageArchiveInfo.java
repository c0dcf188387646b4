package oracle.sysman.oii.oiii;

import java.util.Set;

/**
 * For which platforms a stage keeps the files of its components in archives (jars); for the
 * others they are laid out as folders. No platforms means every platform.
 */
public class OiiiStageArchiveInfo
{
    private final Set<Integer> m_platforms;

    public OiiiStageArchiveInfo(Set<Integer> platforms)
    {
        m_platforms = platforms;
    }

    public boolean isArchiveForPlat(int platform)
    {
        // Null and an empty set both mean archives for every platform; the int is boxed for the
        // lookup.
        return m_platforms == null || m_platforms.isEmpty() || m_platforms.contains(platform);
    }
}
