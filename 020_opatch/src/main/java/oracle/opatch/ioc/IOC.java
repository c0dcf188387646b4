/*
 * Exposes the IOC operations through one enum instance and forwards each call to IOCImpl.INSTANCE.
 * Each forwarding method first asks the OPS support services whether Feature.IOC is supported. If
 * it is not, every method throws UnsupportedOperationException, except isInitialized, which
 * returns false. isInventoryConverted never reaches IOCImpl and never checks the feature.
 * IOCImpl's answers pass back to the caller unchanged.
 */
package oracle.opatch.ioc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.content.api.IIOCPatchComponent;
import oracle.opatch.OPatchEnv;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Singleton class. Should initialize IOC implementation class at beginning
 *
 */
public enum IOC
{
    INSTANCE;

    /**
     * The feature check comes before IOCImpl is touched, so on a platform without IOC the
     * implementation is never initialized and the caller gets an exception instead of a silent
     * no-op.
     */
    public void init()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        IOCImpl.INSTANCE.init();
    }

    /**
     * Unlike the other members, this one returns false on unsupported platforms instead of
     * throwing, so callers can use it as a guard before calling the rest without catching
     * UnsupportedOperationException.
     */
    public boolean isInitialized()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            return false;
        }

        return IOCImpl.INSTANCE.isInitialized();
    }

    public void cleanup()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        IOCImpl.INSTANCE.cleanup();
    }

    /**
     * Returns a constant false on every platform, without consulting OPS or IOCImpl.
     */
    public boolean isInventoryConverted() {
        return false;
    }

    /**
     * Looks for a ".cas" entry directly under the Oracle Home reported by OPatchEnv, resolved
     * through the NIO service wrapper. Files.exists also yields false when existence cannot be
     * determined, such as when access is denied, so false does not prove the directory is absent.
     */
    private boolean isCASDirExist() {
        Path casDir = WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOracleHome(), ".cas");
        return Files.exists(casDir);
    }

    public void convertInventory() {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        IOCImpl.INSTANCE.convertInventory();
    }

    public int getPlatformId()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.getPlatformId();
    }

    public int getPatchingModel()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.getPatchingModel();
    }

    public boolean isNextGenOH()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.isNextGenOH();
    }

    public InstalledComponent[] getAllInstalledComponents()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.getAllInstalledComponents();
    }

    public Set<String> getActivePatchIds()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.getActivePatchIds();
    }

    public Set<String> getAllBugIds()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.getAllBugIds();
    }

    public Map<String,String> getFileVersionMap()
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.getFileVersionMap();
    }

    /**
     * The patch id is handed to IOCImpl unchanged; this layer does no validation, so handling of
     * unknown or null ids rests with the implementation.
     */
    public Date getAppliedDate(String patchId)
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.getAppliedDate(patchId);
    }

    public Set<IIOCPatchComponent> getPatchComponents(String patchId)
    {
        if ( !OPS.INSTANCE.getSupportServices().isSupport(Feature.IOC))
        {
            throw new UnsupportedOperationException("IOC is not supported");
        }

        return IOCImpl.INSTANCE.getPatchComponents(patchId);
    }
}
