package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.HashMap;
import java.util.Map;

/**
 * The inputs of a validation run, each in its slot (callers use the ordinal of their key enum);
 * an unset slot reads as null.
 */
public class ValidationParam {
    private final Map<Integer, Object> values = new HashMap<Integer, Object>();

    public void set(int slot, Object value) {
        // Setting a slot again replaces its value. Keys of two enums with the same ordinal
        // collide.
        values.put(slot, value);
    }

    public Object get(int slot) {
        return values.get(slot);
    }
}
