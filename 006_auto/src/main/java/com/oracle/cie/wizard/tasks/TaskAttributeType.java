package com.oracle.cie.wizard.tasks;

/**
 * How a task attribute value is meant: a literal string, a boolean, or the key of a value in
 * the object store.
 */
public enum TaskAttributeType
{
    /**
     * The default type of a TaskAttribute.
     */
    LITERAL,
    BOOLEAN,
    OBJECT_STORE_KEY
}
