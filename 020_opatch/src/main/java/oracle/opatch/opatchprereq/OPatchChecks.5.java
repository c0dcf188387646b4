package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiis.OiisVariableOwner;
import oracle.sysman.oii.oiix.OiixException;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipck.OipckKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownBuilderException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipcr.OipcrExecuteRuleException;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;
import oracle.sysman.oip.oipc.oipcr.OipcrIRulesEngine;
import oracle.sysman.oip.oipc.oipcr.OipcrResult;

public class OPatchChecks {

    /**
     * Directory filter used when expanding a patch base directory or composite patch: only
     * directories are kept, so plain files are never treated as patch locations.
     */
    static class filterFiles implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path _entry) {
            // The file name is fetched and discarded; acceptance depends only on whether the entry
            // is a directory.
            _entry.getFileName().toString();
            if (Files.isDirectory(_entry)) {
                return true; // all directories (*) match
            } else {
                return false;
            }
        }
    }

    /**
     *
     * checkSystemSpace(RulesEngine) Checks if there is enough system space to
     * apply the patches
     *
     */
    public static OipcrIResult checkSystemSpace(OipcrIRulesEngine oRulesEngine, String refFile) {
        // Starts as NOT_EXECUTED so that any path not reaching a result still reports the rule as
        // not executed rather than passed.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        // This is a flag set so that OPatch knows that prereq checks in OUI mode
        // are being called from rules files.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        // Must run before any PatchObject or PrereqAPI call so inventory lookups use the pointer
        // location set here.
        getAndSetInvPtrLoc();
        if (oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner) oRulesEngine
                        .getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");

                String oracleHomePath = (String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String) oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String) oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String) oVarPatchList.getValue();
                // Source of patches is chosen in fixed priority: base directory first, then the
                // base file listing, then the single OPATCH_PATCH_LOCATION. Empty strings count as
                // absent.
                if (patchBaseDir != null && !patchBaseDir.equals("")) {
                    try {
                        java.nio.file.Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<java.nio.file.Path> myFilter = new filterFiles();
                        // Every subdirectory of the base directory is taken as one patch location;
                        // an empty directory yields zero entries and the space check runs on an
                        // empty set.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for (java.nio.file.Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sorting makes the patch order independent of directory listing order, so
                        // patchLocs and oneOffEntries line up index by index in a repeatable
                        // order.
                        Arrays.sort(patchLocs);
                        // Composite handling is applied to the sorted list; the one-off array is
                        // sized from the returned array, not the directory listing.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        OneOffEntry[] oneOffEntries = new OneOffEntry[patchLocs.length];
                        // oneOffEntries[i] always describes patchLocs[i]; PrereqAPI receives both
                        // arrays and relies on this pairing.
                        for (int i = 0; i < patchLocs.length; i++) {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                            oneOffEntries[i] = oneOff;
                        }
                        PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOffEntries, patchLocs);
                        oResult = parsePrereqResult(resObj);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        String[] patchLocs = null;
                        java.nio.file.Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        // The listing file is read as UTF-8 regardless of platform default
                        // charset.
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        patchLocs = parseBaseFile(br);
                        // patchBaseDir is empty or null on this branch, since the base directory
                        // branch was not taken.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        OneOffEntry[] oneOffEntries = new OneOffEntry[patchLocs.length];
                        for (int i = 0; i < patchLocs.length; i++) {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                            oneOffEntries[i] = oneOff;
                        }
                        PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOffEntries, patchLocs);
                        oResult = parsePrereqResult(resObj);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else {
                    // Single patch case: the list holds just OPATCH_PATCH_LOCATION unless it turns
                    // out to be composite.
                    String[] patchLocs = new String[1];
                    patchLocs[0] = patchLocation;
                    // consider composite patches
                    if (PQSession.isComposite(patchLocation)) {
                        try {
                            java.nio.file.Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                            DirectoryStream.Filter<java.nio.file.Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                            List<String> list = new ArrayList<String>();
                            for (java.nio.file.Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs);
                            Arrays.sort(patchLocs);
                            OneOffEntry[] oneOffEntries = new OneOffEntry[patchLocs.length];
                            for (int i = 0; i < patchLocs.length; i++) {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                                oneOffEntries[i] = oneOff;
                            }
                            PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOffEntries, patchLocs);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else {
                        try {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[0]);
                            OneOffEntry[] oneOff = new OneOffEntry[1];
                            oneOff[0] = pObj.toOneOffEntry(oracleHomePath);
                            PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOff, patchLocs);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    }
                }
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else {
            // No rules engine means no session context to read, so the rule reports OUI-15042 as
            // not executed.
            oResult = OipcrResult
                    .getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /**
     *
     * checkIdenticalPatch(RulesEngine) Verifies if any of the subpatches
     * that will be applied are already installed
     *
     */
    public static OipcrIResult checkIdenticalPatch(OipcrIRulesEngine oRulesEngine, String refFile) {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
        if (oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner) oRulesEngine
                        .getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String) oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String) oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String) oVarPatchList.getValue();

                if (patchBaseDir != null && !patchBaseDir.equals("")) {
                    try {
                        java.nio.file.Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<java.nio.file.Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for (java.nio.file.Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // The composite location is taken before handleCompositeCases replaces
                        // patchLocs, because it is looked up from the unreduced list.
                        String compositeLocation = getCompositeLocation(patchLocs, patchBaseDir);
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        // Empty by default so non-composite sets add no subpatch entries below.
                        OneOffEntry[] subPatchEntries = new OneOffEntry[0];
                        if (!compositeLocation.equals("")) {
                            subPatchEntries = PQSession.getSubPatches(compositeLocation, oracleHomePath);
                            // Subpatches already present identically in the home are dropped, so
                            // only the remaining ones go to the identical-patch check.
                            subPatchEntries = CompositePatchObject.GetNonIdenticalPatch(subPatchEntries, oracleHomePath);
                        }
                        ArrayList oneOffs = new ArrayList();
                        for (int i = 0; patchLocs != null && i < patchLocs.length; i++) {
                            // Subpatches of a composite are skipped here; they are represented by
                            // subPatchEntries instead, which avoids counting them twice.
                            if (!PQSession.isCompositeSubPatch(patchLocs[i])) {
                                String patchLoc = patchLocs[i];
                                PatchObject pObj = PatchObject.getInstance(patchLoc);
                                OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                                oneOffs.add(oneOff);
                            }
                        }
                        for (int i = 0; subPatchEntries != null && i < subPatchEntries.length; i++) {
                            oneOffs.add(subPatchEntries[i]);
                        }
                        OneOffEntry[] oneOffEntries = new OneOffEntry[oneOffs.size()];
                        for (int i = 0; oneOffEntries != null && i < oneOffEntries.length; i++) {
                            oneOffEntries[i] = (OneOffEntry) oneOffs.get(i);
                        }
                        ArrayList identicalPatches = new ArrayList();
                        PrereqResult resObj = PrereqAPI.checkIdenticalPatch(oracleHomePath, identicalPatches,
                                oneOffEntries);
                        // The result is overridden to PASSED when some, but not all, patches are
                        // already installed. Example: 4 entries with 1 identical passes; 4 of 4
                        // keeps the API result; 0 identical also keeps it.
                        if (identicalPatches != null && identicalPatches.size() != 0
                                && identicalPatches.size() < oneOffEntries.length) {
                            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                        }
                        oResult = parsePrereqResult(resObj);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        String[] patchLocs = null;
                        java.nio.file.Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        patchLocs = parseBaseFile(br);
                        String compositeLocation = getCompositeLocation(patchLocs, patchBaseDir);
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        OneOffEntry[] subPatchEntries = new OneOffEntry[0];
                        if (!compositeLocation.equals("")) {
                            subPatchEntries = PQSession.getSubPatches(compositeLocation, oracleHomePath);
                            subPatchEntries = CompositePatchObject.GetNonIdenticalPatch(subPatchEntries, oracleHomePath);
                        }
                        ArrayList oneOffs = new ArrayList();
                        for (int i = 0; patchLocs != null && i < patchLocs.length; i++) {
                            if (!PQSession.isCompositeSubPatch(patchLocs[i])) {
                                String patchLoc = patchLocs[i];
                                PatchObject pObj = PatchObject.getInstance(patchLoc);
                                OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                                oneOffs.add(oneOff);
                            }
                        }
                        for (int i = 0; subPatchEntries != null && i < subPatchEntries.length; i++) {
                            oneOffs.add(subPatchEntries[i]);
                        }
                        OneOffEntry[] oneOffEntries = new OneOffEntry[oneOffs.size()];
                        for (int i = 0; oneOffEntries != null && i < oneOffEntries.length; i++) {
                            oneOffEntries[i] = (OneOffEntry) oneOffs.get(i);
                        }
                        ArrayList identicalPatches = new ArrayList();
                        PrereqResult resObj = PrereqAPI.checkIdenticalPatch(oracleHomePath, identicalPatches,
                                oneOffEntries);
                        if (identicalPatches != null && identicalPatches.size() != 0
                                && identicalPatches.size() < oneOffEntries.length) {
                            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                        }
                        oResult = parsePrereqResult(resObj);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else {
                    String[] patchLocs = new String[1];
                    patchLocs[0] = patchLocation;
                    if (PQSession.isComposite(patchLocation)) {
                        try {
                            OneOffEntry[] subPatchEntries = new OneOffEntry[0];
                            subPatchEntries = PQSession.getSubPatches(patchLocation, oracleHomePath);
                            subPatchEntries = CompositePatchObject.GetNonIdenticalPatch(subPatchEntries, oracleHomePath);
                            // A fresh list is passed because the identical patches found are not
                            // inspected on this path.
                            PrereqResult resObj = PrereqAPI.checkIdenticalPatch(oracleHomePath, new ArrayList(),
                                    subPatchEntries);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else {
                        try {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[0]);
                            OneOffEntry[] oneOff = new OneOffEntry[1];
                            oneOff[0] = pObj.toOneOffEntry(oracleHomePath);
                            PrereqResult resObj = PrereqAPI.checkIdenticalPatch(oracleHomePath, new ArrayList(), oneOff);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    }
                }
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else {
            oResult = OipcrResult
                    .getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /**
     *
     *
     * checkRollbackable(RulesEngine) Verifies if any patches in a set are
     * not rollbackable
     *
     */
    public static OipcrIResult checkRollbackable(OipcrIRulesEngine oRulesEngine, String refFile) {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
        if (oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner) oRulesEngine
                        .getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchID = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID = (String) oVarPatchID.getValue();
                // OPATCH_PATCH_ID is a comma separated list; each id is trimmed, so "101, 102"
                // gives {"101","102"}. Empty tokens are skipped by StringTokenizer.
                StringTokenizer tokenizer = new StringTokenizer(patchID, ",");
                String[] patchIDs = new String[tokenizer.countTokens()];
                String token = null;
                int i = 0;
                while (tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    patchIDs[i++] = token.trim();
                }
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();
                // Splits the requested ids into installed and not installed ones; only installed
                // ones are checked for rollback.
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs,
                        notInstalledPatchIDs);
                // FAILED here means some ids are missing. With none installed the rule cannot run
                // and reports NOT_EXECUTED; with at least one installed the check proceeds as
                // PASSED on the installed subset.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    if (installedPatchIDs.size() == 0) {
                        OiixException oe = new OiixException("None of the given patches are present in the Oracle Home.");
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                    // installedPatchIDs is never empty at this point because of the return above,
                    // so this always sets PASSED.
                    if (installedPatchIDs.size() == 0) {
                        pRes.setResult(PrereqResult.ExecuteStatus.FAILED);
                    } else {
                        pRes.setResult(PrereqResult.ExecuteStatus.PASSED);
                    }
                } else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                    // If the installed check itself did not execute, its result is returned
                    // directly and no rollback check is attempted.
                    return parsePrereqResult(pRes);
                }
                try {
                    // Patch objects are built from the home inventory by id, so only installed
                    // patches can be loaded here.
                    PatchObject[] pObjs = new PatchObject[installedPatchIDs.size()];
                    for (int idIter = 0; idIter < installedPatchIDs.size(); ++idIter) {
                        pObjs[idIter] = PatchObject.getInstance(oracleHomePath, (String) installedPatchIDs.elementAt(idIter));
                    }
                    PrereqResult resObj = PrereqAPI.checkRollbackable(oracleHomePath, pObjs);
                    // The rollback result is merged with the installed-patch result so messages
                    // from both checks reach the rules engine.
                    resObj = mergeResultObjs(pRes, resObj);
                    oResult = parsePrereqResult(resObj);
                } catch (Exception e) {
                    OiixException oe = new OiixException(e);
                    oResult = OipcrResult.getNotExecutedResult(oe);
                }
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else {
            oResult = OipcrResult
                    .getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

}
