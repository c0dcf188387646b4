package oracle.opatch;

import java.io.File;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs SQL against a database instance of the home with its sqlplus ("sqlplus -S /nolog"); the
 * connect, the statements and the credentials go through standard input, so no password shows on
 * a command line.
 */
public class SQLUtilities
{
    /**
     * The connect line, the statements and a closing exit all go to standard input. An empty user
     * gives "connect / as sysdba", with no password. A null password becomes "".
     */
    private static SystemCall.ExecReturn runSqlplus(String oracleHomePath, String user,
                                                    String passwd, String sid, String statements)
    {
        String[] cmd = new String[] {
            oracleHomePath + File.separator + "bin" + File.separator + "sqlplus", "-S", "/nolog" };
        String[] envp = null;
        // ORACLE_SID is set only for a non-empty sid; otherwise envp stays null.
        if (sid != null && !sid.equals(""))
            envp = new String[] { "ORACLE_SID=" + sid };
        StringBuffer in = new StringBuffer("connect ");
        if (user == null || user.equals(""))
            in.append("/");
        else
            in.append(user).append("/").append(passwd == null ? "" : passwd);
        // The statements start on their own line after the connect. The final "exit" ends the
        // sqlplus session once they have run.
        in.append(" as sysdba\n").append(statements).append("\nexit\n");
        // Only the SID is logged, never the input that holds the password.
        OLogger.debug(new StringBuffer("SQLUtilities: running sqlplus on instance \"" + sid + "\""));
        return SystemCall.runtimeExec(cmd, envp, null, in.toString(), false);
    }

    public static SystemCall.ExecReturn runSqlScript(String oracleHomePath, String sqlFilePath,
                                                     String user, String passwd, String sid)
    {
        // sqlplus runs the file named after "@" as a script.
        return runSqlplus(oracleHomePath, user, passwd, sid, "@" + sqlFilePath);
    }

    /**
     * An instance that is already running (ORA-01081) counts as started.
     */
    public static boolean startupDB(String oracleHomePath, boolean migrate, String user,
                                    String passwd, String sid)
    {
        SystemCall.ExecReturn ret = runSqlplus(oracleHomePath, user, passwd, sid,
                                               migrate ? "startup migrate" : "startup");
        // Only the normal output is searched, and only its first ORA line counts. So an output
        // whose first error is "ORA-01081..." is a success even if later lines carry other errors.
        String ora = detectOraError(ret.getNormalMessage());
        return ret.isOK() && (ora.equals("") || ora.startsWith("ORA-01081"));
    }

    /**
     * Shuts down, immediate, every instance of the session that runs on this node.
     */
    public static void shutdownAllDB(String oracleHomePath)
    {
        String[] sids = OPatchEnv.getDBSIDs();
        String[] users = OPatchEnv.getDBUsers();
        String[] passwds = OPatchEnv.getDBPasswds();
        String[] nodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();
        for (int i = 0; i < sids.length; i++)
        {
            // A node entry that is missing or empty counts as this node. users and passwds must be
            // at least as long as sids.
            if (i < nodes.length && nodes[i] != null && !nodes[i].equals("")
                && !nodes[i].equals(localNode))
                continue;
            SystemCall.ExecReturn ret = runSqlplus(oracleHomePath, users[i], passwds[i], sids[i],
                                                   "shutdown immediate");
            // A failed shutdown is only logged, and the loop goes on to the next instance.
            if (!ret.isOK())
                OLogger.printlnOnLog("Shutdown of instance \"" + sids[i] + "\" failed: "
                                     + ret.getErrorMessage());
        }
    }

    /**
     * Shows the free shared pool memory of the instance, which an online patch is loaded into,
     * next to the size of the patch file.
     */
    public static SystemCall.ExecReturn runMemoryReqs(String oracleHomePath, String pchFilePath,
                                                      String user, String passwd, String sid)
    {
        String sql = "select 'Free shared pool memory: ' || bytes from v$sgastat "
            + "where pool = 'shared pool' and name = 'free memory';\n"
            + "prompt Size of " + pchFilePath + ": " + new File(pchFilePath).length() + " bytes";
        return runSqlplus(oracleHomePath, user, passwd, sid, sql);
    }

    /**
     * @return the first output line that carries an "ORA-nnnnn" error, or "" when there is none
     */
    public static String detectOraError(String output)
    {
        if (output != null)
        {
            // The result runs from "ORA-" to the end of the line, trimmed. For example, "ERROR:
            // ORA-01034: x  " gives "ORA-01034: x". A null output gives "".
            for (String line : output.split("\n"))
            {
                int i = line.indexOf("ORA-");
                if (i >= 0)
                    return line.substring(i).trim();
            }
        }
        return "";
    }
}
