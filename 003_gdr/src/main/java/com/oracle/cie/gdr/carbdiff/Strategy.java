package com.oracle.cie.gdr.carbdiff;

/**
 * How a patch replaces a file of a component archive, as the action of the file says.
 */
public enum Strategy
{
   /** The file is copied over the one in the home. */
   REPLACE("replace"),
   /** The file may be in use, so it is replaced by a script run when it is free. */
   REPLACE_IN_USE("replaceInUse");

   private final String _action;

   Strategy(String action)
   {
      _action = action;
   }

   /**
    * The strategy of the action (letter case ignored); none for no or an unknown action.
    */
   public static Strategy getStrategy(String action)
   {
      // Compares ignoring case, so "REPLACEINUSE" matches. A null or unknown action matches
      // nothing and returns null, so callers must handle null.
      for (Strategy strategy : values())
      {
         if (strategy._action.equalsIgnoreCase(action))
         {
            return strategy;
         }
      }
      return null;
   }

   public boolean isReplacementInUse()
   {
      return this == REPLACE_IN_USE;
   }
}
