/*
 * Runs external clone scripts as child processes: the copy script packs a source home into an
 * archive, and the paste script lays binaries down into a destination home, optionally from an
 * archive or over an already cloned home. Each method builds the argument list, runs it and turns
 * a nonzero exit code into an exception. The Java home passed to the script comes from the source
 * home's global environment properties when a home is given, otherwise from the running JVM.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FMWCloneActionHandler {

    /**
     * Without an image file no -archiveLoc argument is sent.
     */
    public void executePasteBinary(File script, File destHome, String invPtrLoc, boolean alreadyCloned) throws IOException, OPatchAutoException {

        executePasteBinary(script, null, destHome, invPtrLoc, alreadyCloned);

    }

    public void executePasteBinary(File script, File imageFile, File destHome, String invPtrLoc, boolean alreadyCloned) throws IOException, OPatchAutoException {
        List<String> commands = new ArrayList<String>();
        commands.add(script.getAbsolutePath());
        commands.add("-javaHome");
        commands.add(OPatchAutoHelper.getFilePath(getJavaHome(null)));

        if (imageFile != null) {
            commands.add("-archiveLoc");
            commands.add(OPatchAutoHelper.getFilePath(imageFile));
        }

        commands.add("-targetOracleHomeLoc");
        commands.add(OPatchAutoHelper.getFilePath(destHome));
        commands.add("-executeSysPrereqs");
        commands.add("false");

        // The -ohAlreadyCloned flag is added only when true; a false value adds nothing.
        if (alreadyCloned) {
            commands.add("-ohAlreadyCloned");
            commands.add("true");
        }

        // The inventory pointer is passed only on non-Windows systems and is ignored on Windows.
        if (invPtrLoc != null) {
            if (!ComdevHelper.isWindows()) {
                commands.add("-invPtrLoc");
                commands.add(invPtrLoc);
            }
        }
        // A nonzero exit of the paste script stops with 71032.
        if (OPatchAutoHelper.runtimeExec(commands, false, true) != 0) {
            throw new OPatchAutoException("71032", new Object[0]);
        }

    }

    public void executeCopyScript(File script, File imageFile, File sourceHome, String invPtrLoc) throws IOException, OPatchAutoException {
        List<String> commands = new ArrayList<String>();
        commands.add(script.getAbsolutePath());
        commands.add("-javaHome");
        commands.add(OPatchAutoHelper.getFilePath(getJavaHome(sourceHome)));
        commands.add("-archiveLoc");
        commands.add(OPatchAutoHelper.getFilePath(imageFile));
        commands.add("-sourceOracleHomeLoc");
        commands.add(OPatchAutoHelper.getFilePath(sourceHome));

        if (invPtrLoc != null) {
            if (!ComdevHelper.isWindows()) {
                commands.add("-invPtrLoc");
                commands.add(invPtrLoc);
            }
        }

        Map<String, String> envVars = new HashMap<String, String>();
        // Passes an extra JVM system property to the copy script through the T2P_JAVA_OPTIONS
        // environment variable.
        envVars.put("T2P_JAVA_OPTIONS", "-Doracle.t2p.copybinary.include.top.dir.names=cfgtoollogs");
        // A nonzero exit of the copy script stops with 71024.
        if (OPatchAutoHelper.runtimeExec(commands, null, envVars, false, true) != 0) {
            throw new OPatchAutoException("71024", new Object[0]);
        }

    }

    /**
     * Reads JAVA_HOME from oui/.globalEnv.properties under the given home when that file exists.
     * With no home, no file or an empty value, it falls back to the running JVM and drops a
     * trailing "/jre", e.g. "/opt/jdk/jre" becomes "/opt/jdk"; only the forward-slash form is
     * trimmed.
     */
    private File getJavaHome(File oracleHome) throws IOException {
        String javaHome = null;

        if (oracleHome != null) {

            Properties globalEnvProperties = new Properties();
            File globalEnvPropertiesFile = new File(oracleHome, "oui/.globalEnv.properties");
            if (globalEnvPropertiesFile.exists()) {
                FileInputStream fis = new FileInputStream(globalEnvPropertiesFile);
                globalEnvProperties.load(fis);
                fis.close();
                javaHome = globalEnvProperties.getProperty("JAVA_HOME");
            }
        }

        if (StringUtil.isNullOrEmpty(javaHome)) {
            javaHome = System.getProperty("java.home");
            if (javaHome.endsWith("/jre")) {
                javaHome = javaHome.substring(0, javaHome.lastIndexOf("/"));
            }
        }

        return new File(javaHome);
    }
}
