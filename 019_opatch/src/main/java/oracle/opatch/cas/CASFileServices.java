/*
 * Routes OPatch's CAS file operations to the single client from CASClientFactory: setting up the
 * CAS service for a home, building and cleaning the store, creating and destroying a shadow home,
 * and bracketing a patch with begin and end calls. The shadow-home and begin calls take their
 * branch key from OPatchEnv rather than from the caller. The only state kept here is ohPath, which
 * initialize sets. Most methods log a failure and rethrow it as a RuntimeException carrying only
 * the message, while build and destroy let their exceptions through. The tracked methods time the
 * client call with a MethodTracker that is ended in a finally block.
 */
package oracle.opatch.cas;

import java.nio.file.Path;
import java.util.Map;

import oracle.opatch.OPatchEnv;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.util.perfmonitor.MethodTracker;
import oracle.opatch.util.perfmonitor.MethodTrackerObj;
import oracle.opatch.util.perfmonitor.TrackerTags;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * A class to encapsulate CAS file services
 *
 */
public class CASFileServices 
{
    /**
     * String form of the home path as resolved by initialize, passed to the client as the service
     * root.
     */
    private String ohPath;
    
    /** 
     * Initialize the CAS service 
     */
    public void initialize(String oh)
    {
       // Uses the non-direct path, so a DB home gets no CAS service initialization.
       initialize(oh,false);
    }


    /**
     * When isCasDirectlyPatching is true the DB-home test is bypassed and the client service is
     * always initialized.
     */
    public void initialize(String oh, boolean isCasDirectlyPatching)
    {
        try
        {
            // Goes through the NIO wrapper's Path, so the stored value is that Path's string form
            // rather than the raw argument.
            this.ohPath = WrapperFactory.getNioServiceWrapper().getPath(oh).toString();
				
            Path customLogPath = null;
            String customLogDir = OPatchEnv.getCustomLogDir();
            // A custom log location is used only for a non-null, non-empty directory, as its
            // "opatch-cas" subdirectory; otherwise the client receives null.
            if (customLogDir != null && !customLogDir.equals(""))
                customLogPath =  WrapperFactory.getNioServiceWrapper().getPath(customLogDir).resolve("opatch-cas");

	    OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Loading CAS libraries");
	    if(!isCasDirectlyPatching)
	    {
	      boolean isDBHome = OPatchEnv.isDBHome(oh);

	      // For a DB home both branches only write a log line, so initializeCASService is never
	      // called here.
	      if(isDBHome)
	      {
                  OLogger.justlog(OLogger.INFO, "Recording Root ownership for DB home");
                  if( OPatchEnv.isFullDBCasRepo())
                  {
                      OLogger.justlog(OLogger.INFO, "CAS File Service for DB home not supported ");
                  }
                  else
                  {
                      OLogger.justlog(OLogger.INFO," CAS File Service for DB home not supported");
                  }       
	      }
	      else 
                  CASClientFactory.getCASClient().initializeCASService(this.ohPath, ".cas", customLogPath);
	    }		
	    else
	    {
		CASClientFactory.getCASClient().initializeCASService(this.ohPath,".cas", customLogPath);
	    }
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS library loaded");
        }
        catch (Throwable t)
        {
            // Any Throwable, Errors included, is converted; the new RuntimeException has no cause
            // attached, so the stack trace survives only in this printed output.
            OLogger.println("Failed to initialize OPatch/CAS (.cas). OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
    }

    /**
     * Asks the shared client to clean up its CAS service, converting any failure into a
     * message-only RuntimeException.
     */
    public void cleanup() {
        try {
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - data store cleanup started");
            CASClientFactory.getCASClient().cleanupCASService();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - data store cleanup completed");
        } catch (Throwable t) {
            OLogger.println("Failed to clean up CAS store. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
    }
    
    public void build() throws Throwable
    {
        // Timed under INITIALIZE_CAS; the finally block ends the timer even when buildCASStore
        // throws, and the exception reaches the caller unchanged.
        MethodTrackerObj trackerObj = MethodTracker.getTracker(TrackerTags.INITIALIZE_CAS);
        trackerObj.start();
        try
        {
            CASClientFactory.getCASClient().buildCASStore();
        }
        finally
        {
            trackerObj.end();
        }
    }

    /**
     * An OPatchCASException is printed and rethrown as a RuntimeException carrying only the
     * original message.
     */
    public void create(String shadowDir, Map<Path, String> copy, Map<Path, String> hardlink) 
    {
        // Only OPatchCASException is converted; other unchecked exceptions pass through after the
        // timer ends. copy and hardlink fill the client's noCopy and noUpdate parameters in that
        // order.
        MethodTrackerObj trackerObj = MethodTracker.getTracker(TrackerTags.CAS_CREATING_SHADOW_BRANCH);
        trackerObj.start();
        String branchKey = OPatchEnv.getBranchKey();
        try {
            CASClientFactory.getCASClient().createShadowOH(shadowDir, branchKey, copy, hardlink);
        } catch (OPatchCASException e) {
            e.printStackTrace();
            RuntimeException re = new RuntimeException(e.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }
    
    public void destroy() throws OPatchCASException {
        MethodTrackerObj trackerObj = MethodTracker.getTracker(TrackerTags.CAS_DESTROYING_SHADOW_BRANCH);
        trackerObj.start();
        String branchKey = OPatchEnv.getBranchKey();
        try {
            // Passes isForced as false, and the checked exception propagates to the caller.
            CASClientFactory.getCASClient().destroyShadowOH(branchKey, false);
        } finally {
            trackerObj.end();
        }
    }

    public void begin(OPatchPatchKey opKey)
    {
        MethodTrackerObj trackerObj = MethodTracker.getTracker(TrackerTags.CAS_APPLYING_PATCH_TO_SH);
        trackerObj.start();
        String branchKey = OPatchEnv.getBranchKey();
        try
        {
            // Pairs the environment's branch key with the patch key string, for example
            // "123_en_456_T_apply".
            CASClientFactory.getCASClient().beginPatchBranch(branchKey, opKey.getKey());
        } catch (Throwable t) {
            OLogger.println("Failed to begin the patch transaction to shadow home. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    public void end(OPatchPatchKey opKey, Map<Path, String> remove, boolean endSession) 
    {
        MethodTrackerObj trackerObj = MethodTracker.getTracker(TrackerTags.CAS_COMMITTING_PATCH_TO_SH);
        trackerObj.start();
        try {
            // No branch key is used here, and endSession is passed into the client's
            // isIncrementalUpdate parameter.
            CASClientFactory.getCASClient().endPatchBranch(opKey.getKey(), remove, endSession);
        } catch (Throwable t) {
            OLogger.println("Failed to end the patch transaction to shadow home. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

}
