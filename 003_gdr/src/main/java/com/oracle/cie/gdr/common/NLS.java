package com.oracle.cie.gdr.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the installer libraries, from the bundle com.oracle.cie.gdr.common.Messages.
 * Published messages are numbered and shown as "GDR-id: text" with their arguments ({0} ...).
 */
public class NLS
{
   private static final String BUNDLE = "com.oracle.cie.gdr.common.Messages";

   public static String getString(String key)
   {
      try
      {
         // The bundle is looked up on every call with the default locale.
         return ResourceBundle.getBundle(BUNDLE).getString(key);
      }
      catch (MissingResourceException e)
      {
         // A missing key or bundle returns the key itself, so a lookup never throws for missing
         // texts.
         return key;
      }
   }

   public static String getPublishedMessage(String messageId, Object... args)
   {
      return "GDR-" + messageId + ": " + MessageFormat.format(getString(messageId), args);
   }
}
