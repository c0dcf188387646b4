package com.oracle.cie.wizard.gui;

import com.oracle.cie.common.util.PublishedMessage;
import com.oracle.cie.wizard.gui.msgpanel.MessageType;
import com.oracle.cie.wizard.tasks.TaskContext;

import javax.swing.JComponent;

/**
 * What a task of a wizard with a user interface sees: besides the object stores, the messages of
 * its page (for the page, or for some of its fields), dialogs, and the properties of the workflow
 * that decide which pages are shown.
 */
public interface GUITaskContext extends TaskContext
{
    /** a message for the whole page */
    void addPanelValidationMessage(MessageType type, String message, String detail);

    /** a message for the fields */
    void addValidationMessage(MessageType type, String message, String detail, JComponent[] components);

    /**
     * The same as the method above, with the text and its severity taken from a published message.
     */
    void addValidationMessage(PublishedMessage message, JComponent[] components);

    void clearValidationMessages(JComponent component);

    void clearAllValidationMessages();

    /**
     * Asks the user (JOptionPane option and message types); the option chosen.
     */
    int showConfirmDialog(String message, int optionType, int messageType);

    /**
     * Null when the property was never set is not promised here; callers should not rely on
     * either.
     */
    String getWorkflowProperty(String name);

    /**
     * Changing a workflow property can change which pages follow this one.
     */
    void setWorkflowProperty(String name, String value);

    void removeObject(String namespace, String key);

    /** the object stored under the key named by the object (such as a constant of an enum) */
    default Object retrieveObject(String namespace, Object key)
    {
        // The key is reduced to key.toString(), so an enum constant and its name reach the same
        // entry; a null key throws NullPointerException.
        return retrieveObject(namespace, key.toString());
    }

    default void storeObject(String namespace, Object key, Object value)
    {
        // Stored under key.toString(), matching retrieveObject(String, Object).
        storeObject(namespace, key.toString(), value);
    }

    /** stores under the key in the namespace of the running configuration */
    default void storeObject(String key, Object value)
    {
        storeObject(getNamespace(), key, value);
    }
}
