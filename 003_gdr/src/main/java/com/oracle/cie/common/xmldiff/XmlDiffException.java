package com.oracle.cie.common.xmldiff;

/**
 * Thrown when xml diffs conflict or cannot be applied.
 */
public class XmlDiffException extends Exception
{
    /**
     * Also used for conflicts found while merging, before anything is applied.
     */
    public XmlDiffException(String message)
    {
        super(message);
    }

    public XmlDiffException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
