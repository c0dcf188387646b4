package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the patches attached to the distributions of a ship home
 * (patchattachment/name_version.xml) and names patch archives.
 */
public class PatchAttachmentInfoHelper extends GdrHelper<PatchAttachmentInfo>
{
    public static final String PATCH_ATTACHMENT_DIR = "patchattachment";

    private static PatchAttachmentInfoHelper _instance;

    private PatchAttachmentInfoHelper(ClassLoader classLoader)
    {
        super(PatchAttachmentInfo.class, classLoader);
    }

    /**
     * The only way to get this helper; it always has no class loader.
     */
    public static synchronized PatchAttachmentInfoHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new PatchAttachmentInfoHelper(null);
        }
        return _instance;
    }

    public String getNamespace()
    {
        return "http://xmlns.oracle.com/cie/gdr/pai";
    }

    public String getRootElement()
    {
        return "patch-attachment-info";
    }

    public String getPath()
    {
        return PATCH_ATTACHMENT_DIR;
    }

    /**
     * The patches attached to the distribution in the metadata home; null when it has none.
     */
    public PatchAttachmentInfo getPatchAttachmentInfo(MetaDataHome metaDataHome, String name, String version)
        throws DataHandlerException
    {
        Path file = metaDataHome.getGdrMetaDataHomePath().resolve(getPath())
            .resolve(getFormattedNameVersion(name, version) + ".xml");
        // A missing file gives null; a file that cannot be read or parsed throws.
        if (!Files.isRegularFile(file))
        {
            return null;
        }
        PatchAttachmentInfo info = getRootWrapper(file);
        // Set only here: infos read through getRootWrapper directly get no base folder from this
        // helper.
        info.setBaseDir(file.getParent().toFile());
        return info;
    }

    /**
     * The name of a patch archive without its extension: p&lt;id&gt;_&lt;release&gt;_&lt;platform&gt;.
     */
    public String getPatchArtifactId(String patchId, String release, String aruPlatform)
    {
        // For ("100", "1.0", "x") this is "p100_1.0_x".
        return "p" + patchId + "_" + release + "_" + aruPlatform;
    }
}
