package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.tracking.InstanceInventory;

import java.io.Serializable;

/**
 * Interface for accessing metadata about a single target for patching.
 * <p/>
 * A patching target is defined as a specific entity capable of being patched. The first level of classification for
 * a target is based on the supported product type of the target. A patch target is restricted
 * to one of either "home" (Oracle $HOME directory) or all components of an {@link Instance}. In the event the
 * product target needed to be addressed by an {@link Instance}, an {@link Instance} <em>MUST</em> be
 * supplied with the patch target.
 */
public interface PatchTarget
        extends Serializable
{

    /**
     * Get the name of the type of the target.
     *
     * @return Type of the target.
     */
    String getType();

    /**
     * Get the product type for this target.
     *
     * @return {@link ProductType}
     */
    ProductType getProductType();

    /**
     * Get flag questioning whether this patch target supports {@link Home}
     * patching.
     *
     * @return True if this target supports patching of the {@link Home},
     *         false otherwise.
     */
    boolean isHome();

    /**
     * Get flag questioning whether this patch target supports {@link Instance} level patching.
     *
     * @return True if this target supports patching of the {@link Instance}, false
     *         otherwise.
     */
    boolean isInstance();

    /**
     * Get the {@link Home} for this target.
     *
     * @return {@link Home}
     */
    Home getHome();

    /**
     * Get the {@link Home} for this target.
     *
     * @param originalSource If true, will return the full target Home representation, whereas if false may return a
     *                       "cloned" version of the target Home used for temporary modifications during patching.
     * @return {@link Home}
     */
    Home getHome(boolean originalSource);

    /**
     * Get the {@link Home}
     * clone that is used for localized patch steps.  If home cloning isn't needed,
     * null will be returned.  <b>NOTE: Does not govern the use of the home clone, please
     * use {@link #getHome(boolean)} to obtain the correct version of the Home for usage.</b>
     *
     * @return {@link Home}
     */
    Home getHomeClone();

    /**
     * Flag questioning whether the Home clone should be used as the homes underlying representation.
     *
     * @return True if the underlying Home should not be used, false otherwise.
     * @see {@link #getHome(boolean)}.
     */
    boolean isUsingHomeClone();

    /**
     * Switches getHome() and getHome(false) between the original home and the home clone.
     */
    void setUsingHomeClone(boolean usingHomeClone);

    /**
     * Get the {@link Instance} for this target if available.
     *
     * @return {@link Instance}
     */
    Instance getInstance();

    /**
     * Get the parent {@link Host} for this target.
     *
     * @return {@link Host}
     */
    Host getHost();

    /**
     * Get flag as to whether the target is remote or not.
     *
     * @return True if the parent host is a "remote" host, false otherwise.
     * @throws OPatchAutoException Error determining whether the host is remote.
     */
    boolean isRemote()
            throws OPatchAutoException;

    /**
     * May be null when the target has no instance.
     */
    InstanceInventory getInstanceInventory();

    /**
     * Get a string representation for this patch target for reporting purposes.  Basic format is of "&lt;type&gt; [&lt;remote_host&gt;:]&lt;(home|instance)_path&gt;".
     *
     * @return String version of the target.
     */
    String toReportingString();

    /**
     * Same format as toReportingString, but the home part always uses the original home, never the
     * clone.
     */
    String toOrigReportingString();
}
