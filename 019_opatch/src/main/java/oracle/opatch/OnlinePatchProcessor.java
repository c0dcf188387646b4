/*
 * Sorts patch directories into hybrid online, online-only and old-style online patches by scanning
 * the names of their entries. Hybrid parts are recorded in a static map keyed by the absolute,
 * normalized patch path. handleOnlinePatch runs over the patch locations only when online mode is
 * set. It records hybrid patches as ONLINE through setHybridPatchPart, so isOnlinePart later
 * answers true for any spelling of that path that normalizes to the same key. For old-style
 * patches it rewrites the caller's array in place to point at their "online" subdirectory. The map
 * keeps its entries across calls until cleanHybridPatchMap empties it.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.NoSuchElementException;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/*
 ** This class handles all new online patches,
 ** a.k.a. hybrid patches
 */

public class OnlinePatchProcessor {

    /**
     * Keys are absolute, normalized path strings, so every lookup or insert must transform its
     * path the same way as isOnlinePart and setHybridPatchPart do.
     */
    private static HashMap<String,PatchObject.HybridPatchPart> hybridPatchMap = new HashMap<String,PatchObject.HybridPatchPart>();

    /**
     * Returns true only when the stored part is ONLINE; a path that is absent or mapped to any
     * other part gives false, and so does a path that cannot be resolved.
     */
    public static boolean isOnlinePart(String patchlocation)
    {
        boolean getOnlinePart = false;
        String canonicalPatchLoc = "";
        try{
            // Normalizing makes "p/./123" and "p/123" the same key once both are made absolute
            // against the working directory.
            canonicalPatchLoc = WrapperFactory.getNioServiceWrapper().getPath(patchlocation).toAbsolutePath().normalize().toString(); 
        }catch (Exception e){
             OLogger.printStackTrace(e);
             return getOnlinePart;
        }
        if (hybridPatchMap.get(canonicalPatchLoc) == PatchObject.HybridPatchPart.ONLINE) {
            getOnlinePart = true;
        }

        OLogger.debug("check if " + canonicalPatchLoc + " saved in hybrid online patch map: " + getOnlinePart);
        return getOnlinePart;
    }

    /**
     * A later call for the same normalized path replaces the earlier part; if resolving the path
     * fails, the error is logged and nothing is stored.
     */
    public static void setHybridPatchPart(String patchLocation, PatchObject.HybridPatchPart hybridPatchPart)
    {

        try{
            String canonicalPatchLoc = WrapperFactory.getNioServiceWrapper().getPath(patchLocation).toAbsolutePath().normalize().toString();
            OLogger.debug("Add patch " + canonicalPatchLoc + " to new online patch.");
            hybridPatchMap.put(canonicalPatchLoc, hybridPatchPart);
        }catch(Exception e){
             OLogger.printStackTrace(e);
        }

    }

    /**
     *
     * update the patchLocs array to process online patches:
     * hybrid online patches are recorded in the hybrid patch map,
     * old style online patches get their "online" subdirectory appended
     *
     */
     public static void handleOnlinePatch(String[] patchLocs)
     {
        OPatchSession.getVersion();
        String ohLoc = "";
        // A NoSuchElementException leaves ohLoc empty, and patchStorageLoc then stays empty as
        // well.
        try{
             ohLoc = OPatchEnv.getOracleHome();
        }catch(NoSuchElementException e){
            //ignores this
        }  
        String patchStorageLoc = "";
        if (!"".equals(ohLoc)) {
            patchStorageLoc = OPatchEnv.getPatchStorageDirectoryPath(ohLoc);
        }
       
        String patchloc;        

        // When online mode is off, every entry is skipped and the array comes back unchanged.
        for ( int i = 0; i < patchLocs.length; i++)
        {
            patchloc = patchLocs[i];
            /*
             * if not apply online
             */
            if (!OPatchEnv.isOnline())
                continue;

            boolean isNewOnline = false;
            boolean isOldOnline = false;

            // The hybrid check runs first, so a directory containing an etc_online entry never
            // gets "online" appended, even if it also has an "online" child.
            if (isHybridOnlinePatch(patchloc)) {
                try{
                    setHybridPatchPart(patchloc, PatchObject.HybridPatchPart.ONLINE);       
                }catch (Exception e){
                    OLogger.printStackTrace(e);
                }

                isNewOnline = true;
            } else {
                Path patch = WrapperFactory.getNioServiceWrapper().getPath(patchloc);
                /*
                 * only when patchloc is an existing directory
                 */
                if (Files.exists(patch) && Files.isDirectory(patch)) {

                    // A location whose own last name is "online" already points at the online part
                    // and is left as is.
                    if (patch.getFileName().toString().equals("online")) {
                        isOldOnline = true;
                        // patchloc is online location already
                    }
                    /*
                     * otherwise look for an "online" subdirectory
                     */
                    else
                    {
                        try
                        {
                            DirectoryStream<Path> stream = Files.newDirectoryStream(patch);
                            try {
                            for (Path ele: stream) {
                                if (ele.getFileName().toString().equals("online")) {
                                    // Writes into the caller's array, so "/p/123" becomes
                                    // "/p/123/online" using the platform separator; the break
                                    // stops at the first match.
                                    patchLocs[i] = patchLocs[i] + File.separator + "online";
                                    isOldOnline = true;
                                    break;
                                }
                            } } finally { if (stream != null) stream.close();}
                        }
                        catch (IOException e)
                        {
                            // If listing fails, the error goes only to the debug log and this
                            // entry keeps its original value.
                            OLogger.debug(e.getMessage());
                        }
                    }
                }
            }
        }

    }

    /*
     * A hybrid patch has an etc_online entry
     */

    protected static boolean isHybridOnlinePatch(String patchloc)
    {
        boolean has_etc_online = false;
        boolean has_files_online = false;

        Path patch = WrapperFactory.getNioServiceWrapper().getPath(patchloc);
        // for hybrid
        if ((Files.exists(patch)) && (Files.isDirectory(patch))) {
            try
            {
                DirectoryStream<Path> stream = Files.newDirectoryStream(patch);
                try {
                for (Path ele: stream) {
                    String entry = new String(ele.getFileName().toString());
                    // This is a substring match, so any entry whose name contains "etc_online"
                    // counts, not just an exact name.
                    if (-1 != entry.indexOf("etc_online"))
                        has_etc_online = true;
                    else if (-1 != entry.indexOf("files_online"))
                        has_files_online = true;
                } } finally{ if (stream != null ) stream.close();}
            }
            catch (IOException e)
            {
                OLogger.debug(e.getMessage());
            }
            // The result depends only on etc_online. It is still true if the listing threw after
            // that entry had been seen.
            if (!has_etc_online)
                return false;
            return true;
        }
        return false;
    }

    /*
     * An online only patch can ONLY has files_online, etc_online
     * The offline part doesn't exist
     */
    protected static boolean isOnlineOnlyPatch(String patchloc)
    {
        boolean isOnlineOnly = false;

        Path patch = WrapperFactory.getNioServiceWrapper().getPath(patchloc);
        // for hybrid
        if ((Files.exists(patch)) && (Files.isDirectory(patch))) {
            boolean has_etc_online = false;
            boolean has_files_online = false;
            boolean has_etc = false;
            boolean has_files = false;
            try
            {
                DirectoryStream<Path> stream = Files.newDirectoryStream(patch);
                try {
                for (Path ele: stream) {
                    String entry = new String(ele.getFileName().toString());
                    // The order of the else-if tests matters: "etc_online" contains "etc" and
                    // "files_online" contains "files". Testing the online names first keeps them
                    // from setting has_etc or has_files.
                    if (-1 != entry.indexOf("etc_online"))
                        has_etc_online = true;
                    else if (-1 != entry.indexOf("files_online"))
                        has_files_online = true;
                    else if (-1 != entry.indexOf("etc"))
                        has_etc = true;
                    else if (-1 != entry.indexOf("files"))
                        has_files = true;
                } } finally { if (stream != null ) stream.close();}
            }
            catch (IOException e)
            {
                OLogger.debug(e.getMessage());
            }
            // For example, entries etc_online and files_online give true; adding a plain "etc"
            // entry makes it false.
            if (has_etc_online && has_files_online && !has_etc && !has_files)
                isOnlineOnly = true;
        }

        return isOnlineOnly;
    }

    protected static boolean isOldOnlinePatch(String patchloc)
    {
        boolean isOldOnline = false;
        boolean has_online = false;
        boolean has_etc = false;
        boolean has_files = false;

        Path patch = WrapperFactory.getNioServiceWrapper().getPath(patchloc);
        if ((Files.exists(patch)) && (Files.isDirectory(patch))) {
            // Unlike the other checks, this one matches exact names. A directory that is itself
            // named "online" counts as having the online part.
            if (patch.getFileName().toString().equals("online"))
                has_online = true;
            try
            {
                DirectoryStream<Path> stream = Files.newDirectoryStream(patch);
               try {
                for (Path ele: stream) {
                    String entry = new String(ele.getFileName().toString());
                    if (entry.equals("online"))
                        has_online = true;
                    else if (entry.equals("etc"))
                        has_etc = true;
                    else if (entry.equals("files"))
                        has_files = true;
                } } finally { if (stream != null ) stream.close();}
            }
            catch (IOException e)
            {
                OLogger.debug(e.getMessage());
            }

        }
        // All three markers are needed. A directory that is missing, or not a directory, leaves
        // all three false and so returns false.
        if ( has_online && has_etc && has_files )
            isOldOnline = true;

        return isOldOnline;
    }

    public static void cleanHybridPatchMap()
    {
        hybridPatchMap.clear();
    }

    private static boolean isHybridOnlineSupported(String opatchVersion)
    {
        // The loop runs only for i = 0. A differing major number breaks with i = 0 and the majors
        // are compared. An equal major leaves i = 1, and the minors are compared instead.
        String[] version = opatchVersion.split("\\.");
        String[] versionRef = {"12", "2"};
        boolean bigger = false;
        int i = 0;
        for (i = 0; i < 1; i++)
        {
            if (!version[i].equals(versionRef[i]))
                break;
        }

        int result = Integer.valueOf(version[i]).compareTo(Integer.valueOf(versionRef[i]));
        if (result >= 0)
            bigger = true;

        return bigger;
    }

}
