package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.tracking.InstanceInventory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the {@link MutablePatchTarget} abstraction.
 */
public class PatchTargetImpl
        implements MutablePatchTarget
{

    /**
     * Logger.
     */
    private static final Logger _log = Logger.getLogger(PatchTargetImpl.class.getName());

    /**
     * Product type that this target represents.
     */
    private ProductType _productType;

    /**
     * Home to be patched if this patch target represents a portion of home.
     */
    private Home _home;

    /**
     * Home clone version that is often used for specific product type overrides. Can be null.
     */
    private Home _homeClone;

    /**
     * Flag as to whether the home clone will be used as the default home returned.
     */
    private boolean _usingHomeClone;

    /**
     * Instance to be patched.
     */
    private Instance _instance;

    /**
     * {@link InstanceInventory} for the {@link Instance} represented by this target.
     */
    private transient InstanceInventory _instanceInventory;

    /**
     * Default constructor.
     *
     * @param productType Product type of this patch target; cannot be null.
     * @param home        Home that needs to be patched; cannot be null.
     */
    public PatchTargetImpl(ProductType productType, Home home)
    {
        // A null instance is accepted only if the product type does not need an instance;
        // setInstance throws otherwise.
        this(productType, home, null);
    }

    /**
     * Full constructor.
     *
     * @param productType Product type of this patch target; cannot be null.
     * @param home        Home that needs to be patched; cannot be null.
     * @param instance    Instance to be patched if this patch target represents a portion of an instance;
     *                    can be null if the product type is for a {@link Home} and
     *                    <b>MUST</b> be provided if a product type is
     *                    for an {@link Instance}.
     */
    public PatchTargetImpl(ProductType productType, Home home, Instance instance)
    {

        // Validate required parameters are provided.
        if (productType == null)
        {
            throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68101"));
        }

        // Assign to member variables.
        _productType = productType;
        // Must run after _productType is assigned, because setInstance reads its support type.
        setHome(home);
        setInstance(instance);

    }

    @Override
    public String getType()
    {
        return _productType.getType();
    }

    @Override
    public ProductType getProductType()
    {
        return _productType;
    }

    @Override
    public boolean isHome()
    {
        return _productType.getSupportType().isHome();
    }

    @Override
    public boolean isInstance()
    {
        return _productType.getSupportType().isInstance();
    }

    @Override
    public Home getHome()
    {
        return getHome(false);
    }

    @Override
    public Home getHome(boolean originalSource)
    {
        if (originalSource)
        {
            return _home;
        }
        // With the flag on and no clone set, this returns null; the flag and the clone are set
        // separately.
        return _usingHomeClone ? _homeClone : _home;
    }

    @Override
    public void setHome(Home home)
    {
        if (home == null)
        {
            // Null is rejected, so _home is never null after construction; equals, hashCode and
            // getHost rely on this.
            throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68102"));
        }
        this._home = home;
    }

    @Override
    public Home getHomeClone()
    {
        return _homeClone;
    }

    @Override
    public void setHomeClone(Home homeClone)
    {
        // Accepts null; callers should not turn on _usingHomeClone without setting a clone.
        this._homeClone = homeClone;
    }

    @Override
    public boolean isUsingHomeClone()
    {
        return _usingHomeClone;
    }

    @Override
    public void setUsingHomeClone(boolean usingHomeClone)
    {
        this._usingHomeClone = usingHomeClone;
    }

    @Override
    public Instance getInstance()
    {
        return _instance;
    }

    @Override
    public void setInstance(Instance instance)
    {
        // Enforces the rule that instance-scoped product types must carry an instance.
        if (_productType.getSupportType().isInstance() && instance == null)
        {
            throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68103"));
        }
        this._instance = instance;
    }

    public boolean hasInstance()
    {
        return getInstance() != null;
    }

    @Override
    public boolean isRemote()
            throws OPatchAutoException
    {
        Host host = getHost();
        // A home with no host counts as local.
        return host != null && host.isRemote();
    }

    @Override
    public Host getHost()
    {
        // Always reads the original home, even while the clone is in use.
        return _home.getHost();
    }

    @Override
    public InstanceInventory getInstanceInventory()
    {
        if (hasInstance())
        {
            if (_instanceInventory == null)
            {
                // Built once and cached; the field is transient, so after deserialization it is
                // rebuilt on first use.
                _instanceInventory = new InstanceInventory(
                        getInstance());
            }
        }

        return _instanceInventory;
    }

    @Override
    public String toReportingString()
    {
        // Add on support type information for easier identification at-a-glance.
        String target = _productType.getSupportType() + " ";

        // Add on the remote host if applicable.
        try
        {
            if (isRemote())
            {
                target = target + getHost().getHost() + ":";
            }
        } catch (OPatchAutoException e)
        {
            _log.log(Level.WARNING, "Failed to determine if host was remote.", e);
        }

        // Add on location based on instance or home scoping.
        if (_productType.getSupportType().isInstance())
        {
            // Safe from null only because setInstance guarantees an instance for instance-scoped
            // types.
            target = target + getInstance().getLocation();
        } else
        {
            // Uses the clone when it is active, so this can differ from toOrigReportingString.
            target = target + getHome().getLocation();
        }

        return target;
    }

    @Override
    public String toOrigReportingString()
    {
        // Add on support type information for easier identification at-a-glance.
        String target = _productType.getSupportType() + " ";

        // Add on the remote host if applicable.
        try
        {
            if (isRemote())
            {
                target = target + getHost().getHost() + ":";
            }
        } catch (OPatchAutoException e)
        {
            _log.log(Level.WARNING, "Failed to determine if host was remote.", e);
        }

        // Add on location based on instance or home scoping.
        if (_productType.getSupportType().isInstance())
        {
            target = target + getInstance().getLocation();
        } else
        {
            target = target + getHome(true).getLocation();
        }

        return target;
    }

    /**
     * @param o Object to compare.
     * @return True if objects are logically the same, false otherwise.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof PatchTargetImpl))
        {
            return false;
        }

        PatchTargetImpl that = (PatchTargetImpl) o;

        // Compares only home, product type and instance; the clone fields and the flag are not
        // part of equality.
        if (!_home.equals(that._home))
        {
            return false;
        }
        if (_productType != null ? !_productType.equals(that._productType) : that._productType != null)
        {
            return false;
        }
        if (_instance != null ? !_instance.equals(that._instance) : that._instance != null)
        {
            return false;
        }

        return true;
    }

    /**
     * @return Hash code for the object for use with collections.
     */
    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, which keeps the hash consistent with equality;
        // _home is never null.
        int result = _home.hashCode();
        result = 31 * result + (_productType != null ? _productType.hashCode() : 0);
        result = 31 * result + (_instance != null ? _instance.hashCode() : 0);
        return result;
    }

    /**
     * @return String representation of the object for dumping out content.
     */
    @Override
    public String toString()
    {
        String s = "";
        Host host = getHost();
        if (host != null)
        {
            String username = host.getUsername();
            if (username != null)
            {
                s += username + "@";
            }
            s += host.getHost();
            Integer port = host.getPort();
            if (port != null)
            {
                s += ":" + port;
            }
            s += "->";
        }
        // Reads the active home (possibly the clone), the same as toReportingString.
        s += getHome().getLocation();
        if (hasInstance())
        {
            s += "->" + getInstance().getLocation();
        }
        s += " " + OPatchAutoHelper.getLocalizedString("PatchTargetImpl.type", getType());

        return s;
    }
}
