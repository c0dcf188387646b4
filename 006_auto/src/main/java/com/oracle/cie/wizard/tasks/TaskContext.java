package com.oracle.cie.wizard.tasks;

import com.oracle.cie.common.util.PublishedMessage;
import com.oracle.cie.common.util.ResourceBundleManager;

/**
 * What a task sees of the wizard: the values of the object stores, by namespace.
 */
public interface TaskContext
{
    /** the namespace of the running configuration */
    String getNamespace();

    /** the value with each ${key} replaced by the string stored under key (empty when none) */
    String substitute(String namespace, String value);

    /**
     * The controller reads loop items and if-key values through this, in the running namespace.
     */
    Object retrieveObject(String namespace, String key);

    /**
     * Later steps read the value back by the same namespace and key.
     */
    void storeObject(String namespace, String key, Object value);

    /** the text of the key in the bundles of the namespace (the key itself when none has it) */
    default String getI18nString(String namespace, String key)
    {
        return ResourceBundleManager.getString(namespace, key);
    }

    /** the published message of the id in the bundles of the namespace */
    default PublishedMessage getPublishedMessage(String namespace, String id, Object[] args)
    {
        return PublishedMessage.getPublishedMessage(namespace, id, args);
    }
}
