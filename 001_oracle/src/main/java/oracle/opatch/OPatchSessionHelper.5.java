package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.xml.transform.Transformer;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.wrappers.WrapperFactory;

/**
 *
 * This is opatch session helper.
 */

public class OPatchSessionHelper
{
    /**
     * Returns a string for Patch IDs that are rolled back but still patched to instances*/

     protected static String getInstancesPatchedForRolledBackPatches(String oracleHomePath,
                                                                   ArrayList installedIDs)
    {
        StringBuffer buff = new StringBuffer("");
        // A missing or unreadable online properties file, or one without PATCH_ID, yields an empty
        // string rather than an error.
        Properties p = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
        if (p == null)
        {
            return "";
        }
        String onlineIDs = p.getProperty("PATCH_ID");
        if (onlineIDs == null || onlineIDs.equals(""))
        {
            return "";
        }
        ArrayList onlineIdList = new ArrayList();
        // split drops trailing empty strings, so "101,102," yields two IDs.
        String[] onlinePatches = onlineIDs.split(",");
        for (int i =0; i < onlinePatches.length; i++)
        {
            onlineIdList.add(onlinePatches[i]);
        }

        ArrayList notInstalledOnlineIDs = new ArrayList();
        // removeAll changes onlineIdList itself, and notInstalledOnlineIDs is only another
        // reference to it. Matching is exact string equality, so IDs with spaces around the commas
        // will not match installed IDs.
        onlineIdList.removeAll(installedIDs);
        notInstalledOnlineIDs = onlineIdList;

        String id;
        for (int i = 0; notInstalledOnlineIDs != null && i < notInstalledOnlineIDs.size(); i++)
        {
            id = (String)notInstalledOnlineIDs.get(i);
            String sidInfo = OPatchSessionHelper.getInstancesPatched(oracleHomePath, id, false, "");
            if (sidInfo == null || sidInfo.equals(""))
            {
                continue;
            }
            buff.append("\n" + "   " + "Patch ID" + " : " + id);
            buff.append("\n" +"   " +  "Instances:");
            buff.append("\n" +"     " + sidInfo);
            buff.append("\n");
        }
        StringBuffer tag = new StringBuffer("");
        // The heading is added only when at least one rolled back patch reported instances;
        // otherwise the result is an empty string.
        if (!buff.toString().equals(""))
        {
            tag.append("\nList of Instances patched for the following rolled back online patch(es):");
        }
        tag.append(buff);
        return tag.toString();
    }
    /**
     * Read a text file and returns its content in string format without any modifications.
     * This method reads text file with all kind of EOL characters in the line. It reads
     * CRLF or LFCR or LF independent of the EOL character used in the file.
     * @param fileName - name of the file to read.
     * @return The content of the text file in string format.
     * @throws RuntimeException in case of any failure
     *
     */
     public static String readTextFile(String fileName) throws RuntimeException{
        StringBuffer buff = new StringBuffer();

        BufferedReader readFile = null;
        try{
            // FileReader decodes with the platform default charset, and line endings are kept
            // exactly as read.
            readFile = new BufferedReader(new FileReader(fileName));
        }catch(Exception e){
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            // The wrapper reuses the cause's stack trace, so the log points at the failing I/O
            // call rather than this method.
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }

        char[] charArray = new char[1024];
        int numChars = 0;

        try{
            // read returns -1 at end of file. A blocking read into a non-empty buffer never
            // returns 0, so the loop always progresses.
            while((numChars = readFile.read(charArray)) > -1){
                buff.append(String.valueOf(charArray, 0, numChars));
            }
        }catch(IOException e){
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }finally{
            try{
                if(readFile != null){
                    readFile.close();
                }
            }catch(IOException e){
                // A failure while closing is only logged, and the content already read is still
                // returned.
                OLogger.printStackTrace(e);
            }
        }

        return buff.toString();
    }

    /**
     * Returns the ptlpatch tool location from the OPatch properties.
     *
     * @return <code>String</code> ptlpatch tool location
     * @throws Exception If the location cannot be read
     */

    public static String getPtlToolLocation() throws Exception {

        OPatchProperty prop = new OPatchProperty();
        String ptlToolLoc = "";
        try {
            // Any exception from reading the property reaches the caller unchanged.
            ptlToolLoc = prop.getPtlpatchCommand();
        } catch (Exception e) {
            throw e;
        }
        return ptlToolLoc;

    }

    /**
     * Reads the sql properties file of the given patch.
     */
    public static Properties getSqlPropertyFromFile(String oracleHomePath,
                                                    String cookedPatchID)
    {
        String sqlPropertyFilePath =
            OPatchEnv.getSqlPropertyFilePath(oracleHomePath,
                                             cookedPatchID);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        if ( !Files.exists(f) || !Files.isReadable(f))
        {
            // Callers get null for a missing or unreadable file as well as for a load failure, and
            // must check for it.
            return (Properties)null;
        }
        Properties p = new Properties();
        try
        {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            p.load(fin);
            fin.close();
            return p;
        }catch(Exception e)
        {
            OLogger.printStackTrace(e);
        }
        return (Properties)null;
    }
    /**
     * Reads the online patch properties file.
     */
    public static Properties getOnlinePropertyFromFile(String oracleHomePath)
    {
        String onlinePropertyFilePath =
            OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        if ( !Files.exists(f) || !Files.isReadable(f))
        {
            return (Properties)null;
        }
        Properties p = new Properties();
        try
        {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            p.load(fin);
            fin.close();
            return p;
        }catch(Exception e)
        {
            OLogger.printStackTrace(e);
        }
        return (Properties)null;
    }

    /**
     * Same as getOnlinePropertyFromFile, but for a location the caller supplies.
     */
    public static Properties getOnlinePropertyFromSpecifiedFileObj(Path f, String filePath)
    {
        // Existence is checked on f but content is read from filePath, so both must name the same
        // file.
        if ( !Files.exists(f) || !Files.isReadable(f))
        {
            return (Properties)null;
        }
        Properties p = new Properties();
        try
        {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(filePath));
            p.load(fin);
            fin.close();
            return p;
        }catch(Exception e)
        {
            OLogger.printStackTrace(e);
        }
        return (Properties)null;

    }

    public static void setOnlinePropertyToFile(String oracleHomePath,
                                               Properties p, String nodeName)
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::setOnlinePropertyToFile()");
        OLogger.debug(buff);
        String onlinePropertyFilePath =
            OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        // Only an existing file is rewritten; this never creates the online properties file.
        if (!Files.exists(f))
        {
            return;
        }

        try
        {
            // newOutputStream truncates the file, so its whole content becomes p and keys absent
            // from p are lost.
            OutputStream fout =
                    Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            p.store(fout, null);
            fout.close();
        }catch (Exception e)
        {
            // Write failures are reported as warning OUI-67124 and not thrown, so callers carry on
            // as if the file were saved.
            OLogger.printStackTrace(e);
            buff = new StringBuffer("Unable to commit changes to the online patch properties file ");
            buff.append("for the node \"" + nodeName + "\"");
            buff.append("\nThe online patch properties file is located at \"" +
                        onlinePropertyFilePath + "\"");
            buff.append("\nPlease see log file for details.");
            OLogger.warn("OUI-67124", new Object[] {buff.toString()});
        }
    }

    public static void setOnlinePropertyToFile(String oracleHomePath,
                                               String nodeName, String patchID) throws RuntimeException
    {
        Properties newOnlineProp = new Properties();
        StringBuffer buff = new StringBuffer();
        Properties oldOnlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
        // Here a missing or unreadable file is an error, since the new SIDs are merged with those
        // already stored.
        if (oldOnlineProp == null)
        {
            throw new RuntimeException("Unable to setup the online properties file for the " +
                                   "node \"" + nodeName + "\"");
        }

        String patchIDs = oldOnlineProp.getProperty("PATCH_ID");

        String[] sidArray = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        StringBuffer sidValue = new StringBuffer();

        int sidCount = 0;
        // dbNodes is read at the same index as sidArray, so it must have at least as many entries.
        // A SID matches when its node is nodeName, or when its node is blank and nodeName is the
        // local node.
        for (sidCount = 0; sidCount < sidArray.length; sidCount++)
        {
            String localNode = OPatchEnv.getLocalNode();
            if (dbNodes[sidCount].equals(nodeName))
            {
                sidValue.append(sidArray[sidCount]);
                sidValue.append(",");
            }
            else if (dbNodes[sidCount].equals("") && nodeName.equals(localNode))
            {
                sidValue.append(sidArray[sidCount]);
                sidValue.append(",");
            }
        }
        // Drops the trailing separator, e.g. "db1,db2," becomes "db1,db2".
        if (sidValue.toString().endsWith(","))
        {
            String temp = sidValue.toString().substring(0, sidValue.toString().length() -1);
            sidValue = new StringBuffer(temp);
        }
        String sidKey = "";
        buff = new StringBuffer(patchID);
        buff.append("_ONLINE_SID");
        sidKey = buff.toString();
        String oldSids = oldOnlineProp.getProperty(sidKey.toString());
        if (oldSids == null)
        {
            oldSids = "";
        }
        // SIDs found for this node come first and previously recorded ones follow, e.g. new "db2"
        // and old "db1" gives "db2,db1". Existing entries are not compared against the new ones.
        if (!oldSids.equals(""))
        {
            sidValue.append(",");
            sidValue.append(oldSids);
        }
        // newOnlineProp is the same object that was loaded, so the PATCH_ID and SID updates below
        // change it in place, and the store writes every other key back unchanged.
        newOnlineProp = oldOnlineProp;
        // An empty or "unknown" PATCH_ID is replaced by this patch ID alone rather than appended
        // to.
        if (patchIDs != null && !patchIDs.equals("") && !patchIDs.equals("unknown"))
        {
            String existingIDs = patchIDs;
            buff = new StringBuffer(existingIDs);

                String pattern1 = "," + patchID + ",";
                String pattern2 = "," + patchID;
                String pattern3 = patchID + ",";
                String pattern4 = patchID;
                boolean addPatchID = true;

                // With several IDs, the patch counts as present if it appears between commas,
                // after the last comma or before the first one. With a single ID, any occurrence
                // counts. Example: PATCH_ID "11,22" with patchID "33" becomes "11,22,33", while
                // patchID "22" leaves it as is.
                if (existingIDs.indexOf(",") != -1)
                {
                    addPatchID = ((existingIDs.indexOf(pattern1) == -1) &&
                                   (existingIDs.indexOf(pattern2) == -1) &&
                                   (existingIDs.indexOf(pattern3) == -1));

                }
                else
                {
                    addPatchID =  (existingIDs.indexOf(pattern4) == -1);
                }
                if (addPatchID)
                {
                    buff.append(",");
                    buff.append(patchID);
                }

            newOnlineProp.setProperty("PATCH_ID",
                                      buff.toString());
        }
        else
        {
            newOnlineProp.setProperty("PATCH_ID",
                                      patchID);
        }
        newOnlineProp.setProperty(sidKey, sidValue.toString());

        String onlinePropertyFilePath =
            OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        if (!Files.exists(f))
        {
            return;
        }

        try
        {
            OutputStream fout =
                    Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            newOnlineProp.store(fout, null);
            fout.close();
        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
            buff = new StringBuffer("Unable to commit changes to the online patch properties file ");
            buff.append("for the node \"" + nodeName + "\"");
            buff.append("\nThe online patch properties file is located at \"" +
                        onlinePropertyFilePath + "\"");
            buff.append("\nPlease see log file for details.");
            OLogger.warn("OUI-67124", new Object[] {buff.toString()});
        }
    }


    public static void removeOnlineRollbackSids(Properties oldOnlineProp,
                                                PatchObject[] po,
                                                String nodeName,
                                                String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer();

        int i = 0;
        for (i = 0; po != null && i < po.length; i++)
        {
            // Non-online patches are skipped. A null property set is logged once per patch and
            // nothing is written.
            if (!po[i].isOnlinePatch() || oldOnlineProp == null)
            {
                if (oldOnlineProp == null)
                {
                    buff = new StringBuffer("Got online patch property as NULL for the node " + nodeName);
                    OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                }
                continue;
            }
            StringBuffer sidKey = new StringBuffer(po[i].getPatchID());
            sidKey.append("_ONLINE_SID");
            String sidValues = oldOnlineProp.getProperty(sidKey.toString());
            if (sidValues == null || sidValues.equals(""))
            {
                buff = new StringBuffer("Not able to remove SIDs from online patch properties file ");
                buff.append("for node " + nodeName);
                OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                continue;
            }
            ArrayList appliedSet = new ArrayList();
            StringTokenizer strTok = new StringTokenizer(sidValues, ",");
            while (strTok.hasMoreTokens())
            {
                String temp = strTok.nextToken();
                appliedSet.add(temp);
            }
            ArrayList rollbackSet = new ArrayList();
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();
            for (int j =0; dbSids != null && j < dbSids.length; j++)
            {
                // Same node matching as when SIDs were added: the exact node name, or a blank node
                // when nodeName is the local node. Null node entries are ignored.
                if (dbNodes[j] != null)
                {
                    if (dbNodes[j].equals(nodeName))
                    {
                        rollbackSet.add(dbSids[j]);
                    }
                    else if (dbNodes[j].equals("") && localNode.equals(nodeName))
                    {
                        rollbackSet.add(dbSids[j]);
                    }
                }
            }
            // No SID belongs to this node, so the stored list and the file stay unchanged.
            if (rollbackSet.size() == 0)
            {
                continue;
            }
            // removeAll drops every occurrence, e.g. "db1,db2,db3" minus db2 leaves "db1,db3".
            appliedSet.removeAll(rollbackSet);
            StringBuffer newSids = new StringBuffer("");
            for (int j = 0; j < appliedSet.size(); j++)
            {
                newSids.append((String)appliedSet.get(j));
                if (j != appliedSet.size() -1)
                {
                    newSids.append(",");
                }
            }
            // The caller's property object is updated and the file rewritten once for each online
            // patch processed.
            oldOnlineProp.setProperty(sidKey.toString(), newSids.toString());
            OPatchSessionHelper.setOnlinePropertyToFile(oracleHomePath, oldOnlineProp, nodeName);
        }
    }

    public static void setSqlPropertyToFile(Properties p, String oracleHomePath, String cookedPatchID)
    {
        String sqlPropertyFilePath =
            OPatchEnv.getSqlPropertyFilePath(oracleHomePath,
                                             cookedPatchID);
        Properties presentProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        String sid = "";
        if (presentProp != null)
        {
            sid = presentProp.getProperty("SID");
        }
        // The stored SID list is kept unless the new properties set RUNSQL to "true" (any case). A
        // missing or other RUNSQL value keeps the old SIDs, and p itself is modified.
        if (sid != null && !sid.equals(""))
        {
            String futureRunSql = p.getProperty("RUNSQL");
            boolean isFutureRunSql = Boolean.valueOf(futureRunSql).booleanValue();
            if (!isFutureRunSql)
            {
                p.setProperty("SID", sid);
            }
        }
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        // The file is only rewritten if it already exists.
        if (!Files.exists(f))
        {
            return;
        }
        try
        {
            OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            p.store(fout, null);
            fout.close();
        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
        }
    }

    public static void removeSidFromSqlPropertyFile(String oracleHomePath, String cookedPatchID)
    {
        Properties presentProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        String sid = "";
        if (presentProp != null)
        {
            sid = presentProp.getProperty("SID");
        }
        else
        {
            return;
        }
        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();
        ArrayList rollbackSet = new ArrayList();
        for (int j =0; dbSids != null && j < dbSids.length; j++)
        {
            // There is no node parameter here: SIDs on the local node or with a blank node are
            // removed.
            if (dbNodes[j].equals(localNode) || dbNodes[j].equals(""))
            {
                rollbackSet.add(dbSids[j]);
            }
        }
        ArrayList appliedSet = new ArrayList();
        if (sid != null && !sid.equals(""))
        {
            StringTokenizer strTok = new StringTokenizer(sid, ",");
            while (strTok.hasMoreTokens())
            {
                String temp = strTok.nextToken();
                appliedSet.add(temp);
            }
        }
        // Nothing to remove for this node, so the file is left untouched.
        if (rollbackSet.size() == 0)
        {
            return;
        }
        appliedSet.removeAll(rollbackSet);
        StringBuffer newSids = new StringBuffer("");
        for (int j = 0; j < appliedSet.size(); j++)
        {
            newSids.append((String)appliedSet.get(j));
            if (j != appliedSet.size() -1)
            {
                newSids.append(",");
            }
        }
        // If every SID is removed, SID is stored as an empty string rather than dropped.
        presentProp.setProperty("SID", newSids.toString());
        String sqlPropertyFilePath =
            OPatchEnv.getSqlPropertyFilePath(oracleHomePath,
                                             cookedPatchID);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        if (!Files.exists(f))
        {
            return;
        }
        try
        {
            OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            presentProp.store(fout, null);
            fout.close();
        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
        }
    }

    /**
    *Executes sql script on all configured sid
    */

    public static void runSqlScript(String sqlFilePath, boolean sqlMigrate) throws RuntimeException
    {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::runSqlScript()");
        OLogger.debug(buff);
        // Returns without error when sql execution is off or the system-write rule says not to
        // continue.
        if (!OPatchEnv.isRunSql())
        {
            return;
        }
        if (!Rules.SystemWrite_continue())
        {
            return;
        }

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbUsers = OPatchEnv.getDBUsers();
        String[] dbPasswds = OPatchEnv.getDBPasswds();
        String[] dbNodes = OPatchEnv.getDBNodes();
        // Asking for sql execution without any SIDs is an error, even on a node that would run
        // nothing.
        if ((dbSids == null) || (dbSids.length < 1))
        {
            RuntimeException re = new RuntimeException( "Custom sql script execution : Database SIDs are not provided.");
            throw re;
        }
        String localNode = OPatchEnv.getLocalNode();

        for (int sidIter = 0; sidIter < dbSids.length; sidIter++)
        {
            // Only instances on this node, or with no node recorded, are handled. dbUsers,
            // dbPasswds and dbNodes are indexed in parallel with dbSids.
            if ((dbNodes[sidIter] == null) || dbNodes[sidIter].equals("") ||
                                             dbNodes[sidIter].equals(localNode))
            {
                SystemCall.ExecReturn ret = null;
                String oracleHomePath = OPatchEnv.getOracleHome();
                try
                {
                    if (!SQLUtilities.startupDB(oracleHomePath,
                                           OPatchEnv.isSqlMigrate(),
                                           dbUsers[sidIter],
                                           dbPasswds[sidIter],
                                           dbSids[sidIter]))
                    {
                        RuntimeException re = new RuntimeException("Unable to startup the DB \"" +
                                                  dbSids[sidIter] + "\"");
                        throw re;
                    }
                    ret = SQLUtilities.runSqlScript(oracleHomePath,
                                                    sqlFilePath,
                                                    dbUsers[sidIter],
                                                    dbPasswds[sidIter],
                                                    dbSids[sidIter]);
                }
                catch (Exception e)
                {
                    // Any failure, including the startup failure thrown just above, stops the
                    // loop, and instances processed earlier keep the script's effects.
                    buff = new StringBuffer(e.getMessage());
                    OLogger.debug(buff);
                    buff.append("\n");
                    buff.append("Failed to execute the sql script \"" +
                            sqlFilePath + "\" on db instance \"" +
                            dbSids[sidIter] + "\"");
                    RuntimeException rt = new RuntimeException(buff.toString(), e);
                    rt.setStackTrace(e.getStackTrace());
                    throw rt;
                }
            }
        }
    }

    /**
    * Register default encoding name in  the transformer object
    */

     public static  void setFileEncodingValue(Transformer trans, String inFilePath)
    {
        // A null transformer is ignored.
        if(trans == null)
        {
            return;
        }
        //Retrieve Machine Encode Value
        String defaultEncodingName = System.getProperty("file.encoding");
        // Without a file.encoding value, the transformer keeps its own default output encoding.
        if(defaultEncodingName == null || defaultEncodingName.equals(""))
        {
            OLogger.printlnOnLog(OLogger.INFO,"Failed to get Encoding Value from machine before writing " + inFilePath);
            return;
        }
        else
        {
            OLogger.printlnOnLog(OLogger.INFO,"Registered Encoding value is : "+ defaultEncodingName + " for the file " +inFilePath);
            trans.setOutputProperty("encoding",defaultEncodingName);
        }
    }

     /**
      * Performs pre check to check patch is applicable for the Home or not.
      *
      * @param oracleHomePath
      * @param patchObject
      * @throws PrereqFailedException, If the result of prereq check has failed
      */

     public static void performPatchApplicableProductPrereq(String oracleHomePath,PatchObject patchObject)
         throws PrereqFailedException {
         OLogger.log(OLogger.FINE,"Running Prerequisite check \"CheckApplicableProduct\"..."+
             "\n");
           PrereqResult resObj = PrereqAPI.checkApplicableProduct(oracleHomePath,
                                                                  patchObject);
         OLogger.debug(new StringBuffer("OPatch checks if the patch is applicable on this home product type"));
         // Both a failed and a not-executed check abort the operation; any other status lets it
         // proceed.
         if (resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
             StringBuffer buff =
                 new StringBuffer("Prerequisite check \"CheckApplicableProduct\" failed." +
                                  "\n");

             buff.append(resObj.toString());
             buff.append("\n");
             throw new PrereqFailedException(buff.toString());
         } else if (resObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
             StringBuffer buff =
                 new StringBuffer("Prerequisite check \"CheckApplicableProduct\" " +
                                  "could not be executed." +
                                  "\n");
             buff.append(resObj.toString());
             buff.append("\n");
             throw new PrereqFailedException(buff.toString());
         }

     }

     public static void cleanupPatchStorage(String oracleHomePath,
                                               String cookedPatchID)
    {
        // Only the "scratch" and "backup" subdirectories under the patch storage directory are
        // removed, each only if present. The storage directory itself stays.
        StringBuffer backup = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                                               cookedPatchID));
        backup.append(File.separator);
        StringBuffer scratch = new StringBuffer(backup.toString());
        scratch.append("scratch");
        backup.append("backup");
        Path f = WrapperFactory.getNioServiceWrapper().getPath(scratch.toString());
        boolean debug = true;

        if (Files.exists(f))
        {
            SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, f, debug);
        }
        f = WrapperFactory.getNioServiceWrapper().getPath(backup.toString());
        if (Files.exists(f))
        {
            SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, f, debug);
        }
    }

    public static void releaseInventory(IIPMRWServices rwServices)
    {
        // An unlocked home is left alone. Any Throwable from release, including Errors, is
        // rethrown as a RuntimeException carrying the original stack trace.
        if (rwServices.isLocked())
        {
            try
            {
                StringBuilder dBuff = new StringBuilder("N-Apply: release() the home");
                OLogger.debug(dBuff.toString());
                rwServices.release();
            }
            catch (Throwable t)
            {
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
        }
    }

}
