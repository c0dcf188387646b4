package com.oracle.cie.common.util;

/**
 * A message with a published id (such as INST-64051): what went wrong (the cause, its arguments
 * filled in) and what to do about it (the action, when there is one).
 */
public class PublishedMessage
{
    private final String _messageId;
    private final String _cause;
    private final String _action;

    public PublishedMessage(String messageId, String cause, String action)
    {
        _messageId = messageId;
        _cause = cause;
        _action = action;
    }

    /**
     * The message of the id in the bundles of the namespace (ResourceBundleManager): the cause
     * under the id, the action under id.action; the id gets the namespace's prefix.
     */
    public static PublishedMessage getPublishedMessage(String namespace, String id, Object... args)
    {
        String prefix = ResourceBundleManager.getPrefix(namespace);
        String actionKey = id + ".action";
        // The action is looked up only when a bundle has it, because getString returns the key
        // itself for a missing key and the action would read "id.action".
        String action = ResourceBundleManager.containsKey(namespace, actionKey)
            ? ResourceBundleManager.getString(namespace, actionKey, args) : null;
        // With prefix "INST" and id "64051" the message id is "INST-64051". Without a prefix the
        // id stays as given.
        return new PublishedMessage(prefix == null ? id : prefix + "-" + id,
            ResourceBundleManager.getString(namespace, id, args), action);
    }

    public String getMessageId()
    {
        return _messageId;
    }

    public String getSubstitutedCause()
    {
        return _cause;
    }

    public String getSubstitutedAction()
    {
        return _action;
    }

    /**
     * id: cause, then the action.
     */
    public String getFullMessage()
    {
        // With no action the message ends after the cause, with no trailing blank.
        return _messageId + ": " + _cause + (_action == null ? "" : " " + _action);
    }

    @Override
    public String toString()
    {
        return getFullMessage();
    }
}
