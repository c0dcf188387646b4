/*
 * Adapts a ComponentInfo and a file map to the PatchComponentInfo interface. An anonymous
 * implementation forwards name, version, patch level, reference count and toString to the
 * ComponentInfo, and it returns the map as the patch file paths.
 */
package oracle.opatch.wrappers;

import java.nio.file.Path;
import java.util.Map;

import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchComponentInfo;

/**
 * A component a patch brings, with the map of Oracle Home file to patch source file it touches.
 */
public class PatchComponentInfoWrapper
{
    private final PatchComponentInfo patchComponentInfo;

    public PatchComponentInfoWrapper(final ComponentInfo componentInfo, final Map<Path, Path> patchFilesMap)
    {
        // Each getter reads the ComponentInfo at the time of the call, so later changes to that
        // object show through.
        patchComponentInfo = new PatchComponentInfo()
        {
            public String getName()
            {
                return componentInfo.getName();
            }

            public String getVersion()
            {
                return componentInfo.getVersion();
            }

            public String getPatchLevel()
            {
                return componentInfo.getPatchLevel();
            }

            public int getRefCount()
            {
                return componentInfo.getRefCount();
            }

            public Map<Path, Path> getPatchFilePaths()
            {
                // This is the very map passed to the constructor, so changes made by either side
                // are seen by the other.
                return patchFilesMap;
            }

            @Override
            public String toString()
            {
                return componentInfo.toString();
            }
        };
    }

    public PatchComponentInfo getPatchComponentInfo()
    {
        return patchComponentInfo;
    }

    /**
     * Same as getPatchComponentInfo().getName(), which ends in ComponentInfo.getName().
     */
    public String getName()
    {
        return patchComponentInfo.getName();
    }
}
