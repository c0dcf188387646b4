package com.oracle.glcm.patch.auto.product;

/**
 * The different support types.
 */
public enum SupportType {

    /**
     * The product type is supported at the HOME level.
     */
    home,
    /**
     * The product type is supported at the instance level.
     */
    instance;

    /**
     * Gets whether this support type is the home type.
     * @return {@code true} if the type is home, {@code false} otherwise.
     */
    public boolean isHome() {
        // Constant names are lowercase, so valueOf needs "home" or "instance" exactly.
        return this == home;
    }

    /**
     * Gets whether this support type is the instance type.
     * @return {@code true} if the type is instance, {@code false} otherwise.
     */
    public boolean isInstance() {
        return this == instance;
    }
}
