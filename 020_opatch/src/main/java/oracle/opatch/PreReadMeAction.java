/*
 * Loads a pre-install readme when the action is built, and logs its text when process() runs. The
 * String constructor copies the file's bytes into fileContent and sets noOp and realEmptyAction.
 * process() clears noOp for a found file and then calls catFile(), which prints the text unless
 * the action is a no-op or OPatch runs in report mode.
 */
package oracle.opatch;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class PreReadMeAction extends PatchAction implements Cloneable,
        Serializable {

    private static final long serialVersionUID = 3274365384114696148L;

    /**
     * True until a file is found at the path; process() clears noOp only when it is false, which
     * overrides makeNoOp().
     */
    private boolean realEmptyAction = true;

    private String readMeFile = null;

    /**
     * Each byte read becomes one char, with no charset decoding.
     */
    StringBuffer fileContent = new StringBuffer();

    public PreReadMeAction() { }
    
    protected void makeNoOp(){
        noOp = true;
    }

    public boolean isRealEmpty() {
       return realEmptyAction;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    public PreReadMeAction(final String readMeFileLoc) {
        super(-1);
        // When the model code for the Oracle home is 2, the action becomes a no-op and readMeFile
        // stays null.
        if (PatchingModel.returnModelCode(OPatchEnv.getOracleHome()) == 2)
        {
            noOp = true;
            return;
        }
        try {
        	readMeFile = readMeFileLoc;
            // Only existence is checked here. Any exception while checking or reading sets noOp,
            // and no stack trace is printed.
            if (!Files.exists(WrapperFactory.getNioServiceWrapper().getPath(readMeFile))) {
                noOp = true;
            } else {
                noOp = false;
                // Cleared before reading, so a failed read leaves noOp set, but process() clears
                // it again and prints the partial text.
                realEmptyAction = false;
                try {
                    final InputStream in = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(readMeFile));
                    final byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        for(int i=0; i<len; i++)
                            fileContent.append((char) buf[i]);
                    }
                    in.close();
                } catch(Exception e) {
                    OLogger.error("OUI-67011",
                            new Object[]{readMeFile.toString()});
                    // Rethrown to reach the outer catch, which marks the action no-op.
                    throw e;
                }
            }
        } catch (final Exception e) {
            OLogger.debug(new StringBuffer(
                    "PreReadMeAction::PreReadMeAction(): IOException, set to no-op"));
            noOp = true;
        }
    }

    protected void catFile() {
        if (noOp) {
            OLogger.debug(new StringBuffer("PreReadMeAction::catFile() " +
                       "is a no-op"));
        } else {
            // Report mode prints a notice in place of the readme contents.
            if (OPatchEnv.isReport()) {
                OLogger.println("Report: skip printing out Pre-Install Readme.");
                return;
            }

            final StringBuffer tmpB = new StringBuffer(
                    "Contents of pre script readme file: ");
            tmpB.append(readMeFile.toString());
            OLogger.debug(tmpB);
            OLogger.info("OUI-67103", new Object[]{fileContent.toString()});
        }
    }

    public void process() {
        if (!realEmptyAction) {
            noOp = false;
        }
        catFile();
    }

    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append("readMeFile = ");
        buff.append(readMeFile);
        buff.append("\n");
        buff.append("noOp = ");
        buff.append(noOp);
        buff.append("\n");
        buff.append("fileContent = ");
        buff.append(fileContent);
        return buff.toString();
    }

    public String getChildPath()
    {
       return "";
    }

    public boolean isNewFile(final String oracleHomePath,
            final String cookedPatchID, final boolean beforeApply) {
        return false;
    }

    public String getParentFilePath(String oracleHomePath)
    {
       // Returns the absolute path of the readme itself; oracleHomePath is not used.
       return WrapperFactory.getNioServiceWrapper().getPath(readMeFile).toAbsolutePath().toString();
    }

    public String getActionName() {
        return "PreReadMeAction";
    }

    public String getActionDesc() {
        return "Display the pre readme.";
    }

    /**
     * Turns on debug logging through OPatchACL, then builds, processes and prints an action for a
     * fixed sample path.
     */
    public static void main(final String[] args) {
        try {
            OPatchACL.invokeOLogger(new PreReadMeAction(),
                    "setDebug", new Object[]{Boolean.TRUE});
        } catch (IllegalAccessException e) {
            // ignore it
        }
        final String fileLoc = "C:\\projects\\opatch\\patches\\300100\\custom\\pre.txt";
        final PreReadMeAction preReadMeAction = new PreReadMeAction(fileLoc);
        preReadMeAction.process();
        System.out.println(preReadMeAction.toString());
    }
}
