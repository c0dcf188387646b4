package com.oracle.cie.gdr.orchestration;

/**
 * Thrown when an install action fails.
 */
public class InstallActionException extends Exception
{
   /**
    * Checked, so callers of an executor must handle a failed install.
    */
   public InstallActionException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
