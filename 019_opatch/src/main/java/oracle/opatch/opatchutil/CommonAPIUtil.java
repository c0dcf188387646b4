/*
 * A stateless, lazily created singleton whose one method wraps a PatchObject as a common-API Patch
 * by using anonymous adapter classes.
 */
package oracle.opatch.opatchutil;

import java.util.ArrayList;
import java.util.List;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;

/**
 * Presents a patch as the common patching API sees it.
 */
public final class CommonAPIUtil
{
    private static CommonAPIUtil instance = null;

    private CommonAPIUtil()
    {
    }

    public static synchronized CommonAPIUtil getInstance()
    {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (instance == null)
            instance = new CommonAPIUtil();
        return instance;
    }

    public Patch getCommonAPIPatch(final PatchObject patchObject) throws Exception
    {
        // The list is filled once at call time, so components added to the PatchObject later do
        // not appear, although each adapter reads its PatchComponent live.
        final List<PatchInventory.Component> components = new ArrayList<PatchInventory.Component>();
        for (final PatchComponent pc : patchObject.getPatchComponents())
        {
            components.add(new PatchInventory.Component()
            {
                public String getName() { return pc.getName(); }
                public String getVersion() { return pc.getVersion(); }
                public String getPatchLevel() { return pc.getPatchLevel(); }
                public boolean isRequired() { return pc.isRequired(); }
            });
        }
        // The subtype is converted once here instead of on each getPatchSubType call.
        final PatchSubType subType = PatchSubType.fromValue(patchObject.getPatchSubType());
        return new Patch()
        {
            // The ID and unique ID are read from the PatchObject on each call, and getComponents
            // returns the same list object every time.
            public String getPatchId() { return patchObject.getPatchID(); }
            public String getPatchUpi() { return patchObject.getPatchUniqID(); }
            public PatchSubType getPatchSubType() { return subType; }
            public List<PatchInventory.Component> getComponents() { return components; }
        };
    }
}
