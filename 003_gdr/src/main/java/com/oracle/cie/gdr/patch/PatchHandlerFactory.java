/*
 * Builds a new PatchHandlerImpl on every call, either from a home path or from a Home object. For
 * the path form, an IOException or DataHandlerException raised while loading the home becomes a
 * GdrException that names the path.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Makes the patch handler of a home.
 */
public class PatchHandlerFactory
{
   public static InternalPatchHandler getPatchHandler(Path home) throws GdrException
   {
      try
      {
         return new PatchHandlerImpl(home);
      }
      catch (IOException | DataHandlerException e)
      {
         throw new GdrException("Unable to load home " + home, e);
      }
   }

   public static InternalPatchHandler getInternalPatchHandler(Home home) throws GdrException
   {
      return new PatchHandlerImpl(home);
   }
}
