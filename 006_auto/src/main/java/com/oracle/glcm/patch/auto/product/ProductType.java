package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.io.Serializable;

/**
 * The base interface for enums or types that represent products or components being patched.
 * This can be a Java {@code enum} or a POJO.
 */
public interface ProductType extends Serializable {

    /**
     *  Gets a unique ID for this product type.
     * @return the string identifier for this product type.
     */
    String getType();

    /**
     * Gets whether the support type is to patch the HOME or the instance.
     * @return the support type for this product type.
     */
    SupportType getSupportType();

    /**
     * Gets whether the given HOME is supported by this product type.
     * @param home the HOME to check.
     * @return {@code true} if this HOME is supported, {@code false} otherwise.
     * @throws OPatchAutoException if an error occurs determining whether the HOME is supported.
     */
    boolean isSupportedHome(Home home)  throws OPatchAutoException;

    /**
     * Gets whether the given instance is supported by this product type.
     * @param instance the instance to check.
     * @return {@code true} if this instance is supported, {@code false} otherwise.
     * @throws OPatchAutoException if an error occurs determining whether the instance is supported.
     */
    boolean isSupportedInstance(Instance instance)  throws OPatchAutoException;

}
