/*
 * Each call looks up the implementation class by name, then builds a new inventory through its
 * constructor that takes a Path. Nothing here caches the class or the inventory, so repeated calls
 * repeat the lookup and the construction. Every failure, whether the class is missing or its
 * constructor throws, reaches the caller as an InventoryException.
 */
package com.oracle.cie.gdr.external;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

/**
 * Gives the inventory of an Oracle home. The inventory is read by the installer libraries
 * (com.oracle.cie.gdr.external.impl.OracleHomeInventoryImpl), looked up by name, so a program
 * built without them gets an InventoryException.
 */
public class InventoryFactory {
    /**
     * Resolved with Class.forName at call time, so the compiled code has no static reference to
     * the class.
     */
    static final String IMPL_CLASS = "com.oracle.cie.gdr.external.impl.OracleHomeInventoryImpl";

    private InventoryFactory() {
    }

    public static OracleHomeInventory getOracleHomeInventory(File homeDir) throws InventoryException {
        return getOracleHomeInventory(homeDir.toPath());
    }

    /**
     * The InventoryUtil constructor calls getOracleHomeInventory itself, so this fails in the same
     * ways.
     */
    public static InventoryUtil getInventoryUtil(Path homeDir) throws InventoryException {
        return new InventoryUtil(homeDir);
    }

    public static OracleHomeInventory getOracleHomeInventory(Path homeDir) throws InventoryException {
        Constructor<?> ctor;
        try {
            // The class must declare a constructor taking exactly one Path; setAccessible lets it
            // be called even when it is not public.
            ctor = Class.forName(IMPL_CLASS).getDeclaredConstructor(Path.class);
            ctor.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            throw new InventoryException("No inventory implementation is available: " + IMPL_CLASS);
        }
        try {
            return (OracleHomeInventory) ctor.newInstance(homeDir);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof InventoryException ? (InventoryException) cause : new InventoryException(cause);
        } catch (ReflectiveOperationException e) {
            throw new InventoryException(e);
        }
    }
}
