/*
 * Wraps one lazily created CAS management handle for the current Oracle home, kept in a static
 * field that every method shares, and answers home and patch queries through it. Each query
 * silences console output if it is not already silenced, creates the handle if none exists, asks
 * CAS, wraps any exception in a RuntimeException with the original stack trace, and then restores
 * the console. It closes the handle only when that same call created it, so a caller that runs
 * init() first keeps one handle across many queries and must call cleanup() itself.
 * convertInventory reads the home through the OUI read services, builds an IOCInventory and stores
 * it in CAS. getPlatformId, getPatchingModel and isInventoryConverted cache their answers in
 * OPatchEnv, so later calls skip CAS entirely.
 */
package oracle.opatch.ioc;

import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.glcm.opatch.content.api.IIOCInventory;
import oracle.glcm.opatch.content.api.IIOCMgmt;
import oracle.glcm.opatch.content.api.IIOCOHComponent;
import oracle.glcm.opatch.content.api.IIOCPatch;
import oracle.glcm.opatch.content.api.IIOCPatchComponent;
import oracle.glcm.opatch.content.ioc.IOCInventory;
import oracle.glcm.opatch.content.ioc.IOCOHComponent;
import oracle.glcm.opatch.content.ioc.IOCPatch;
import oracle.glcm.opatch.content.sdk.CasPublic;
import oracle.glcm.opatch.content.sdk.CasSDK;
import oracle.opatch.OPatchCASOracleHome;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.PatchingModel;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallCompInvEntry;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * Single-instance enum: the sole INSTANCE is the entry point, and all of its state lives in the
 * static handle below.
 */
enum IOCImpl {
    INSTANCE;

    /**
     * Shared CAS handle; null means not initialized, and isInitialized, init and cleanup all test
     * or change it.
     */
    private static IIOCMgmt im = null;

    /**
     * Does nothing when a handle already exists, so repeated calls are cheap. Otherwise it builds
     * an OPatchCASOracleHome from the normalized Oracle home path and an optional log path, and
     * asks CasPublic for a new IIOCMgmt. Console output is muted while the handle is built and
     * turned back on only if this call was the one that muted it.
     */
    protected void init() throws RuntimeException {
        OLogger.printlnOnLog("Enter method: IOCImpl.init()");
        try {
            if (im == null) {
                boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
                try {
                    if (!isConsoleOutputDisabled) {
                        OLogger.disableConsoleOutput(true);
                    }
                    String oracleHomePath =  OPatchEnv.getOracleHome();
                    String ohPath = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath).toString();
                    Path customLogPath = null;
                    //check if customLog Path is null, if not, then set it
                    String customLogDir = OPatchEnv.getCustomLogDir();
                    if (customLogDir != null && !customLogDir.equals("")) {
                        customLogPath = WrapperFactory.getNioServiceWrapper().getPath(customLogDir).resolve("opatch-cas");
                    }
                    OPatchCASOracleHome coh = new OPatchCASOracleHome(ohPath, ".cas", customLogPath);
                    im = CasPublic.newIOCMgmt(coh);
                } catch (Exception e) {
                    // Rethrown as is so the finally below still restores the console; the outer
                    // catch then does the wrapping.
                    throw e;
                } finally {
                    if (!isConsoleOutputDisabled) {
                        OLogger.enableConsoleOutput();
                    }
                }
            }
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            // Copying the stack trace makes the wrapper report where the original exception was
            // thrown rather than this line.
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Closes the handle through CasSDK; a failure in the cast or the cleanup call is wrapped in a
     * RuntimeException. Safe to call with no handle, since it then does nothing.
     */
    protected void cleanup() throws RuntimeException {
        OLogger.printlnOnLog("Enter method: IOCImpl.cleanup()");
        if (im != null) {
            try {
                ((CasSDK)im).cleanup();
            } catch (Exception e) {
                RuntimeException re = new RuntimeException(e);
                re.setStackTrace(e.getStackTrace());
                throw re;
            } finally {
                // Cleared even when cleanup fails, so the next init() builds a fresh handle
                // instead of reusing a broken one.
                im = null;
            }
        }
    }

    protected boolean isInitialized() {
        return im != null;
    }
    
    /**
     * Returns the platform id cached in OPatchEnv if there is one; otherwise reads it from CAS and
     * stores it in OPatchEnv, so CAS is asked at most once while the cache is set.
     */
    protected int getPlatformId() throws RuntimeException{
        Integer platformID = OPatchEnv.getPlatformID();
        if (platformID != null) {
            return platformID;
        }
        OLogger.justlog(OLogger.INFO, "get aru id from cas");
        String propertyName = "aru id";
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        // Records whether a handle existed before this call; the finally closes only a handle that
        // this call opened, leaving a caller's handle alive.
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            int id = im.getPlatformId();
            OPatchEnv.setPlatformID(id);
            OLogger.justlog(OLogger.INFO, String.format("%s: %s", propertyName, id));
            return id;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            // Nested finally so the console is re-enabled even when cleanup throws.
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }

    /**
     * Same cache-then-CAS flow as getPlatformId, but for the home's patching model code, which is
     * cached in OPatchEnv after the first CAS read.
     */
    protected int getPatchingModel() throws RuntimeException {
        Integer model = OPatchEnv.getPatchingModel();
        if (model != null) {
            return model;
        }
        OLogger.justlog(OLogger.INFO,"get patching model from cas");
        String propertyName = "patching model";
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            int patchingModel = im.getHomePatchingModel();
            OPatchEnv.setPatchingModel(patchingModel);
            OLogger.justlog(OLogger.INFO, String.format("%s: %s", propertyName, Integer.toString(patchingModel)));
            return patchingModel;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }

    /**
     * Has no cache check, so every call asks CAS.
     */
    protected boolean isNextGenOH() throws RuntimeException {
        OLogger.justlog(OLogger.INFO,"Check if it's a next-gen oh from cas");
        String propertyName = "isNextGenOH";
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            boolean isNextGenOH = im.isNextGenOH();
            OLogger.justlog(OLogger.INFO, String.format("%s: %s", propertyName, Boolean.toString(isNextGenOH)));
            // Publishes the answer as the "isNextGen" system property, as the string "true" or
            // "false", for readers elsewhere in the process.
            System.setProperty("isNextGen", Boolean.toString(isNextGenOH));
            return isNextGenOH;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }
    
    /**
     * Rebuilds OUI-style InstalledComponent objects from the components CAS holds for the home.
     */
    protected InstalledComponent[] getAllInstalledComponents() throws RuntimeException {
        OLogger.justlog(OLogger.INFO,"get all installed components from cas");
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            OLogger.justlog(OLogger.INFO,"get all oh components from cas");
            Map<String,IIOCOHComponent> components = im.getOHComponentsMap();
            // A null or empty map counts as an unconverted store. The RuntimeException thrown here
            // is caught below and wrapped once more, so the caller's exception has it as its
            // cause.
            if (components == null || components.size() == 0) {
                throw new RuntimeException("Components have not been stored in CAS");
            }
            // Array order follows the iteration order of the map's values().
            InstalledComponent[] installedComponents = toInstalledComponents(components.values());
            OLogger.justlog(OLogger.INFO,"components from cas: " + components);
            return installedComponents;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }
    
    /**
     * Reads the home through OUI read services before CAS is touched. It collects the ARU id, the
     * patching model, the next-gen flag, the installed components, the active and inactive
     * patches, and the file version map, then passes them to CAS as one IOCInventory.
     */
    protected void convertInventory() throws RuntimeException {
        OLogger.justlog(OLogger.INFO,"store all static oh properties in cas");
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        IIPMReadServices readServices = null;
        try {
            readServices = PrereqSession.getReadServices(OPatchEnv.getOracleHome());
        } catch (Throwable t) {
            if (!isConsoleOutputDisabled) {
                OLogger.enableConsoleOutput();
            }
            RuntimeException re = new RuntimeException(t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        //get aru id
        int aru_id = PatchObjectUtil.getARU_ID(OPatchEnv.getOracleHome(), readServices);
        OLogger.justlog(OLogger.INFO,"get aur id from oui api: " +aru_id);
        //get patching model
        int patchingModelCode = PatchingModel.returnModelCode(OPatchEnv.getOracleHome());
        OLogger.justlog(OLogger.INFO,"get patching model from oui api: " + patchingModelCode);
        //is next gen?
        PrereqAPI.isNextGenOracleHome(OPatchEnv.getOracleHome());
        boolean isNextGen = OPatchEnv.isNextGen();
        OLogger.justlog(OLogger.INFO,"check if next gen oh from oui api: " + isNextGen);
        //construct oh components
        InstalledComponent[] installedComponents = readServices.getInstalledComponents();
        List<IIOCOHComponent> ohComponents = new ArrayList<IIOCOHComponent>();
        // One IOCOHComponent is made per installed component, carrying id, name, description,
        // version, languages and platforms. toInstalledComponents performs the reverse mapping.
        for (InstalledComponent installedComponent : installedComponents) {
            IIOCOHComponent component = new IOCOHComponent.Builder(installedComponent.getID(),
                                                                   installedComponent.getName(), 
                                                                   installedComponent.getDesc(), 
                                                                   installedComponent.getVersion(), 
                                                                   installedComponent.getLanguages(), 
                                                                   installedComponent.getCompInstallID().getPlatforms())
                    .build();
            OLogger.justlog(OLogger.INFO, "component from oui to be stored in cas: " + component.getName());
            ohComponents.add(component);
        }
        //construct patches
        List<IIOCPatch> allPatches = new ArrayList<IIOCPatch>();
        // Patch ids that are active; a HashSet, so a duplicate id is kept once.
        Set<String> activePatchIds = new HashSet<String>();
        OneOffEntry[] activePatches = readServices.getInstalledPatches();
        OneOffEntry[] inactivePatches = readServices.getInactivePatches();
        Map<String, String> fileVersionMap = OPatchSessionHelper.getCopyFileVer(readServices);
        // Active patches go into both the patch list and activePatchIds. Bug ids are copied into a
        // set, so repeated bug ids collapse. Applied dates are turned into strings by getDateStr.
        for (OneOffEntry oneOff : activePatches) {
            allPatches.add(new IOCPatch.Builder(oneOff.getID(), 
                                                oneOff.getPatchDesc(),
                                                new HashSet<String>(Arrays.asList(oneOff.getBugIDsFixed())),
                                                getDateStr(oneOff.getAppliedDate()))
                                              .build());
            activePatchIds.add(oneOff.getID());
        }
        // Inactive patches go only into the patch list. Being absent from activePatchIds is the
        // only thing that marks them as inactive in the inventory.
        for (OneOffEntry oneOff : inactivePatches) {
            allPatches.add(new IOCPatch.Builder(oneOff.getID(), 
                                                oneOff.getPatchDesc(),
                                                new HashSet<String>(Arrays.asList(oneOff.getBugIDsFixed())),
                                                getDateStr(oneOff.getAppliedDate()))
                                              .build());
        }
        
        // Built before the CAS handle is opened, so a failure while reading OUI does not leave a
        // handle open.
        IOCInventory inventory = new IOCInventory.Builder(aru_id, patchingModelCode,isNextGen, ohComponents, allPatches, activePatchIds,fileVersionMap).build();
        
        // The handle is opened only for the conversion call, then closed in the finally unless the
        // caller already held it.
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            OLogger.justlog(OLogger.INFO,"Convert inventory over cas");
            im.convertInventory((IIOCInventory) inventory);
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }

    /**
     * Formats a date as a four-digit year, month and day, a literal underscore, then 24-hour hour,
     * minute and second joined by hyphens, followed by the AM/PM marker. getAppliedDate parses
     * with the same pattern, so the two must stay identical. A new SimpleDateFormat is made on
     * each call, because that class is not thread-safe.
     */
    private String getDateStr(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa");
        return dateFormat.format(date);
    }
    
    /**
     * Builds an array sized to the collection and fills it in iteration order. Each entry is built
     * from an OiiiCompInstallID (id, version, platforms) and an inventory entry that carries the
     * languages. Name and description are set on the entry afterwards, and the other constructor
     * arguments are left null.
     */
    private InstalledComponent[] toInstalledComponents(Collection<IIOCOHComponent> collection) {
        InstalledComponent[] installedComponents = new InstalledComponent[collection.size()];
        Iterator<IIOCOHComponent> iterator = collection.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            IIOCOHComponent component = iterator.next();
            OiiiCompInstallID compInstallID = new OiiiCompInstallID(
                    component.getId(), new OiiiVersion(component.getVersion()), new Vector(component.getPlatforms()));
            OiiiInstallCompInvEntry installCompInv = new OiiiInstallCompInvEntry(compInstallID, null, 
                    new Vector<String>(component.getLangs()), null);
            installCompInv.setName(component.getName());
            installCompInv.setDescription(component.getDescription());
            installedComponents[i++] = new InstalledComponent(installCompInv);
            
        }
        return installedComponents;
    }

    //only check if already converted, don't create anything
    protected boolean isInventoryConverted() throws RuntimeException {
        // A cached result in OPatchEnv, true or false, is returned without opening CAS. Otherwise
        // the CAS answer is cached there for later calls.
        Boolean isInventoryConverted = OPatchEnv.getIsInventoryConverted();
        if (isInventoryConverted != null) {
            return isInventoryConverted;
        }
        OLogger.printlnOnLog("Enter method: IOCImpl.isInventoryConverted()");
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            boolean isConverted = im.isInventoryConverted();
            OPatchEnv.setIsInventoryConverted(isConverted);
            return isConverted;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }
    
    /**
     * Returns whatever set the CAS handle gives for active patch ids, using the usual open, ask,
     * then close-if-opened-here flow.
     */
    public Set<String> getActivePatchIds() {
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            return  im.getActivePatchIds();
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }
    
    /**
     * Returns the bug id set that CAS reports for the home; failures surface as RuntimeException.
     */
    public Set<String> getAllBugIds() {
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            return  im.getAllBugIds();
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }
    
    /**
     * Returns the file version map held in CAS; convertInventory stores its map in the same slot.
     */
    public Map<String, String> getFileVersionMap() {
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            return  im.getFileVersionMap();
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }

    /**
     * Fetches the stored applied-date string for a patch and parses it with the pattern getDateStr
     * writes. A string that does not match, or a null string, makes parse throw; the outer catch
     * then wraps that exception in a RuntimeException.
     */
    public Date getAppliedDate(String patchId) {
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            String appliedDateStr = im.getAppliedDate(patchId);
            // The pattern here must match the one in getDateStr, or dates stored by
            // convertInventory will not parse back.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa");
            Date date = null;
            try {
                date = dateFormatter.parse(appliedDateStr);
            } catch (Exception e) {
                RuntimeException re = new RuntimeException(e);
                re.setStackTrace(e.getStackTrace());
                throw e;
            }
            return date;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }
    
    /**
     * Returns the CAS patch components for one patch id, using the same handle, console and
     * exception-wrapping flow as the other getters.
     */
    public Set<IIOCPatchComponent> getPatchComponents(String patchId) {
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        if (!isConsoleOutputDisabled) {
            OLogger.disableConsoleOutput();
        }
        boolean isInitialized = isInitialized();
        try {
            if (!isInitialized) {
                init();
            }
            return im.getPatchComponents(patchId);            
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            try {
                if (!isInitialized) {
                    cleanup();
                }
            } catch (RuntimeException re) {
                throw re;
            } finally {
                if (!isConsoleOutputDisabled) {
                    OLogger.enableConsoleOutput();
                }
            }
        }
    }
}
