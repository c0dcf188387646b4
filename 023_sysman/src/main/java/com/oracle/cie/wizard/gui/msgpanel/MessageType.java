package com.oracle.cie.wizard.gui.msgpanel;

/**
 * How serious a message of a wizard page is.
 */
public enum MessageType
{
    /**
     * Listed from most to least serious; ordinal() follows this order.
     */
    ERROR,
    WARNING,
    INFO
}
