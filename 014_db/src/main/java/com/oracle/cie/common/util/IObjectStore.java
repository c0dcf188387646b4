package com.oracle.cie.common.util;

import java.util.Map;

/**
 * Named values shared by the parts of a program run.
 */
public interface IObjectStore
{
    /**
     * A value stored here is read back by retrieveObject, getString and ${key} in substitute.
     */
    void storeObject(String key, Object value);

    void storeAll(Map<String, ?> values);

    Object retrieveObject(String key);

    /**
     * The value as a string, or null when none is stored.
     */
    String getString(String key);

    /**
     * The text with each ${KEY} replaced by the value stored under KEY; unknown keys stay.
     */
    String substitute(String text);
}
