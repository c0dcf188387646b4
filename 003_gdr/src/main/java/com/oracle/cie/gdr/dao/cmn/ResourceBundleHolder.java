package com.oracle.cie.gdr.dao.cmn;

/**
 * A metadata item (feature set, distribution) that has resource bundles.
 */
public interface ResourceBundleHolder
{
    String getName();

    String getVersion();

    /**
     * Where this item's bundles are; it belongs with the name and version above.
     */
    ResourceBundleInfo getResourceBundleInfo();

    void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo);
}
