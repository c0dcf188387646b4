package oracle.opatch;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchext.SecurePrompter;
import oracle.opatch.opatchlogger.OLogger;

public class OPatchSessionHelper {
    /**
     * Returns a string of length zeroes, for example 3 gives "000". A length of zero or less gives
     * "".
     */
    private static String getExtraZeroes(int length) 
    {
        String zeroStr="";
        for (int i = 0; i < length; i++) 
        {
            zeroStr += "0";
        }// end for i
        return zeroStr;
    }// getExtraZeroes()

    /**
     * Reads PATCHING_MODEL from the home properties and returns either a value that matches
     * "snowball" or "one-off".
     */
    protected static String getHomePatchingModel( final String oracleHomePath ) {
        String setPatchModel = null;
        final IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        // The lock is taken only when none is held, and the finally block releases only that lock.
        // A caller that already holds the lock keeps it after this call.
        final boolean alreadyLocked = readServices.isLocked();
        try {
            if (!alreadyLocked)
            {
                readServices.lock(oracleHomePath);
            }
            setPatchModel = readServices.getAdditionalOracleHomeProperty("PATCHING_MODEL"); //NOTRANS
        }catch(final Throwable t) {
            final RuntimeException rt = new RuntimeException(t.getMessage(), t);
            // Any Throwable, including an Error, leaves as a RuntimeException that carries the
            // original stack trace, so logs point at the original failure site.
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        } finally {
            if (!alreadyLocked)
            {
                readServices.release();
            }
        }
        if(setPatchModel  != null && setPatchModel.equals("") == false) {
            // The stored value is returned in its stored case, for example "Snowball". Callers
            // must compare it ignoring case. Any other non-empty value, null or "" gives
            // "one-off".
            if(setPatchModel.equalsIgnoreCase("snowball")) {
                return setPatchModel;
            }else {
                return "one-off"; //NOTRANS
            }
        }else {
            //PatchingModel is unset, set it to default as One-Off
            return "one-off";//NOTRANS
        }
    }

    public static String getPatchgenCommand(final String oracleHomePath,
                                            final String patchID,
                                            final boolean apply,
                                            final boolean restore)
        throws NoSuchMethodException {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getPatchgenCommand"); //NOTRANS
        OLogger.debug( buff );

        // Outside the desired home no command is built and "" is returned. Callers must treat an
        // empty string as "no patchgen step".
        if(OPatchEnv.isDesiredHome()) {
            OPatchProperty opp = new OPatchProperty();
            StringBuffer cmd = new StringBuffer();
            try {                        
                // The result is "<patchgen> <commit|recover> <-pi|-rb> <patchID>". For example,
                // restore=false, apply=true and patchID "123" give "<patchgen> commit -pi 123",
                // and restore=true, apply=false give "<patchgen> recover -rb 123".
                cmd.append(opp.getPatchgenCommand());
                cmd.append(" "); //NOTRANS
                if(!restore) {
                    cmd.append("commit"); //NOTRANS
                    cmd.append(" "); //NOTRANS
                } else {
                    cmd.append("recover"); //NOTRANS
                    cmd.append(" "); //NOTRANS
                }
                if(apply) {
                    cmd.append("-"); //NOTRANS
                    cmd.append("pi"); //NOTRANS
                } else {
                    cmd.append("-"); //NOTRANS
                    cmd.append("rb"); //NOTRANS
                }
                cmd.append(" "); //NOTRANS
                cmd.append(patchID);
            } catch (NoSuchMethodException e) {
                buff = new StringBuffer("OPatchSessionHelper::getPatchgenCommand()\n");
                buff.append("    "+e.getMessage()); //NOTRANS
                OLogger.debug( buff );
                throw e;
            }
            return cmd.toString();            
        } else {
            buff = new StringBuffer("OPatchSessionHelper::getPatchgenCommnad() returns empty string as a result of non-desried home");
            OLogger.debug( buff );
            return "";
        }
    }


    public static void clubArchiveActions(PatchObject po) {
        OLogger.debug(new StringBuffer("OPatchSessionHelper::clubArchiveActions() called")); //NOTRANS
        HashMap archives = new HashMap();
        PatchComponent[] includedComponents = po.getIncludedPatchComponents();

        PatchComponent pc;
        ArchiveAction aa;
        for(int i = 0;i<includedComponents.length;i++){
            pc = includedComponents[i];
            PatchAction[] applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
	    for(int j =0; j < applicablePatchActions.length; j++){
		PatchAction p = applicablePatchActions[j];
		if(p instanceof ArchiveAction){
		    aa = (ArchiveAction)p;
		    String archive = aa.getRelativeArchivePath();
		    // The first action seen for a path stays in the map, and later actions with the same
		    // path are clubbed into it. The map is local, so the merge survives only in that first
		    // action. Component order, then action order, decides which action comes first.
		    if(archives.containsKey(archive))
			((ArchiveAction)archives.get(archive)).club(aa);
		    else
			archives.put(archive,aa);
		}
            } 
        }
    }

    public static void clubArchiveActions(PatchObject po, HashSet filteredPatchActions) {
        OLogger.debug(new StringBuffer("OPatchSessionHelper::clubArchiveActions() called")); //NOTRANS
        HashMap archives = new HashMap();
        PatchComponent[] includedComponents = po.getIncludedPatchComponents();

        PatchComponent pc;
        ArchiveAction aa;
        for(int i = 0;i<includedComponents.length;i++){
            pc = includedComponents[i];
            PatchAction[] applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
	    for(int j =0; j < applicablePatchActions.length; j++){
		PatchAction p = applicablePatchActions[j];
		if(p instanceof ArchiveAction){
		    aa = (ArchiveAction)p;
		    String archive = aa.getRelativeArchivePath();
		    // Filtered actions are neither kept as the first action for a path nor clubbed into
		    // another action.
		    if(filteredPatchActions.contains(aa)){
                    }
                    else {
                        if(archives.containsKey(archive))
                            ((ArchiveAction)archives.get(archive)).club(aa);
                        else
                            archives.put(archive,aa);
                    }
		}
            } 
        }
    }

    public static void clubAllOneLevelJarActions(PatchObject po, String oracleHomePath, HashSet filteredPatchActions) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::clubAllOneLevelJarActions() called"); //NOTRANS
        OLogger.debug( buff );

        PatchComponent[] includedComponents = po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;

        for(int i = 0; i < includedLen; i++){
            PatchComponent pc = (PatchComponent)includedComponents[i];
            applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j =0; j < applicablePatchActions.length; j++){
                PatchAction p = (PatchAction)applicablePatchActions[j];

                if(p instanceof JarAction) {
                    JarAction ja = (JarAction)p;
                    if (filteredPatchActions.contains(ja))
                    {
                    }
                    else 
                    {
                        // Multi-level jars are never grouped here. constructJarActionTree still
                        // adds them unless they are flagged as duplicates.
                        if (ja.isMultiLevel())
                        {
                        }
                        else
                        {
                            // The key is the full jar location. For example, home "/u01/oh", jar
                            // path "jlib" and jar name "x.jar" give "/u01/oh/jlib/x.jar" on a
                            // system whose separator is "/". Actions that share a key are grouped
                            // together.
                            StringBuffer key = new StringBuffer(oracleHomePath);
                            key.append(File.separator); //NOTRANS
                            key.append(ja.getJarPath());
                            key.append(File.separator); //NOTRANS
                            key.append(ja.getJarName());
                            String jarKey = key.toString();
                            // po.clubbedJars is not cleared here, so lists carry over from earlier
                            // calls on the same patch object. An action that is already in its
                            // jar's list, by equals, is flagged as a duplicate instead of being
                            // added twice.
                            if (po.clubbedJars.containsKey(jarKey)) {
                                ArrayList presentValue = (ArrayList)po.clubbedJars.get(jarKey);
                                if (!presentValue.contains(ja)) {
                                    presentValue.add(ja);
                                } else {
                                    ja.setDuplicate(true);
                                }
                                po.clubbedJars.put(jarKey,presentValue);
                            } else {
                                ArrayList newValue = new ArrayList();
                                newValue.add(ja);
                                po.clubbedJars.put(jarKey,newValue);
                            }
                        }
                    }
                }
            }
        }

        Set jaSet = po.clubbedJars.keySet();
        Iterator itr = jaSet.iterator();
        OLogger.log( OLogger.FINE, "\nLet us see if we can club jar actions and patch."); //NOTRANS

        // This loop only writes the grouping to the FINE log and changes nothing.
        while(itr.hasNext()) {
            String myKey = (String)itr.next();
            ArrayList listAct = (ArrayList)po.clubbedJars.get(myKey);
            OLogger.log( OLogger.FINE, "Jar Path -> " + myKey); //NOTRANS
            OLogger.log( OLogger.FINE, "--- Clubbed Actions for this Jar Path -> "); //NOTRANS

            for(int i = 0; i < listAct.size(); i++) {
                JarAction ja = (JarAction)listAct.get(i);
                OLogger.log( OLogger.FINE, ja.getChildPath());
            }
            OLogger.log( OLogger.FINE, "\n"); //NOTRANS
        }
    }

    public static void clubAllOneLevelJarActions(PatchObject po, String oracleHomePath) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::clubAllOneLevelJarActions() called"); //NOTRANS
        OLogger.debug( buff );

        PatchComponent[] includedComponents = po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;

        for(int i = 0; i < includedLen; i++){
            PatchComponent pc = (PatchComponent)includedComponents[i];
            applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j =0; j < applicablePatchActions.length; j++){
                PatchAction p = (PatchAction)applicablePatchActions[j];

                if(p instanceof JarAction) {
                    JarAction ja = (JarAction)p;
                    if (ja.isMultiLevel())
                    {
                    }
                    else
                    {
                        StringBuffer key = new StringBuffer(oracleHomePath);
                        key.append(File.separator); //NOTRANS
                        key.append(ja.getJarPath());
                        key.append(File.separator); //NOTRANS
                        key.append(ja.getJarName());
                        String jarKey = key.toString();
                        if (po.clubbedJars.containsKey(jarKey)) {
                            ArrayList presentValue = (ArrayList)po.clubbedJars.get(jarKey);
                            if (!presentValue.contains(ja)) {
                                presentValue.add(ja);
                            } else {
                                ja.setDuplicate(true);
                            }
                            po.clubbedJars.put(jarKey,presentValue);
                        } else {
                            ArrayList newValue = new ArrayList();
                            newValue.add(ja);
                            po.clubbedJars.put(jarKey,newValue);
                        }
                    }
                }
            }
        }

        Set jaSet = po.clubbedJars.keySet();
        Iterator itr = jaSet.iterator();
        OLogger.log( OLogger.FINE, "\nLet us see if we can club jar actions and patch."); //NOTRANS

        while(itr.hasNext()) {
            String myKey = (String)itr.next();
            ArrayList listAct = (ArrayList)po.clubbedJars.get(myKey);
            OLogger.log( OLogger.FINE, "Jar Path -> " + myKey); //NOTRANS
            OLogger.log( OLogger.FINE, "--- Clubbed Actions for this Jar Path -> "); //NOTRANS

            for(int i = 0; i < listAct.size(); i++) {
                JarAction ja = (JarAction)listAct.get(i);
                OLogger.log( OLogger.FINE, ja.getChildPath());
            }
            OLogger.log( OLogger.FINE, "\n"); //NOTRANS
        }
    }


    public static void constructJarActionTree(PatchObject po, String oracleHomePath) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::constructJarActionTree() called"); //NOTRANS
        OLogger.debug( buff );

        // The root comes from a static accessor and is reused by every build, so its children are
        // dropped first; otherwise nodes from an earlier build would stay in the tree next to the
        // new ones.
        JarActionEntityTree.getRoot().setChilds(null);

        PatchComponent[] includedComponents = po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        
        // Intialize cache for DeleteJarAction patchAction.
        JarActionHelper.initDeleteJarActionCache();

        for(int i = 0; i < includedLen; i++){
            PatchComponent pc = (PatchComponent)includedComponents[i];
            applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j =0; j < applicablePatchActions.length; j++){
                PatchAction p = (PatchAction)applicablePatchActions[j];
                if(p instanceof JarAction) {
                    JarAction ja = (JarAction)p;
                    // Actions that clubAllOneLevelJarActions flagged as repeats of an action
                    // already clubbed for the same jar are left out here. The clubbing must
                    // therefore run before this method, or each repeat gets its own nodes.
                    if (ja.isDuplicate())
                    {
                    }
                    else
                    {
                        buff = new StringBuffer("Adding Jar Action: " + ja.toString()); //NOTRANS
                        OLogger.debug( buff.toString() );
                        JarActionEntityTree.addJarActionNodes(oracleHomePath, ja, JarActionEntityTree.getRoot());
                    }
                }
                else
                {
                    if( p instanceof DeleteJarAction ) 
                    {
                        DeleteJarAction dja = (DeleteJarAction)p;
                        if ( dja.isDuplicate() ) 
                        {
                        }
                        else 
                        {
                            buff = new StringBuffer("Adding Delete Jar Action: " + dja.toString()); //NOTRANS
                            OLogger.debug( buff.toString() );
                            JarActionEntityTree.addJarActionNodes(oracleHomePath, dja, JarActionEntityTree.getRoot());
                        }
                    }                    
                }
            }
        }

        // This runs once, after every node has been added, so the reset covers the whole tree
        // built above.
        MultiJarUtil.resetPatchedStatusInJarActionTree(JarActionEntityTree.getRoot());
    }

    public static void constructJarActionTree(PatchObject po, String oracleHomePath, HashSet filteredPatchActions) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::constructJarActionTree() called"); //NOTRANS
        OLogger.debug( buff );

        JarActionEntityTree.getRoot().setChilds(null);

        PatchComponent[] includedComponents = po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        
        // Intialize cache for DeleteJarAction patchAction.
        JarActionHelper.initDeleteJarActionCache();

        for(int i = 0; i < includedLen; i++){
            PatchComponent pc = (PatchComponent)includedComponents[i];
            applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j =0; j < applicablePatchActions.length; j++){
                PatchAction p = (PatchAction)applicablePatchActions[j];
                if(p instanceof JarAction) {
                    JarAction ja = (JarAction)p;
                    // Filtered actions are skipped before the duplicate check, so a filtered
                    // action never reaches the tree even when it is not a duplicate.
                    if (filteredPatchActions.contains(ja)){
                    }
                    else 
                    {
                        if (ja.isDuplicate())
                        {
                        }
                        else
                        {
                            buff = new StringBuffer("Adding Jar Action: " + ja.toString()); //NOTRANS
                            OLogger.debug( buff.toString() );
                            JarActionEntityTree.addJarActionNodes(oracleHomePath, ja, JarActionEntityTree.getRoot());
                        }
                    }
                }
                else {
                    if(p instanceof DeleteJarAction) 
                    {
                        DeleteJarAction dja = (DeleteJarAction)p;
                        if (filteredPatchActions.contains(dja))
                        {
                        }
                        else 
                        {
                            if ( dja.isDuplicate() ) 
                            {
                            }
                            else 
                            {
                                buff = new StringBuffer("Adding DeleteJar Action: " + dja.toString()); //NOTRANS
                                OLogger.debug( buff.toString() );
                                JarActionEntityTree.addJarActionNodes(oracleHomePath, dja, JarActionEntityTree.getRoot());
                            }                            
                        }
                    }
                }
            }
        }

        MultiJarUtil.resetPatchedStatusInJarActionTree(JarActionEntityTree.getRoot());
    }
    
    public static void processOCM(final IIPMReadServices readServices, final String oracleHomePath)
    throws OCMException, Exception {
        final StringBuffer buff = new StringBuffer("OPatchSessionHelper::processOCM()"); //NOTRANS
        OLogger.debug( buff );
        // OCM configuration is skipped entirely in SDK mode, and also for snowball homes below. In
        // both cases the response file cleanup in the finally block does not run.
        if( OPatchEnv.isOPatchSDKMode() ) {
            OLogger.justlog(OLogger.INFO ,"OCM install-config is skipped for SDK mode.");
            return;
        }

        final int homePatchingModel = PatchingModel.returnModelCode(oracleHomePath);
        // Model code 2 is the snowball patching model.
        if( homePatchingModel == 2) {
            OLogger.justlog(OLogger.INFO ,"OCM install-config is skipped as the home is 'snowball'.");
            return;
        }
        
        try {
            if( Rules.shouldDoMiddlewareHomeOCM() ) {
                OLogger.justlog(OLogger.INFO, "Need to look into Middleware Home to configure OCM");
                final String mwHome = OPatchFmwEnv.getMwHome();
                SCM.processMiddlewareOCM(mwHome, oracleHomePath, readServices);
            } else {
                OLogger.justlog(OLogger.INFO, "Need to look only in the OUI based Oracle Home to configure OCM");
                SCM.processOCM(oracleHomePath);
            }
        } catch(final OCMException excep) {
            throw excep;
        } catch (final Exception e) {
            OLogger.printStackTrace(e);
        } finally {
            // The cleanup runs even when an OCMException is on its way out. The file is "<patch
            // storage dir>/ocmRespFile", and a failed delete is only logged.
            if (OPatchEnv.isOcmRespFileDelete()) {
                final StringBuffer ocmRespFile = new StringBuffer();
                ocmRespFile.append(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
                ocmRespFile.append(File.separator);
                ocmRespFile.append("ocmRespFile"); //NOTRANS
                final boolean ocmDelSuccess = SCM.deleteResponseFile(ocmRespFile.toString());
                if (!ocmDelSuccess) {
                    OLogger.printlnOnLog(OLogger.INFO,
                                         OLogger.getString("OUI-67299", new Object[] { ocmRespFile.toString() })); //NOTRANS
                }
            }
        }
    }

    public static void interviewUser(InterviewContextVar[] icv, HashMap defaultVals) throws RuntimeException {
        try {
            StringBuffer buff = new StringBuffer("OPatchSessionHelper::interviewUser()"); //NOTRANS
            OLogger.debug( buff );

            // A null or empty interview array is rejected before any property is read.
            if(icv == null || icv.length == 0) { // Argh! This really should not occur.
                throw new RuntimeException("Got corrupt Interview Object as input."); //NOTRANS
            }
            // Read from userConfigFile and userKeyFile, if present.
            StringBuffer sb = null;
            final Properties userProps = OPatchEnv.getOPatchProperties();
            final String userConfigFile = userProps.getProperty("userConfigFile"); //NOTRANS
            final String userKeyFile = userProps.getProperty("userKeyFile"); //NOTRANS
            // The config and key files are used only as a pair, and both must be non-blank. Their
            // trimmed values fill the variables of the same name and also the AdminUser and AdmP
            // properties. Because those properties are now set, the prompt loop below finds them
            // and does not ask for them.
            if( userConfigFile != null && userConfigFile.trim().length() > 0 ) {
                if( userKeyFile != null && userKeyFile.trim().length() > 0) {
                    for( int i = 0; i < icv.length; i++ ) {
                        InterviewContextVar curObj = icv[i];
                        final String var = curObj.getContextVarName();
                        if( "userConfigFile".equals(var) ) { //NOTRANS
                            curObj.setContextVarValue(userConfigFile.trim().toCharArray());
                        } else if( "userKeyFile".equals(var) ) { //NOTRANS
                            curObj.setContextVarValue(userKeyFile.trim().toCharArray());
                        }
                    }
                    // Also set AdminUser, AdmP properties.
                    userProps.setProperty("AdminUser", userConfigFile.trim()); //NOTRANS
                    userProps.setProperty("AdmP",userKeyFile.trim()); //NOTRANS
                }else {
                    // In silent mode, each missing file name is collected into sb so that all gaps
                    // are reported together at the end.
                    if( OPatchEnv.isSilent() ) {
                        sb = new StringBuffer("userKeyFile"); //NOTRANS
                    }
                }
            }else {
                if( OPatchEnv.isSilent() ) {
                    if( userKeyFile != null && userKeyFile.trim().length() > 0)
                        sb = new StringBuffer("userConfigFile"); //NOTRANS
                    else
                        sb = new StringBuffer("userConfigFile").append(", ").append("userKeyFile"); //NOTRANS
                }
            }

            final String nmConfigFile = userProps.getProperty("NodeManagerConfigFile"); //NOTRANS
            final String nmKeyFile = userProps.getProperty("NodeManagerKeyFile"); //NOTRANS
            String error = null;
            // The NodeManager pair follows the same rules as the user pair and fills
            // NodeManagerUsername and NMP.
            if( nmConfigFile != null && nmConfigFile.trim().length() > 0 ) {
                if( nmKeyFile != null && nmKeyFile.trim().length() > 0 ) {
                    for( int i = 0; i < icv.length; i++ ) {
                        InterviewContextVar curObj = icv[i];
                        final String var = curObj.getContextVarName();
                        if( "NodeManagerConfigFile".equals(var) ) { //NOTRANS
                            curObj.setContextVarValue(nmConfigFile.trim().toCharArray());
                        } else if( "NodeManagerKeyFile".equals(var) ) { //NOTRANS
                            curObj.setContextVarValue(nmKeyFile.trim().toCharArray());
                        }
                    }
                    // Also set NodeManagerUsername, NMP properties.
                    userProps.setProperty("NodeManagerUsername", nmConfigFile.trim()); //NOTRANS
                    userProps.setProperty("NMP", nmKeyFile.trim()); //NOTRANS
                }else {
                    if( OPatchEnv.isSilent() ) {
                        error = "NodeManagerKeyFile"; //NOTRANS
                    }
                }
            }else {
                if( OPatchEnv.isSilent() ) {
                    if( nmKeyFile == null || nmKeyFile.trim().length() <= 0 )
                        error = "NodeManagerConfigFile, NodeManagerKeyFile"; //NOTRANS
                    else
                        error = "NodeManagerConfigFile"; //NOTRANS
                }
            }
            // Missing NodeManager names are appended after any missing user file names.
            if( error != null ) {
                if( sb == null )
                    sb = new StringBuffer(error);
                else
                    sb = sb.append(",").append(error); //NOTRANS
            }

            for( int i = 0; i < icv.length; i++ ) {
                InterviewContextVar curObj = icv[i];
                String val = new String(curObj.getContextVarValue());
                String var = curObj.getContextVarName();
                String desc = curObj.getContextVarDesc();
                boolean isVisible = curObj.isVisible();

                // An environment variable is consulted only when the variable still has no value.
                // Because val is reassigned, a non-empty environment value also stops the prompt
                // below.
                if( curObj.isEnv() && val.equals("") ) { // Get it from the env.
                    OLogger.println("Trying to get value for \"" + var + "\" from the environment..."); //NOTRANS
                    val = OUIReplacer.getEnv(curObj.getContextVarName()); // Try an env variable.
                    curObj.setContextVarValue(val.toCharArray());
                }

                // The lookup order is an existing value, then the environment, then the OPatch
                // property with the variable's name, and then either silent-mode collection or an
                // interactive prompt.
                if( curObj.isPrompt() && val.equals("") ) { // Prompt the user.
                    String valueFromUserProps = userProps.getProperty(var);
                    if( valueFromUserProps != null && valueFromUserProps.trim().length() > 0 ) {
                        curObj.setContextVarValue(valueFromUserProps.trim().toCharArray());
                    } else {
                        // AdminUser, AdmP, NodeManagerUsername and NMP are not listed again,
                        // because the config and key file names reported above cover them.
                        if( OPatchEnv.isSilent() ) {
                            // Ignore AdminUser, AdmP, NodeManagerUsername and NMP.
                            if( !"AdminUser".equals(var) && !"AdmP".equals(var) //NOTRANS
                                && !"NodeManagerUsername".equals(var) && !"NMP".equals(var) ) { //NOTRANS
                                if( sb == null )
                                    sb = new StringBuffer(var);
                                else
                                    sb.append(", ").append(var); //NOTRANS
                            }
                        }else {
                            try {
                                // A null defaultVals map means no default is offered in the
                                // prompt.
                                char[] secureStr = SecurePrompter.readResponse(desc,
                                                                               defaultVals != null ? (String)defaultVals.get(var) : null,
                                                                               isVisible);
                                curObj.setContextVarValue(secureStr);
                            } catch( RuntimeException e ) {
                                throw e;
                            } 
                        }
                    }
                }
                char[] secureVal = curObj.getContextVarValue();
                // A required variable that is still empty throws here for that one variable. The
                // collected silent-mode list is therefore reported only when every required
                // variable has a value.
                if ( curObj.isRequired() && (secureVal == null || secureVal.length == 0) ) {
                    throw new RuntimeException("\nYou cannot have a null (or) empty value for this variable \"" + var + "\""); //NOTRANS
                }
            }
            // All names collected in silent mode are reported in one OUI-67715 message rather than
            // one at a time.
            if( sb != null ) {
                throw new RuntimeException(OLogger.getString("OUI-67715",new Object[]{sb.toString()})); //NOTRANS
            }
        } catch( RuntimeException e ) {
            throw e;
        }
    }

}// OPatchSessionHelper
