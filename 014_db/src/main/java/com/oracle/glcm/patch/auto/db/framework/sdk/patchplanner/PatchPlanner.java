package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.product.DBPatchVersionSelection;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;

import dbmodel.SystemInstance;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;

/**
 * The planner of a patching session (one per process): it holds the system the session patches
 * (system instance, its file, the config graph and what is local), the patch's primary version,
 * the planning environment and logs, and makes the commands of the patch's automation.
 */
public class PatchPlanner {
    /**
     * Cleared by cleanup, so the next getInstance starts with none of the old session's state.
     */
    private static PatchPlanner instance;

    private PatchPlanEnv oPlanEnv;
    private PatchPlanLogs logs;
    private CommandFactory commandFactory;
    private OPlanIntgFactory oPlanIntgFactory;
    private MakeCloneHome makeCloneHome;
    private SystemInstance systemInstance;
    private String systemInstanceFilePath;
    private ConfigGraph configGraph;
    private LocalInfo localInfo;
    private String primaryPatchVersion;
    private boolean engSysPatch;
    private boolean analyzeFailed;

    public static synchronized PatchPlanner getInstance() {
        if (instance == null) {
            instance = new PatchPlanner();
        }
        return instance;
    }

    public synchronized PatchPlanEnv getOPlanEnv() {
        if (oPlanEnv == null) {
            oPlanEnv = new PatchPlanEnv();
        }
        return oPlanEnv;
    }

    public synchronized PatchPlanLogs getLogger() {
        if (logs == null) {
            logs = new PatchPlanLogs();
        }
        return logs;
    }

    /**
     * This method is not synchronized itself; getLogger and getLogInfo each take their own lock.
     * The first call makes the log directory under the home given by getOPlanEnv.
     */
    public LogInfo getLogInfo() {
        return getLogger().getLogInfo();
    }

    public synchronized CommandFactory getCommandFactory() {
        if (commandFactory == null) {
            commandFactory = new CommandFactory();
        }
        return commandFactory;
    }

    public synchronized OPlanIntgFactory getOPlanIntgFactory() {
        if (oPlanIntgFactory == null) {
            oPlanIntgFactory = new OPlanIntgFactory();
        }
        return oPlanIntgFactory;
    }

    /**
     * The clone maker of the session: the one the product lists in
     * META-INF/services/com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome, else
     * the framework's.
     */
    public synchronized MakeCloneHome getMakeCloneHome() {
        if (makeCloneHome == null) {
            try {
                // The provider must be visible to the planner's class loader. Only the first
                // provider listed is used.
                Iterator<MakeCloneHome> it = ServiceLoader.load(MakeCloneHome.class, PatchPlanner.class.getClassLoader()).iterator();
                if (it.hasNext()) {
                    makeCloneHome = it.next();
                }
            } catch (ServiceConfigurationError e) {
                makeCloneHome = null;
            }
            if (makeCloneHome == null) {
                makeCloneHome = new MakeCloneHome();
            }
        }
        return makeCloneHome;
    }

    public SystemInstance getSystemInstance() {
        return systemInstance;
    }

    public void setSystemInstance(SystemInstance systemInstance) {
        this.systemInstance = systemInstance;
    }

    public String getSystemInstanceFilePath() {
        return systemInstanceFilePath;
    }

    public void setSystemInstanceFilePath(String systemInstanceFilePath) {
        this.systemInstanceFilePath = systemInstanceFilePath;
    }

    public ConfigGraph getConfigGraph() {
        return configGraph;
    }

    public void setConfigGraph(ConfigGraph configGraph) {
        this.configGraph = configGraph;
    }

    public LocalInfo getLocalInfo() {
        return localInfo;
    }

    public void setLocalInfo(LocalInfo localInfo) {
        this.localInfo = localInfo;
    }

    /**
     * The version the automations of the session are looked up for; once the configuration graph
     * is known and none was set, it is chosen from the graph and the primary patch.
     */
    public String getPrimaryPatchVersion() {
        // A version set before this call always wins. Without a graph this returns null and
        // chooses nothing, so a later call can still choose. When it does choose, engSysPatch is
        // overwritten too, which drops any value set earlier.
        if (primaryPatchVersion == null && configGraph != null) {
            DBPatchVersionSelection selection = new DBPatchVersionSelection();
            primaryPatchVersion = selection.getPrimaryPatchVersion();
            engSysPatch = selection.isEngSysPatch();
        }
        return primaryPatchVersion;
    }

    public void setPrimaryPatchVersion(String primaryPatchVersion) {
        this.primaryPatchVersion = primaryPatchVersion;
    }

    public boolean isEngSysPatch() {
        return engSysPatch;
    }

    public void setEngSysPatch(boolean engSysPatch) {
        this.engSysPatch = engSysPatch;
    }

    public boolean isAnalyzeFailed() {
        return analyzeFailed;
    }

    public void setAnalyzeFailed(boolean analyzeFailed) {
        this.analyzeFailed = analyzeFailed;
    }

    /** Ends the session: the logs are closed and the next getInstance starts a new planner. */
    public void cleanup() {
        // This locks the class, as getInstance does, so getInstance cannot hand out this planner
        // while it is being cleared.
        synchronized (PatchPlanner.class) {
            if (logs != null) {
                logs.close();
            }
            // An older planner only closes its own logs; it leaves the current instance in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
