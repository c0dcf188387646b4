package com.oracle.cie.gdr.external;

/**
 * A component installed in a home.
 */
public interface Component {
    /**
     * Name and version together identify the component.
     */
    String getName();

    String getVersion();
}
