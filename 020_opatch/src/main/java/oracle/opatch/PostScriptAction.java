/*
 * Runs a patch's post-install script as an external process, passing OPatch context to it through
 * environment variables. The String constructor only checks that the script exists and is not a
 * directory. setScriptArguments() stores the options, operation and patch ID, and the no-arg
 * process() forwards them to process(String, String, String). That method builds the command line,
 * environment and working directory, then either reports the command in report mode or runs it via
 * SystemCall and returns its exit code. toString() rereads the script file to show its text.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class PostScriptAction extends PatchAction implements Serializable, Cloneable {

    private static final long serialVersionUID = -6062411376228703990L;

    /**
     * True until the constructor finds a usable script file; process() clears noOp only when this
     * is false.
     */
    private boolean realEmptyAction = true;

    private String postScriptFile = null;

    /**
     * Options passed to the script by the no-arg process(); set only by setScriptArguments().
     */
    private String preOptions;

    private String topLevelOperation;

    private String topLevelPatchID;

    public PostScriptAction() { }

    public void makeNoOp(){
        noOp = true;
    }

    public boolean isRealEmpty() {
       return realEmptyAction;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    public PostScriptAction(final String postScriptLoc) {
        super(-1);
        // When the model code for the Oracle home is 2, the action becomes a no-op and
        // postScriptFile stays null.
        if (PatchingModel.returnModelCode(OPatchEnv.getOracleHome()) == 2)
        {
            noOp = true;
            return;
        }
        try {
        	postScriptFile = postScriptLoc;
        	 Path postScriptPath = WrapperFactory.getNioServiceWrapper().getPath(postScriptFile)  ;
            // A missing path or a directory makes the action a no-op, and realEmptyAction stays
            // true.
            if (!Files.exists(postScriptPath) || Files.isDirectory(postScriptPath)) {
                noOp = true;
            } else {
                realEmptyAction = false;
                noOp = false;
            }
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            OLogger.debug(new StringBuffer("PostScriptAction::PostScriptAction(): IOException, set to no-op"));
            noOp = true;
        }
    }

    public int process(String postOptions, String topLevelOperation, String topLevelPatchID) {
        // Read before the no-op check but used only later: false means the command is reported
        // instead of run.
        final boolean cont = Rules.SystemWrite_continue();

        // A no-op returns 0 even in report mode, before any command is built.
        if (noOp) {
            OLogger.debug(new StringBuffer(
                    "PostScriptAction::process() is a no-op"));
            return 0;
        }

        StringBuffer ts = new StringBuffer("Start the Apply postScript at ");
        OLogger.logTime(ts);

        StringBuffer tmpB = new StringBuffer(
                "Executing post script file: ");
        tmpB.append(postScriptFile.toString());
        OLogger.debug(tmpB);
        SystemCall.ExecReturn ret = null;

        // On Windows the whole command line sits in one element, including the options, so the
        // split into arguments is left to SystemCall.
        String[] systemCommand = new String[1];

		try {
			if (OPatchEnv.isWindows()) {
				// Example: script D:\p\post.bat with options "-apply 1" gives the single string
				// cmd /C "D:\p\post.bat" -apply 1.
				systemCommand[0] = "cmd /C \""
						+ WrapperFactory.getNioServiceWrapper()
								.getPath(postScriptFile).toAbsolutePath()
								.normalize().toString() + "\" " + postOptions;
			} else {
				// The path is passed as one argument of its own, so a path containing spaces is
				// not split; the options are split on whitespace.
				String[] opts = postOptions.trim().isEmpty() ? new String[0]
						: postOptions.trim().split("\\s+");
				// Example: options " -apply  12345 " are trimmed and split into -apply and 12345,
				// giving sh, the absolute script path, -apply, 12345. Blank options add nothing
				// after the path.
				systemCommand = new String[2 + opts.length];
				systemCommand[0] = "sh";
				systemCommand[1] = WrapperFactory.getNioServiceWrapper()
								.getPath(postScriptFile).toAbsolutePath()
								.normalize().toString();
				System.arraycopy(opts, 0, systemCommand, 2, opts.length);
			}
		} catch (Exception e) {
			// A failure here is logged, and execution continues with whatever systemCommand holds
			// at that point, such as the initial one-element array.
			OLogger.error("OUI-67034",
					new Object[] { "getCanonicalPath", e.getMessage() });
		}
        // The script runs from its own directory, taken from the path as given rather than from
        // its absolute form.
        final String runDir =
                WrapperFactory.getNioServiceWrapper().getPath(postScriptFile).getParent()
                        .toString();

        String[] envp = null;

        // The operation and patch ID each add their variable only when non-null, so envp holds two
        // to four entries, and ORACLE_HOME and PATH (from the OPatch.PATH system property) are
        // always present. Example: op apply with ID 12345 gives OPATCH_OPERATION=apply,
        // OPATCH_PATCHID=12345, ORACLE_HOME and PATH.
        if (topLevelOperation != null && topLevelPatchID != null) {
            envp = new String[4];
            envp[0] = "OPATCH_OPERATION=" + topLevelOperation;
            envp[1] = "OPATCH_PATCHID=" + topLevelPatchID;
            envp[2] = "ORACLE_HOME=" + OPatchEnv.getOracleHome();
            envp[3] = "PATH=" + System.getProperty("OPatch.PATH");
        } else if (topLevelOperation == null && topLevelPatchID != null) {
            envp = new String[3];
            envp[0] = "OPATCH_PATCHID=" + topLevelPatchID;
            envp[1] = "ORACLE_HOME=" + OPatchEnv.getOracleHome();
            envp[2] = "PATH=" + System.getProperty("OPatch.PATH");
        } else if (topLevelOperation != null && topLevelPatchID == null) {
            envp = new String[3];
            envp[0] = "OPATCH_OPERATION=" + topLevelOperation;
            envp[1] = "ORACLE_HOME=" + OPatchEnv.getOracleHome();
            envp[2] = "PATH=" + System.getProperty("OPatch.PATH");
        } else {
            envp = new String[2];
            envp[0] = "ORACLE_HOME=" + OPatchEnv.getOracleHome();
            envp[1] = "PATH=" + System.getProperty("OPatch.PATH");
        }

        // Report mode lists every command element and variable, each followed by a comma and a
        // space, and returns 0 without running anything.
        if (!cont) {
            StringBuffer buff = new StringBuffer("REPORT: skips executing PostScriptAction::process()");
            OLogger.log(OLogger.FINEST, buff.toString());
            buff = new StringBuffer("Report: command is [");

            for (int i = 0;systemCommand != null && i<systemCommand.length; i++) {
                buff.append(systemCommand[i]).append(", ");
            }

            buff.append("], env is [");

            for (int i = 0;envp != null && i<envp.length; i++) {
                buff.append(envp[i]).append(", ");
            }
            buff.append("]");
            OLogger.println(buff.toString());
            return 0;
        }

        // Console output is switched on only for the run itself and switched off again after the
        // tail message.
        SystemCall.setConsoleOutput(true);
        StringBuffer buff = new StringBuffer(
                "Output of post script: ");
        buff.append(postScriptFile.toString());
        OLogger.debug(buff);

        String headerStr = OLogger.getString("OUI-67604", new Object[]{String.join(" ", systemCommand)});
        OLogger.printlnOnLog(headerStr);
        ret = SystemCall.runtimeExec(systemCommand, envp, runDir);

        // The exit code is both logged in the messages and returned to the caller.
        final Integer tmpI = new Integer(ret.getReturnCode());

        String tailStr = OLogger.getString("OUI-67605", new Object[]{tmpI.toString()});
        OLogger.printlnOnLog(tailStr);
        SystemCall.setConsoleOutput(false);

        String outputStr = OLogger.getString("OUI-67102",
            new Object[]{String.join(" ", systemCommand), ret.getNormalMessage(), tmpI.toString()});
        // The command line is logged only when OPATCH_LOG_PREPOST_ARGS parses as true, which
        // Boolean accepts only for the text true in any letter case. An unset or other value logs
        // a placeholder instead, while the output and exit code are logged either way.
        String envVal = OUIReplacer.getEnv("OPATCH_LOG_PREPOST_ARGS");
        Boolean boolVal =  new Boolean(envVal);
        boolean isCmdToLog = boolVal.booleanValue();
        // hide cmd which would contain sensitive information
        if (isCmdToLog == true) {
            OLogger.printlnOnLog(OLogger.INFO, outputStr);
        } else {
            String logStr = OLogger.getString("OUI-67102",
            new Object[]{" Command and arguments of pre/post scripts is restricted to be viewed in log file ", ret.getNormalMessage(), tmpI.toString()});
            OLogger.printlnOnLog(OLogger.INFO, logStr);
        }

        // A failed run is only logged at info level; the caller decides what the returned code
        // means.
        if (ret.isOK() != true) {
            OLogger.info("OUI-67021", new Object[] {ret.getErrorMessage(), tmpI.toString()});
        }

      ts = new StringBuffer("Finish the Apply postScript at ");
      OLogger.logTime(ts);

      return ret.getReturnCode();
    }

    public boolean isNewFile(final String oracleHomePath,
            final String cookedPatchID, final boolean beforeApply) {
        return false;
    }

    public String toString() {
        String filePath = "n/a";
        if (postScriptFile != null) {
            filePath = postScriptFile.toString();
        }
        final String header = "[PostScriptAction:" +
                "------------------------------\n";
        final StringBuffer sb = new StringBuffer(header);
        sb.append("no-op.=");
        sb.append(noOp);
        sb.append(", fileLoc=");
        sb.append(filePath);
        sb.append("\n");

        // Reads the whole script text into the description on every call; read or close errors are
        // appended as text rather than thrown.
        BufferedReader br = null;
        try {
            br = new BufferedReader
            (new InputStreamReader
            (Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(postScriptFile))));
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (final FileNotFoundException e) {
            sb.append("Post script not present.");
        } catch (Exception e) {
            sb.append("Error reading file ");
            sb.append(e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    sb.append("Error closing file ");
                    sb.append(e.getMessage());
                }
            }
        }
        sb.append("-----------------------------------------------]\n");
        return sb.toString();
    }

    public String getChildPath()
    {
       return "";
    }

    /**
     * Returns the absolute path of the script file itself; the oracleHomePath argument is ignored.
     */
    public String getParentFilePath(String oracleHomePath) {
      return WrapperFactory.getNioServiceWrapper().getPath(postScriptFile).toAbsolutePath().toString();
    }

    public String getActionName() {
        return "PostScriptAction";
    }

    public String getActionDesc() {
        return "Run the post script of the patch.";
    }

    /**
     * Must be called before the no-arg process() for the options, operation and patch ID to be
     * non-null; returns this so calls can be chained.
     */
    public PostScriptAction setScriptArguments(final String opt, final String op,  final String patchId) {
        preOptions = opt;
        topLevelOperation = op;
        topLevelPatchID = patchId;
        return this;
    }

    /**
     * Clears noOp when a script file was found, so an earlier makeNoOp() does not stop a run
     * started this way, then delegates with the stored arguments.
     */
    public int process() {
        if (!realEmptyAction) {
            noOp = false;
        }
        return process(preOptions, topLevelOperation, topLevelPatchID);
    }

    /**
     * Turns on debug logging through OPatchACL, runs a fixed sample script with sample options,
     * and prints the resulting description.
     */
    public static void main(final String[] args) {
        try {
            OPatchACL.invokeOLogger(new PostScriptAction(),
                    "setDebug", new Object[]{Boolean.TRUE});
        } catch (IllegalAccessException e) {
            // ignore it
        }
        final String fileLoc = "C:\\projects\\opatch\\patches\\300100\\custom\\scripts\\post.bat";
        final PostScriptAction postScriptAction = new PostScriptAction(fileLoc);
        postScriptAction.process("-apply 12345","apply","12345");
        final String postScriptContent = postScriptAction.toString();
        System.out.println(postScriptContent);
    }
}
