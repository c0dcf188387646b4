package com.oracle.cie.wizard.tasks;

/**
 * What a task sees of the wizard: the values of the object stores, by namespace.
 */
public interface TaskContext
{
    /** the namespace of the running configuration */
    String getNamespace();

    /** the value with each ${key} replaced by the string stored under key (empty when none) */
    String substitute(String namespace, String value);

    Object retrieveObject(String namespace, String key);

    void storeObject(String namespace, String key, Object value);
}
