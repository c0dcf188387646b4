/*
 * Keeps what a wizard page works with: its validation messages, workflow properties held in a map
 * of this context, and object stores looked up per namespace through ObjectStoreManager. Each add
 * or clear of messages rebuilds the message panel from the whole list, in the order added, and
 * each added message is also printed to standard output. substitute fills ${name} placeholders
 * from the store of the namespace it is given. Dialogs are placed over the component given to
 * setParent.
 */
package com.oracle.cie.wizard.gui;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.PublishedMessage;
import com.oracle.cie.wizard.gui.msgpanel.MessageType;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The context of the pages of a wizard window: the object stores of ObjectStoreManager, the
 * workflow properties, and the messages of the page (on the page, or on some of its fields),
 * which the message panel (getMessagePanel, shown under the page) lists and standard output
 * repeats.
 */
public class DefaultGUITaskContext implements GUITaskContext
{
    /**
     * Group 1 is the name between "${" and the first "}"; "${}" matches with an empty name, and an
     * unclosed "${a" is not matched and stays as it is.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final String _namespace;
    private final Map<String, String> _workflowProperties = new HashMap<String, String>();
    private final List<Message> _messages = new ArrayList<Message>();
    /**
     * One column and as many rows as labels, so each message gets a row of its own.
     */
    private final JPanel _messagePanel = new JPanel(new GridLayout(0, 1));
    /**
     * Null until setParent is called; JOptionPane then uses its default frame.
     */
    private Component _parent;

    public DefaultGUITaskContext(String namespace)
    {
        _namespace = namespace;
    }

    /** the window the dialogs belong to */
    public void setParent(Component parent)
    {
        _parent = parent;
    }

    public JComponent getMessagePanel()
    {
        return _messagePanel;
    }

    /** the messages on the page, each "TYPE: message" and the detail when it says more */
    public List<String> getMessages()
    {
        List<String> texts = new ArrayList<String>();
        for (Message m : _messages)
        {
            // Each text already holds the detail, joined by Message.
            texts.add(m.toString());
        }
        return texts;
    }

    public String getNamespace()
    {
        return _namespace;
    }

    /**
     * Example: "${home}/bin" with home="/u01" in the store gives "/u01/bin"; a name the store has
     * no string for becomes "", so "${x}/bin" gives "/bin". A null value gives null.
     */
    public String substitute(String namespace, String value)
    {
        if (value == null)
        {
            return null;
        }
        Matcher m = VARIABLE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            // The store comes from the namespace argument, not _namespace, and is looked up again
            // for each placeholder.
            String v = ObjectStoreManager.getObjectStore(namespace).getString(m.group(1));
            // quoteReplacement keeps "$" and "\" in a stored value literal; appendReplacement
            // would otherwise read them as group references or escapes.
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : ""));
        }
        // Copies the text after the last placeholder; without it "/bin" in the example above would
        // be lost.
        m.appendTail(sb);
        return sb.toString();
    }

    public Object retrieveObject(String namespace, String key)
    {
        return ObjectStoreManager.getObjectStore(namespace).retrieveObject(key);
    }

    public void storeObject(String namespace, String key, Object value)
    {
        ObjectStoreManager.getObjectStore(namespace).storeObject(key, value);
    }

    public void removeObject(String namespace, String key)
    {
        // Removal stores null under the key.
        ObjectStoreManager.getObjectStore(namespace).storeObject(key, null);
    }

    public String getWorkflowProperty(String name)
    {
        return _workflowProperties.get(name);
    }

    public void setWorkflowProperty(String name, String value)
    {
        _workflowProperties.put(name, value);
    }

    public int showConfirmDialog(String message, int optionType, int messageType)
    {
        // The dialog has no title; the result is a JOptionPane option constant, or CLOSED_OPTION
        // when the user closes the dialog.
        return JOptionPane.showConfirmDialog(_parent, message, null, optionType, messageType);
    }

    public void addPanelValidationMessage(MessageType type, String message, String detail)
    {
        // No components, so clearValidationMessages never removes it; only
        // clearAllValidationMessages does.
        addValidationMessage(type, message, detail, new JComponent[0]);
    }

    public void addValidationMessage(PublishedMessage message, JComponent[] components)
    {
        // A published message is always an ERROR: "id: cause" is the text and the action is the
        // detail.
        addValidationMessage(MessageType.ERROR, message.getMessageId() + ": " + message.getSubstitutedCause(),
            message.getSubstitutedAction(), components);
    }

    public void addValidationMessage(MessageType type, String message, String detail, JComponent[] components)
    {
        Message m = new Message(type, message, detail, components);
        _messages.add(m);
        System.out.println(m);
        showMessages();
    }

    public void clearValidationMessages(JComponent component)
    {
        // Iterates over a copy so removing from _messages does not break the loop; a message tied
        // to several fields goes when any one of them is cleared.
        for (Message m : new ArrayList<Message>(_messages))
        {
            if (m._components.contains(component))
            {
                _messages.remove(m);
            }
        }
        showMessages();
    }

    public void clearAllValidationMessages()
    {
        _messages.clear();
        showMessages();
    }

    private void showMessages()
    {
        _messagePanel.removeAll();
        for (Message m : _messages)
        {
            // Escaping "&" before "<" keeps the "&lt;" added next from becoming "&amp;lt;".
            JLabel label = new JLabel("<html><b>" + m._type + ":</b> " + m._text.replace("&", "&amp;").replace("<", "&lt;")
                + "</html>");
            // ERROR is dark red; WARNING and INFO are dark gray.
            label.setForeground(m._type == MessageType.ERROR ? Color.RED.darker() : Color.DARK_GRAY);
            _messagePanel.add(label);
        }
        // After removeAll and add the panel must be laid out and painted again, or the old labels
        // stay on screen.
        _messagePanel.revalidate();
        _messagePanel.repaint();
    }

    private static class Message
    {
        private final MessageType _type;
        private final String _text;
        private final List<JComponent> _components = new ArrayList<JComponent>();

        Message(MessageType type, String message, String detail, JComponent[] components)
        {
            _type = type;
            // Example: "Bad port" with detail "Use 1-65535" gives "Bad port Use 1-65535"; a null,
            // empty or equal detail gives "Bad port".
            _text = detail == null || detail.isEmpty() || detail.equals(message) ? message : message + " " + detail;
            for (JComponent component : components)
            {
                // Null entries are skipped, so the list holds only real fields.
                if (component != null)
                {
                    _components.add(component);
                }
            }
        }

        @Override
        public String toString()
        {
            return _type + ": " + _text;
        }
    }
}
