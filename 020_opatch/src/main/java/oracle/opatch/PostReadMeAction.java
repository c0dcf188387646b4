/*
 * Loads a post-install readme into memory when the action is built, and logs its text when
 * process() runs. The String constructor checks the file, copies its bytes into fileContent, and
 * sets noOp and realEmptyAction. process() then calls catFile(), which prints the stored text
 * unless the action is a no-op or OPatch runs in report mode. The no-arg constructor leaves
 * readMeFile null and realEmptyAction true, so process() never clears noOp for such an instance.
 */
package oracle.opatch;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class PostReadMeAction extends PatchAction implements Cloneable,
        Serializable {

    private static final long serialVersionUID = 3274365384114696148L;

    /**
     * Stays true unless a file that exists and is not a directory was found. process() uses it to
     * decide whether to clear noOp, so it outranks an earlier makeNoOp() call.
     */
    private boolean realEmptyAction = true;

    private String readMeFile = null;

    /**
     * Filled once by the constructor, one char per byte read, with no charset decoding.
     */
    StringBuffer fileContent = new StringBuffer();

    public PostReadMeAction() { }

    protected void makeNoOp(){
        noOp = true;
    }

    public boolean isRealEmpty() {
       return realEmptyAction;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    public PostReadMeAction(final String readMeFileLoc) {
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
        	Path readMePath =WrapperFactory.getNioServiceWrapper().getPath(readMeFile);
             // A missing path or a directory makes the action a no-op, and realEmptyAction stays
             // true.
             if (!Files.exists(readMePath) || Files.isDirectory(readMePath) ) {
                noOp = true;
            } else {
                noOp = false;
                // Cleared before reading, so if the read then fails the outer catch sets noOp, but
                // process() clears it again and prints whatever had been appended.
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
                    // Rethrown so the outer handler prints the stack trace and marks the action
                    // no-op.
                    throw e;
                }
            }
        } catch (final Exception e) {
            OLogger.printStackTrace(e);
            OLogger.debug(new StringBuffer(
                    "PostReadMeAction::PostReadMeAction(): " +
                            "IOException, set to no-op"));
            noOp = true;
        }
    }

    protected void catFile() {
        if (noOp) {
            OLogger.debug(new StringBuffer("PostReadMeAction::catFile() " +
                       "is a no-op"));
        } else {
            // Report mode prints a notice in place of the readme contents.
            if (OPatchEnv.isReport()) {
                OLogger.println("Report: skip printing out Post-Install Readme.");
                return;
            }

            final StringBuffer tmpB = new StringBuffer(
                    "Contents of post script readme file: ");
            tmpB.append(readMeFile.toString());
            OLogger.debug(tmpB);
            OLogger.info("OUI-67103", new Object[]{fileContent.toString()});
        }
    }

    public void process() {
        // readme may contains useful information, and always display it to the user.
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

    public String getParentFilePath(String oracleHomePath)
    {
       // Returns the absolute path of the readme itself; the oracleHomePath argument is not used.
       return  WrapperFactory.getNioServiceWrapper().getPath(readMeFile).toAbsolutePath().toString();
    }

    public boolean isNewFile(final String oracleHomePath,
            final String cookedPatchID, final boolean beforeApply) {
        return false;
    }

    public String getActionName() {
        return "PostReadMeAction";
    }

    public String getActionDesc() {
        return "Display the post readme.";
    }

    /**
     * Turns on debug logging through OPatchACL, then builds, processes and prints an action for a
     * fixed sample path.
     */
    public static void main(final String[] args) {
        try {
            OPatchACL.invokeOLogger(new PostReadMeAction(),
                    "setDebug", new Object[]{Boolean.TRUE});
        } catch (IllegalAccessException e) {
            // ignore it
        }
        final String fileLoc = "C:\\projects\\opatch\\patches\\300100\\custom\\post.txt";
        final PostReadMeAction postReadMeAction = new PostReadMeAction(fileLoc);
        postReadMeAction.process();
        System.out.println(postReadMeAction.toString());
    }
}
