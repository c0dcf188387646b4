/*
 * Static check that throws a RuntimeException at the first failed condition. The home path must
 * resolve to a directory, and it must be writable unless the run only reports. The skip-conflict
 * and force options must not both be set.
 */
package oracle.opatch.napplyhelper;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Checks, before any patch is read, that napply can run on the Oracle home with the given
 * options.
 */
public class EnvValidation
{
    private EnvValidation()
    {
    }

    public static void validate(String oracleHomePath)
    {
        OLogger.debug(new StringBuffer("EnvValidation::validate() on ").append(oracleHomePath));
        Path oh = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);
        if (!Files.isDirectory(oh))
            throw new RuntimeException("The Oracle Home " + oracleHomePath + " does not exist or is not a directory.");
        // A report run changes nothing, so a read-only home passes.
        if (!OPatchEnv.isReport() && !Files.isWritable(oh))
            throw new RuntimeException("The Oracle Home " + oracleHomePath + " is not writable.");
        if (OPatchEnv.isIgnoreConflict() && OPatchEnv.isForceConflict())
            throw new RuntimeException("Options -skip_conflict and -force cannot be used together.");
    }
}
