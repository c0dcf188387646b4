/*
 * Checked exception whose message comes from a message key passed through
 * OPatchAutoHelper.getPublishedMessage with format parameters. It can carry a cause and a numeric
 * message ID, which defaults to 0.
 */
package com.oracle.glcm.patch.auto;

/**
 * Generic exception for the OPatchAuto tool
 *
 */
public class OPatchAutoException
extends Exception
{
   public OPatchAutoException()
   {
      super();
   }

   public OPatchAutoException(String message, Object...causeParams)
   {
      super(OPatchAutoHelper.getPublishedMessage(message, causeParams));
   }

   /**
    * Delegates to the varargs constructor with no parameters, so the message is still looked up.
    */
   public OPatchAutoException(String message, int messageID)
   {
      this(message);
      _messageID = messageID;
   }

   public OPatchAutoException(String message, Throwable cause, Object...causeParams)
   {
      super(OPatchAutoHelper.getPublishedMessage(message, causeParams), cause);
   }

   public OPatchAutoException(String message, int messageID, Throwable cause)
   {
      // Resolves to the (String, Throwable, Object...) constructor, so cause becomes the real
      // cause and is not used as a format parameter.
      this(message, cause);
      _messageID = messageID;
   }

   public OPatchAutoException(Throwable cause)
   {
      super(cause);
   }

   public int getMessageID()
   {
      return _messageID;
   }

   private int _messageID;
}
