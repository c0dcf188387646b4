/*
 * Works out which patch a patching session refers to, either from command-line arguments or from a
 * stored action container. getPatchInformation scans the arguments for the first token that is
 * neither a known option nor a known switch, then falls back to PATCH_HOME or the working
 * directory. skipPatchInfo may replace that result with the "PATCH_INFO_NOT_REQ" id.
 * validatePatchInfo then checks the result on disk. getPatchInfoFromContainerPath reads container
 * parameters instead and returns its result unvalidated. The only shared state is the logger and
 * two fixed token lists.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.utils.PatchPlatformValidator;
import com.oracle.glcm.patch.auto.session.PatchInfo;
import com.oracle.glcm.patch.auto.session.PatchInfoImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

public class PatchReaderUtil {
        
    private static Logger _logger = Logger.getLogger(PatchReaderUtil.class.getName());
    
    /**
     * Options that carry a value, so the scan removes both the option and the token after it.
     */
    private static ArrayList<String> optionsList = new ArrayList<>(
            Arrays.asList("-oh", "-invPtrLoc", "-database","-jre", "-ocmrf", "-help", "-h", "-systemsnapshotfilepath", "-phases", "-wallet", "-walletPassword", "-log", "-logLevel", "-parentid", "-port", "-host", "-sid", "-service", "-topology", "-family", "-target_type", "-customLogDir", "-customConfigDir"));
    /**
     * Value-less switches; the scan removes only the switch itself.
     */
    private static ArrayList<String> switchList = new ArrayList<>(
            Arrays.asList("-generatesteps", "-norestart", "-nonrolling", "-version", "-shardremote", "-analyze", "-sdb", "-dg", "-rolling", "-inplace", "-outofplace",
                "-prepare-clone", "-switch-clone", "-silent", "-sidb", "-force_conflict", "-binary", "-filebusypatching", "-skip_conflict", "-no_relink", "-ignorejdkvalidation"));
    
    public static PatchInfo getPatchInformation(List<String> arguments, BootstrapParams.OperationType operation, String crsVersion) throws OPatchAutoException {
        PatchInfo patchInfo = null;
        final List<String> tmpArguments = new ArrayList<String>(arguments);
        // The first argument is dropped unchecked, so the caller must pass a non-empty list or
        // this throws IndexOutOfBoundsException.
        tmpArguments.remove(0);
        ListIterator<String> litr = tmpArguments.listIterator();
        // Every token before the first unrecognised one is removed as it is passed, so when the
        // loop stops, that token sits at index 0 of tmpArguments.
        while (litr.hasNext()) {
            String param = litr.next();
            if (optionsList.contains(param)) {
                litr.remove();
                // if true, get next item and remove
                param = litr.next();
                litr.remove();
            } else if (switchList.contains(param)) {
                // if true, just remove
                litr.remove();
            } else {
                // -phBaseDir and -id take their value from the next token. If the flag is the last
                // token, patchInfo stays null and the later fallbacks decide.
                if (param.equals("-phBaseDir")) {
                    litr.remove();
                    if (litr.hasNext()) {
                        final String patchDir = litr.next();
                        
                        patchInfo = new PatchInfoImpl(null, patchDir, null);
                    }
                } else if (param.equals("-id")) {
                    litr.remove();
                    if (litr.hasNext()) {
                        final String patchId = litr.next();
                        
                        patchInfo = new PatchInfoImpl(null, null, patchId);
                    }
                } else {
                    // Any other unknown token is read as the patch location. Because earlier
                    // tokens were removed, index 0 is this same token. For example, "apply -oh
                    // /u01/home /stage/123" leaves "/stage/123" at index 0.
                    final String patchLoc = tmpArguments.get(0);
                    patchInfo = new PatchInfoImpl(patchLoc, null, null);
                    _logger.info("Patch information is :  [Patch Location: " + patchInfo.getPatchLocation() + "]");
                }
                
                // Only the first unrecognised token is considered; the loop stops there whether or
                // not a PatchInfo was built.
                break;
            }
        }
        // Just to handle <patchlocation> argument
        if (tmpArguments != null && tmpArguments.size() > 0 && null == patchInfo) {
            final String patchLoc = tmpArguments.get(0);
            patchInfo = new PatchInfoImpl(patchLoc, null, null);
        }
        
        // With nothing found in the arguments, PATCH_HOME is used when set, and it must exist or
        // error 72084 is thrown. Otherwise the current directory is used, by canonical path, or by
        // absolute path if resolving the canonical path fails.
        if (null == patchInfo) {
            String patchLoc = System.getenv("PATCH_HOME");
            if (StringUtil.isNullOrEmpty(patchLoc)) {
                final File directory = new File(".");
                try {
                    patchLoc = directory.getCanonicalPath();
                } catch (Exception e) {
                    patchLoc = directory.getAbsolutePath();
                }
            } else {
                final File patchHome = new File(patchLoc);
                if (!patchHome.exists()) {
                    throw new OPatchAutoException(Integer.toString(72084), new Object[0]);
                }
            }
            patchInfo = new PatchInfoImpl(patchLoc, null, null);
            
        }
        
        // This overrides any location found above. The sentinel has no location or base directory,
        // so validatePatchInfo skips every file and platform check for it.
        if (skipPatchInfo(arguments, operation, crsVersion)) {
            patchInfo = new PatchInfoImpl(null, null, "PATCH_INFO_NOT_REQ");
        }
                        
        _logger.info("Patch information is :  [Patch Location: " + patchInfo.getPatchLocation()
                + ", Patch Base Directory: " + patchInfo.getPatchBaseDirectory()
                + ", Patch Id: " + patchInfo.getPatchId() + "]");
        
        if (null != patchInfo) {
            patchInfo =  validatePatchInfo(patchInfo);
        }
        
        return patchInfo;
    }
        
    /**
     * Returns null for a null container, or when none of the parameters below give a value.
     * Rollback is keyed by the "id" parameter, and apply in an out-of-place switch session gets
     * the sentinel id. Otherwise "patch.location" is tried, then "patch.base.directory".
     */
    public static PatchInfo getPatchInfoFromContainerPath(PatchActionExecutorContainer container) throws OPatchAutoException {
        PatchInfo patchInfo = null;
        String command = "";
        if (null != container) {
            command = container.getCommand().name();
            if (command.equals(OPatchAutoCommand.rollback.name())) {
                String patchID = (String) container.getPatchActionParameterValue("id");
                // out-of-place switch session does not need patch information
                if (container.getPatchActionParameterValue(DBProductParameterConstants.OOP_SWITCH_SESSION.getValue()) != null) {
                    patchID = "PATCH_INFO_NOT_REQ";
                }
                if (!StringUtil.isNullOrEmpty(patchID)) {
                    patchInfo = new PatchInfoImpl(null, null, patchID);
                }
            } else if (command.equals(OPatchAutoCommand.apply.name())
                    && null != container.getPatchActionParameterValue(DBProductParameterConstants.OOP_SWITCH_SESSION.getValue())
                    && (Boolean) container.getPatchActionParameterValue(DBProductParameterConstants.OOP_SWITCH_SESSION.getValue())) {
                patchInfo = new PatchInfoImpl(null, null, "PATCH_INFO_NOT_REQ");
            }
            if (null == patchInfo) {
                final String patchLocation = (String) container.getPatchActionParameterValue("patch.location");
                if (!StringUtil.isNullOrEmpty(patchLocation)) {
                    patchInfo = new PatchInfoImpl(patchLocation, null, null);
                }
                if (null == patchInfo) {
                    final String phBaseDir = (String) container.getPatchActionParameterValue("patch.base.directory");
                    if (!StringUtil.isNullOrEmpty(phBaseDir)) {
                        
                        patchInfo = new PatchInfoImpl(null, phBaseDir, null);
                    }
                }
            }
        }
        return patchInfo;
    }
    
    /**
     * Checks the location when it is set, otherwise the base directory. A PatchInfo holding only
     * an id passes unchecked. A missing path raises 72080, and a path the platform validator
     * rejects raises 72059.
     */
    private static PatchInfo validatePatchInfo(PatchInfo patchInfo) throws OPatchAutoException {
        if (null != patchInfo) {
            final String patchInformation = (!StringUtil.isNullOrEmpty(patchInfo.getPatchLocation(), true) ? patchInfo.getPatchLocation()
                    : patchInfo.getPatchBaseDirectory());
            if (!StringUtil.isNullOrEmpty(patchInformation, true)) {
                if (!new java.io.File(patchInformation).exists()) {
                    _logger.info("ERROR: Patch Location not found");
                    throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
                            Integer.toString(72080), new Object[0]), new Object[0]);
                }
                final PatchPlatformValidator patchvalidator = new PatchPlatformValidator();
                final boolean ispatchvalid = patchvalidator.validatePatch(patchInformation);
                if (!ispatchvalid) {
                    throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
                            Integer.toString(72059), new Object[0]), new Object[0]);
                }
            }
        } else {
            _logger.info("ERROR: Patch Location not found");
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72080),
                    new Object[0]), new Object[0]);
        }
        return patchInfo;
    }
    
    /**
     * Returns true only when crsVersion is non-null. For example, "19.0.0.0.0" with a ROLLBACK
     * operation and no -inplace skips. "12.1.0.2.0" skips only when -switch-clone is present. With
     * a null crsVersion, even -switch-clone does not skip.
     */
    private static boolean skipPatchInfo(List<String> argList, BootstrapParams.OperationType operation, String crsVersion) {
        boolean ifSkipPatchInfo = false;
        if (null != crsVersion) {
            // A "12.2" prefix counts as equal or later regardless of the rest, so "12.2.0.1.0"
            // qualifies even though it is below 12.2.0.2.0.
            final boolean isCrsVersionEqualOrlater = crsVersion.startsWith("12.2") || BootstrapHelper.isVersionEqualOrlater(crsVersion,
                    "12.2.0.2.0");
            _logger.fine("CrsVersion " + crsVersion + " is equal or greater than " + "12.2.0.2.0"
                    + " ? " + isCrsVersionEqualOrlater);
            // in-place rollback does not make use of Patch information
            if (isCrsVersionEqualOrlater && BootstrapParams.OperationType.ROLLBACK.equals(operation) && !argList.contains("-inplace")) {
                ifSkipPatchInfo = true;
            } else if (argList.contains("-switch-clone")) {
                ifSkipPatchInfo = true;
            }
        }
        return ifSkipPatchInfo;
    }
    
}
