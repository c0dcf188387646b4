package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.util.Set;

/**
 * A default implementation of the {@link ProductType} interface that checks for marker files in the host filesystem.
 */
public class ProductTypeImpl implements ProductType {

    private String _type;
    private SupportType _supportType;
    private Set<String> _markerFiles;
    /**
     * When true, one existing marker is enough; when false, every marker must exist.
     */
    private boolean _anyMarkerFile;

    /**
     * Constructs a product type that requires all the marker files to exist.
     * @param type the identifier of the product type.
     * @param supportType the support type (HOME or instance).
     * @param markerFiles the marker files associated with the product type.
     */
    public ProductTypeImpl(String type, SupportType supportType, Set<String> markerFiles) {
        // Defaults to requiring all marker files to exist.
        this(type, supportType, markerFiles, false);
    }

    /**
     * Constructs a product type that requires all or one of the marker files to exist.
     * @param type the identifier of the product type.
     * @param supportType the support type (HOME or instance).
     * @param markerFiles the marker files associated with the product type.
     * @param anyMarkerFile If {@code true}, then any one marker file may be used for checking product type. All files must exist otherwise.
     */
    public ProductTypeImpl(String type, SupportType supportType, Set<String> markerFiles, boolean anyMarkerFile) {
        if(StringUtil.isNullOrEmpty(type, true)) {
            throw new IllegalArgumentException(OPatchAutoHelper.getPublishedMessage("68097"));
        }
        if(supportType == null) {
            throw new IllegalArgumentException(OPatchAutoHelper.getPublishedMessage("68098"));
        }
        this._type = type;
        this._supportType = supportType;
        // The set is stored as given, not copied, and null is not rejected; later changes to it
        // affect checks.
        this._markerFiles = markerFiles;
        this._anyMarkerFile = anyMarkerFile;
    }

    @Override
    public String getType() {
        return _type;
    }


    @Override
    public SupportType getSupportType() {
        return _supportType;
    }

    /**
     * Gets the marker file paths.
     * @return the paths.
     */
    public Set<String> getMarkerFilePaths() {
        return _markerFiles;
    }

    @Override
    public boolean isSupportedHome(Home home) throws OPatchAutoException {
        if(home == null) {
            throw new OPatchAutoException("68099");
        }
        // The localized label names the checked location kind in messages from pathsExist.
        return OPatchAutoHelper.pathsExist(home.getLocation(), getMarkerFilePaths(),
                home.getHost(), _anyMarkerFile, OPatchAutoHelper.getLocalizedString("ProductTypeImpl.home"));
    }

    @Override
    public boolean isSupportedInstance(Instance instance) throws OPatchAutoException {
        if(instance == null) {
            throw new OPatchAutoException("68100");
        }
        return OPatchAutoHelper.pathsExist(instance.getLocation(), getMarkerFilePaths(),
                instance.getHost(), _anyMarkerFile, OPatchAutoHelper.getLocalizedString("ProductTypeImpl.instance"));
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // Marker files and the any-marker flag are ignored, so two types equal by name and support
        // type are equal even with different markers.
        if(!(o instanceof ProductTypeImpl)) return false;

        ProductTypeImpl that = (ProductTypeImpl) o;

        if(_supportType != that._supportType) return false;
        // Case-sensitive, although lookups by type name in the manager ignore case.
        if(!_type.equals(that._type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals to keep hash-based sets consistent.
        int result = _type.hashCode();
        result = 31 * result + _supportType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return _type + " [" + _supportType + "]";
    }
}
