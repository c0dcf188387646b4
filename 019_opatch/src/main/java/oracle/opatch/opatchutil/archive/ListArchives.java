/*
 * Prints, for each patch in the Oracle home's archive mapping file, every archived zip with its
 * archive timestamp, and marks the ones that were unarchived or are missing. PatchArchiver first
 * checks that the mapping file exists and then parses it. A home with no mapping file counts as
 * success, and a mapping file that cannot be parsed counts as failure.
 */
package oracle.opatch.opatchutil.archive;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.archive.jaxb.FileMetaData;
import oracle.opatch.opatchutil.archive.jaxb.PatchArchive;
import oracle.opatch.opatchutil.archive.jaxb.PatchArchives;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Lists the archived patch storage directories recorded in the patch archive mapping file.
 */
public class ListArchives
{
    /**
     * False when the mapping file cannot be read or an archive it lists is missing.
     */
    public boolean lsArchives(String oracleHomePath)
    {
        PatchArchiver archiver = new PatchArchiver();
        if (!archiver.isPatchArchiveMappingFilePresent(oracleHomePath))
        {
            OLogger.println("There are no archived patches in the Oracle Home " + oracleHomePath + ".");
            return true;
        }
        PatchArchives archives = archiver.readPatchArchiveMappingFile(oracleHomePath);
        if (archives == null)
        {
            OLogger.println("OPatch cannot read the patch archive mapping file of " + oracleHomePath + ".");
            return false;
        }
        // ok stays true only if every listed zip exists on disk; unarchived entries are marked but
        // do not change it.
        boolean ok = true;
        StringBuffer buff = new StringBuffer();
        for (PatchArchive archive : archives.getPatchArchive())
        {
            buff.append("Patch ").append(archive.getPatchId()).append(":\n");
            for (FileMetaData fmd : archive.getFileMetadata())
            {
                // The zip path is built from the entry's secondary patch storage directory and its
                // file name, and is then checked on disk below.
                Path zip = WrapperFactory.getNioServiceWrapper().getPath(fmd.getSecondaryPatchstoragePath(), fmd.getName());
                buff.append("   ").append(zip).append("  archived ").append(fmd.getArchivedTimestamp());
                if (fmd.isUnarchived())
                    buff.append("  (unarchived)");
                if (!Files.exists(zip))
                {
                    buff.append("  MISSING");
                    ok = false;
                }
                buff.append("\n");
            }
        }
        // The whole listing is built first and printed in one call after the loop, so missing
        // entries appear inline with the rest rather than as separate messages.
        OLogger.println(buff.toString());
        return ok;
    }
}
