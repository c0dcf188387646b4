/*
 * Prepares a Perl runtime for the ptlpatch tool and runs that tool to apply or roll back a portal
 * repository patch as one ordered patch action. When the class is loaded, a static block sets
 * LD_LIBRARY_PATH, PERL_BIN and PERL5LIB under ORACLE_HOME, and records any problem in a shared
 * error buffer and flag. The constructor resolves the bundle path from the action's argument
 * pairs. applicable() and rollbackable() check that the bundle and tool exist and keep a reason
 * string for the matching description method. apply() and rollback() build a ptlpatch command line
 * and run it from the tool's directory through csh or cmd.
 */
package oracle.opatch.opatchactions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIReplacer;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.Rules;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Each instance carries one bundle path, while the Perl setup state is static and shared by every
 * instance.
 */
public class portalAction extends OrderedPatchAction
{
    /**
     * Starts as the value of the patch_name argument; the constructor replaces it with the
     * platform-dependent form when that conversion gives a non-empty result.
     */
    private String portalPatchRelativeLocation="";
    /**
     * Holds the PATCH_FILES_LOCATION_TAG value joined to the relative location; it is used only in
     * user-facing messages, not in the command line.
     */
    private String portalAbsLocation="";
    /**
     * Set by the most recent failing applicable() call and read by getApplicableDesc(); it stays
     * empty if applicable() never failed.
     */
    private String nonApplicableDesc = "";
    private String nonRollbackableDesc = "";
    /**
     * Collects one line per setup failure from the static block, plus exception text where there
     * is one; isSetupError is set along with every append.
     */
    private static StringBuffer setupErrorMessage = new StringBuffer();
    private static boolean isSetupError = false;

    /**
     * Runs once, when the class is first loaded and before any constructor, so later changes to
     * ORACLE_HOME are not seen. Each step is tried even if an earlier one failed.
     */
    static
    {
        try
        {
            OLogger.debug(new StringBuffer("Setting perl related environment variables for portal action..."));
            String  oracleHome  = "";
            String  msg         = "";

            // A missing or empty ORACLE_HOME skips all three variables, and only this one error is
            // recorded.
            oracleHome = OUIReplacer.getEnv("ORACLE_HOME");

            if ( oracleHome == null || oracleHome.equals("") )
            {
                isSetupError = true;
                msg = "Oracle Home environment value is not set";
                setupErrorMessage.append(msg);
                setupErrorMessage.append("\n");
                OLogger.debug(setupErrorMessage);
            }
            else
            {
                // LD_LIBRARY_PATH is set only when ORACLE_HOME/oui/lib exists as a directory; for
                // example, /u01/oh gives /u01/oh/oui/lib.
                StringBuffer ldLibPath  = new StringBuffer(oracleHome);
                ldLibPath.append(File.separator); ldLibPath.append("oui"); ldLibPath.append(File.separator); ldLibPath.append("lib");
                Path  fld = WrapperFactory.getNioServiceWrapper().getPath(ldLibPath.toString());
                if ( Files.exists(fld) && Files.isDirectory(fld) )
                {
                    OUIReplacer.setEnv("LD_LIBRARY_PATH", ldLibPath.toString(), true);
                }
                else
                {
                    isSetupError = true;
                    msg = "Unable to set the environment variable \"LD_LIBRARY_PATH\" properly";
                    setupErrorMessage.append(msg);
                    setupErrorMessage.append("\n");
                    OLogger.debug(setupErrorMessage);
                }
                String APACHE       = "Apache";
                String BIN          = "bin";
                String PERL         = "perl";
                String LIB          = "lib";
                boolean apache      = false;

                // Both candidate paths share the tail separator/perl/bin/perl; the second adds an
                // Apache level, for example /u01/oh/perl/bin/perl and
                // /u01/oh/Apache/perl/bin/perl.
                StringBuffer testPerlFile   = new StringBuffer(oracleHome);
                StringBuffer testApacheFile = new StringBuffer(oracleHome);
                StringBuffer remain         = new StringBuffer();

                remain.append(File.separator); remain.append(PERL); remain.append(File.separator);
                remain.append(BIN); remain.append(File.separator);
                remain.append(PERL);
                testApacheFile.append(File.separator); testApacheFile.append(APACHE);
                testPerlFile.append(remain);
                testApacheFile.append(remain);

                Path     f1  = WrapperFactory.getNioServiceWrapper().getPath(testPerlFile.toString());
                Path     f2  = WrapperFactory.getNioServiceWrapper().getPath(testApacheFile.toString());
                // The plain perl location wins when both exist; apache is set only when the Apache
                // copy is chosen, and it steers the library path below.
                if ( Files.exists(f1) && Files.isRegularFile(f1) )
                {
                    OUIReplacer.setEnv("PERL_BIN", testPerlFile.toString());
                }
                else if ( Files.exists(f2) && Files.isRegularFile(f2) )
                {
                    OUIReplacer.setEnv("PERL_BIN", testApacheFile.toString());
                    apache = true;
                }
                else
                {
                    isSetupError = true;
                    msg = "Unable to set the environment variable \"PERL_BIN\" properly";
                    setupErrorMessage.append(msg);
                    setupErrorMessage.append("\n");
                    OLogger.debug(setupErrorMessage);
                }

                // The library base follows the chosen interpreter: ORACLE_HOME/perl/lib, or
                // ORACLE_HOME/Apache/perl/lib when the Apache copy was picked. The base is used
                // even when neither interpreter was found.
                StringBuffer common    = new StringBuffer(oracleHome);
                if ( apache )
                {
                    common.append(File.separator); common.append(APACHE);
                }
                common.append(File.separator); common.append(PERL);
                common.append(File.separator); common.append(LIB);
                Path fLib = WrapperFactory.getNioServiceWrapper().getPath(common.toString());

                // The base must be a directory. Inside it, the highest version-numbered
                // subdirectory is chosen as the PERL5LIB leaf.
                if ( Files.isDirectory(fLib) )
                {
                    // The filter keeps its choice in static fields, so the directory loop only
                    // needs to drive iteration and read the result afterwards.
                    DirectoryStream.Filter<Path>    myFilter    = new findPerlLibDir();
                    try ( DirectoryStream<Path>     dirStream   = Files.newDirectoryStream(fLib, myFilter) )
                    {
                        //the filter only sees the entries while they are iterated
                        for ( Path entry : dirStream )
                        {
                        }
                    }
                    catch (Exception e)
                    {
                        isSetupError = true;
                        msg = "Unable to get the recent library of perl";
                        setupErrorMessage.append(msg);
                        setupErrorMessage.append("\n");
                        setupErrorMessage.append(e.getMessage());
                        OLogger.debug(setupErrorMessage);
                    }
                    // An empty result means no subdirectory name looked like a version. For
                    // example, subdirectories 5.8.3 and 5.10.0 give PERL5LIB = base/5.10.0.
                    String libDirName = findPerlLibDir.getAcceptedString();
                    if ( libDirName != null && ( ! libDirName.equals("") ) )
                    {
                        common.append(File.separator); common.append(libDirName);
                        OUIReplacer.setEnv("PERL5LIB", common.toString());
                    }
                    else
                    {
                        isSetupError = true;
                        msg = "Unable to get the recent library of perl";
                        setupErrorMessage.append(msg);
                        setupErrorMessage.append("\n");
                        OLogger.debug(setupErrorMessage);
                    }
                }
                else
                {
                    isSetupError = true;
                    msg = "The library path of perl is not a directory";
                    setupErrorMessage.append(msg);
                    setupErrorMessage.append("\n");
                    OLogger.debug(setupErrorMessage);
                }
                // Reads back the three variables so that the log shows the values actually in
                // effect, including any that could not be set here.
                String ldOutput     = OUIReplacer.getEnv("LD_LIBRARY_PATH");
                String binOutput    = OUIReplacer.getEnv("PERL_BIN");
                String libOutput    = OUIReplacer.getEnv("PERL5LIB");

                OLogger.debug(new StringBuffer("LD_LIBRARY_PATH = "+ldOutput));
                OLogger.debug(new StringBuffer("PERL_BIN = "+binOutput));
                OLogger.debug(new StringBuffer("PERL5LIB = "+libOutput));
            }
        }
        catch ( Exception e )
        {
            // Any unexpected exception ends the setup at that point; the variables set so far stay
            // set, and the exception message is added to the buffer.
            String  excepMsg    = "";
            isSetupError = true;
            excepMsg = "Unable to setup perl envrionment variables for portal action";
            setupErrorMessage.append(excepMsg);
            setupErrorMessage.append("\n");
            setupErrorMessage.append(e.getMessage());
            OLogger.debug(setupErrorMessage);
        }
    }

    /**
     * Used only through the superclass's no-argument constructor; such an instance has no bundle
     * path.
     */
    private portalAction()
    {
        super();
    }

    /**
     * argNames and argValues are parallel lists of strings, and each name pairs with the value at
     * the same index. lineNumber must not be null because it is unboxed.
     */
    public portalAction( PatchComponent pc, ArrayList argNames, ArrayList argValues, Integer lineNumber )
    throws RuntimeException, NullPointerException, Exception
    {
        super(pc, lineNumber.intValue());

        // Null lists or lists of different lengths fail at once with a RuntimeException, before
        // any field is set.
        if ( (argNames==null) ||
            (argValues==null) )
        {
            throw new RuntimeException("Argument inputs are NULL for portal action");
        }

        if ( argNames.size() != argValues.size() )
        {
            throw new RuntimeException("Argument names and their values don't match "+
                                        "numerically for portal action.");
        }

        String patchFilesLocation = "";
        // Only two argument names are recognised and the rest are ignored. If a name repeats, the
        // last occurrence wins.
        for ( int i=0; i < argNames.size(); i++ )
        {
            String argName  = (String)argNames.get(i);
            String argValue = (String)argValues.get(i);

            if ( argName.equals("patch_name") )
            {
                portalPatchRelativeLocation = argValue;
            }

            if ( argName.equals("PATCH_FILES_LOCATION_TAG") )
            {
                patchFilesLocation  = argValue;
            }
        }

        // patch_name is required, while PATCH_FILES_LOCATION_TAG is not. Without the tag, the
        // absolute location starts with the separator.
        if ( portalPatchRelativeLocation == null || portalPatchRelativeLocation.equals("") )
        {
            StringBuffer   errMsg  = new StringBuffer("The portal action is null");
            errMsg.append("\n"); errMsg.append("The portal patch name is null");
            NullPointerException ne = new NullPointerException(errMsg.toString());
            throw ne;
        }

        String portalFilePath = "";
        try
        {
            //need to process the path so that it works on the current platform
            portalFilePath =
                PatchObjectUtil.getPlatformDependentPath(portalPatchRelativeLocation);
        }
        catch (Exception e)
        {
            throw e;
        }

        // A null or empty conversion result keeps the raw patch_name value, so the field is never
        // left empty here.
        if ( portalFilePath != null && (!portalFilePath.equals("")) )
        {
            portalPatchRelativeLocation = portalFilePath;
        }

        // For example, tag value T and patch_name ptl/b.zip give T/ptl/b.zip on a system that uses
        // / as the separator.
        StringBuffer loc = new StringBuffer(patchFilesLocation);
        loc.append(File.separator); loc.append(portalPatchRelativeLocation);
        portalAbsLocation = loc.toString();
    }

    protected String getPortalPatchLocation()
    {
        return portalPatchRelativeLocation;
    }

    protected String getPortalAbsoluteLocation()
    {
        return portalAbsLocation;
    }

    /**
     * Builds patchLocation/files/<relative location>, for example /stage/123/files/ptl/b.zip. This
     * is the path checked by applicable() and passed to ptlpatch with -z.
     */
    protected String getAbsolutePortalPatchLocation( String patchLocation )
    {
        StringBuffer absPortalLoc = new StringBuffer(patchLocation);
        absPortalLoc.append(File.separator); absPortalLoc.append("files");
        absPortalLoc.append(File.separator); absPortalLoc.append(getPortalPatchLocation());

        return absPortalLoc.toString();
    }

    /**
     * Uses the session's patch location from OPatchEnv, so the text matches the bundle path that
     * apply() would use.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer("   Patch the portal repository home with ");
        String patchLoc = OPatchEnv.getPatchloc();
        buff.append("\""+getAbsolutePortalPatchLocation(patchLoc)+"\"");
        return buff.toString();
    }

    /**
     * Rebuilds the path without any segment equal to ptlpatch.csh, which gives the tool's
     * directory. For example, /u01/ptl/ptlpatch.csh splits into "", u01, ptl, ptlpatch.csh and is
     * rebuilt as /u01/ptl. A path without that name comes back unchanged.
     */
    public static String getRunDirectory( String ptlPatchLoc )
    {
        String      ptlCmd  = getPtlCommand();
        // Pattern.quote is needed because the Windows separator is a regex metacharacter. The
        // leading empty segment keeps the root separator on absolute Unix paths.
        String  [] parts    = ptlPatchLoc.split(Pattern.quote(File.separator));
        StringBuffer buff   = new StringBuffer("");
        for ( int i=0; i < parts.length; i++ )
        {
            if ( ! parts[i].equals(ptlCmd) )
            {
                buff.append(parts[i]);
                // A separator is added only when the next segment is kept, so no trailing
                // separator is left before the dropped tool name.
                if ( i+1 < parts.length && ! parts[i+1].equals(ptlCmd) )
                {
                    buff.append(File.separator);
                }
            }
        }
        return buff.toString();
    }

    /**
     * Both the run-directory logic and the segment it drops depend on this exact file name.
     */
    private static String getPtlCommand()
    {
        StringBuffer    buff    = new StringBuffer("ptlpatch");
        buff.append(".csh");
        return buff.toString();
    }

    /**
     * Returns the interpreter named on the script's first #! line. For example, "#!/bin/csh -f"
     * gives /bin/csh. It falls back to plain csh when there is no such line or the file cannot be
     * read.
     */
    public static String getCshLocation( String ptlLocation )
    {
        String              cshLoc      = "csh";
        BufferedReader      bRead       = null;
        String              inputLine   = "";

        try
        {
            bRead = Files.newBufferedReader(WrapperFactory.getNioServiceWrapper().getPath(ptlLocation), Charset.forName("UTF-8"));
            // Lines are trimmed first, so a #! line with leading spaces still counts; reading
            // stops at the first such line.
            while ( (inputLine=bRead.readLine()) != null )
            {
                inputLine = inputLine.trim();
                //Find the first line that has "#!" at the beginning of the line
                if ( inputLine.startsWith("#!") )
                {
                    // After splitting on whitespace, the first token that starts with #! supplies
                    // the path once the #! prefix is removed; the options after it are dropped.
                    String [] parts = inputLine.split("\\s+");
                    for ( int i=0; i < parts.length; i++ )
                    {
                        if ( parts[i].startsWith("#!") )
                        {
                            cshLoc = parts[i].replaceFirst("#!", "");
                            return cshLoc;
                        }
                    }
                    return cshLoc;
                }
            }
        }
        catch(IOException e)
        {
            OLogger.printStackTrace(e);
        }
        return cshLoc;
    }

    /*
     * checks whether the portal patch bundle and the ptlpatch tool
     * are available for apply
     *
     * @return true if both exist, else false
     */
    public boolean applicable( String oracleHomePath, String patchLocation )
    {
        StringBuffer buff = new StringBuffer("portalAction::applicable()");
        OLogger.debug(buff);

        // When this rule returns false, no checks are run and the action reports itself
        // applicable.
        if ( !Rules.SystemWrite_continue() )
        {
            return true;
        }

        //checks for the existence of the portal patch bundle
        //and for the availability of the ptlpatch tool
        String absPortalLoc = getAbsolutePortalPatchLocation(patchLocation);
        // The bundle is checked under the patch location passed in, using the files/ layout from
        // getAbsolutePortalPatchLocation.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(absPortalLoc);

        if ( ! Files.exists(f) )
        {
            buff = new StringBuffer("The patch bundle for portal repository patching \""+absPortalLoc+"\"");
            buff.append(" does not exist.");
            nonApplicableDesc = buff.toString();
            return false;
        }

        // A failure to look up the tool location is reported through nonApplicableDesc in the same
        // way as a missing tool, and the stack trace is logged as well.
        String ptlPatchToolLoc = "";
        try
        {
            ptlPatchToolLoc = OPatchSessionHelper.getPtlToolLocation();
        }
        catch(Exception e)
        {
            buff = new StringBuffer("The ptlpatch tool to apply the patch could not be accessed.");
            buff.append("\n"); buff.append(e.getMessage());
            OLogger.printStackTrace(e);
            nonApplicableDesc = buff.toString();
            return false;
        }

        f = WrapperFactory.getNioServiceWrapper().getPath(ptlPatchToolLoc);
        if ( ! Files.exists(f) )
        {
            buff =
                new StringBuffer("The ptlpatch tool to apply the patch does not exist \""+
                                 ptlPatchToolLoc+"\"");
            nonApplicableDesc = buff.toString();
            return false;
        }

        return true;
    }

    /*
     * applies the patch action
     *
     * @params oracleHomePath represents the Oracle Home location
     *
     * @throws RuntimeException if the patch action could not be applied
     */
    public void apply( String oracleHomePath, String patchLocation ) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("portalAction::apply()");
        OLogger.debug(buff);

        // Skipped entirely under the same rule that makes applicable() return true without checks.
        if ( !Rules.SystemWrite_continue() )
        {
            return;
        }

        // The failure text is built before the run so that the log names the bundle if ptlpatch
        // fails.
        String  errorMsg        = this.getApplyFailureDescription();
        StringBuffer runCmd     = new StringBuffer();
        SystemCall.ExecReturn
                        ret     = null;
        String ptlLocation      = "";

        // If the lookup throws, ptlLocation stays empty, so the command starts with the options
        // and the run directory is empty.
        try
        {
            ptlLocation = OPatchSessionHelper.getPtlToolLocation();
            runCmd.append(ptlLocation);
        }
        catch (Exception e)
        {
            //already checked in applicable
        }

        // Command form: <tool> -z <bundle> -s <schema> -p <password> -c <connect>, with the values
        // taken from OPatchEnv at call time.
        runCmd.append(" -z ");
        runCmd.append(getAbsolutePortalPatchLocation(patchLocation));
        runCmd.append(" -s ");
        runCmd.append(OPatchEnv.getPtlSchema());
        runCmd.append(" -p ");
        runCmd.append(OPatchEnv.getPtlPassword());
        runCmd.append(" -c ");
        runCmd.append(OPatchEnv.getPtlConnect());

        // The tool runs from its own directory, as worked out by getRunDirectory.
        String runDir   = getRunDirectory(ptlLocation);
        String []       cmd     =   new String[1];
        // On Unix the script is handed to the interpreter from its #! line. On Windows the whole
        // command is wrapped in cmd /C with quotes.
        if ( ! OPatchEnv.isWindows() )
        {
            String cshLoc   = getCshLocation(ptlLocation);
            cmd[0]          = cshLoc+" "+runCmd.toString();
            ret = SystemCall.runtimeExec(cmd, runDir);
        }
        else
        {
            cmd[0]          = "cmd /C \""+runCmd.toString()+"\"";
            ret = SystemCall.runtimeExec(cmd, runDir);
        }
        // On failure, the tool's standard and error output go to the log at INFO level, and the
        // exception carries only the localized message for "apply".
        if (!ret.isOK())
        {
            buff = new StringBuffer(errorMsg);
            buff.append("\n"); buff.append("Failure in ptlpatch tool script execution (for APPLY), Message reported:");
            buff.append("\n"); buff.append(ret.getNormalMessage());
            buff.append("\n"); buff.append(ret.getErrorMessage());
            OLogger.printlnOnLog(OLogger.INFO, buff.toString());
            buff = new StringBuffer(OLogger.getString("OUI-67524",
                                                      new Object[]{"apply"}));
            throw new RuntimeException(buff.toString());
        }
    }

    /*
     * gives a non applicable message to be shown to the user
     * this action returns false from isApplicable()
     *
     * @ params owningComponent is the component offline id for the
     * component to which this action belongs to
     *
     * @returns the inapplicable message user can understand
     */
    public String getApplicableDesc( String oracleHomePath,
                                     String owningComponent )
    {
        // The message is filled from the reason stored by applicable(), the owning component and
        // the bundle path; its text comes from OLogger's message catalog.
        String desc = OLogger.getString("OUI-67522",
                                        new Object []{nonApplicableDesc,
                                                      owningComponent,
                                                      this.getPortalAbsoluteLocation()});
        return desc;
    }

    /*
     * returns the description of the patch action while it is being
     * applied
     *
     * @return String which describes the patch action
     */
    public String getApplyDescription( String oracleHomePath )
    {
        return "Applying the portal repository patch \""+
                this.getPortalAbsoluteLocation()+"\"";
    }

    /*
     * gives the failure message if the apply of the patch fails
     *
     * @ returns the failure message of the patch action
     */
    private String getApplyFailureDescription()
    {
        // Used only in the log text when ptlpatch reports a failed apply.
        StringBuffer failureMsg = new StringBuffer("Apply of portal respository patch failed for");
        failureMsg.append(" \""+this.getPortalAbsoluteLocation()+"\"");
        return failureMsg.toString();
    }

    /*
     * checks whether the ptlpatch tool is available for rollback
     *
     * @return true if the tool exists, else false
     */
    public boolean rollbackable( String oracleHomePath, String cookedPatchID )
    {
        StringBuffer buff = new StringBuffer("portalAction::rollbackable()");
        OLogger.debug(buff);

        // As in apply(), when this rule returns false the tool check is skipped and rollback is
        // reported as possible.
        if ( !Rules.SystemWrite_continue() )
        {
            return true;
        }

        //checks for the availability of the ptlpatch tool

        String ptlPatchToolLoc = "";
        // Only the tool is checked here, not the bundle, because rollback names the patch by ID
        // rather than by bundle path.
        try
        {
            ptlPatchToolLoc = OPatchSessionHelper.getPtlToolLocation();
        }
        catch(Exception e)
        {
            buff = new StringBuffer("The ptlpatch tool to rollback the patch could not be accessed.");
            buff.append("\n"); buff.append(e.getMessage());
            OLogger.printStackTrace(e);
            nonRollbackableDesc = buff.toString();
            return false;
        }

        Path f = WrapperFactory.getNioServiceWrapper().getPath(ptlPatchToolLoc);
        if ( ! Files.exists(f) )
        {
            buff =
                new StringBuffer("The ptlpatch tool to rollback the patch does not exist \""+
                                 ptlPatchToolLoc+"\"");
            nonRollbackableDesc = buff.toString();
            return false;
        }

        return true;
    }

    /*
     * does the backup required for rollback
     *
     * @params oracleHomePath represents the Oracle Home location
     * @params cookedPatchID is the patchID
     */
    public void backupForRollback( String oracleHomePath, String cookedPatchID )
    throws RuntimeException
    {
        //empty since there is no backup for "portal" actions
    }

    /*
     * rollbacks the actions which were applied and throws RuntimeException
     * if the ptlpatch tool reports a failure
     *
     * @params oracleHomePath represents the Oracle Home location
     * @params cookedPatchID is the patchID
     */
    public void rollback( String oracleHomePath, String cookedPatchID )
    throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("portalAction::rollback()");
        OLogger.debug(buff);

        if ( !Rules.SystemWrite_continue() )
        {
            return;
        }

        StringBuffer runCmd     = new StringBuffer();
        SystemCall.ExecReturn
                        ret     = null;
        String ptlLocation      = "";

        try
        {
            ptlLocation = OPatchSessionHelper.getPtlToolLocation();
            runCmd.append(ptlLocation);
        }
        catch (Exception e)
        {
            //already checked in rollbackable
        }
        // Command form: <tool> -deinstall -b <portal patch ID> -s <schema> -p <password> -c
        // <connect>.
        runCmd.append(" ");                 runCmd.append("-deinstall");
        runCmd.append(" -b ");              runCmd.append(OPatchEnv.getPortalPatchID());
        runCmd.append(" -s ");              runCmd.append(OPatchEnv.getPtlSchema());
        runCmd.append(" -p ");              runCmd.append(OPatchEnv.getPtlPassword());
        runCmd.append(" -c ");              runCmd.append(OPatchEnv.getPtlConnect());

        // Run directory and interpreter are chosen exactly as in apply(), so both operations run
        // the script the same way.
        String runDir = getRunDirectory(ptlLocation);
        String []       cmd     =   new String[1];
        if ( ! OPatchEnv.isWindows() )
        {
            String cshLoc   = getCshLocation(ptlLocation);
            cmd[0]          = cshLoc+" "+runCmd.toString();
            ret = SystemCall.runtimeExec(cmd, runDir);
        }
        else
        {
            cmd[0]          = "cmd /C \""+runCmd.toString()+"\"";
            ret = SystemCall.runtimeExec(cmd, runDir);
        }
        // Same failure handling as apply(), but the localized message is filled with "rollback"
        // and the bundle description is not included.
        if (!ret.isOK())
        {
            buff = new StringBuffer("Failure in ptlpatch tool script execution (for ROLLBACK), Message reported:");
            buff.append("\n"); buff.append(ret.getNormalMessage());
            buff.append("\n"); buff.append(ret.getErrorMessage());
            OLogger.printlnOnLog(OLogger.INFO, buff.toString());
            buff = new StringBuffer(OLogger.getString("OUI-67524",
                                                      new Object[]{"rollback"}));
            throw new RuntimeException(buff.toString());
        }
    }

    /*
     * gives a non rollbackable message to be shown to the user
     * this action returns false from isRollbackable()
     *
     * @ params owningComponent is the component offline id for the
     * component to which this action belongs to
     *
     * @returns the non rollbackable string the user can understand
     */
    public String getRollbackableDesc( String oracleHomePath, String owningComponent )
    {
        // Uses the reason stored by rollbackable() and the session's portal patch ID rather than
        // the bundle path.
        String desc = OLogger.getString("OUI-67523",
                                        new Object []{nonRollbackableDesc,
                                                      owningComponent,
                                                      OPatchEnv.getPortalPatchID()});
        return desc;
    }

    /*
     * gives a entry which could be used for rollback
     *
     * @returns an empty string since portal actions have no rollback script entry
     */
    public String getRollbackScriptEntry( String oracleHomePath, String cookedPatchID )
    throws RuntimeException
    {
        // Nothing is backed up or scripted for this action, so the rollback script entry is empty.
        return "";
    }

    /*
     * @returns number of files to be backed up for Rollback
     */
    public int getBackupForRollbackFileNumber( String oracleHomePath,
                                               String cookedPatchID )
    throws RuntimeException
    {
        // Zero matches the empty backupForRollback, which copies no files.
        return 0;
    }

    /*
     * brief description of the action while it is being backed up
     *
     * @ params oracleHomePath represents the Oracle Home location
     * @return the description string of the action being backed up
     */
    public String getBackupForRollbackDesc( String oracleHomePath )
    {
        return "";
    }

    /*
     * dervied class returns string to describe the action for rollback
     *
     * @ params oracleHomePath is the Oracle Home location
     *
     * @ returns string describing the action with respect to rollback
     */
    public String getRollbackDescription( String oracleHomePath )
    {
        return "Rolling back the portal repository patch \""+
                OPatchEnv.getPortalPatchID()+"\"";
    }

    /*
    * @ params oracleHomePath is the oracle Home location
    *
    * @ params cookedPatchID is the patch ID
    *
    * @ params beforeApply value represents whether one has to check against
    * file before or after apply
    *
    * @ returns false, portal actions create no new files
    */
    public boolean isNewFile(String oracleHomePath, String cookedPatchID,
                             boolean beforeApply)
    {
        // This action changes a database repository through ptlpatch, not files in the Oracle
        // Home, which is why the path methods below return empty strings.
        return false;
    }

    /*
     * gets the string describing the child path for which
     * this action works
     *
     * @returns an empty string
     */
    public String getChildPath()
    {
        return "";
    }

    /*
     * gets the string describing the immediate parent path for which
     * this action works
     *
     * @ params oracleHomePath is the Oracle Home location
     *
     * @ return the string which describes the parent path for this
     * object
     */
    public String getParentFilePath(String oracleHomePath)
    {
        return "";
    }

    /*
     * returns the name of the action type
     *
     * @return the action name
     */
    public String getActionName()
    {
        return "";
    }

    /*
     * This function gives the description of the patch action
     * when it is being constructed.
     *
     * @return description of the action
     */
    public String getActionDesc()
    {
        return "";
    }

    /*
     * Directory filter that remembers the highest numbered version
     * directory (e.g. 5.8.3) among the entries it is given.
     */
    static class findPerlLibDir implements DirectoryStream.Filter<Path>
    {
        /**
         * These fields are static, so the choice is shared by every instance and is never reset. A
         * later scan would compare against the earlier result.
         */
        private static String           currentAccepted = "";
        /**
         * Holds the numeric parts of currentAccepted, for example [5, 10, 0] for 5.10.0; it is
         * empty before the first match or after a parse failure.
         */
        private static ArrayList        tokenInt        = new ArrayList();

        protected static String getAcceptedString()
        {    return currentAccepted;   }

        /**
         * Returns true for every directory whose name matches the version pattern. The choice of
         * the highest version happens as a side effect and not through the return value.
         */
        public boolean accept(Path entry)
        {
            boolean matched = false;
            String  name    = entry.getFileName().toString();

            if ( Files.isDirectory(entry) )
            {
                Pattern p1 = Pattern.compile("\\.");
                // A name made of digits and dots, such as 5.8.3, matches as a whole. Plain files
                // and names like site_perl are rejected.
                Pattern p2 = Pattern.compile("\\d+[\\.\\d+]*");
                Matcher m = null;

                m = p2.matcher(name);
                matched     = m.matches();

                if ( matched )
                {
                    String [] portions = p1.split(name);
                    // The first matching directory, or the first one after a failed parse, becomes
                    // the current choice without any comparison.
                    if ( tokenInt.size() == 0 )
                    {
                        setIntList(portions); currentAccepted = name; return true;
                    }
                    // Parts are compared left to right, and the first unequal part decides. For
                    // example, 5.10.0 against [5, 8, 3]: 5 equals 5, then 10 is greater than 8, so
                    // 5.10.0 replaces the choice.
                    for ( int i=0; i<portions.length; i++ )
                    {
                        int                 x   = Integer.parseInt(portions[i]);
                        int                 y   = -1;
                        Integer             bY  = null;
                        try
                        {
                            bY = (Integer)tokenInt.get(i);
                        }
                        catch ( IndexOutOfBoundsException e )
                        {
                            setIntList(portions);
                            currentAccepted = name;
                            return true;
                        }
                        y = bY.intValue();
                        if ( x > y )
                        {
                            setIntList(portions); currentAccepted = name; return true;
                        }
                        // A lower part means the candidate is older, so it is accepted but the
                        // choice is left unchanged.
                        if ( x < y )
                        {
                            return true;
                        }
                    }
                    // All parts are equal and the candidate has no extra parts, for example 5.8
                    // against 5.8.3, so the current choice is kept.
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * Replaces the list instead of clearing it. If any part does not parse, the list is left
         * empty, so the next match is taken without comparison.
         */
        private static void setIntList( String [] portion )
        {
            tokenInt = new ArrayList();
            try
            {
                for ( int j=0; j<portion.length; j++ )
                {
                    tokenInt.add(new Integer(Integer.parseInt(portion[j])));
                }
            }
            catch ( NumberFormatException e )
            {
                OLogger.printStackTrace(e);
                tokenInt = new ArrayList();
            }
        }
    }

}
