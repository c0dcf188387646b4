/*
 * Keeps one PatchingSummary in memory for the current session, saves it as XML with JAXB after
 * every store call, and hands it to PatchingSummaryGenerator for the final report.
 * initializePatchingSummary must run first. It loads the summary file chosen by the summary ID, or
 * starts empty, and it is the only place the field is assigned, so the store methods,
 * getLastActionStatus and generateSummary would otherwise dereference null. The read-only getters
 * at the end unmarshal a given file afresh and never touch the in-memory summary.
 */
package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class DBPatchingSummaryCreator {

    private static final String OPATCH_AUTO_DB_NAMESPACE = "opatchautodb";

    /**
     * Assigned only in initializePatchingSummary. The synchronized store methods share it: each
     * one changes it and then rewrites the whole file.
     */
    private PatchingSummary dbPatchingSummary;

    public synchronized void storePatchingSummary(int status, SummaryID summaryID, PatchTarget target, String summary) {

        dbPatchingSummary.storePatchingSummary(status, summaryID, target, summary);
        // Every store rewrites the full summary, not just the new entry, so after each call the
        // file mirrors memory. The file written is the one that summaryID maps to.
        save(summaryID);
    }

    public synchronized void storePatchingSummary(int status, SummaryID summaryID, List<String> summaryList) {
        for (String value : summaryList) {
            // General entries carry no target, so each string is stored with a null PatchTarget.
            dbPatchingSummary.storePatchingSummary(status, summaryID, null, value);
        }
        save(summaryID);
    }

    public synchronized void storeConfigSummary(int status, SummaryID summaryID, List<String> summaryList) {
        for (String value : summaryList) {
            dbPatchingSummary.storeConfigSummary(status, summaryID, value);
        }
        save(summaryID);
    }

    /**
     * Delegates to the in-memory summary, so it works only after initialization.
     */
    public int getLastActionStatus() {
        return dbPatchingSummary.getLastActionStatus();
    }


    /**
     * Marshalling failures are only printed, so after one the caller carries on while memory and
     * file no longer match.
     */
    private void save(SummaryID summaryID) {

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(PatchingSummary.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            // output pretty printed
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            String summaryFileName = getSummaryFile(summaryID);
            jaxbMarshaller.marshal(dbPatchingSummary, new File(summaryFileName));
        }
        catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    private String getSummaryFile(SummaryID summaryID) {
        String summaryFileName = "";
        // Worked example: sdb_patching and sdb_analyze_patching share /tmp/sdbpatchingsummary.xml,
        // and shard_patching uses /tmp/shardpatchingsummary.xml. Every other ID, including
        // initialize, resolves to patchingsummary.xml under the session config directory.
        if (summaryID.equals(SummaryID.sdb_patching) || summaryID.equals(SummaryID.sdb_analyze_patching)) {
            summaryFileName = File.separator + "tmp" + File.separator + "sdbpatchingsummary.xml";
        }
        else if(summaryID.equals(SummaryID.shard_patching)) {
        	summaryFileName = File.separator + "tmp" + File.separator + "shardpatchingsummary.xml";
        	
        }
        else {
            summaryFileName = SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "patchingsummary.xml";
        }
        return summaryFileName;
    }


    public void initializePatchingSummary(OPatchAutoCommand command, String sessionID) {

        initializePatchingSummary(command, sessionID, SummaryID.initialize);
    }

    public void initializePatchingSummary(OPatchAutoCommand command, String sessionID, SummaryID summaryID) {

        String summaryFileName = getSummaryFile(summaryID);
        // A file in the shared temp dir that is a link, or not owned by the oraInst.loc owner, is discarded.
        File tmpSummaryFile = new File(summaryFileName);
        if (summaryFileName.startsWith(File.separator + "tmp" + File.separator)
                && (Files.isSymbolicLink(tmpSummaryFile.toPath()) || (tmpSummaryFile.exists()
                && !Objects.equals(OUIDriver.checkFileOwner(new File(PatchPlanner.getInstance().getOPlanEnv().getOracleHome(), "oraInst.loc")), OUIDriver.checkFileOwner(tmpSummaryFile))))) {
            tmpSummaryFile.delete();
        }
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(PatchingSummary.class);
            Unmarshaller jaxbMarshaller = jaxbContext.createUnmarshaller();
            // When the file is missing or cannot be parsed, JAXB throws, and the catch below falls
            // back to an empty summary.
            dbPatchingSummary = (PatchingSummary) jaxbMarshaller.unmarshal(new File(summaryFileName));

            // A summary left by a different session is emptied and its file removed, so results
            // from an earlier run do not mix into this one.
            if (!sessionID.equals(dbPatchingSummary.getSessionID())) {
                dbPatchingSummary.clear();
                if (new File(summaryFileName).exists()) {
                    new File(summaryFileName).delete();
                }
            }

        }
        catch (JAXBException | IllegalArgumentException e) {
            // IllegalArgumentException is caught as well, so it also yields an empty summary
            // instead of aborting initialization.
            dbPatchingSummary = new PatchingSummary();
        }
        
        // When the file is absent, it is created with the owner of oraInst.loc in the Oracle home
        // passed as its owner, and its mode is set to 775.
        if (!new File(summaryFileName).exists()) {
        	String crsOwner = OUIDriver.checkFileOwner(new File(PatchPlanner.getInstance().getOPlanEnv().getOracleHome(), "oraInst.loc"));
            DBPatchingUtil.createNewFile(summaryFileName, crsOwner,null);
            IOUtils.chmodTo775(new File(summaryFileName),null);
        }
        // init(sessionID) runs on every path, whether the summary was loaded, cleared or newly
        // created.
        dbPatchingSummary.init(sessionID);
    }


    public void generateSummary(OPatchAutoCommand command) {
        PatchingSummaryGenerator summaryGenerator = new PatchingSummaryGenerator();
        summaryGenerator.generatePatchingSummary(dbPatchingSummary, command);
    }

    /**
     * Each getter below reads the file on its own, apart from the in-memory summary. A parse
     * failure propagates as JAXBException instead of falling back to an empty summary as
     * initialization does.
     */
    public Set<SummaryID> getSummaryIDList(String summaryFileName) throws JAXBException {
        Set<SummaryID> summaryIds = null;

        JAXBContext jaxbContext = JAXBContext.newInstance(PatchingSummary.class);
        Unmarshaller jaxbMarshaller = jaxbContext.createUnmarshaller();
        PatchingSummary patchingSummary = (PatchingSummary) jaxbMarshaller.unmarshal(new File(summaryFileName));
        summaryIds = patchingSummary.getTargetSummaryIDList();

        return summaryIds;
    }

    public SummaryTargetList getSummary(String summaryFileName, SummaryID summaryID) throws JAXBException {

        SummaryTargetList summaryIds = null;

        JAXBContext jaxbContext = JAXBContext.newInstance(PatchingSummary.class);
        Unmarshaller jaxbMarshaller = jaxbContext.createUnmarshaller();
        PatchingSummary patchingSummary = (PatchingSummary) jaxbMarshaller.unmarshal(new File(summaryFileName));
        summaryIds = patchingSummary.getTargetSummaryList(summaryID);

        return summaryIds;
    }

    public Set<SummaryID> getGeneralSummaryIDList(String summaryFileName) throws JAXBException {

        Set<SummaryID> summaryIds = null;

        JAXBContext jaxbContext = JAXBContext.newInstance(PatchingSummary.class);
        Unmarshaller jaxbMarshaller = jaxbContext.createUnmarshaller();
        PatchingSummary patchingSummary = (PatchingSummary) jaxbMarshaller.unmarshal(new File(summaryFileName));
        summaryIds = patchingSummary.getGeneralSummaryIDList();

        return summaryIds;
    }

    public List<String> getGeneralSummary(String summaryFileName, SummaryID summaryID) throws JAXBException {
        List<String> genSummaryLst = null;

        JAXBContext jaxbContext = JAXBContext.newInstance(PatchingSummary.class);
        Unmarshaller jaxbMarshaller = jaxbContext.createUnmarshaller();
        PatchingSummary patchingSummary = (PatchingSummary) jaxbMarshaller.unmarshal(new File(summaryFileName));
        genSummaryLst = patchingSummary.getGeneralSummaryList(summaryID);

        return genSummaryLst;
    }


}
