/*
 * Implements the lspatches command: process reads the command's options from OPatchEnv, asks Rules
 * which of five actions apply, and runs them in a fixed order: verify an installed patch, find the
 * patch that owns a file, print staged patch metadata, print installed patch metadata, and verify
 * a staged patch. Every action except the staged listing reads the inventory through the shared
 * IPM.INSTANCE read services, loading it only if it is not yet loaded, so the first action to load
 * it leaves it loaded for the later ones. A patch that is absent or unreadable surfaces as
 * NotFoundException, and file or checksum mismatches surface as VerifyFailedException. Other
 * failures are rethrown as RuntimeException, and the listings themselves are formatted by
 * LsPatchesPrinter.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.glcm.opatch.common.api.Result;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchsdk.OPatchBundlePatch;
import oracle.opatch.patchsdk.OPatchCompositePatch;
import oracle.opatch.patchsdk.OPatchSingletonPatch;
import oracle.opatch.patchsdk.patchmodel.PatchPackage;
import oracle.opatch.wrappers.WrapperFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Session for the lspatches command; it keeps no fields of its own and takes every option from
 * OPatchEnv static state on each call to process.
 */
public class LsPatchesSession extends OPatchSession {
    /**
     * Passes the session name and read-only flag straight to OPatchSession; no other setup happens
     * here.
     */
    protected LsPatchesSession(String Name, boolean ReadOnly){
        super(Name, ReadOnly);
    }

    /**
     * Entry point for the command. Each action that Rules selects runs in order, and the first
     * exception thrown stops every later action, so a failed installed-patch check means no
     * listing is printed.
     */
    @Override
    public void process(String OracleHomePath)
        throws RuntimeException, NotFoundException{
        StringBuffer buff =
            new StringBuffer("LsPatchesSession::process() invoke");
        OLogger.debug(buff);

        //LsPatches options.
        String patchId = OPatchEnv.getRollbackPatchid();
        // An empty string counts the same as null for patchId, patchLoc and qfile; the three
        // specified flags below test both.
        String patchLoc = OPatchEnv.getPatchloc();
        String qfile = OPatchEnv.getLsp_queryfile();
        int patchFormat = OPatchEnv.getPatchFormat();

        // Patch format 4 is rejected before any inventory access, with the message keyed OUI-68011
        // followed by a fixed hint.
        if(patchFormat == 4){
            throw new RuntimeException(OLogger.getString("OUI-68011") +
                                       " Please use opatchauto.");
        }

        // These three flags, together with the three "specified" flags below, are the only inputs
        // to every Rules decision. Adding an option means passing it through each of the five
        // Rules calls.
        boolean required = OPatchEnv.isLsp_Required();
        boolean verify = OPatchEnv.isLsp_Verified();
        boolean bugs = OPatchEnv.isLsp_bugs();
        boolean specifiedID = (patchId != null) && !(patchId.equals(""));
        boolean specifiedLoc = (patchLoc != null) && !(patchLoc.equals(""));
        boolean queryFile = (qfile != null) && !(qfile.equals(""));

        //LsPatches mode.
        boolean verifyPatchExist =
            Rules.shouldVerifyPatchExist(specifiedID, specifiedLoc,
                                         required, bugs, verify, queryFile);
        // Each Rules method receives the same six flags in the same order; a new call must keep
        // that argument order.
        boolean shouldPrintInstalledPatch =
            Rules.printInstalledPatchInfo(specifiedID, specifiedLoc,
                                          required, bugs, verify,
                                          queryFile);
        boolean shouldPrintStagedPatch =
            Rules.printStagedPatchInfo(specifiedID, specifiedLoc,
                                       required, bugs, verify, queryFile);
        boolean shouldQueryFile =
            Rules.shouldQueryFile(specifiedID, specifiedLoc,
                                  required, bugs, verify, queryFile);
        boolean verifyStagedPatch =
            Rules.verifyStagedPatch(specifiedID, specifiedLoc,
                                    required, bugs, verify, queryFile);
        // Logs the raw options and the derived modes together in one debug record, which helps
        // trace why a given action did or did not run.
        buff = new StringBuffer("Option: [ required:" + required + " ] ");
        buff.append(" [ verify:" + verify + " ] ");
        buff.append(" [ bugs:" + bugs + " ] ");
        buff.append(" [ specifiedID:" + specifiedID + " ] ");
        buff.append(" [ specifiedLoc:" + specifiedLoc + " ] ");
        buff.append(" [ queryFile:" + queryFile + " ] \n");
        buff.append("Rules : [ verifyPatchExist:" + verifyPatchExist + " ] ");
        buff.append(
            "[ shouldPrintInstalledPatch:" + shouldPrintInstalledPatch +
            " ] ");
        buff.append(
            "[ shouldPrintStagedPatch:" + shouldPrintStagedPatch + " ] ");
        buff.append("[ shouldQueryFile:" + shouldQueryFile + " ] ");
        buff.append("[ verifyStagedPatch:" + verifyStagedPatch + " ] ");
        OLogger.debug(buff);
        // The installed-patch check comes first, so its NotFoundException or VerifyFailedException
        // aborts the command before anything is printed.
        if(verifyPatchExist){
            verifyInstalledPatch(OracleHomePath, patchId);
        }
        if(shouldQueryFile){
            verifyFileBelongstoSomePatch(OracleHomePath, qfile);
        }

        // The staged listing runs before the installed listing, so when both are selected the
        // staged metadata appears first in the output.
        if(shouldPrintStagedPatch){
            loadAndPrintStagedPatchMetadata(OracleHomePath, patchLoc,
                                            required);
        }

        if(shouldPrintInstalledPatch){
            loadAndPrintInstalledPatchMetadata(OracleHomePath, patchId, bugs,
                                               required);
        }

        // Staged verification runs last, after both listings. It may change the patch format held
        // in OPatchEnv (see the combo branch), and nothing in this method reads that value again
        // afterwards.
        if(verifyStagedPatch){
            verifyStagedPatch(OracleHomePath, patchLoc);
        }
    }

    /**
     * Checks that each patch staged under PatchLoc is registered in the inventory and that its
     * files are in place. Results are collected over all staged patches first; then one
     * NotFoundException lists every unregistered patch, or, if all are registered, one
     * VerifyFailedException lists every patch whose file check failed. For format 3 the method
     * calls itself once per sub-patch and home.
     */
    private void verifyStagedPatch(String OracleHomePath, String PatchLoc)
        throws RuntimeException, NotFoundException, VerifyFailedException{
        StringBuffer buff =
            new StringBuffer("LsPatchesSession::verifyStagedPatch() call");
        OLogger.debug(buff);
        // patchFound is shared by every pass of the staged-patch loop: it holds the inventory
        // match first and is then reused for the metadata load result.
        boolean patchFound = false;
        boolean patchOK = false;
        RuntimeException re = null;

        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        try{
            String patchID = "";
            // The inventory is loaded once and then stays loaded. The lock is taken only if no one
            // holds it already, and it is released in finally only in that case, so a lock held by
            // the caller survives this method.
            if(!readServices.isInventoryLoaded()){
                boolean alreadyLocked = readServices.isLocked();
                try{
                    if(!alreadyLocked){
                        readServices.lock(OracleHomePath);
                    }
                    readServices.loadInventory(OracleHomePath);
                    // loadInventory may return without loading anything; that case is turned into
                    // a RuntimeException here instead of failing later on empty patch arrays.
                    if(!readServices.isInventoryLoaded()){
                        buff =
                            new StringBuffer("verifyStagedPatch() was not " +
                                             "able to get a Session.");
                        OLogger.log(OLogger.SEVERE, buff.toString());
                        throw new RuntimeException(buff.toString());
                    }
                } catch(Throwable ti){
                    throw ti;
                } finally{
                    if(!alreadyLocked){
                        readServices.release();
                    }
                }
            }

            ArrayList stagedPatches = new ArrayList();
            int patchFormat = OPatchEnv.getPatchFormat();
            // The combo branch reads the sub-patch list from bundle.xml, verifies each sub-patch
            // through a recursive call, and returns without reaching the common staged-patch loop
            // below.
            if(patchFormat == 3){
                // Combo patch: sub-patches are listed in bundle.xml
                String bundleFile = PatchLoc + File.separator + "bundle.xml";
                Document document =
                    PatchObjectUtil.parseXMLFile(
                        WrapperFactory.getNioServiceWrapper().getPath(
                            bundleFile));
                NodeList entityList = document.getElementsByTagName("entity");
                ArrayList giPatchesLocs = new ArrayList();
                ArrayList dbPatchesLocs = new ArrayList();
                for(int j = 0; j < entityList.getLength(); j++){
                    Node entity = entityList.item(j);
                    // The first attribute of each entity element, whatever its name, is taken as
                    // the sub-patch directory relative to PatchLoc.
                    String bundleLoc =
                        PatchLoc + File.separator +
                        entity.getAttributes().item(0).getNodeValue();
                    // A sub-patch whose metadata cannot be loaded is dropped silently; it is
                    // reported only indirectly if every entity fails, through the OUI-67736
                    // NotFoundException below.
                    PatchObject po = null;
                    try{
                        po = PatchObject.getInstance(bundleLoc);
                    } catch(Exception e){
                    }
                    if(po != null){
                        // Entries of type bundle_top go to giPatchesLocs and all other types to
                        // dbPatchesLocs. Each list element is a pair {sub-patch location, patch
                        // ID}, and the home is added as a third element when results are recorded.
                        if(
                            po.getPatchType().equals("bundle_top")){
                            giPatchesLocs.add(new String[] { bundleLoc,
                                                             po.getPatchID() });
                        } else{
                            dbPatchesLocs.add(new String[] { bundleLoc,
                                                             po.getPatchID() });
                        }
                    }
                }

                if((dbPatchesLocs.size() == 0) &&
                   (giPatchesLocs.size() == 0)){
                    throw new NotFoundException(OLogger.getString("OUI-67736",
                                                                  new Object[] { PatchLoc }));
                }
                // The patch format is set to -1 before the recursive calls, so that each call
                // skips the combo branch and the directory branch and treats its sub-patch
                // location as a single patch. The value is left at -1 when this method returns or
                // throws.
                OPatchEnv.setPatchFormat(-1);
                ArrayList notFound = new ArrayList();
                ArrayList verifyFailed = new ArrayList();
                // In this branch the bundle_top sub-patches are checked against OracleHomePath,
                // and every other sub-patch is checked against each home that getDBHomes returns.
                // For example, two such sub-patches and three homes give six recursive checks, and
                // each failing pair is recorded on its own.
                if(readServices.isCRSHome()){
                    String[] dbHomes =
                        OPatchSessionHelper.getDBHomes(OracleHomePath);

                    for(int i = 0; i < giPatchesLocs.size(); i++){
                        String[] locToId = (String[]) giPatchesLocs.get(i);
                        String[] pairs =
                            { locToId[0], locToId[1], OracleHomePath };
                        try{
                            // Only NotFoundException and VerifyFailedException are caught and
                            // recorded; any other exception from the recursive call ends the whole
                            // combo check.
                            verifyStagedPatch(OracleHomePath, locToId[0]);
                        } catch(NotFoundException e){
                            notFound.add(pairs);
                        } catch(VerifyFailedException e){
                            verifyFailed.add(pairs);
                        }
                    }
                    for(int i = 0; i < dbPatchesLocs.size(); i++){
                        for(int j = 0; j < dbHomes.length; j++){
                            String[] locToId =
                                (String[]) dbPatchesLocs.get(i);
                            String[] pairs =
                                { locToId[0], locToId[1], dbHomes[j] };
                            try{
                                verifyStagedPatch(dbHomes[j], locToId[0]);
                            } catch(NotFoundException e){
                                notFound.add(pairs);
                            } catch(VerifyFailedException e){
                                verifyFailed.add(pairs);
                            }
                        }
                    }
                } else{
                    // Current home is DB home, so combo must contain DB
                    if(dbPatchesLocs.size() == 0){
                        // In this branch only the non-bundle_top sub-patches are checked, all
                        // against OracleHomePath, so a combo made up only of bundle_top
                        // sub-patches is rejected before any check runs.
                        buff =
                            new StringBuffer("Current oracle home is DB " +
                                             "home while Combo Patch " +
                                             "doesn't contain DB patches. " +
                                             "Please set CRS home as " +
                                             "current oracle home.");
                        throw new NotFoundException(buff.toString());
                    }
                    for(int i = 0; i < dbPatchesLocs.size(); i++){
                        String[] locToId = (String[]) dbPatchesLocs.get(i);
                        String[] pairs =
                            { locToId[0], locToId[1], OracleHomePath };
                        try{
                            verifyStagedPatch(OracleHomePath, locToId[0]);
                        } catch(NotFoundException e){
                            notFound.add(pairs);
                        } catch(VerifyFailedException e){
                            verifyFailed.add(pairs);
                        }
                    }
                }


                // Throw exception if required.
                if(notFound.size() > 0){
                    // Not-found results are reported before verify failures. When both kinds
                    // occur, only the NotFoundException is thrown, and its message carries one
                    // line per failing {location, ID, home} triple.
                    buff = new StringBuffer();
                    for(int i = 0; i < notFound.size(); i++){
                        String[] pairs = (String[]) notFound.get(i);
                        buff.append("Patch [ " + pairs[1] +
                                    " ] staged in patch location \"" +
                                    pairs[0] +
                                    "\" is NOT registered in Oracle Home \"" +
                                    pairs[2] +
                                    "\" or can't load it's metadata.\n");
                    }
                    throw new NotFoundException(buff.toString());
                }
                if(verifyFailed.size() > 0){
                    buff = new StringBuffer();
                    for(int i = 0; i < verifyFailed.size(); i++){
                        String[] pairs = (String[]) verifyFailed.get(i);
                        buff.append(
                            "Patch [ " + pairs[1] +
                            " ] staged in patch location \"" + pairs[0] +
                            "\" have corruptted files in Oracle Home \"" +
                            pairs[2] + "\".\n");
                    }
                    throw new VerifyFailedException(buff.toString());
                }
                // The combo branch ends here; the single-patch loop below never runs for format 3.
                return;
            } else if(
                (patchFormat == 1) ||
                           (patchFormat == 2)){
                // For formats 1 and 2 every subdirectory of PatchLoc is loaded as a separate
                // staged patch. Plain files and subdirectories that fail to load are skipped, and
                // an IOException while listing the directory is only logged.
                Path baseDir =
                    WrapperFactory.getNioServiceWrapper().getPath(
                        PatchLoc);
                ArrayList patchLocations = new ArrayList();
                try(DirectoryStream<Path> stream =
                        Files.newDirectoryStream(baseDir)){
                    for(Path entry : stream){
                        if(Files.isDirectory(entry)){
                            String subPatchLoc = "";
                            subPatchLoc =
                                    entry.toAbsolutePath().normalize().toString();
                            PatchObject tmp = null;
                            try{
                                tmp =
                                        PatchObject.getInstance(subPatchLoc);
                            } catch(Exception e){
                            }
                            if(tmp != null){
                                stagedPatches.add(tmp);
                            }
                        }
                    }
                } catch(IOException e){
                    OLogger.debug(e.getMessage());
                }
            } else if(OnlinePatchProcessor.isHybridOnlinePatch(PatchLoc)){
                // For a hybrid patch that is not online-only, the part to verify is ONLINE only if
                // some installed inventory entry has the same ID (ignoring case) and is marked
                // online; otherwise it is OFFLINE. An online-only patch is always treated as
                // ONLINE.
                boolean online = false;
                if(!OnlinePatchProcessor.isOnlineOnlyPatch(PatchLoc)){
                    OneOffEntry[] actives =
                            readServices.getInstalledPatches();
                    for(int i = 0; i < actives.length; i++){
                        OneOffEntry oneOff = actives[i];
                        if(oneOff != null){
                            String id = oneOff.getID();
                            // we need to load the PatchObject from patchLoc
                            PatchObject tmp = null;
                            // PatchLoc is reloaded for every installed entry so that the loaded
                            // object can carry that entry through setOneOffEntryObj before the IDs
                            // are compared.
                            try{
                                tmp =
                                        PatchObjectUtil.loadPatch(PatchLoc);
                                tmp.setOneOffEntryObj(oneOff);
                            } catch(Exception e){
                            }
                            if((tmp != null) &&
                               (id.equalsIgnoreCase(tmp.getPatchID()) &&
                                (oneOff.isOnlinePatch()))){
                                online = true;
                            }
                        }
                    }
                } else{
                    online = true;
                }

                // setHybridPatchPart selects which part of the hybrid patch the next loadPatch
                // call reads, so it has to run before onlinePatch is loaded.
                if(online){
                    OnlinePatchProcessor.setHybridPatchPart(PatchLoc,
                                                            PatchObject.HybridPatchPart.ONLINE);
                } else{
                    OnlinePatchProcessor.setHybridPatchPart(PatchLoc,
                                                            PatchObject.HybridPatchPart.OFFLINE);
                }

                PatchObject onlinePatch = null;
                try{
                    onlinePatch =
                            PatchObjectUtil.loadPatch(PatchLoc);
                } catch(Exception e){
                }
                stagedPatches.add(onlinePatch);

            } else{
                // Every other format is loaded as one patch from PatchLoc; a load failure leaves
                // stagedPatches empty, which leads to the OUI-67736 NotFoundException.
                PatchObject tmp = null;
                try{
                    tmp = PatchObjectUtil.loadPatch(PatchLoc);
                } catch(Exception e){
                }
                if(tmp != null){
                    stagedPatches.add(tmp);
                }
            }
            if(stagedPatches.size() == 0){
                throw new NotFoundException(OLogger.getString("OUI-67736",
                                                              new Object[] { PatchLoc }));
            }

            ArrayList notFoundList = new ArrayList();
            ArrayList fileCheckFailedList = new ArrayList();
            // The label lets an inactive match skip the rest of the work for that staged patch and
            // move on to the next one.
            stagedLoop:
            for(int len = 0; len < stagedPatches.size(); len++){
                PatchObject po = (PatchObject) stagedPatches.get(len);
                patchID = po.getPatchID();
                OneOffEntry[] inactive =
                        readServices.getInactivePatches();
                // A staged patch whose ID matches an inactive inventory entry (ignoring case) is
                // neither verified nor listed as a failure; a message is printed and the loop
                // continues with the next staged patch.
                for(int i = 0; i < inactive.length; i++){
                    OneOffEntry inactiveOneoff = inactive[i];
                    if(inactiveOneoff != null){
                        String id = inactiveOneoff.getID();
                        if(id.equalsIgnoreCase(patchID)){
                            OLogger.println(
                                "Specified patch [ " + patchID +
                                " ] is registered in Oracle Home \"" +
                                OracleHomePath +
                                "\" inventory but it is inactive. " +
                                "Skip verifying patch files.");
                            continue stagedLoop;
                        }
                    }
                }

                OneOffEntry[] actives =
                        readServices.getInstalledPatches();
                // Only active entries count as registered here; the first ID match, ignoring case,
                // sets patchFound and stops the scan.
                for(int i = 0; i < actives.length; i++){
                    OneOffEntry oneOff = actives[i];
                    if(oneOff != null){
                        String id = oneOff.getID();
                        buff = new StringBuffer("Comparing patch ID ");
                        buff.append(patchID);
                        buff.append(" against ");
                        buff.append(id);
                        OLogger.log(OLogger.FINE, buff.toString());
                        if(id.equalsIgnoreCase(patchID)){
                            patchFound = true;
                            break;
                        }
                    }
                }
                // composite patch might be inactive.
                OneOffEntry[] oneOffs =
                        new OneOffEntry[inactive.length + actives.length];
                // Active and inactive entries are merged and sorted by the natural ordering of
                // OneOffEntry, so ownership of copied files can be decided across both sets.
                System.arraycopy(actives, 0, oneOffs, 0, actives.length);
                System.arraycopy(inactive, 0, oneOffs, actives.length,
                                 inactive.length);
                Arrays.sort(oneOffs);
                HashMap copyActions = new HashMap();
                // copyActions maps each CopyAction to the ID of the entry that holds it. The array
                // is walked from its end to its start, so if several entries hold CopyActions that
                // compare equal, the later put wins and the recorded owner is the entry nearest
                // the start of the sorted array.
                for(int i = oneOffs.length - 1; i >= 0; i--){
                    OneOffEntry oneoff = oneOffs[i];
                    PatchAction[] actions =
                            oneoff.getPatchActions();
                    for(int j = 0; j < actions.length; j++){
                        if(actions[j] instanceof CopyAction){
                            copyActions.put(actions[j], oneoff.getID());
                        }
                    }
                }

                // Being listed in the inventory is not enough on its own: the patch metadata must
                // also load from the home through its triplet ID before the file check runs.
                if(patchFound){
                    buff = new StringBuffer("Patch ID ");
                    buff.append(patchID);
                    buff.append(" is registered in Oracle Home inventory.");
                    OLogger.log(OLogger.FINE, buff.toString());
                    // Clearing the flag here lets the same variable record whether loadPatch
                    // succeeds; any exception from loadPatch leaves it false and sends the patch
                    // to the not-found list.
                    patchFound = false; // reset, use it later also

                    //opatch directory location
                    String oneOffLoc =
                        OPatchEnv.getPatchFilemapInfoLoc(OracleHomePath,
                                                         po.getTripletPatchID());
                    buff = new StringBuffer("Search for patch " +
                                            "meta-data under \"");
                    buff.append(oneOffLoc);
                    buff.append("\".");
                    OLogger.log(OLogger.FINE, buff.toString());

                    try{
                        PatchObject tmpP =
                            PatchObjectUtil.loadPatch(OracleHomePath,
                                                      po.getTripletPatchID());
                        buff = new StringBuffer("Successfully loaded the " +
                                                "patchobject from \"");
                        buff.append(oneOffLoc);
                        buff.append(
                            "\", so patch is found properly, its ID is ");
                        buff.append(tmpP.getPatchID());

                        OLogger.debug(buff);
                        patchFound = true;
                    } catch(Exception e){
                        patchFound = false;
                    }

                    if(patchFound){
                        buff = new StringBuffer("Inventory check OK: Patch ID ");
                        buff.append(patchID);
                        buff.append(
                            " is registered in Oracle Home \"" +
                            OracleHomePath + "\" inventory with " +
                            "proper meta-data.");
                        OLogger.println(buff.toString());

                        // Patch is registered: collect the actions of the
                        // staged patch that have to be verified.
                        Set<PatchComponent> patchComponents =
                            new HashSet<PatchComponent>();

                        // Verification of patch should be done on only those
                        // components that are required(have to be processed)
                        // for that patch such that -
                        // - if a component is required to be processed for
                        //   the patch as per global inventory data, verify
                        //   all actions of that component
                        // - if a component is not required to be processed
                        //   for the patch as per global inventory data, skip
                        //   verifying that component
                        OLogger.log(
                            OLogger.FINE,
                            "Add all required components and their " +
                            "actions to list to be verified. Optional " +
                            "components not present in Oracle Home will be " +
                            "filtered out.");
                        // Only components that are required, or that the inventory analysis says
                        // must be processed, are verified. Optional components absent from the
                        // home drop out here, so their files are not expected to be present.
                        Map<PatchComponent, PatchComponentCheckResult> analyzedPCs =
                            readServices.analyzePatchComponents(po,
                                                                OPatchEnv.isNRollback());

                        for(final Map.Entry<PatchComponent, PatchComponentCheckResult> entry :
                                analyzedPCs.entrySet()){
                            PatchComponent pc2 = entry.getKey();
                            Result pcCheckResult =
                                entry.getValue().getResult();
                            // A component is kept when either condition holds; the HashSet keeps
                            // it only once even if analyzePatchComponents were to report it again.
                            if((pc2.isRequired()) ||
                               (pcCheckResult.isProcessComponent())){
                                patchComponents.add(pc2);
                            }
                        }
                        ArrayList copyActionToVerify = new ArrayList();
                        ArrayList jarActionToVerify = new ArrayList();
                        ArrayList deleteJarActionToVerify =
                            new ArrayList();
                        ArrayList arActionToVerify = new ArrayList();
                        ArrayList pluginActionToVerify = new ArrayList();

                        ArrayList makeActionToVerify = new ArrayList();
                        // The actions of all kept components are gathered into one list per action
                        // kind, and the lists are passed together to verifyPatchAction.
                        for(PatchComponent pc2: patchComponents){
                            LinkedList cList = pc2.getCopyList();
                            LinkedList jList = pc2.getJarList();
                            LinkedList djList = pc2.getDeleteJarList();
                            LinkedList aList = pc2.getArchiveList();
                            LinkedList mList = pc2.getMakeList();
                            LinkedList pList = pc2.getPluginList();
                            for(int j = 0; j < cList.size(); j++){
                                CopyAction ca =
                                    (CopyAction) cList.get(j);
                                if(copyActions.containsKey(ca)){ // overlay or not
                                    // Only verify an overlaid file if this patch owns it.
                                    if(
                                        copyActions.get(ca).toString().equals(patchID)){
                                        // A copy target shared with other inventory entries is
                                        // checked only when its recorded owner ID equals this
                                        // patch ID exactly; here the match is case-sensitive,
                                        // unlike the ID searches above.
                                        copyActionToVerify.add(ca);
                                    }
                                } else{
                                    copyActionToVerify.add(ca);
                                }
                            }
                            for(int j = 0; j < jList.size(); j++){
                                JarAction ja =
                                    (JarAction) jList.get(j);
                                jarActionToVerify.add(ja);
                            }
                            for(int j = 0; j < aList.size(); j++){
                                ArchiveAction aa =
                                    (ArchiveAction) aList.get(j);
                                arActionToVerify.add(aa);
                            }
                            for(int j = 0; j < pList.size(); j++){
                                // Only plugin actions that implement Verifiable are collected; any
                                // other plugin action is left out of the check.
                                if(pList.get(j) instanceof Verifiable){
                                    Verifiable va =
                                        (Verifiable) pList.get(j);
                                    pluginActionToVerify.add(va);
                                }
                            }
                            for(int j = 0; j < mList.size(); j++){
                                MakeAction ma =
                                    (MakeAction) mList.get(j);
                                makeActionToVerify.add(ma);
                            }
                            for(int j = 0; j < djList.size(); j++){
                                DeleteJarAction dja =
                                    (DeleteJarAction) djList.get(j);
                                deleteJarActionToVerify.add(dja);
                            }
                        } // all actions are filled.

                        // Do the verification
                        String finalPatchLoc = PatchLoc;
                        // For formats 1 and 2 each staged patch sits in a subdirectory named after
                        // its patch ID, so the ID is appended to PatchLoc to reach the patch
                        // files; every other format uses PatchLoc as it is.
                        if((patchFormat == 1) ||
                           (patchFormat == 2)){
                            finalPatchLoc =
                                    finalPatchLoc + File.separator +
                                    po.getPatchID();
                        }

                        patchOK =
                                OPatchSessionHelper.verifyPatchAction(OracleHomePath,
                                                                      finalPatchLoc,
                                                                      copyActionToVerify,
                                                                      jarActionToVerify,
                                                                      arActionToVerify,
                                                                      pluginActionToVerify,
                                                                      makeActionToVerify,
                                                                      deleteJarActionToVerify,
                                                                      readServices);

                        // A failed file check does not stop the loop; the ID is recorded, and the
                        // remaining staged patches are still checked before the exception is
                        // built.
                        if(!patchOK){
                            buff =
                                    new StringBuffer("Files check failed: " +
                                                     "Some files under " +
                                                     "ORACLE_HOME \"" +
                                                     OracleHomePath +
                                                     "\" are not patched. ");
                            buff.append("Please see log file for details.");
                            fileCheckFailedList.add(patchID);
                            OLogger.println(buff.toString());
                        } else{
                            buff =
                                    new StringBuffer("Files check OK: " +
                                                     "Files from Patch ID ");
                            buff.append(patchID);
                            buff.append(
                                " are present in Oracle Home" +
                                " \"" + OracleHomePath + "\".");
                            OLogger.println(buff.toString());
                        }
                    } else{
                        buff =
                                new StringBuffer("Inventory check failed: " +
                                                 "Patch ID ");
                        buff.append(patchID);
                        buff.append(
                            " is registered in Oracle Home \"" +
                            OracleHomePath + "\" inventory but " +
                            "OPatch can't load its meta-data.");
                        // Both inventory failures, an unregistered patch and metadata that will
                        // not load, go to the same not-found list and so share the final message.
                        notFoundList.add(patchID);
                        OLogger.println(buff.toString());
                    }
                } else{
                    buff =
                            new StringBuffer("Inventory check failed: Patch " +
                                             "ID ");
                    buff.append(patchID);
                    buff.append(
                        (" is NOT registered in Oracle Home \"" +
                         OracleHomePath + "\" inventory."));
                    notFoundList.add(patchID);
                    OLogger.println(buff.toString());
                }
            } // for each patch
            // The not-found check comes first: if any patch is unregistered, a
            // VerifyFailedException for other patches is never raised.
            if(notFoundList.size() > 0){
                buff = new StringBuffer("Following patches [ ");
                for(int i = 0; i < notFoundList.size(); i++){
                    buff.append((notFoundList.get(i) + " "));
                }
                buff.append(("] are NOT registered in Oracle " +
                             "Home \"" + OracleHomePath +
                             "\" inventory or can't load its meta-data"));
                throw new NotFoundException(buff.toString());
            }
            if(fileCheckFailedList.size() > 0){
                buff = new StringBuffer("Following patches [ ");
                for(int i = 0; i < fileCheckFailedList.size(); i++){
                    buff.append((fileCheckFailedList.get(i) + " "));
                }
                buff.append(" ] have corruptted files under Oracle Home \"" +
                            OracleHomePath + "\".");
                throw new VerifyFailedException(buff.toString());
            }
        } catch(NotFoundException e){
            // The two checked outcomes pass through unchanged; every other Throwable becomes a
            // RuntimeException with the original message and stack trace copied, but with no cause
            // attached.
            throw e;
        } catch(VerifyFailedException e){
            throw e;
        } catch(Throwable t){
            re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally{
            buff = new StringBuffer("LsPatches::getInstance() returns");
            OLogger.debug(buff);
        }
    }


    /**
     * Verifies an installed patch given by ID: the patch must be active, every file its actions
     * touch must be in the expected state, and every recorded checksum must match the file on
     * disk, except files overlaid by another patch. A non-active sub-patch of a composite is
     * verified through its active constituent instead.
     */
    private void
    verifyInstalledPatch(String OracleHomePath,
                         String patchID) throws RuntimeException,
                                                NotFoundException,
                                                VerifyFailedException{
        StringBuffer buff =
            new StringBuffer("LsPatchesSession::verifyInstalledPatch()" +
                             " call");
        OLogger.debug(buff);

        // checking existence of inventory.
        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();

        // Same lock-and-load pattern as the other methods, except that any failure, including the
        // "not able to get a Session" RuntimeException raised just below, is wrapped in a new
        // RuntimeException that keeps the original as its cause.
        if(!readServices.isInventoryLoaded()){
            boolean alreadyLocked = readServices.isLocked();
            try{
                if(!alreadyLocked){
                    readServices.lock(OracleHomePath);
                }
                // it is a new session that is passed, so need to load
                // the contents for the session.
                readServices.loadInventory(OracleHomePath);
                if(!readServices.isInventoryLoaded()){
                    buff =
                            new StringBuffer("verifyInstalledPatch() was not " +
                                             "able to get a Session.");
                    OLogger.log(OLogger.SEVERE, buff.toString());
                    throw new RuntimeException(buff.toString());
                }
            } catch(Throwable t){
                buff =
                        new StringBuffer("Throwable occured: " + t.getMessage());
                throw new RuntimeException(buff.toString(), t);
            } finally{
                if(!alreadyLocked){
                    readServices.release();
                }
            }
        }

        OneOffEntry[] oneoffs = readServices.getInstalledPatches();

        // An empty list of active patches ends the check with a NotFoundException. The message is
        // the OUI-67095 text with its last character removed and the quoted home path appended.
        if(oneoffs.length == 0){
            String noOneOff = OLogger.getString("OUI-67095");
            noOneOff = noOneOff.substring(0, noOneOff.length() - 1);
            noOneOff = noOneOff + " \"" + OracleHomePath + "\".";
            throw new NotFoundException(noOneOff);
        }

        OneOffEntry[] inactive = readServices.getInactivePatches();
        for(int i = 0; i < inactive.length; i++){
            OneOffEntry inactiveOneoff = inactive[i];
            // An exact ID match among inactive entries prints a note and returns normally, so
            // inactive patches are reported as present without any file or checksum check.
            if(inactiveOneoff.getID().equals(patchID)){
                OLogger.println(
                    "Specified patch [ " + patchID +
                    " ] is registered in Oracle Home \"" + OracleHomePath +
                    "\" inventory but it is inactive. " +
                    "Skip verifying patch files.");
                return;
            }
        }

        HashMap compositePatches = new HashMap();

        for(int i = 0; i < oneoffs.length; i++){
            OneOffEntry oneoff = oneoffs[i];
            // compositePatches maps the ID of each composite's active constituent to a TreeSet of
            // every installed entry that names it, the active one included. The TreeSet relies on
            // OneOffEntry being comparable, as Arrays.sort below also does.
            if(oneoff.getIsComposite()){
                String active = oneoff.getActiveConstituent();
                // Asking for a non-active constituent restarts the whole check for the active
                // constituent ID and returns, so the requested ID itself is never searched for
                // afterwards.
                if(!oneoff.getID().equals(active) &&
                   oneoff.getID().equals(patchID)){
                    OLogger.println(("Patch [ " + patchID +
                                     " ] is a non-active sub-patch " +
                                     "of composite patch [ " + active +
                                     " ] installed in \"" + OracleHomePath +
                                     "\". Here is the output for 'opatch lspatches " +
                                     "-id " + active + " -verify': \n"));
                    verifyInstalledPatch(OracleHomePath, active);
                    return;
                }

                TreeSet ids = (TreeSet) compositePatches.get(active);
                if(ids == null){
                    ids = new TreeSet();
                }
                ids.add(oneoff);
                compositePatches.put(active, ids);
            }
        }

        // The merged and sorted array serves two purposes: it finds the requested entries, and it
        // builds the copy-ownership map used to recognise overlaid files.
        OneOffEntry[] allPatches =
            new OneOffEntry[oneoffs.length + inactive.length];
        System.arraycopy(oneoffs, 0, allPatches, 0, oneoffs.length);
        System.arraycopy(inactive, 0, allPatches, oneoffs.length,
                         inactive.length);
        Arrays.sort(allPatches);
        HashMap copyActions = new HashMap();

        // copyActionsFiles records the target file of every copy action in every entry; a delete
        // target listed here is allowed to exist because another patch copies it back.
        HashSet<File> copyActionsFiles = new HashSet<File>();
        ArrayList<OneOffEntry> foundOneOffList =
            new ArrayList<OneOffEntry>();
        for(int i = allPatches.length - 1; i >= 0; i--){
            OneOffEntry oneoff = allPatches[i];
            // if there is an '_' sign in parameter of -id new passed. Then it means
            // that we want to verify a patch using its triplet ID, that is why we need to use startswith
            // instead of equals method.
            if(patchID.contains("_")){
                // With an underscore present, the ID is used as a prefix, so a value such as "A_B"
                // matches every entry whose ID starts with "A_B"; more than one entry can be
                // collected this way.
                if(oneoff.getID().startsWith(patchID)){
                    foundOneOffList.add(oneoff);
                }
            } else{
                if(oneoff.getID().equals(patchID)){
                    foundOneOffList.add(oneoff);
                }
            }

            PatchAction[] actions = oneoff.getPatchActions();
            CopyAction cpt = null;
            for(int j = 0; j < actions.length; j++){
                if(actions[j] instanceof CopyAction){
                    // Ownership here is recorded by triplet ID, and the overlay check below
                    // compares against getTripletID for the same reason.
                    copyActions.put(actions[j], oneoff.getTripletID());
                    cpt = (CopyAction) actions[j];
                    File copyFile =
                        new File(cpt.getParentFilePath(OracleHomePath));
                    copyActionsFiles.add(copyFile);
                }
            }
        }

        if(foundOneOffList.size() == 0){
            buff =
                    new StringBuffer(OLogger.getString("OUI-67735",
                                                       new Object[] { patchID }));
            throw new NotFoundException(buff.toString());
        }

        // Each matched entry is checked in turn, and the first file or checksum failure throws, so
        // later matches are not checked.
        for(OneOffEntry foundOneOff: foundOneOffList){
            PatchAction[] actions = foundOneOff.getPatchActions();
            boolean hasFileNotExist = false;
            boolean hasFileCannotDeleted = false;
            for(int i = 0; i < actions.length; i++){
                Path f =
                    WrapperFactory.getNioServiceWrapper().getPath(actions[i].getParentFilePath(OracleHomePath));
                if(actions[i] instanceof DeleteAction){
                    // A delete target fails the check only if it still exists as a regular path,
                    // is not a directory, and is not the target of any copy action. The scan stops
                    // at the first offending action.
                    if(!copyActionsFiles.contains(f.toFile()) &&
                       (!Files.isDirectory(f) && Files.exists(f))){
                        // this file was deleted. Neverthless, we need to make sure it still does not exist
                        hasFileCannotDeleted = true;
                        break;
                    }
                } else{
                    // Every non-delete action must leave its target path in place; the first
                    // missing path stops the scan.
                    if(!Files.exists(f)){
                        hasFileNotExist = true;
                        break;
                    }
                }
            }
            if(foundOneOff.getIsComposite()){
                buff =
                        new StringBuffer("Note: For a composite patch, we only " +
                                         "check the files of the active sub-patch");
                OLogger.println(buff.toString());
            }
            if(hasFileNotExist){
                buff =
                        new StringBuffer("Files check failed: Some patches files " +
                                         "under ORACLE_HOME are removed.");
                throw new VerifyFailedException(buff.toString());
            }
            if(hasFileCannotDeleted){
                buff =
                        new StringBuffer("Files check failed: Some patches files " +
                                         "under ORACLE_HOME are not been deleted.");
                throw new VerifyFailedException(buff.toString());
            }
            buff = new StringBuffer("Files check OK: Files from Patch ID ");
            buff.append(patchID);
            buff.append(" are present in Oracle Home.");
            OLogger.println(buff.toString());

            ChecksumEntity[] checksums = foundOneOff.getChecksumList();
            CopyAction copyAct = null;
            for(int i = 0; i < checksums.length; i++){
                ChecksumEntity checksum = checksums[i];
                // The path whose checksum is computed depends on the entry's application-version
                // directories: the boolean passed is true whenever that list is non-empty, and the
                // current application version from OPatchEnv is passed as well.
                String checkSumPath =
                    checksum.getComputeFilePath(OracleHomePath,
                                                foundOneOff.getCurrentAppVerDirs().size() >
                                                0,
                                                OPatchEnv.getApplicationVersion(),
                                                foundOneOff.getCurrentAppVerDirs());
                Path checksumFile =
                    WrapperFactory.getNioServiceWrapper().getPath(checkSumPath);
                // A checksum is skipped when some copy action targets the same file but is owned
                // by a different triplet ID, since that file now holds another patch's content.
                Iterator copyIte = copyActions.keySet().iterator();
                boolean isOverlay = false;
                while(copyIte.hasNext()){
                    copyAct = (CopyAction) copyIte.next();
                    File copyFile =
                        new File(copyAct.getParentFilePath(OracleHomePath));
                    if(copyFile.equals(checksumFile.toFile())){
                        if(!copyActions.get(copyAct).toString().equals(foundOneOff.getTripletID())){
                            isOverlay = true;
                            break;
                        }
                    }
                }

                if(!isOverlay){
                    String installedChecksum = checksum.getChecksum();
                    String currentChecksum = "";
                    try{
                        // A read error while computing the checksum is turned into a
                        // RuntimeException that keeps the cause, not into a verification failure.
                        currentChecksum =
                                OPatchSessionHelper.computeChecksum(checkSumPath);
                    } catch(IOException e){
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    // The two checksums are compared as exact strings; any difference throws, and
                    // the message reports the file path, the current value and the value recorded
                    // at install time.
                    if(!currentChecksum.equals(installedChecksum)){
                        buff =
                                new StringBuffer("The patch file \"" + checkSumPath +
                                                 "\" of the patch [ " + patchID +
                                                 " ] installed in \"" + OracleHomePath +
                                                 "\" was modified after applying. " +
                                                 "Current checksum of the file is [ " +
                                                 currentChecksum + " ], " +
                                                 "while checksum at installed time was [ " +
                                                 installedChecksum + " ].");
                        throw new VerifyFailedException(buff.toString());
                    }
                }
            }
            // For a composite entry, an OK line is printed for every constituent recorded under
            // its active constituent, in TreeSet order; for any other entry, one line is printed
            // for the requested ID.
            if(foundOneOff.getIsComposite()){
                // This patch is a composite patch id.
                TreeSet subPatches = (TreeSet) compositePatches.get(foundOneOff.getActiveConstituent());
                Iterator subPatchIterator = subPatches.iterator();
                buff = new StringBuffer("");
                while(subPatchIterator.hasNext()){
                    buff.append("Inventory check OK: ");
                    buff.append("Patch ID ");
                    buff.append(((OneOffEntry) subPatchIterator.next()).getID());
                    buff.append(
                        " is registered in Oracle Home \"" + OracleHomePath +
                        "\" inventory. \n");
                }
            } else{
                buff = new StringBuffer("Inventory check OK: ");
                buff.append("Patch ID ");
                buff.append(patchID);
                buff.append(" is registered in Oracle Home \"" +
                            OracleHomePath + "\" inventory.");
            }
            OLogger.println(buff.toString());
        }
    }

    /**
     * Reports the registered patch that owns a given file. The path is compared, after absolute
     * normalisation, with the target of every action of every active and inactive entry, and it
     * throws NotFoundException when no owner exists.
     */
    private void
    verifyFileBelongstoSomePatch(String OracleHomePath,
                                 String verifyFile) throws RuntimeException,
                                                           NotFoundException{
        StringBuffer buff =
            new StringBuffer("LsPatchesSession::verifyFileBelongstoSomePatch()" +
                             " call");
        OLogger.debug(buff);

        // checking existence of inventory.
        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();

        try{
            if(!readServices.isInventoryLoaded()){
                boolean alreadyLocked = readServices.isLocked();
                try{
                    if(!alreadyLocked){
                        readServices.lock(OracleHomePath);
                    }
                    // it is a new session that is passed, so need to load
                    // the contents for the session.
                    readServices.loadInventory(OracleHomePath);
                    // When the inventory still cannot be loaded, the OUI-67121 message is printed
                    // and the method returns without an exception, so process goes on to its next
                    // action.
                    if(!readServices.isInventoryLoaded()){
                        OLogger.printlnres("OUI-67121");
                        return;
                    }
                } catch(Throwable ti){
                    throw ti;
                } finally{
                    if(!alreadyLocked){
                        readServices.release();
                    }
                }
            }
            OneOffEntry[] active = readServices.getInstalledPatches();
            OneOffEntry[] inactive = readServices.getInactivePatches();
            // A null array from either query raises NotFoundException, which the outer catch
            // rethrows unchanged.
            if((active == null) || (inactive == null)){
                buff =
                        new StringBuffer(("Can't get the registered oneoff " +
                                          "patches from Oracle Home \"" +
                                          OracleHomePath + "\""));
                throw new NotFoundException(buff.toString());
            } else{
                OneOffEntry[] oneoffs =
                        new OneOffEntry[active.length + inactive.length];
                for(int i = 0; i < active.length; i++){
                    oneoffs[i] = active[i];
                }
                for(int i = 0; i < inactive.length; i++){
                    oneoffs[i + active.length] = inactive[i];
                }
                // Entries are sorted and scanned from the end backwards, so the entry at the end
                // of the natural ordering is examined first and wins the plain case.
                Arrays.sort(oneoffs);
                String belongTo = "";
                String tempVersion = "";
                OneOffEntry oneoff = null;
                boolean isSnowball = false;
                // The outer loop normally stops at the first entry owning the file; once a
                // versioned copy has been seen, it keeps scanning all the remaining entries so
                // that a later version can replace the owner.
                for(int i = oneoffs.length - 1; i > -1; i--){
                    // Search in Active as well inactive patches
                    oneoff = oneoffs[i];
                    buff =
                            new StringBuffer(("Search current patch file from " +
                                              "patch [ " + oneoff.getID() + " ]"));
                    OLogger.debug(buff);
                    PatchAction[] actions = oneoff.getPatchActions();
                    boolean found = false;
                    for(int j = 0; j < actions.length; j++){
                        PatchAction action = actions[j];
                        // The query path is resolved again for every action; both sides are made
                        // absolute and normalised, so relative paths and ".." segments compare
                        // correctly.
                        Path pfile =
                            WrapperFactory.getNioServiceWrapper().getPath(action.getParentFilePath(OracleHomePath));
                        Path vfile =
                            WrapperFactory.getNioServiceWrapper().getPath(verifyFile);

                        String cpPath = "";
                        String cvPath = "";
                        cpPath = pfile.toAbsolutePath().normalize().toString();
                        cvPath = vfile.toAbsolutePath().normalize().toString();
                        // check for the destination file exists or not
                        if(!Files.exists(pfile)){
                            // Action targets that do not exist on disk are skipped, so a patch
                            // whose copy of the file has been removed cannot be reported as the
                            // owner.
                            OLogger.debug("Destination file " +
                                          ("\"" + cpPath +
                                           "\" does not exist in Oracle Home \"" +
                                           OracleHomePath + "\"."));
                            continue;
                        }

                        buff =
                                new StringBuffer("File path of registered patch :" +
                                                 cpPath + "\n");
                        buff.append("Searching file path : " + cvPath);
                        OLogger.debug(buff);

                        // The comparison is an exact string match on normalised paths; within one
                        // entry, the first matching action decides and the scan of that entry
                        // stops.
                        if(cvPath.equals(cpPath)){
                            found = true;
                            if(action instanceof CopyAction){
                                CopyAction copy = ((CopyAction) action);
                                // A copy action carrying a file version sets isSnowball, which
                                // keeps the outer search running over the remaining entries.
                                if(copy.isHasFileVersion()){
                                    isSnowball = true;
                                    String newVersion = copy.getFileVersion();
                                    if(copy.isSnowBallCopyAction()){
                                        // For a snowball copy, the owner changes only when
                                        // isGreaterDecimal returns 1 for the new version against
                                        // the best version so far. For example, if one entry
                                        // records "2.0" and a later one "3.0", the later entry
                                        // becomes the owner only if the helper returns 1 for "3.0"
                                        // against "2.0".
                                        int ret =
                                            OPatchSessionHelper.isGreaterDecimal(newVersion,
                                                                                 tempVersion);
                                        if(ret == 1){ // greater
                                            // this is snowball patch
                                            belongTo = oneoff.getID();
                                            tempVersion = newVersion;
                                        }
                                    } else{
                                        // A versioned copy that is not a snowball copy takes
                                        // ownership unconditionally and resets the best version to
                                        // its own.
                                        belongTo = oneoff.getID();
                                        tempVersion = newVersion;
                                    }
                                } else{
                                    // non snowball copy action product
                                    belongTo = oneoff.getID();
                                }
                            } else{
                                belongTo = oneoff.getID();
                            }
                            break;
                        }
                    }
                    // Without any versioned copy, the first entry that matches ends the search.
                    if(!isSnowball){
                        if(found){
                            break; // if a patch found exit
                        }
                    }
                }
                if((belongTo != null) && !(belongTo.equals(""))){
                    // this file belongs to a patch found in inventory.
                    if((oneoff != null) && oneoff.getIsComposite()){
                        // After the loop, oneoff is the last entry the loop visited, and its
                        // composite flag and active constituent decide between the sub-patch
                        // message and the plain message.
                        buff =
                                new StringBuffer("The specified file \"" + verifyFile +
                                                 "\" belongs to sub-patch [ ");
                        buff.append(belongTo);
                        buff.append(
                            " ] of the composite patch [ " + oneoff.getActiveConstituent() +
                            " ] installed in \"");
                        buff.append(OracleHomePath);
                        buff.append("\".");
                        OLogger.println(buff.toString());
                        return;
                    }
                    buff =
                            new StringBuffer("The specified file \"" + verifyFile +
                                             "\" belongs to patch [ ");
                    buff.append(belongTo);
                    buff.append(" ] installed in \"");
                    buff.append(OracleHomePath);
                    buff.append("\".");
                    OLogger.println(buff.toString());
                } else{
                    // No owner among active or inactive entries is reported as NotFoundException,
                    // which the catch below lets through unchanged.
                    buff =
                            new StringBuffer("The specified file \"" + verifyFile +
                                             ("\" does not belong to any " +
                                              "registered patch in \"") +
                                             OracleHomePath + "\".");
                    throw new NotFoundException(buff.toString());
                }
            }
        } catch(NotFoundException e){
            throw e;
        } catch(Throwable t){
            // Any other failure becomes a RuntimeException carrying only the message and the
            // copied stack trace, with no cause attached.
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        return;
    }


    /**
     * Prints installed patch metadata: full metadata for the entries matching patchId (with
     * composites expanded to their constituents in the composite file's order), or basic
     * information for every active entry when no ID is given.
     */
    private void
    loadAndPrintInstalledPatchMetadata(String OracleHomePath,
                                       String patchId, boolean showbugs,
                                       boolean required) throws RuntimeException,
                                                                NotFoundException{
        StringBuffer buff =
            new StringBuffer("LsPatchesSession::loadAndPrintInstalledPatch()" +
                             " call");
        OLogger.debug(buff);
        RuntimeException re = null;

        OneOffEntry[] oneoffs = null;
        OneOffEntry[] activeOneoff = null;
        OneOffEntry[] inactive = null;

        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        try{
            try{
                // checking existence of inventory.
                if(!readServices.isInventoryLoaded()){
                    boolean alreadyLocked = readServices.isLocked();
                    try{
                        if(!alreadyLocked){
                            readServices.lock(OracleHomePath);
                        }
                        // it is a new session that is passed, so need to load
                        // the contents for the session.
                        readServices.loadInventory(OracleHomePath);
                        // As in the file query, an inventory that still will not load prints
                        // OUI-67121 and returns quietly; the finally block still releases a lock
                        // taken here.
                        if(!readServices.isInventoryLoaded()){
                            OLogger.printlnres("OUI-67121");
                            return;
                        }
                    } catch(Throwable ti){
                        throw ti;
                    } finally{
                        if(!alreadyLocked){
                            readServices.release();
                        }
                    }
                }
                activeOneoff = readServices.getInstalledPatches();
                inactive = readServices.getInactivePatches();
                if((activeOneoff == null) || (inactive == null)){
                    buff =
                            new StringBuffer(("Can't get the registered oneoff " +
                                              "patches from Oracle Home \"" +
                                              OracleHomePath + "\""));
                    throw new NotFoundException(buff.toString());
                } else{

                    oneoffs =
                            new OneOffEntry[activeOneoff.length + inactive.length];
                    for(int i = 0; i < activeOneoff.length; i++){
                        oneoffs[i] = activeOneoff[i];
                    }
                    for(int i = 0; i < inactive.length; i++){
                        oneoffs[i + activeOneoff.length] = inactive[i];
                    }
                }
            } catch(NotFoundException e){
                throw e;
            } catch(Throwable t){
                // Failures while reading the inventory are logged through OUI-67028 with this
                // method's name before being rethrown as a RuntimeException.
                OLogger.error(("OUI-67028"),
                              new Object[] { "LsPatchesSession::loadAndPrintInstalledPatch()" });
                re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            // validOneOffs starts as a one-element array holding null; it is replaced whenever at
            // least one ID matches, and a missing match throws before that null could be used.
            OneOffEntry[] validOneOffs = new OneOffEntry[1];
            ArrayList validOneOffsList = new ArrayList();

            boolean pidSpecified = false, exist = false;
            if((patchId != null) && !(patchId.equals(""))){
                pidSpecified = true;
                // pass patch ID in this case, pick that oneoff with the ID
                HashMap compositePatches = new HashMap();

                for(int i = 0; i < oneoffs.length; i++){
                    OneOffEntry entry = oneoffs[i];
                    if(entry.getIsComposite()){
                        String active = entry.getActiveConstituent();
                        // A request for a non-active constituent prints a redirect note and lists
                        // the active constituent instead; the return skips everything else in this
                        // call.
                        if(!entry.getID().equals(active) &&
                           entry.getID().equals(patchId)){
                            OLogger.println((("Patch [ " + patchId +
                                             " ] is a non-active sub-patch " +
                                             "of composite patch [ " + active +
                                             " ].") +
                                             "Here is the output for 'opatch lspatches " +
                                             "-id " + active + " ': \n"));
                            loadAndPrintInstalledPatchMetadata(OracleHomePath,
                                                               active, showbugs,
                                                               required);
                            return;
                        }
                        TreeSet ids = (TreeSet) compositePatches.get(active);
                        if(ids == null){
                            ids = new TreeSet();
                        }
                        ids.add(entry);
                        compositePatches.put(active, ids);
                    }
                    // The underscore rule matches the one in verifyInstalledPatch: with an
                    // underscore the ID is a prefix, otherwise an exact match is needed; matching
                    // is case-sensitive.
                    if(patchId.contains("_")){
                        if(entry.getID().startsWith(patchId)){
                            validOneOffsList.add(entry);
                            exist = true;
                        }
                    } else{
                        if(entry.getID().equals(patchId)){
                            validOneOffsList.add(entry);
                            exist = true;
                        }
                    }
                }
                if(validOneOffsList.size() > 0){
                    validOneOffs =
                            new OneOffEntry[validOneOffsList.size()];
                    validOneOffsList.toArray(validOneOffs);
                }
                if(!exist){ // valid id's are already set.
                    throw new NotFoundException(OLogger.getString("OUI-67735",
                                                                  new Object[] {
                                                                      patchId,
                                                                      OracleHomePath }));
                }

                // Constituents are looked up by the first match's own ID, so expansion happens
                // only when that entry is the active constituent of a composite; the set then
                // replaces the matched entries.
                TreeSet constituents =
                    (TreeSet) compositePatches.get(validOneOffs[0].getID());
                if(constituents != null && constituents.size() > 0){
                    validOneOffs =
                            new OneOffEntry[constituents.size()];
                    constituents.toArray(validOneOffs);
                    // The constituent order is read from the composite file found under
                    // OracleHomePath for the requested patchId.
                    String[] sortedOrder =
                        CompositePatchObject.getConstituentList(CompositePatchObject.getCompositeFilePathFromOH(OracleHomePath,
                                                                                                                patchId));
                    // This swap loop puts constituents in file order. For example, with entries
                    // [B, A, C] and file order [A, B, C]: at x=0, A is found at y=1 and swapped to
                    // give [A, B, C]; at x=1 and x=2 each entry swaps with itself.
                    for(int x = 0; x < sortedOrder.length; x++){
                        int patchCount = 0;
                        int y;
                        for(y = 0; y < validOneOffs.length; y++){
                            String currentEntryID =
                                validOneOffs[y].getID();
                            if(currentEntryID.equals(sortedOrder[x])){
                                patchCount++;
                                break;
                            }
                        }
                        // An ID from the file that has no matching entry raises a bare Exception,
                        // which the outer catch turns into a RuntimeException with a null message.
                        if(patchCount != 1){
                            throw new Exception();
                        }
                        OneOffEntry currentEntry = validOneOffs[y];
                        validOneOffs[y] = validOneOffs[x];
                        validOneOffs[x] = currentEntry;
                    }
                }

            } else{
                // pathId not passed. Pick only active oneoff/s
                validOneOffs = activeOneoff;
            }


            // A given ID prints full metadata, where required affects the output; without one,
            // basic information is printed for every active entry, and showbugs applies only to
            // that form.
            if(pidSpecified){
            // print metadata for the specified patch
                LsPatchesPrinter.printMetadataForPatches(OracleHomePath,
                                                         validOneOffs, required);
                return;
            } else{
            // print short metadata for all active patches.
                LsPatchesPrinter.printBasicInfoForPatches(OracleHomePath,
                                                          validOneOffs, showbugs);
            }

            return;
        } catch(NotFoundException e){
            throw e;
        } catch(Throwable t){
            re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally{
            buff = new StringBuffer("LsPatches::getInstance() returns");
            OLogger.debug(buff);
        }
    }

    /**
     * Builds inventory-style entries from the patch files under PatchLoc, ordering composite
     * constituents by their composite file, and prints their metadata. Any failure while
     * collecting the entries, including finding none, is reported as OUI-67736 NotFoundException
     * for PatchLoc.
     */
    private void
    loadAndPrintStagedPatchMetadata(String OracleHomePath, String PatchLoc,
                                    boolean required) throws RuntimeException,
                                                             NotFoundException{
        RuntimeException re = null;

        ArrayList oneoffsArr = new ArrayList();

        try{
            // The branch is picked by the format held in OPatchEnv; process calls this method
            // before verifyStagedPatch, so the combo branch there has not yet changed the format
            // to -1.
            switch(OPatchEnv.getPatchFormat()) {
            case 1: {
                // Parse the file list.
                Path compositeLoc =
                    WrapperFactory.getNioServiceWrapper().getPath(PatchLoc);
                // Format 1 tries every entry of PatchLoc, files as well as directories. Entries
                // that fail to load are skipped, and an empty result throws so that the catch
                // below reports OUI-67736.
                try(DirectoryStream<Path> stream =
                        Files.newDirectoryStream(compositeLoc)){
                    for(Path entry : stream){
                        PatchObject patchObj = null;
                        String compPatchLoc = "";
                        compPatchLoc =
                                entry.toAbsolutePath().normalize().toString();
                        try{
                            patchObj =
                                    PatchObject.getInstance(compPatchLoc);
                        } catch(Exception e){
                        }
                        if(patchObj != null){
                            oneoffsArr.add(patchObj.toOneOffEntry(OracleHomePath));
                        }
                    }
                } catch(IOException e){
                    OLogger.debug(e.getMessage());
                }
                if(oneoffsArr.size() == 0){
                    throw new Exception();
                }
                // The constituent order comes from the composite XML path held in OPatchEnv, not
                // from PatchLoc. Every ID listed there must be found exactly once, or a bare
                // Exception becomes the OUI-67736 NotFoundException.
                String[] sortedOrder =
                    CompositePatchObject.getConstituentList(OPatchEnv.getCompositeXMLPath());
                for(int x = 0; x < sortedOrder.length; x++){
                    int patchCount = 0;
                    int y;
                    for(y = 0; y < oneoffsArr.size(); y++){
                        String currentEntryID =
                            ((OneOffEntry) oneoffsArr.get(y)).getID();
                        if(currentEntryID.equals(sortedOrder[x])){
                            patchCount++;
                            break;
                        }
                    }
                    if(patchCount != 1){
                        throw new Exception();
                    }
                    OneOffEntry currentEntry =
                        (OneOffEntry) oneoffsArr.get(y);
                    oneoffsArr.set(y, oneoffsArr.get(x));
                    oneoffsArr.set(x, currentEntry);
                }
                break;
            }
            // Format 2 loads only the subdirectories of PatchLoc and keeps the directory-listing
            // order, without any reordering; load failures are only logged.
            case 2: {
                ArrayList patchLocations = new ArrayList();
                Path patchLocPath =
                    WrapperFactory.getNioServiceWrapper().getPath(PatchLoc);
                try(DirectoryStream<Path> stream =
                        Files.newDirectoryStream(patchLocPath)){
                    for(Path entry : stream){
                        if(Files.isDirectory(entry)){
                            String subPatchLoc = "";
                            subPatchLoc =
                                    entry.toAbsolutePath().normalize().toString();
                            PatchObject po = null;
                            try{
                                po = PatchObject.getInstance(subPatchLoc);
                            } catch(Exception e){
                                OLogger.debug(e.getMessage());
                            }
                            if(po != null){
                                oneoffsArr.add(po.toOneOffEntry(OracleHomePath));
                            }
                        }
                    }
                } catch(IOException e){
                    OLogger.debug(e.getMessage());
                }
                if(oneoffsArr.size() == 0){
                    throw new Exception();
                }
                break;
            }
            case 3: {
                List subPatches = null;
                // Format 3 casts the result of getPatchInstance to OPatchBundlePatch; a different
                // type raises ClassCastException, which the catch below reports as OUI-67736.
                OPatchBundlePatch bpo =
                    (OPatchBundlePatch) PatchPackageGenerator.getPatchInstance(PatchLoc);
                subPatches = bpo.getSubPatches();

                for(int i = 0; i < subPatches.size(); i++){
                    PatchPackage subPatch = (PatchPackage) subPatches.get(i);

                    // A composite sub-patch contributes one entry per constituent; constituents
                    // that fail to load are skipped, but the reordering below still requires every
                    // listed ID.
                    if(subPatch instanceof OPatchCompositePatch){
                        OPatchCompositePatch cpp =
                            (OPatchCompositePatch) subPatch;
                        List subOfComposite = cpp.getSubPatches();
                        for(int j = 0; j < subOfComposite.size(); j++){
                            PatchObject patchObj = null;
                            OPatchSingletonPatch sigPo =
                                (OPatchSingletonPatch) subOfComposite.get(j);
                            try{
                                patchObj =
                                        PatchObject.getInstance(sigPo.getPatchLocation());
                            } catch(Exception e){
                            }
                            if(patchObj != null){
                                oneoffsArr.add(patchObj.toOneOffEntry(OracleHomePath));
                            }
                        }
                        String compositeXML =
                            CompositePatchObject.getCompositeFilePath(cpp.getPatchLocation());
                        String[] sortedOrder =
                            CompositePatchObject.getConstituentList(compositeXML);
                        // The reorder uses positions 0 onward of oneoffsArr, so the constituents
                        // of this composite are moved to the front of the list in the order its
                        // composite file gives.
                        for(int x = 0; x < sortedOrder.length; x++){
                            int patchCount = 0;
                            int y;
                            for(y = 0; y < oneoffsArr.size(); y++){
                                String currentEntryID =
                                    ((OneOffEntry) oneoffsArr.get(y)).getID();
                                if(currentEntryID.equals(sortedOrder[x])){
                                    patchCount++;
                                    break;
                                }
                            }
                            if(patchCount != 1){
                                throw new Exception();
                            }
                            OneOffEntry currentEntry =
                                (OneOffEntry) oneoffsArr.get(y);
                            oneoffsArr.set(y, oneoffsArr.get(x));
                            oneoffsArr.set(x, currentEntry);
                        }
                    } else{
                        String subPatchLoc =
                            subPatch.getPatchLocation();
                        // Failing to load a plain sub-patch is not caught here, so one bad
                        // sub-patch turns the whole listing into OUI-67736.
                        PatchObject po =
                            PatchObject.getInstance(subPatchLoc);
                        oneoffsArr.add(po.toOneOffEntry(OracleHomePath));
                    }
                }
                if(oneoffsArr.size() == 0){
                    throw new Exception();
                }
                break;
            }
            // In the default case, the patch at PatchLoc is loaded once as is unless it is
            // online-only; a hybrid patch is then switched to its ONLINE part and loaded again, so
            // a hybrid that is not online-only yields two entries.
            default:
                if (!OnlinePatchProcessor.isOnlineOnlyPatch(PatchLoc))
                {
                  PatchObject patchObj = PatchObject.getInstance(PatchLoc);
                    oneoffsArr.add(patchObj.toOneOffEntry(OracleHomePath));
                }
                if(OnlinePatchProcessor.isHybridOnlinePatch(PatchLoc)){
                    OnlinePatchProcessor.setHybridPatchPart(PatchLoc,
                                                            PatchObject.HybridPatchPart.ONLINE);
                    PatchObject onlineObj = PatchObject.getInstance(PatchLoc);
                    oneoffsArr.add(onlineObj.toOneOffEntry(OracleHomePath));
                }
                break;
            }
        } catch(Throwable t){
            // Whatever failed, the caller sees OUI-67736 for PatchLoc; the original stack trace is
            // copied so the log still shows where the failure occurred.
            NotFoundException nfe =
                new NotFoundException(OLogger.getString("OUI-67736",
                                                        new Object[] { PatchLoc }));
            nfe.setStackTrace(t.getStackTrace());
            throw nfe;
        }
        try{
            OneOffEntry[] oneOffs = new OneOffEntry[oneoffsArr.size()];
            oneoffsArr.toArray(oneOffs);
            // Each entry's applied date is set to null before printing; these entries were built
            // from patch locations, not from inventory records.
            for(int i = 0; i < oneOffs.length; i++){
                oneOffs[i].setAppliedDate(null);
            }
            LsPatchesPrinter.printMetadataForPatches(OracleHomePath,
                                                     oneOffs, required);
        } catch(NotFoundException e){
            throw e;
        } catch(Throwable t){
            // Printer failures other than NotFoundException become a RuntimeException carrying the
            // message and stack trace, with no cause attached.
            re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
    }

    /**
     * Always reports that help text exists, so callers may call displayHelp.
     */
    @Override
    public boolean helpPresent(){
        return true;
    }

    /**
     * Prints the help file line by line, preceded by a blank line. Any failure, including a
     * missing resource, prints the OUI-67108 message naming the file instead of throwing.
     */
    @Override
    public void displayHelp(){
        StringBuffer helpM = new StringBuffer("\n");
        String helpFile = "";

        helpFile = "lspatches_help.txt";

        try{
            // The resource name has no leading slash, so it is resolved relative to this class's
            // package; a missing resource yields null, and the InputStreamReader constructor then
            // throws a NullPointerException that the catch handles.
            InputStream is = this.getClass().getResourceAsStream(helpFile);
            // The reader uses the platform default charset.
            BufferedReader br =
                new BufferedReader(new InputStreamReader(is));
            String thisLine;
            while((thisLine = br.readLine()) != null){
                helpM.append(thisLine);
                helpM.append("\n");
            }
            OLogger.println(helpM.toString());
        } catch(Exception e){
            String msg =
                OLogger.getString("OUI-67108", new Object[] { helpFile });
            OLogger.println(msg);
        }
    }
}
