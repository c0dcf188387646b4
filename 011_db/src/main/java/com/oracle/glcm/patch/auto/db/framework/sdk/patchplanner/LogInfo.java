/*
 * Lays out the patch planner's per-session log directory and hands out the paths of the files
 * written into it. The constructor creates a directory named by the session ID under the given
 * parent, with machine-readable and .tmp subdirectories. Most getters only build File paths
 * without touching disk. Readme names come from the operation: the single-file getters use the
 * operation the planner is currently running, while the list getters use a fixed APPLY or ROLLBACK
 * entry and look for either one unsuffixed file or a run of numbered ones. printLogSummary gathers
 * those readmes into one message, prints it and saves it as README.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.resource.PatchPlanBundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.Operation;

public class LogInfo {
    final Logger logger = Logger.getLogger(PatchPlanner.class.getName());
    File logDir;
    File machineReadableLogs;
    File hiddenFilesDir;

    public LogInfo(File logdir) {
        // These puts fill oper2file, whose field initializer runs before this constructor body
        // even though it is declared further down; only APPLY and ROLLBACK get a base name.
        oper2file.put(Operation.APPLY, "ApplyInstructions");
        oper2file.put(Operation.ROLLBACK, "RollbackInstructions");
        File src = new File(PatchPlanner.getInstance().getOPlanEnv().getOracleHome(), "oraInst.loc");
        // Make this name unique 
        String datestr = PatchPlanner.getInstance().getOPlanEnv().getSessionID();
        // The session ID keeps runs apart. mkdir makes a single level, so logdir must already
        // exist, and each new directory is passed to copyOwnerGroup with oraInst.loc from the
        // Oracle home as the source.
        logDir = new File(logdir, datestr).getAbsoluteFile();
        logDir.mkdir();
        IOUtils.copyOwnerGroup(src, logDir);

        machineReadableLogs = new File(logDir, "machine-readable");
        machineReadableLogs.mkdir();
        IOUtils.copyOwnerGroup(src, machineReadableLogs);
        hiddenFilesDir = new File(logDir, ".tmp");
        hiddenFilesDir.mkdir();
        IOUtils.copyOwnerGroup(src, hiddenFilesDir);
    }

    public File getLogDir() {
        return logDir;
    }

    public File getHiddenFilesDir() {
        return hiddenFilesDir;
    }

    public File getLogFile() {
        return new File(logDir, "log.txt");
    }
    private HashMap<Operation, String> oper2file = new HashMap<Operation, String>();

    public File getReadmeTxt() {
        // The base name is picked from the operation the planner is running at call time, for
        // example ApplyInstructions.txt in logDir for APPLY.
        String name = oper2file.get(PatchPlanner.getInstance().getOPlanEnv().getOperation());
        return new File(logDir, name + ".txt");
    }

    public File getReadmeTxt(int index) {
        String name = oper2file.get(PatchPlanner.getInstance().getOPlanEnv().getOperation());
        return new File(logDir, name + "_" + index + ".txt");
    }

    public File getReadmeHtml(int index) {
        String name = oper2file.get(PatchPlanner.getInstance().getOPlanEnv().getOperation());
        return new File(logDir, name + "_" + index + ".html");
    }
    
    public File getReadmeHtml() {
        String name = oper2file.get(PatchPlanner.getInstance().getOPlanEnv().getOperation());
        return new File(logDir, name + ".html");
    }
    
    /**
     * Probes name_1, name_2 and so on in order and stops at the first index that is not a regular
     * file. With _1 and _3 present, only _1 is returned; when _1 is missing, the list is empty.
     */
    private List<File> getFileListOfReadme(String name, String postfix){
        List<File> fileList = new ArrayList<File>();
        int index = 1;
        File file = null;
        while (true){
           file = new File (logDir, name + "_" + index + postfix);
           if (!file.isFile())
               break;
           fileList.add(file);
           index ++;
        }
        return fileList;
    }
    
    /**
     * An unsuffixed ApplyInstructions.html wins: when it exists, the list holds only that file and
     * numbered files are not looked at; otherwise the numbered sequence is scanned.
     */
    public List<File> getApplyReadmeHtml() {
        List<File> fileList = new ArrayList<File>();
        String name = oper2file.get(Operation.APPLY);
        String postfix = ".html";
        File file = new File (logDir, name + postfix);
        if (file.isFile()){
            fileList.add(file);
            return fileList;
        }
        return getFileListOfReadme(name,postfix);
    }
    
    public List<File> getApplyReadmeTxt() {
        List<File> fileList = new ArrayList<File>();
        String name = oper2file.get(Operation.APPLY);
        String postfix = ".txt";
        File file = new File (logDir, name + postfix);
        if (file.isFile()){
            fileList.add(file);
            return fileList;
        }
        return getFileListOfReadme(name, postfix);
    }
    
    /**
     * Same lookup as the apply getters but for the RollbackInstructions base name; like them, it
     * does not depend on the current operation.
     */
    public List<File> getRollbackReadmeHtml() {
        List<File> fileList = new ArrayList<File>();
        String name = oper2file.get(Operation.ROLLBACK);
        String postfix = ".html"; 
        File file = new File (logDir, name + postfix);
        if (file.isFile()){
            fileList.add(file);
            return fileList;
        }
        return getFileListOfReadme(name, postfix);
    }
    
    public List<File> getRollbackReadmeTxt() {
        List<File> fileList = new ArrayList<File>();
        String name = oper2file.get(Operation.ROLLBACK);
        String postfix = ".txt";
        File file = new File (logDir, name + postfix);
        if (file.isFile()){
            fileList.add(file);
            return fileList;
        }
        return getFileListOfReadme(name, postfix);
    }

    public File getPatchPlan() {
        return new File(logDir, "patch.plan");
    }

    public File getPrunedConfig() {
        return new File(logDir, "prunedconfig.graphml");
    }

    public File getConfigXml() {
        return new File(machineReadableLogs, "configData.xml");
    }

    public File getFullConfig() {
        return new File(machineReadableLogs, "config.graphml");
    }

    public File getConfigImageFile() {
        return new File(logDir, "configuration.png");
    }

    /**
     * mkdirs runs on every call and also creates machine-readable if it is missing.
     */
    public File getAutomationXmlDir() {
        //Ensure the directory has been created. 
        File automationDir = new File(machineReadableLogs, "automations");
        automationDir.mkdirs();
        return automationDir;
    }

    public File getLogsReadme() {
        return new File(logDir, "README");
    }

    public File getExecutionPlan() {
        return new File(machineReadableLogs, "execution-plan.xml");
    }
    
    /**
     * The message goes to standard output before the write, so it is shown even if writing README
     * fails.
     */
    public void printLogSummary() throws IOException {
        logger.entering(PatchPlanner.class.getName(), "printLogSummary");
        String message = getMessage();        
        System.out.println(message);

        File readme = getLogsReadme();
        // The assert only fires with assertions enabled; otherwise createNewFile returns false for
        // an existing README and FileWriter truncates it, so the summary replaces the old content.
        assert !readme.isFile();
        readme.createNewFile();
        FileWriter fw = new FileWriter(readme);
        try {
            fw.write(message);
        } finally {
            fw.close();
        }
        logger.exiting(PatchPlanner.class.getName(), "printLogSummary");
    }

    /**
     * After the introduction text from PatchPlanBundle, the sections follow a fixed order: apply
     * HTML, apply text, rollback HTML, rollback text. The result ends with a newline.
     */
    private String getMessage() {
        logger.entering(PatchPlanner.class.getName(), "getMessage");
        StringBuilder sb = new StringBuilder();
        sb.append(PatchPlanBundle.getMessage(PatchPlanner.class, "FILE_LOCATION_INTRODUCTION_MESSAGE"));
        
        List<File> fileList = getApplyReadmeHtml();
        getReadmeFile(sb, "APPLY_HTML", fileList);
        fileList = getApplyReadmeTxt();
        getReadmeFile(sb,"APPLY_TXT", fileList);
        fileList = getRollbackReadmeHtml();
        getReadmeFile(sb,"ROLLBACK_HTML", fileList);
        fileList = getRollbackReadmeTxt();
        getReadmeFile(sb,"ROLLBACK_TXT", fileList);
        sb.append("\n");
        logger.exiting(PatchPlanner.class.getName(), "getMessage", sb.toString());
        return sb.toString();
    }
    
    /**
     * Appends one bundle message per file, keyed by the section name with the absolute path as the
     * argument. A null or empty list adds nothing, and a file removed since listing is skipped by
     * the isFile recheck.
     */
    private void getReadmeFile(StringBuilder sb, String message, List<File> fileList){
        if (fileList != null && fileList.size() > 0 ){
            for (int i=0; i< fileList.size(); i++)
            {
                File file = fileList.get(i);
                if (file.isFile()){
                    sb.append(PatchPlanBundle.getMessage(PatchPlanner.class, message, file.getAbsolutePath()));
                }  
            }
        }
    }
}
