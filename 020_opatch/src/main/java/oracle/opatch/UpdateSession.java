/*
 * Installs every patch found in the software library directory into the Oracle home, one at a
 * time, and then exits with a combined result. process fills opatchPatchList through
 * getSwLibraryPatches and sends console output to the home's log file. It then installs each entry
 * and, whether or not the install threw, clears the patch location, resets the OUSession base
 * directory and releases any inventory lock before the next patch. printMessageAndExit then checks
 * each collected patch against the IDs of the one-offs installed in the home and prints the final
 * code. opatchPatchList is the state these methods share, so it must be built before the install
 * loop or the result check runs.
 */
package oracle.opatch;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.LogManager;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.opatchcommon.opatchpatch.CompositePatch;
import oracle.opatch.opatchcommon.opatchpatch.CpuPatch;
import oracle.opatch.opatchcommon.opatchpatch.OPatchPatch;
import oracle.opatch.opatchcommon.opatchpatch.OneoffPatch;
import oracle.opatch.opatchcommon.opatchpatch.SystemPatch;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchsdk.OPatchPatchFactory;
import oracle.opatch.opatchsdk.patchrepresentation.InvalidPatchPackageException;
import oracle.opatch.opatchsdk.patchrepresentation.PatchType;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.wrappers.WrapperFactory;

public class UpdateSession extends OPatchSession implements Help {
    /**
     * Patches to install, in the order the directory stream listed them. getSwLibraryPatches
     * appends to this list rather than replacing it, and both the install loop and the final check
     * walk it.
     */
    private List<OPatchPatch> opatchPatchList = new ArrayList<OPatchPatch>();

    UpdateSession(String name, boolean readOnly) {
        super(name, readOnly);
    }

    /*
     * This function is called to start install the software library patch if there are any
     */
    @Override
    public void process(String oracleHomePath) {
        // Clear the log manager configuration
        LogManager.getLogManager().reset();
        // Get all the patches inside the software library
        opatchPatchList = getSwLibraryPatches(OPatchEnv.getSwLibraryDir());
        // An empty list is not an error here: the loop below does nothing, and if the installed
        // patch IDs can be read, printMessageAndExit finds no patch missing and reports success.
        if (opatchPatchList.isEmpty()) {
            System.out.println("There's no patch to be installed inside the software library directory.");
        } else {
            System.out.println("OPatch is installing the following patches:");
            System.out.println(getInputPatchInfo());
        }

        // Get the log file stream
        OutputStream fos = null;
        // The log file path comes from the Oracle home. If it can't be opened, fos stays null and
        // output keeps going to the console for the whole run.
        try {
            fos =
                    Files.newOutputStream(
                            WrapperFactory.getNioServiceWrapper().getPath(
                                    OPatchEnv.getLogFileNameAndLocation(OPatchEnv.getOracleHome())));
        } catch (NoSuchElementException e) {
            OLogger.debug(e.getMessage());
        } catch (IOException e) {
            OLogger.debug(e.getMessage());
        }

        for (OPatchPatch patch : opatchPatchList) {
            // Set the output stream to the log file stream
            if (fos != null) {
                // Output printed before this point, including the patch list above, reaches the
                // console. From the first patch on, System.out writes to the log file and stays
                // redirected for the rest of process, printMessageAndExit's messages included.
                System.setOut(new PrintStream(fos));
            }
            // Print the patch location
            System.out.println("\nPatch(es) to be processed: " + patch.getPatchLoc());

            try {
                // Set the log stream to log file stream
                patch.setLogFileStream(fos);
                // A failure here is not propagated. Each catch below runs the same per-patch reset
                // and moves on, so one bad patch does not stop the others, and its outcome only
                // shows later when printMessageAndExit finds it missing from the home.
                patch.install();
            } catch (Exception exp) {
                OPatchEnv.setPatchloc("");
                OUSession.resetPHBaseDir();
                // lock the oracle home and load the inventory, then release the lock
                try {
                    // If oracleHomePath is null or empty, getRWServices throws, the Throwable is
                    // swallowed and no release happens.
                    IIPMRWServices rwServices = UtilSession.getRWServices(oracleHomePath);
                    if (rwServices.isLocked() && oracleHomePath != null) {
                        rwServices.release();
                    }
                } catch (Throwable t) {
                    // do nothing
                }
                continue;
            } catch (Error err) {
                OPatchEnv.setPatchloc("");
                OUSession.resetPHBaseDir();
                // lock the oracle home and load the inventory, then release the lock
                try {
                    IIPMRWServices rwServices = UtilSession.getRWServices(oracleHomePath);
                    if (rwServices.isLocked() && oracleHomePath != null) {
                        rwServices.release();
                    }
                } catch (Throwable t) {
                    // do nothing
                }
                continue;
            } catch (Throwable t) {
                OPatchEnv.setPatchloc("");
                OUSession.resetPHBaseDir();
                // lock the oracle home and load the inventory, then release the lock
                try {
                    IIPMRWServices rwServices = UtilSession.getRWServices(oracleHomePath);
                    if (rwServices.isLocked() && oracleHomePath != null) {
                        rwServices.release();
                    }
                } catch (Throwable tt) {
                    // do nothing
                }
                continue;
            }

            // Same reset as in the catch blocks, run after a successful install so the next patch
            // starts with the home unlocked and with no patch location or base directory left over
            // from this one.
            OPatchEnv.setPatchloc("");
            OUSession.resetPHBaseDir();
            // lock the oracle home and load the inventory, then release the lock
            try {
                IIPMRWServices rwServices = UtilSession.getRWServices(oracleHomePath);
                if (rwServices.isLocked() && oracleHomePath != null) {
                    rwServices.release();
                }
            } catch (Throwable t) {
                // do nothing
            }
        }
        // Reached once every patch has been tried, whether it failed or not.
        printMessageAndExit();
    }

    /**
     * Check and get the final result of the installation
     * exp: ZOP-1000 or ZOP-1002
     */
    private void printMessageAndExit() {
        // Check if error occurs for Installed One off
        Set<String> installedPatchIDs = getInstalledPatchIDs();
        // A null set means reading the installed one-offs threw, so no patch can be checked and
        // the run ends with exit code 1.
        if (installedPatchIDs == null) {
            System.out.println("\nError occurred during software library update.");
            System.out.println("Please refer to the log files for details.");
            OPatch.exit(1);
        }

        boolean isAllPatchInHome = true;
        StringBuilder sb = new StringBuilder();
        // Each patch decides for itself whether it is in the home, given the installed IDs, and
        // the info of each one that isn't is joined into the ZOP-1002 line. Example: with three
        // patches of which one is missing, only that patch's info is appended and the exit code is
        // 1. With an empty list the flag stays true and the exit code is 0.
        for (OPatchPatch opatchPatch : opatchPatchList) {
            if (!opatchPatch.isPatchInHome(installedPatchIDs)) {
                isAllPatchInHome = false;
                sb.append(opatchPatch.getUnsuccessPatchInfo());
            }
        }

        if (isAllPatchInHome) {
            System.out.println("\nZOP-1000");
            OPatch.exit(0);
        } else {
            System.out.println("\nZOP-1002: " + sb.toString());
            OPatch.exit(1);
        }
    }

    /**
     * Get the list of OPatchPatch object from the specified software library directory
     * 
     * @param swLibraryDir Software Library Directory
     * @return a list of OPatchPatch
     */
    public List<OPatchPatch> getSwLibraryPatches(String swLibraryDir) {
        // Each readable subdirectory of the library is turned into at most one OPatchPatch, and
        // plain files and unreadable entries are ignored. A directory the factory recognises
        // becomes a composite, one-off or system patch according to its PatchType. One it doesn't
        // recognise is scanned one level down, and its singleton patches are grouped into a single
        // CpuPatch. A PatchPackageException or InvalidPatchPackageException skips only the entry
        // that raised it, while an IOException opening the library itself leaves the list as it
        // was.
        try {
            // List out the sub-directories of software library directory
            try (DirectoryStream<Path> swLibraryFiles =
                    Files.newDirectoryStream(WrapperFactory.getNioServiceWrapper().getPath(swLibraryDir))) {
                for (java.nio.file.Path f : swLibraryFiles) {
                    try {
                    if (Files.isDirectory(f) && Files.isReadable(f)) {
                        // Construct the OPatchPatch object by patch variant
                        PatchVariant pv = OPatchPatchFactory.getPatchInstance(f.toAbsolutePath().toString());
                        if (pv == null) {
                            // Not a patch itself: collect the singleton patches inside it
                            List<PatchVariant> subPatchVariants = null;
                            try {
                                subPatchVariants = getValidSingletonVariant(Files.newDirectoryStream(f));
                                // A directory with no singleton patch below it adds nothing.
                                // Example: a directory holding two singleton patch subdirectories
                                // and one unrecognised one yields a CpuPatch with two variants and
                                // two unit IDs.
                                if (subPatchVariants.size() > 0) {
                                    OPatchPatch cpuPatch = new CpuPatch();
                                    cpuPatch.setPatchVariants(subPatchVariants);
                                    cpuPatch.setPatchLoc(f.toAbsolutePath().toString());
                                    for (PatchVariant spv : subPatchVariants) {
                                        cpuPatch.addPatchUnitId(spv.getPatchID());
                                    }
                                    // The CpuPatch has no ID of its own; it is known by its
                                    // location and its unit IDs.
                                    cpuPatch.setPatchId(null);
                                    opatchPatchList.add(cpuPatch);
                                }
                            } catch (IOException ioe) {
                                OLogger.debug(ioe.getMessage());
                            }

                            // An IOException while opening the subdirectory drops only this
                            // directory. The continue skips the type switch, which needs a
                            // non-null variant.
                            continue;
                        }

                        OPatchPatch opatchPatch;
                        PatchType pt = pv.getPatchType();
                        switch (pt) {
                            case COMPOSITE:
                                opatchPatch = new CompositePatch();
                                opatchPatch.setPatchVariants(Arrays.asList(pv));
                                opatchPatch.addPatchUnitId(pv.getPatchID());
                                break;

                            case SINGLETON:
                                opatchPatch = new OneoffPatch();
                                opatchPatch.setPatchVariants(Arrays.asList(pv));
                                opatchPatch.addPatchUnitId(pv.getPatchID());
                                break;

                            // A system patch's own variant is not stored. Its variants are the
                            // singleton patches directly under its directory, and each is also
                            // added as a unit ID. If that directory can't be listed, the
                            // SystemPatch is still added, without variants or unit IDs.
                            case ENGSYSTEM:
                                opatchPatch = new SystemPatch();
                                List<PatchVariant> subPatchVariants = null;
                                try {
                                    subPatchVariants = getValidSingletonVariant(Files.newDirectoryStream(f));
                                    for (PatchVariant spv : subPatchVariants) {
                                        opatchPatch.addPatchUnitId(spv.getPatchID());
                                    }
                                    opatchPatch.setPatchVariants(subPatchVariants);
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                                break;

                            default:
                                opatchPatch = null;
                        }

                        // Unlike the CpuPatch case, these types take the recognised variant's
                        // patch ID.
                        opatchPatch.setPatchLoc(f.toAbsolutePath().toString());
                        opatchPatch.setPatchId(pv.getPatchID());
                        opatchPatchList.add(opatchPatch);
                    }
                    } catch (PatchPackageException ppe) {
                        OLogger.debug(ppe.getMessage());
                    } catch (InvalidPatchPackageException ippe) {
                        OLogger.debug(ippe.getMessage());
                    }
                }
            }
        } catch (IOException ioe) {
            OLogger.debug(ioe.getMessage());
        }
        return opatchPatchList;
    }

    /**
     * Returns the variants of the entries directly under the given directory that the factory
     * reads as SINGLETON. Entries it rejects, or reads as another type, are skipped without
     * logging.
     */
    private List<PatchVariant> getValidSingletonVariant(DirectoryStream<Path> systemSubDirs) {
        List<PatchVariant> res = new ArrayList<PatchVariant>();
        for (Path subDir : systemSubDirs) {
            try {
                PatchVariant subPv = OPatchPatchFactory.getPatchInstance(subDir.toAbsolutePath().toString());
                if (subPv != null && subPv.getPatchType() == PatchType.SINGLETON) {
                    res.add(subPv);
                }
            } catch (PatchPackageException ppe) {
            } catch (InvalidPatchPackageException ippe) {
            }
        }

        return res;
    }

    /**
     * Joins each patch's own description, in list order, for the header printed before
     * installation.
     */
    private String getInputPatchInfo() {
        StringBuilder sb = new StringBuilder();
        for (OPatchPatch opatchPatch : opatchPatchList) {
            sb.append(opatchPatch.getPatchInfo());
        }
        return sb.toString();
    }

    private Set<String> getInstalledPatchIDs() {
        OneOffEntry[] oneOffs = null;
        try {
            oneOffs = PrereqAPI.getInstalledOneOff(OPatchEnv.getOracleHome());
        } catch (Throwable e) {
            // Any Throwable while reading the installed one-offs becomes null, which
            // printMessageAndExit treats as a failed update rather than as an empty home.
            return null;
        }

        // Only the IDs are kept, and an ID listed twice appears once.
        Set<String> res = new HashSet<String>();
        for (OneOffEntry oneoff : oneOffs) {
            res.add(oneoff.getID());
        }
        return res;
    }
}
