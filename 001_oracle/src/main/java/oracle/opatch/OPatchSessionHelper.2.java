package oracle.opatch;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;

public class OPatchSessionHelper {

    /**
     * Keeps the highest version per filename over snowball copy actions that carry a file version,
     * from installed and inactive patches alike. Deletes are not applied here, so order does not
     * matter, and on a tie the first version seen stays.
     */
    public static Map<String, String> getAllCopyFileVer(IIPMReadServices readServices) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVerWODelete "
                                             + "given Inventory");
        OLogger.debug(buff);
      
        OneOffEntry[] totalOneOffs = null;
        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs = readServices.getInactivePatches();
        totalOneOffs = new OneOffEntry[
                        ((installedOneOffs == null) ? (0) : installedOneOffs.length) 
                        + ((inactiveOneOffs == null) ? (0) : inactiveOneOffs.length)];
        // interimLength ends equal to the installed count, so inactive patches go right after
        // them. A null array from either call counts as empty.
        int interimLength = 0;
        for( int i = 0; installedOneOffs != null && i < installedOneOffs.length; i++) {

            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }
        for(int i = 0; inactiveOneOffs != null && i < inactiveOneOffs.length; i++) {

            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }
		
        
        Map<String, String> copyFileMap = new HashMap<String, String>();
        for( int i = 0; totalOneOffs != null && i < totalOneOffs.length; i++) {

        	OneOffEntry myOneOff = totalOneOffs[i];
            PatchAction[] paList = myOneOff.getPatchActions();
            for( int j = 0; paList != null && j < paList.length; j++) {

                PatchAction paIndiv = paList[j];

                if (paIndiv instanceof CopyAction) {

                    CopyAction act = (CopyAction)paIndiv;
                    String file = act.getFilename();
                    String value = act.getFileVersion();

                    if (act.isSnowBallCopyAction() && act.isHasFileVersion()) {
                        if (copyFileMap.containsKey(file)) {
                            String presentValue = (String) copyFileMap.get(file);
                            int retVal = isGreaterDecimal(presentValue, value);
                            if(retVal == 0 || retVal == 1) {
                                continue;
                            }
                        }
                        copyFileMap.put(file, value);
                    }
                }
            }
        }

        return copyFileMap;
    }
    
    
    /**
     * Inactive patches are merged with installed ones, so their copies and deletes count the same.
     */
    public static HashMap getCopyFileVer(IIPMReadServices readServices) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVer "
                                             + "given Inventory");
        OLogger.debug(buff);
      
        OneOffEntry[] totalOneOffs = null;
        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs = readServices.getInactivePatches();
        totalOneOffs = new OneOffEntry[
                        ((installedOneOffs == null) ? (0) : installedOneOffs.length) 
                        + ((inactiveOneOffs == null) ? (0) : inactiveOneOffs.length)];
        int interimLength = 0;
        for( int i = 0; installedOneOffs != null && i < installedOneOffs.length; i++) {

            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }
        for(int i = 0; inactiveOneOffs != null && i < inactiveOneOffs.length; i++) {

            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }
        
        // Oldest applied patches first, so later ones take precedence
        Arrays.sort(totalOneOffs, new Comparator<OneOffEntry>() {

            // Every entry needs an applied date, since after and before are called on it. Entries
            // with equal dates keep their merged order, because Arrays.sort on objects is stable.
            @Override public int compare(OneOffEntry o1, OneOffEntry o2) {
                if(o1.getAppliedDate().after(o2.getAppliedDate()))
                    return 1;
                else if(o1.getAppliedDate().before(o2.getAppliedDate()))
                    return -1;
                else
                    return 0;
            }
        });


        buff = new StringBuffer("Constructing HashTable of all installed Snowball Copy Actions "
                + "filenames with their versions...");
        OLogger.debug(buff);
        
        return getCopyFileVer(totalOneOffs);
    }


    /**
     * Walks each oneoff's ordered actions in array order and returns filename to version for
     * snowball copies still in effect. The same map is also handed to DeleteAction.setCopyFileVer.
     * Order matters for deletes: a delete removes what earlier copies recorded, and a later copy
     * can record the file again at any version.
     */
    public static HashMap getCopyFileVer(OneOffEntry[] oneoffs) {

    	 StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVer "
                 + "given oneoffs");
    	 OLogger.debug(buff);

         HashMap copyFileMap = new HashMap();

         buff = new StringBuffer("Constructing HashTable of all incoming Snowball Copy Actions "
                 + "Filenames with their versions...");
         OLogger.debug(buff);
         for( int i = 0; oneoffs != null && i < oneoffs.length; i++) {

        	 OneOffEntry myOneOff = oneoffs[i];
             List<OrderedPatchAction> paList = myOneOff.getOrderedActions();
             for( int j = 0; paList != null && j < paList.size(); j++) {

                 PatchAction paIndiv = paList.get(j);

                 if (paIndiv instanceof CopyAction) {

                     CopyAction act = (CopyAction)paIndiv;
                     String file = act.getFilename();
                     String value = act.getFileVersion();

                     if (!act.isSnowBallCopyAction() || 
                          !act.isHasFileVersion()) continue;
                    
                     // A copy replaces a recorded version only when it is strictly higher, so with
                     // equal versions the first one stays.
                     if (copyFileMap.containsKey(file)) {
                         String presentValue = (String) copyFileMap.get(file);
                         int retVal = isGreaterDecimal(presentValue, value);
                         if(retVal == 0 || retVal == 1) {
                             buff = new StringBuffer("Copy Action "+act.toString()+" version is "
                                                     + "already greater --> "+ presentValue+".");
                             buff.append("\nWe will no replace with this version " + 
                                         value + ".");
                             OLogger.debug(buff);
                             continue;
                         } else {
                             buff = new StringBuffer("Replace this copy action's "
                                                    + act.toString()
                                                    + " with this version"
                                                    + value);
                             OLogger.debug(buff);
                         }
                     }  
                     copyFileMap.put(file,value);
                     buff = new StringBuffer("Updated KEY(filename of this copyAction) " + file
                                            + " with the version " + value + "...");
                     OLogger.debug(buff);
                 }
                 if (paIndiv instanceof DeleteAction) {

                     DeleteAction act = (DeleteAction)paIndiv;
                     String file = act.getFileName();
                     String value = act.getFileVersion();

                     if (act.isSnowBallDeleteAction()) {
                         // A delete without a file version gets "lemax.version", which skips both
                         // comparisons below and always removes the recorded entry.
                         if(!act.isHasFileVersion()) {
                             value = "lemax.version";
                         } 

                         if (copyFileMap.containsKey(file)) {
                             String presentValue = (String) copyFileMap.get(file);
                             
                             // A value starting with "le" is a bound. The two letters are
                             // stripped, and the recorded entry is removed only if its version is
                             // strictly lower, so "le2.0" removes "1.9" but keeps "2.0".
                             if(value.startsWith("le")) {
                                 if(value.equals("lemax.version")) {
                                     
                                 } else {
                                     String updateValue = value.substring(2);
                                     int retVal = isGreaterDecimal(presentValue,updateValue);
                                     if(retVal == -1) {
                                     } else {
                                         buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                 + "version is less than --> "+ presentValue+".");
                                         buff.append("\nWe will not delete this version " + value 
                                                     + ".");
                                         OLogger.debug(buff);
                                         continue; 
                                     }
                                 }
                             } else {
                                 // Any other delete version must equal the recorded one under
                                 // isGreaterDecimal, so "1.5" removes "1.50" but not "1.6".
                                 int retVal = isGreaterDecimal(presentValue, value);
                                 if (retVal == 0) {
                                     
                                 } else {
                                     buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                             + "version is not equal to --> "
                                                             + presentValue + ".");
                                     buff.append("\nWe will skip this version " + value + ".");
                                     OLogger.debug(buff);
                                     continue;
                                 }
                             }                             
                         }
                         // A delete for a file with no recorded copy changes nothing.
                         if (copyFileMap.containsKey(file)) {
                            copyFileMap.remove(file);
                            buff = new StringBuffer("Remove this copy action's "
                                                     + act.toString()
                                                     + " with this version"
                                                     + value);
                            OLogger.debug(buff);
                         }
                     }
                 }
             }
         }
         DeleteAction.setCopyFileVer(copyFileMap);
         return copyFileMap;
    }
    
    /**
     * Builds both the copy map and the delete map. The caller's oneoffs array is sorted in place
     * by relative patch location first, so it must not be null. Processing order, which decides
     * what deletes remove, then does not depend on input order. Only actions from
     * getSnowballOrderedActions of each included component are read.
     */
    public static FVData getCopyFileVerForPi(OneOffEntry[] oneoffs) {
        
        final Comparator<OneOffEntry> oneoffComparator = new Comparator<OneOffEntry>() {
            
            @Override
            public int compare(OneOffEntry o1, OneOffEntry o2) {
                return o1.getRelativePatchLocation().compareTo(o2.getRelativePatchLocation());
            }
        };
        
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVer "
                + "given incoming oneoffs");
        OLogger.debug(buff);
        
        Arrays.sort(oneoffs, oneoffComparator);
        FVData data = new FVData();
        Map<String, String> copyFileMap = new HashMap<String, String>();
        // Maps a path to the delete versions kept for it: the "le" prefix stays on bounds, and an
        // unversioned delete is stored as "lemax.version".
        Map<String, List<String>> deleteFileMap = new HashMap<String, List<String>>();
        
        buff = new StringBuffer("Constructing HashTable of all incoming Snowball Copy and Delete Actions "
                + "Filenames with their versions...");
        OLogger.debug(buff);
        for( int i = 0; oneoffs != null && i < oneoffs.length; i++) {
        
            OneOffEntry myOneOff = oneoffs[i];
            
                    
            List<PatchComponent> pCompList = myOneOff.getIncludedPatchComponents();
            Iterator<PatchComponent> iter = pCompList.iterator();
            while (iter.hasNext()) {
                PatchComponent pComp = iter.next();
                List< OrderedPatchAction > paList = pComp.getSnowballOrderedActions();
                for( int j = 0; paList != null && j < paList.size(); j++) {
            
                    PatchAction paIndiv = paList.get(j);
            
                    if (paIndiv instanceof CopyAction) {
            
                        CopyAction act = (CopyAction)paIndiv;
                        String file = act.getFilename();
                        String value = act.getFileVersion();
            
                        if (!act.isSnowBallCopyAction() || !act.isHasFileVersion()) continue;
                       
                        if (copyFileMap.containsKey(file)) {
                            String presentValue = copyFileMap.get(file);
                            int retVal = isGreaterDecimal(presentValue, value);
                            if(retVal == 0 || retVal == 1) {
                                buff = new StringBuffer("Copy Action "+act.toString()+" version is "
                                                        + "already greater --> "+ presentValue+".");
                                buff.append("\nWe will no replace with this version " + value + ".");
                                OLogger.debug(buff);
                                continue;
                            } else {
                                buff = new StringBuffer("Replace this copy action's "
                                                       + act.toString()
                                                       + " with this version"
                                                       + value);
                                OLogger.debug(buff);
                            }
                        }  
                        copyFileMap.put(file, value);
                        buff = new StringBuffer("Updated KEY(filename of this copyAction) " + file
                                               + " with the version " + value + "...");
                        OLogger.debug(buff);
                    }
                    if (paIndiv instanceof DeleteAction) {
            
                        DeleteAction act = (DeleteAction)paIndiv;
                        String file = act.getFileName();
                        String value = act.getFileVersion();
                        
                        if(act.isSnowBallDeleteAction()) {
                            String presentValueInCopy = copyFileMap.get(file);
                            // Collecting into a separate map lets the removal loops below walk
                            // this map while removing from copyFileMap.
                            Map<String, String> presentValueInCopies = new HashMap<String, String>();
                           
                            if (presentValueInCopy != null) {
                                presentValueInCopies.put(file, presentValueInCopy);
                            }
                            
                            // A directory delete also covers every copied file beneath it
                            if (act.getIsDir()) {
                                // The separator makes a delete of "lib" match "lib" + separator +
                                // "a" but not a sibling such as "libx".
                                String preFix = file + File.separator;
                                Set<String> allFileSet = copyFileMap.keySet();
                                Iterator<String> iterAll = allFileSet.iterator();
                                while(iterAll.hasNext()) {
                                    String possibleFile = iterAll.next();
                                    if (possibleFile.startsWith(preFix)) {
                                        presentValueInCopies.put(possibleFile, copyFileMap.get(possibleFile));
                                    }
                                }
                            }
                            
                            List<String> presentValueInDeleteList = deleteFileMap.get(file);
                            boolean isPut = true;
                            
                            
                            
                            // Versioned deletes are merged with earlier deletes on the same path
                            // and trim the matching copies. Unversioned ones remove every gathered
                            // copy.
                            if (act.isHasFileVersion()) {
                                if(value.startsWith("le")) {
                                    String updateValue = value.substring(2);
                                    // An earlier "le" bound lower than this one is dropped from
                                    // the list as superseded. An equal or higher one keeps this
                                    // delete out of the list. An earlier exact version strictly
                                    // below this bound is dropped as covered.
                                    if(presentValueInDeleteList != null) {
                                        Iterator<String> iterPresentInDelete = 
                                                presentValueInDeleteList.iterator();
                                        while(iterPresentInDelete.hasNext()) {
                                            String presentValueInDelete = 
                                                    iterPresentInDelete.next(); 
                                            if(presentValueInDelete.startsWith("le")) {
                                                String updatePresentValueInDelete = 
                                                        presentValueInDelete.substring(2);
                                                int retVal = 
                                                        isGreaterDecimal(updatePresentValueInDelete, 
                                                                         updateValue);
                                                if(retVal == -1) {
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is higher than --> "
                                                            + presentValueInDelete + ".");
                                                    buff.append("\nWe will remove the version "+
                                                                presentValueInDelete
                                                                + " in the delete map.");
                                                    OLogger.debug(buff);
                                                    iterPresentInDelete.remove();
                                                } else {
                                                    isPut = false;
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is lower than --> "
                                                            + presentValueInDelete + ".");
                                                    buff.append("\nWe will ignore this version " + value + ".");
                                                    OLogger.debug(buff);
                                                }   
                                            } else {
                                                int retVal = 
                                                        isGreaterDecimal(presentValueInDelete, 
                                                                         updateValue);
                                                if (retVal == -1) {
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is higher version than --> "
                                                            + presentValueInDelete + ".");
                                                    buff.append("\nWe will remove the version "
                                                                + presentValueInDelete
                                                                + " in delete file map.");
                                                    OLogger.debug(buff);
                                                    iterPresentInDelete.remove();
                                                }
                                            }                                        
                                        }
                                    }
                                    // Copies strictly below the bound are removed: with "le3.0",
                                    // "2.9" goes and "3.0" stays.
                                    Iterator<Map.Entry<String, String>> iterCopies =
                                            presentValueInCopies.entrySet().iterator();
                                    while (iterCopies.hasNext()) {
                                        Map.Entry<String, String> entry = iterCopies.next();
                                        String copyFile = entry.getKey();
                                        String copyVer = entry.getValue();
                                        int retVal = 
                                                isGreaterDecimal(copyVer, updateValue);
                                        if (retVal == -1) {
                                            buff = new StringBuffer("Delete Action " 
                                                                    + act.toString() +" "
                                                                    + "version is higher than --> " 
                                                                    + copyVer 
                                                                    + " in the copy file map."
                                                                    );
                                            buff.append("\nWe will remove the version "
                                                        + copyVer + " from copy file map.");
                                            OLogger.debug(buff);
                                            copyFileMap.remove(copyFile);
                                        }
                                    }
                                } else {
                                    // An exact version stays out of the list when an earlier "le"
                                    // bound is strictly above it or the same exact version is
                                    // already listed. A bound equal to it does not block it.
                                    if(presentValueInDeleteList != null) {
                                        Iterator<String> iterPresentInDelete = 
                                                presentValueInDeleteList.iterator();
                                        while(iterPresentInDelete.hasNext()) {
                                            String presentValueInDelete = 
                                                    iterPresentInDelete.next(); 
                                            if(presentValueInDelete.startsWith("le")) {
                                                String updatePresentValueInDelete = 
                                                        presentValueInDelete.substring(2);
                                                int retVal = 
                                                        isGreaterDecimal(updatePresentValueInDelete, 
                                                                         value);
                                                if(retVal == -1) {
                                                } else if (retVal == 1) {
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is lower than --> "
                                                            + presentValueInDelete + " in the "
                                                                                      + "delete "
                                                                                      + "file map."
                                                            );
                                                    buff.append("\nWe will ignore this version "+
                                                                presentValueInDelete+ " in the delete "+
                                                                "file map.");
                                                    OLogger.debug(buff);
                                                    isPut = false;
                                                }
                                            } else {
                                                int retVal = isGreaterDecimal(presentValueInDelete, value);
                                                if (retVal == 0) {
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is equal to --> "
                                                            + presentValueInDelete + " in the "
                                                                                      + "delete "
                                                                                      + "file map."
                                                            );
                                                    buff.append("\nWe will ignore this version " + value
                                                                + ".");
                                                    OLogger.debug(buff);
                                                    isPut = false;
                                                }
                                            }
                                        }
                                    }
                                    // Only copies whose version equals this one are removed.
                                    Iterator<Map.Entry<String, String>> iterCopies =
                                            presentValueInCopies.entrySet().iterator();
                                    while (iterCopies.hasNext()) {
                                        Map.Entry<String, String> entry = iterCopies.next();
                                        String copyFile = entry.getKey();
                                        String copyVer = entry.getValue();
                                        int retVal = 
                                                isGreaterDecimal(copyVer, value);
                                        if (retVal == 0) {
                                            buff = 
                                                new StringBuffer("Delete Action " + 
                                                                 act.toString() + " " 
                                                                 + "version is equal to --> " +
                                                                 copyVer +"."
                                                );
                                            buff.append("\nWe will remove this version "
                                                        + copyVer+" from copy file map.");
                                            OLogger.debug(buff);
                                            copyFileMap.remove(copyFile);
                                        }
                                    }
                                }
                                // isPut stays true unless a comparison above found this delete
                                // already covered.
                                if(isPut) {
                                    
                                    List<String> deleteVerList =  deleteFileMap.get(file);
                                    if (deleteVerList == null) {
                                        deleteVerList = new ArrayList<String>();   
                                        deleteVerList.add(value);
                                        deleteFileMap.put(file, deleteVerList);
                                    } else {
                                        deleteVerList.add(value);
                                    }
                                    
                                    buff = new StringBuffer("Updated KEY(filename of this deleteAction) " 
                                                            + act.toString() + " with this version"
                                                            + value);
                                    OLogger.debug(buff);
                                }
                            } else {
                                // Without a version, every gathered copy is removed whatever its
                                // version, including every copy below a directory.
                                Iterator<Map.Entry<String, String>> iterCopies =
                                        presentValueInCopies.entrySet().iterator();
                                    while (iterCopies.hasNext()) {
                                        Map.Entry<String, String> entry = iterCopies.next();
                                        String copyFile = entry.getKey();
                                        String copyVer = entry.getValue();
                                        buff = new StringBuffer("Delete Action " + act.toString()
                                                                + " version is higher than(or has no "
                                                                + "file version) --> "
                                                                + copyVer+" in the copy file map.");
                                        buff.append("\nWe will remove the version "+ copyVer + 
                                                    " from copy file map.");
                                        OLogger.debug(buff);
                                        copyFileMap.remove(copyFile);
                                    }
                                
                                List<String> deleteVerList =  deleteFileMap.get(file);
                                if (deleteVerList == null) {
                                    deleteVerList = new ArrayList<String>();   
                                    deleteVerList.add("lemax.version");
                                    deleteFileMap.put(file, deleteVerList);
                                } else {
                                    // The list collapses to the single "lemax.version" entry, and
                                    // a list that already holds it is left unchanged.
                                    if(!deleteVerList.contains("lemax.version")) {
                                        deleteVerList.clear();
                                        deleteVerList.add("lemax.version");
                                    }
                                }
                                
                                buff = new StringBuffer("Updated KEY(filename of this deleteAction) " 
                                                        + act.toString() + " with this version"
                                                       + value);
                                OLogger.debug(buff);
                            }
                        }
                    }
                }
            }
        }
        data.setCopyMap(copyFileMap);
        data.setDeleteMap(deleteFileMap);
        return data;
    }
    /**
     * Returns the SHA-1 digest of the UTF-8 bytes of s as 40 uppercase hex characters. If the
     * digest cannot be made, the stack trace is printed and "" is returned. Java platforms must
     * support both SHA-1 and UTF-8.
     */
    public static String encryptString(String s) {

        String sha1 = "";

        try {
        
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(s.getBytes("UTF-8"));
            sha1 = bytesToHex(crypt.digest());

        } catch(NoSuchAlgorithmException e) {
        
            e.printStackTrace();

        } catch(UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return sha1;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static String bytesToHex(byte[] bytes) {

        // Each byte becomes two characters, high nibble first, so byte 0x3C gives "3C".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
    
            // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 gives "FF".
            // Without it, v >>> 4 on a negative int would index far past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Sorting the triplet IDs before joining makes the hash independent of the array's order. The
     * IDs are joined with no separator, and the array must not be null.
     */
    public static String getHashCode(OneOffEntry[] oneoffs) {

        String[] ids = new String[oneoffs.length];
        for(int i = 0; i < oneoffs.length; i++) {

            OneOffEntry oneoff = oneoffs[i];
            ids[i] =  oneoff.getTripletID();
        }
        Arrays.sort(ids);

        StringBuffer idList = new StringBuffer();
        for(int i = 0; i < ids.length; i++) {

            idList.append(ids[i]);
        }

        return encryptString(idList.toString());
    }

    /**
     * The pair holds the home's checksum first and the hash of the oneoffs second.
     */
    public static IndexPair getHashCodes(String oracleHomePath, OneOffEntry[] oneoffs) 
                                   throws IOException {

        String pohHash = "";
        String piHash = "";
        piHash = OPatchSessionHelper.getHashCode(oneoffs);

        String compsXML = IPMUtil.getCompsXMLLocation(oracleHomePath);
        try {

            pohHash = OPatchSessionHelper.computeChecksum(compsXML);

        } catch (IOException e) {

            // A checksum failure leaves as an unchecked exception rather than the declared
            // IOException, keeping the cause and the original stack trace.
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
        IndexPair hash = new IndexPair(pohHash, piHash);

        return hash;
    }

    public static String getOhHash(String oracleHomePath) throws IOException {

        String pohHash = "";
        String compsXML = IPMUtil.getCompsXMLLocation(oracleHomePath);
        try {

            pohHash = OPatchSessionHelper.computeChecksum(compsXML);
        } catch (IOException e) {

            // As above, the IOException is rethrown unchecked with its cause and stack trace.
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }

        return pohHash;
    }

    // Returns 1 if the first version is greater, -1 if it is smaller, 0 if both are equal
    public static int isGreaterDecimal(String firstDecimal, String secondDecimal) {

        // Null and blank values count as the lowest version, and two values that differ only in
        // surrounding spaces are equal.
        if(firstDecimal == null) firstDecimal = "";
        if(secondDecimal == null) secondDecimal = "";

        if(firstDecimal.trim().equals(secondDecimal.trim())) return 0;
        if(firstDecimal.trim().equals("")) return -1;
        if(secondDecimal.trim().equals("")) return 1;

        String firstNo = firstDecimal;
        String secondNo = secondDecimal;
        String firstIntPart = "";
        String firstDecimalPart = "";
        String secondIntPart = "";
        String secondDecimalPart = "";

        // Each non-empty value needs a dot, because elements 0 and 1 of the split are both read.
        // Only the first two dot-separated fields are compared, so "2.1.9" compares as "2.1".
        String[] firstNoParts = firstNo.split("\\.");
        String[] secondNoParts = secondNo.split("\\.");
        firstIntPart = firstNoParts[0];
        firstDecimalPart = firstNoParts[1];
        secondIntPart = secondNoParts[0];
        secondDecimalPart = secondNoParts[1]; 

        
        int firstIntLength = firstIntPart.length();
        int secondIntLength = secondIntPart.length();
        // The integer parts are padded with getExtraZeroes on the left and the decimal parts on
        // the right, so digits line up by place. "9.5" against "10.25" compares "09" with "10" and
        // returns -1. "1.5" against "1.25" compares "50" with "25" and returns 1.
        String zeroStr = getExtraZeroes(Math.abs(firstIntLength - secondIntLength));
        if (firstIntLength > secondIntLength) {
            secondIntPart = zeroStr + secondIntPart;
        } else if (firstIntLength < secondIntLength) {
            firstIntPart = zeroStr + firstIntPart;
        }
        
        int firstDecimalLength = firstDecimalPart.length(); 
        int secondDecimalLength = secondDecimalPart.length(); 
        zeroStr = getExtraZeroes(Math.abs(firstDecimalLength - secondDecimalLength));
        if (firstDecimalLength > secondDecimalLength) {
            secondDecimalPart += zeroStr;
        } else if (firstDecimalLength < secondDecimalLength) {
            firstDecimalPart += zeroStr;
        }
        
        // This loop indexes the second integer part by the first part's length, so both parts must
        // be the same length after padding.
        for(int i = 0; i < firstIntPart.length(); i++) {
            char x = firstIntPart.charAt(i); 
            char y = secondIntPart.charAt(i);
            int xInt = x - '0';
            int yInt = y - '0';
            if (xInt > yInt) {
                return 1; 
            } else if (xInt < yInt){
                return -1;
            } 
        }
        
        // Decimal digits are compared only when the integer parts tie, and trailing zeroes do not
        // count, so "1.50" equals "1.5".
        for(int i = 0; i < firstDecimalPart.length(); i++) {
            
            char x = firstDecimalPart.charAt(i); 
            char y = secondDecimalPart.charAt(i);
            int xDecimal = x - '0';
            int yDecimal = y - '0';
            if (xDecimal > yDecimal) {
                return 1; 
            } else if (xDecimal < yDecimal){
                return -1;
            } 
        }
        
        return 0;
    }
}
