package com.oracle.glcm.installer.common.platform;

import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.platform.GroupInfoHolder;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;
import com.oracle.glcm.installer.common.util.NLS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This is a class that holds all constants for platform IDs and helper methods to get information for a given
 * platform.
 */
public class PlatformHelper {

    private static final Logger _logger = Logger.getLogger(PlatformHelper.class.getName());

    // Generic ID for microsoft windows family
    public static final int WINDOWS_NT = 912;
    public static final int WINDOWS_64 = 208;
    public static final int WINDOWS_AMD64 = 233;

    // These IDs are kept only for backwards compatibility.
    public static final int WINDOWS_95 = 615;
    public static final int WINDOWS_98 = 50;

    public static final int LINUX = 46;
    public static final int LINUX_AMD64 = 226;
    public static final int LINUX_S390 = 211;
    public static final int LINUX_S390_64 = 209;
    public static final int LINUX_PPC = 227;
    public static final int LINUX_ARM64 = 541;
    public static final int LINUX_LOP = 249;
    public static final int HP_IA32 = 278;
    public static final int HP_IA64 = 197;

    // Platform IDs for Mac
    public static final int MACOSX = 421;
    public static final int MACOSX_ARM64 = 559;
    public static final int MAC_OS_IN = 293;
    public static final int MAC_OS_IN64 = 522;

    public static final int LINUX_IA64 = 110;
    public static final int LINUX_ITANIUM = 214;
    public static final int SOLARIS = 453;
    public static final int SOLARIS_SPARC64 = 23;
    public static final int DEC_ALPHA_NT = 601;
    public static final int SOLARIS_INTEL = 173;
    public static final int SOLARIS_INTEL64 = 267;
    public static final int SIEMENS_NIXDORF = 467;
    public static final int SIEMENS_PYRAMID = 295;
    public static final int DIGITAL_UNIX = 87;
    public static final int AIX = 610;
    public static final int AIX_PPC64 = 212;
    public static final int SEQUENT = 198;
    public static final int UNIXWARE = 918;
    public static final int DEC_ALPHA_VMS = 913;
    public static final int DATA_GENERAL = 162;
    public static final int HP_UX = 2;
    public static final int HP_UX64 = 59;
    public static final int OS_390 = 30;
    public static final int Z_OS = 30;
    public static final int NETWARE_411 = 21;
    public static final int NETWARE_500 = 10021;
    public static final int NEC_UX_4800 = 111;
    public static final int HITACHI = 90;
    public static final int SGI = 168;
    public static final int NCOS = 888;
    public static final int LINUX_SPARC64 = 525;

    public static final int UNKNOWN = 0;

    // Vectors of all supported platforms and platform groups
    private static Vector<PlatformInfo> m_oSupportedPlatformsInfo = null;
    private static int[] m_oSupportedPlatforms = null;
    // Variables to hold current platform information, so the various
    // GetCurrentPlatform.. methods do not have to be overridden
    private static String s_forcedPlat = null; // force a specific platform name to load,
    // e.g. W95
    private static String s_forcedPlatID = null; // force a specific platform ID to load
    private static String s_osname = null, s_osarch = null, s_osver = null;
    private static String s_osdatamodel = null;

    private static Vector<Integer> m_currentPlatformVector = null;

    // Virtual groups of platforms
    public static final int UNIX = -1;
    public static final int DESKTOP = -2;
    public static final int MS_PLATS = -3;
    public static final int ALL_PLATFORMS = -10;

    // static vectors
    private static Vector<PlatformGroupInfo> m_oSupportedPlatGroupsInfo = null;
    private static int[] m_oSupportedPlatGroups = null;

    // Holds list of top level platform groups
    private static int[] m_oTopLevelPlatGroups = null;

    // our static initializer sets up the vectors of platform and platform group
    // information based on the info holders provided by PlatformInfoHelper.
    static {
        // load platform info
        Map<Integer, PlatformInfoHolder> platformInfoHolders;
        Map<Integer, GroupInfoHolder> groupInfoHolders;
        try {
            // A failure to load the platform or group definitions makes class initialization fail.
            // Any later use of PlatformHelper then throws NoClassDefFoundError.
            platformInfoHolders = PlatformInfoHelper.getInstance().getPlatformInfoHolders();
            groupInfoHolders = PlatformInfoHelper.getInstance().getGroupInfoHolders();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // Both structures are filled in the same key order, so index x in m_oSupportedPlatforms
        // matches element x of m_oSupportedPlatformsInfo, until optimize() replaces the vector.
        m_oSupportedPlatformsInfo = new Vector<PlatformInfo>(platformInfoHolders.size(), 5);
        m_oSupportedPlatforms = new int[platformInfoHolders.size()];
        int x = 0;
        for (Integer id : platformInfoHolders.keySet()) {
            PlatformInfoHolder holder = platformInfoHolders.get(id);
            PlatformInfo pi = new PlatformInfo(holder);
            m_oSupportedPlatformsInfo.addElement(pi);
            m_oSupportedPlatforms[x++] = id;
        }

        // load platform groups
        m_oSupportedPlatGroupsInfo = new Vector<PlatformGroupInfo>(groupInfoHolders.size(), 5);
        m_oSupportedPlatGroups = new int[groupInfoHolders.size()];
        List<GroupInfoHolder> topLevelGroups = new ArrayList<GroupInfoHolder>();
        x = 0;
        for (Integer id : groupInfoHolders.keySet()) {
            GroupInfoHolder holder = groupInfoHolders.get(id);
            PlatformGroupInfo pgi = new PlatformGroupInfo(holder);
            // The top-level list is collected here so that its IDs can be copied into a fixed-size
            // array once the count is known.
            if (holder.isTopLevel()) {
                topLevelGroups.add(holder);
            }
            m_oSupportedPlatGroupsInfo.addElement(pgi);
            m_oSupportedPlatGroups[x++] = id;
        }

        m_oTopLevelPlatGroups = new int[topLevelGroups.size()];
        for (int i = 0; i < topLevelGroups.size(); i++) {
            GroupInfoHolder holder = topLevelGroups.get(i);
            m_oTopLevelPlatGroups[i] = holder.getId();
        }

        // This runs after the field's own initializer, so the current platform is computed lazily
        // on first use, never during class loading.
        s_curPlatformInfo = null;
    }

    // Returns instance from the vector for platform group info.
    // Returns null if instance is not found for the specified groupID
    static PlatformGroupInfo getPlatGroupInfo(int groupID) {
        PlatformGroupInfo ret = null;
        Iterator<PlatformGroupInfo> iter = m_oSupportedPlatGroupsInfo.iterator();
        while (iter.hasNext()) {
            PlatformGroupInfo pgi = iter.next();
            if (pgi.getGroupID() == groupID) {
                ret = pgi;
                break;
            }
        }
        return ret;
    }

    // Returns instance from the vector for platform info.
    // Returns null if instance is not found for the specified platformID
    private static PlatformInfo getPlatformInfo(int platID) {
        PlatformInfo ret = null;
        Iterator<PlatformInfo> iter = m_oSupportedPlatformsInfo.iterator();
        while (iter.hasNext()) {
            PlatformInfo pi = iter.next();
            if (pi.getPlatID() == platID) {
                ret = pi;
                break;
            }
        }
        return ret;
    }

    // Returns instance from the vector for platform info.
    // Returns null if no platform matches the specified common name,
    // alias or OS name
    private static PlatformInfo getPlatformInfo(String commonName) {
        PlatformInfo ret = null;
        Iterator<PlatformInfo> iter = m_oSupportedPlatformsInfo.iterator();
        while (iter.hasNext()) {
            PlatformInfo pi = iter.next();
            // Matching is by common name (case-insensitive), then alias, then OS name. The first
            // platform in vector order that matches wins. A null name throws only if the holder's
            // alias or OS-name checks do not accept null.
            if (pi.getCommonName().equalsIgnoreCase(commonName) || pi.getHolder().isAlias(commonName) || pi.hasOSName(commonName)) {
                ret = pi;
                break;
            }
        }
        return ret;
    }


    public static String getPlatformName(int ID) {
        String retName = getPlatformDisplayName(ID);
        return retName;
    }

    public static String getPlatformDisplayName(int ID) {
        // Look up the localized string for this id; return null if the
        // id is not a supported platform or the lookup fails.
        try {
            validatePlatformId(ID);
            // The localized name is keyed as "S_PLATFORM_" plus the ID, e.g. 46 gives
            // "S_PLATFORM_46". Any validation or lookup failure yields null.
            String s = "S_PLATFORM_" + String.valueOf(ID);
            return NLS.getString(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns user-recognizable common name for the platform
     */
    public static String getPlatformCommonName(int platID) {
        String retName = null;
        PlatformInfo pi = getPlatformInfo(platID);
        if (pi != null) {
            retName = pi.getCommonName();
        }
        return retName;
    }

    /**
     * Returns the directory or ARU name for the platform
     */
    public static String getPlatformDirectoryName(int platID) {
        String retName = null;
        PlatformInfo pi = getPlatformInfo(platID);
        if (pi != null) {
            retName = pi.getDirectoryName();
        }
        return retName;
    }

    /**
     * Returns platform's unique OS name
     */
    public static String getPlatformOSName(int platID) {
        String retName = null;
        PlatformInfo pi = getPlatformInfo(platID);
        if (pi != null) {
            retName = pi.getOSName();
        }
        return retName;
    }

    /**
     * Return the platform ID (integer) for the specified platform display name.
     */
    public static int getPlatformID(String sPlatform) {
        int retID = getPlatformIDFromDisplayName(sPlatform);
        return retID;
    }

    /**
     * Returns the platform ID when given a display (localized readable) name.
     */
    public static int getPlatformIDFromDisplayName(String dispName) {
        // Need to iterate through the current locale bundles extracting the ID
        // from the NLS id name.
        int retID = UNKNOWN;
        // This walks every supported ID and loads its localized string, so the cost is one bundle
        // lookup per platform. An ID with no bundle entry makes NLS.getString decide the outcome,
        // and a null return would throw here.
        for (int id : m_oSupportedPlatforms) {
            String s = "S_PLATFORM_" + String.valueOf(id);
            String oPlatform = NLS.getString(s);
            if (oPlatform.equalsIgnoreCase(dispName)) {
                retID = id;
                break;
            }
        }
        return retID;
    }

    public static int getPlatformIDFromCommonName(String commonName) {
        int retID = UNKNOWN;
        if (commonName == null || commonName.length() < 1) {
            return retID;
        }
        String s = null;

        // for backward compatibility, an OS name of one of these platforms
        // is mapped to that platform's common name
        int[] backwardCompats = {WINDOWS_NT, WINDOWS_95, WINDOWS_98, SOLARIS};
        for (int id : backwardCompats) {
            PlatformInfo info = getPlatformInfo(id);
            if (info != null && info.hasOSName(commonName)) {
                s = info.getCommonName();
            }
        }

        if (s == null) {
            s = commonName;
        }
        PlatformInfo platformInfo = getPlatformInfo(s);
        if (platformInfo != null) {
            retID = platformInfo.getPlatID();
        }
        return retID;
    }

    public static int getPlatformIDFromDirectoryName(String directoryName) {
        int retID = UNKNOWN;
        Iterator<PlatformInfo> iter = m_oSupportedPlatformsInfo.iterator();
        while (iter.hasNext()) {
            PlatformInfo pi = iter.next();
            if (pi.getDirectoryName().equalsIgnoreCase(directoryName)) {
                retID = pi.getPlatID();
                break;
            }
        }
        return retID;
    }

    public static String getPlatGroupCommonName(int groupID) {
        String retName = null;
        PlatformGroupInfo pgi = getPlatGroupInfo(groupID);
        if (pgi != null) {
            retName = pgi.getCommonName();
        }
        return retName;
    }

    public static int getPlatGroupIDFromCommonName(String commonName) {
        int retID = UNKNOWN;
        Iterator<PlatformGroupInfo> iter = m_oSupportedPlatGroupsInfo.iterator();
        while (iter.hasNext()) {
            PlatformGroupInfo pgi = iter.next();
            if (pgi.getCommonName().equalsIgnoreCase(commonName)) {
                retID = pgi.getGroupID();
                break;
            }
        }
        return retID;
    }

    public static int getPlatOrGroupIDFromCommonName(String commonName) {
        // Try to get the plat id from common name. Otherwise try group ID
        int retID = 0;
        retID = getPlatformIDFromCommonName(commonName);
        // 0 is UNKNOWN, so a name that resolves to no platform is then tried as a group common
        // name.
        if (retID == 0) {
            retID = getPlatGroupIDFromCommonName(commonName);
        }
        return retID;
    }

    // Given a plat group id and individual plat id, check if plat is in group
    public static boolean isPlatInGroup(int groupID, int platID) {
        boolean bRetVal = false;
        PlatformGroupInfo pgi = getPlatGroupInfo(groupID);
        if (pgi != null) {
            bRetVal = pgi.containsPlat(platID);
        }
        return bRetVal;
    }

    // Get a vector of the platform instances contained in the group
    public static Vector<Integer> getPlatsInGroup(int groupID) {
        Vector<Integer> retVect = new Vector<Integer>();
        PlatformGroupInfo pgi = getPlatGroupInfo(groupID);
        if (pgi != null) {
            retVect = pgi.containedPlats();
        }
        return retVect;
    }

    // Get a vector of the platform groups contained in the group
    public static Vector<Integer> getPlatGroupsInGroup(int groupID) {
        Vector<Integer> retVect = new Vector<Integer>();
        PlatformGroupInfo pgi = getPlatGroupInfo(groupID);
        if (pgi != null) {
            retVect = pgi.containedPlatGroups();
        }
        return retVect;
    }

    // Get a vector of the platform instances contained in the group
    // includes platforms in sub groups..
    public static Vector<Integer> getAllPlatsInGroup(int groupID) {
        Vector<Integer> retVect = new Vector<Integer>();
        PlatformGroupInfo pgi = getPlatGroupInfo(groupID);
        if (pgi != null) {
            retVect = pgi.allContainedPlats();
        }
        return retVect;
    }

    // Gets the nls display name for a platform group
    public static String getPlatGroupDisplayName(int groupID) {
        // convert negative to positive number
        int absGID = -1 * groupID;
        // The group's NLS key uses the negated group ID, e.g. -3 gives "S_PLATGROUP_3". This
        // assumes group IDs run consecutively downward from -1. A positive groupID gives a
        // negative absGID that passes this check and builds a key like "S_PLATGROUP_-5".
        if (absGID <= m_oSupportedPlatGroups.length) {
            String s = "S_PLATGROUP_" + String.valueOf(absGID);
            return NLS.getString(s);
        }
        return null;
    }

    // Returns the first group the given platform belongs to,
    // or UNKNOWN if it does not belong to any
    public static int getPlatGroup(int platId) {
        int retId = UNKNOWN;
        Iterator<PlatformGroupInfo> iter = m_oSupportedPlatGroupsInfo.iterator();
        while (iter.hasNext()) {
            PlatformGroupInfo pgi = iter.next();
            // The first group in load order that contains the platform is returned, so a platform
            // in several groups reports only one.
            if (isPlatInGroup(pgi.getGroupID(), platId)) {
                retId = pgi.getGroupID();
                break;
            }
        }
        return retId;
    }

    // This method throws an error if the platform ID is not found
    public static void validatePlatformId(int nID) throws IllegalArgumentException {
        // Need to check if id is in m_oSupportedPlatforms array
        for (int id : m_oSupportedPlatforms) {
            if (nID == id) {
                return;
            }
        }
        // If it's not found, throw the exception
        throw new IllegalArgumentException("S_PLATFORM_RANGE");

    }

    ///////////////////////////////////////////////////////////////
    // API for get-ing the contents of the static vectors
    ///////////////////////////////////////////////////////////////
    // Gets all supported platforms
    public static int[] getPlatforms() {
        return m_oSupportedPlatforms != null ? (int[]) m_oSupportedPlatforms.clone() : null;
    }

    // Gets all supported platforms
    public static Vector<Integer> getPlatformsAsVect() {
        Vector<Integer> v = new Vector<Integer>();
        for (int m_oSupportedPlatform : m_oSupportedPlatforms) {
            v.addElement(m_oSupportedPlatform);
        }

        return v;
    }

    // Gets all supported platform groups
    public static int[] getPlatGroups() {
        return m_oSupportedPlatGroups != null ? (int[]) m_oSupportedPlatGroups.clone() : null;
    }

    // Gets all top level platform groups.
    public static int[] getTLPlatGroups() {
        // This returns the internal array itself, not a copy, unlike getPlatforms and
        // getPlatGroups. A caller that writes to it changes the stored top-level list.
        return m_oTopLevelPlatGroups != null ? m_oTopLevelPlatGroups : null;
    }

    ///////////////////////////////////////////////////////////////////////
    // these functions are all used to retrieve information on the current platform
    // that is being run upon. The values can be overridden by forcing a
    // platform name or ID, or by setting the os properties, to simulate
    // various OSes during installer operation.
    ///////////////////////////////////////////////////////////////////////
    private static PlatformInfo s_curPlatformInfo = null;

    // Retrieves ID for current platform, computed from the system properties
    // or, if a forced platform is specified, then use that instead.
    // Value is cached and the same value is always returned
    public static int getCurrentPlatform() {
        // The result is cached after the first successful computation. A null result is recomputed
        // on every call, and setSysProps has no effect once a platform is cached.
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo == null) {
            return UNKNOWN;
        }
        return s_curPlatformInfo.getPlatID();
    }

    // Get the specific arch in use
    public static String getCurrentPlatformArch() {
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo == null) {
            return null;
        }
        return s_curPlatformInfo.getOSArch();
    }

    public static Vector<Integer> getCurrentPlatformVector() {
        // This is built once from the current platform and never refreshed, even if the platform
        // info is later recomputed.
        if (m_currentPlatformVector == null) {
            m_currentPlatformVector = new Vector<Integer>(1, 1);
            m_currentPlatformVector.addElement(getCurrentPlatform());
        }
        return m_currentPlatformVector;
    }

    ///////////////////////////////////////////////////////////////////////
    // this function allows for an optimized platform vector to be returned
    // if the vector passed in includes the current platform (in which case,
    // the 'cached' platform vector is returned instead).
    ///////////////////////////////////////////////////////////////////////
    public static Vector<Integer> getOptimizedPlatformVector(Vector<Integer> vPlats) {
        int currentPlatId = getCurrentPlatform();
        Vector<Integer> v = vPlats;
        // When vPlats contains the current platform, the shared cached vector is returned in its
        // place. Callers must not modify it. A null vPlats throws NullPointerException.
        if (vPlats.indexOf(new Integer(currentPlatId)) != -1) {
            v = getCurrentPlatformVector();
        }
        return v;
    }

    // returns the OS name for the current platform
    public static String getCurrentPlatformCommonName() {
        return getCurrentPlatformOSName();
    }

    public static String getCurrentPlatformCommonNameEx() {
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo == null) {
            return null;
        }
        return s_curPlatformInfo.getCommonName();
    }

    // returns the directory for the current platform
    public static String getCurrentPlatformDirectoryName() {
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo == null) {
            return null;
        }
        // s_osarch has been filled by checkSysProps at this point, so the holder is picked by the
        // actual or overridden arch. An empty directory name falls back to the parent's.
        PlatformInfoHolder info = s_curPlatformInfo.getMatchingOsArch(s_osarch);
        String dir = info.getDirectoryName();
        if ((dir == null || dir.length() < 1) && info.hasParent()) {
            dir = info.getParent().getDirectoryName();
        }
        return dir;
    }

    // convenience function for getting the aru Id for the current platform
    public static int getCurrentPlatformARUId() {
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo == null) {
            return 0;
        }
        return s_curPlatformInfo.getARUId();
    }

    // convenience function for getting the aru description for the current platform
    public static String getCurrentPlatformARUDescription() {
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo == null) {
            return null;
        }
        return s_curPlatformInfo.getARUDescription();
    }

    public static String getCurrentPlatformOSVer() {
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo == null) {
            return null;
        }
        return s_curPlatformInfo.getOSVer();
    }

    // returns the OS name for the current platform
    public static String getCurrentPlatformOSName() {
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo == null) {
            return null;
        }
        // TODO: probably should validate the arch & os ver here too, and possibly in all the other getters
        return s_curPlatformInfo.getOSName();
    }

    ///////////////////////////////////////////////////////////////////////
    // this function allows the user to override, at any given time,
    // what platform they'd like to display and appear to install on.
    // To undo this function, pass in null.  Property settings:
    // 'oracle.installer.platform' = forcedPlat, e.g. 'W95', 'SOL'
    // 'os.name', 'os.arch', & 'os.version' = the name, arch, version
    ///////////////////////////////////////////////////////////////////////
    public static void setSysProps(String forcedPlat, String osname, String osarch, String osver) {
        // Only the four values passed in are replaced. A null argument lets checkSysProps reread
        // the system property on the next computation. s_forcedPlatID and the cached data model
        // are left untouched.
        s_forcedPlat = forcedPlat;
        s_osname = osname;
        s_osarch = osarch;
        s_osver = osver;
    }

    ///////////////////////////////////////////////////////////////////////
    // Helper function to check if system properties have been set and, if
    // they have not been, read their values from the current system
    ///////////////////////////////////////////////////////////////////////
    private static void checkSysProps() {
        if (s_forcedPlat == null) {
            s_forcedPlat = System.getProperty("oracle.installer.platform");
        }
        if (s_forcedPlatID == null) {
            s_forcedPlatID = System.getProperty("oracle.installer.platformID");
        }
        if (s_osname == null) {
            s_osname = System.getProperty("os.name", "");
        }
        if (s_osarch == null) {
            s_osarch = System.getProperty("os.arch", "");
        }
        if (s_osver == null) {
            s_osver = System.getProperty("os.version", "");
        }
        if (s_osdatamodel == null) {
            s_osdatamodel = System.getProperty("sun.arch.data.model", "");
            // The data model is derived only if the JVM reports none, and only when both the OS
            // name and arch match the WINDOWS_64 definition. Otherwise it stays empty.
            if (s_osdatamodel.length() < 1) {
                // no data model reported by the JVM; take it from the
                // WINDOWS_64 platform info if the OS name and arch match it
                PlatformInfo info = getPlatformInfo(WINDOWS_64);
                if (info != null && info.matchesOSName(s_osname, true) && info.matchesOSArch(s_osarch, true)) {
                    s_osdatamodel = info.getDataModel();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // this function trims the current list of supported platforms down to
    // the information for the current one -- in particular, it sets
    // m_oSupportedPlatformsInfo to be a vector containing ONLY the
    // information for the current platform
    ///////////////////////////////////////////////////////////////////////
    public static void optimize() {
        if (s_curPlatformInfo == null) {
            s_curPlatformInfo = computeCurPlatformInfo();
        }
        if (s_curPlatformInfo != null) {
            // After this, all info lookups, including those by ID, name and directory, see only
            // the current platform. m_oSupportedPlatforms and the group data are not trimmed.
            m_oSupportedPlatformsInfo = new Vector<PlatformInfo>(1);
            m_oSupportedPlatformsInfo.addElement(s_curPlatformInfo);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // this is a helper function that computes the current platform info --
    // it is called by both optimize() and by getCurrentPlatform(), to
    // save duplication of code.
    ///////////////////////////////////////////////////////////////////////
    private static PlatformInfo computeCurPlatformInfo() {
        checkSysProps();
        PlatformInfo retInfo = null;

        String forcedPlat = s_forcedPlat;
        String osname = s_osname;
        String osarch = s_osarch;
        String osver = s_osver;
        String osdatamodel = s_osdatamodel;

        // A forced platform ID wins over every other source; it is parsed with new Integer, so a
        // non-numeric value throws NumberFormatException out of every getCurrent... caller. An ID
        // that is not supported falls through to the name-based search.
        if (s_forcedPlatID != null && s_forcedPlatID.length() > 0) {
            Integer forcedPlatID = new Integer(s_forcedPlatID);
            if ((retInfo = getPlatformInfo(forcedPlatID.intValue())) != null) {
                return retInfo;
            }
        }
        // if the forced platform name does not resolve to a platform, search
        // more generically: first match all the os names for the platforms.
        // if there is only one, that's it.  if there are more than one,
        // then it tries to remove them based on arch, then on the os ver,
        // then on the data model, and takes the first one left (if any).
        if ((retInfo = getPlatformInfo(forcedPlat)) == null) {
            List<PlatformInfo> matches = new ArrayList<PlatformInfo>();
            for (PlatformInfo info : m_oSupportedPlatformsInfo) {
                if (info.matchesOSName(osname, true)) {
                    matches.add(info);
                }
            }

            // determine if only one was matched -- if so, that is the one we're
            // looking for
            if (matches.size() == 1) {
                retInfo = matches.get(0);
            } else if (matches.size() > 1) {
                // if more than one matched, then we have to match that down
                // by the architecture -- remove all that have an arch setting
                // and don't match
                Iterator<PlatformInfo> it = matches.iterator();
                while (it.hasNext()) {
                    PlatformInfo info = it.next();
                    if (info.hasOSArch() && !info.matchesOSArch(osarch, true)) {
                        it.remove();
                    }
                }
                // The later passes run only while more than one candidate is left. If a pass
                // removes all of them, matches is empty and retInfo stays null, so the caller sees
                // UNKNOWN.
                if (matches.size() > 1) {
                    // now match against version -- remove all that have
                    // a version setting and don't match
                    it = matches.iterator();
                    while (it.hasNext()) {
                        PlatformInfo info = it.next();
                        if (info.hasOSVer() && !info.matchesOSVer(osver)) {
                            it.remove();
                        }
                    }
                }

                if (matches.size() > 1) {
                    it = matches.iterator();
                    while (it.hasNext()) {
                        PlatformInfo info = it.next();
                        if (info.hasDataModel() && !info.matchesDataModel(osdatamodel)) {
                            it.remove();
                        }
                    }
                }

                // just get the first item -- this is our match
                if (!matches.isEmpty()) {
                    retInfo = matches.get(0);
                }
            }

            // the version correction applies only when the match is SOLARIS
            if (retInfo != null && retInfo.getPlatID() == PlatformHelper.SOLARIS) {
                osver = getCorrectedVersion(osname);
            }

            // at this point, clone the platform info and set osname, osver, and os arch
            if (retInfo != null) {
                // The platform info is cloned before the setters run so that the shared entry in
                // m_oSupportedPlatformsInfo keeps its declared OS name, arch and version. Other
                // lookups still see the declared values.
                retInfo = (PlatformInfo) retInfo.clone();
                retInfo.setOSArch(osarch);
                retInfo.setOSVer(osver);
                retInfo.setOSName(osname);
            }
        }

        return retInfo;
    }

    /**
     * Get the corrected solaris version
     */
    private static String getCorrectedVersion(String osname) {
        String osver = s_osver;

        PlatformInfo pi = getPlatformInfo(SOLARIS);
        // The correction applies only when osname exactly (case-sensitively) equals the SOLARIS OS
        // name. If oracle.installer.unixVersion is not set, the result is null, not s_osver.
        if (pi != null && osname.equals(pi.getOSName())) {
            osver = System.getProperty("oracle.installer.unixVersion");
            if (osver != null) {
                int i = osver.indexOf('.');
                // A version string with no dot counts as major only, so osMinVer becomes empty and
                // "5" becomes "2".
                if (i < 0) {
                    // no minor version, the whole string is the major version
                    i = osver.length();
                }
                // Get the major version
                String osMajorVer = osver.substring(0, i);
                // Get the Minor and sub Minor version
                String osMinVer = osver.substring(i);
                try {
                    int iMajorVersion = Integer.valueOf(osMajorVer).intValue();
                    // Major versions above 3 are shifted down by 3 and the minor part is kept, so
                    // "5.10" becomes "2.10". A value of 3 or less passes through unchanged.
                    int iCorrectedMajorVersion = iMajorVersion > 3 ? iMajorVersion - 3 : iMajorVersion;
                    osver = "" + iCorrectedMajorVersion + osMinVer;
                } catch (NumberFormatException e) {
                    _logger.warning("Cannot correct " + osver);
                }
            }
        }
        return osver;
    }

    /**
     * when given a vector of platOrGroupID's, the function will return
     * true if <code>platID</code> is found in the vector given -- platID
     * is either directly in there, or it is a member of a group whose
     * ID is in there.
     */
    public static boolean platInVector(Vector<Integer> platOrGroupIDs, int platID) {
        if (platOrGroupIDs != null) {
            for (Integer integer : platOrGroupIDs) {
                int conti = integer.intValue();
                // first check against exact id
                if (conti == platID) {
                    return true;
                } else if (conti < 0) {
                    // if conti is a platform grouping ID, then
                    // go to that grouping, and see if it contains
                    // that platform
                    PlatformGroupInfo pgi = getPlatGroupInfo(conti);
                    if (pgi != null) {
                        if (pgi.containsPlat(platID)) {
                            return true;
                        }
                    }
                }
            }
        }
        // otherwise, we'll return false for the result
        return false;
    }

    ///////////////////////////////////////////////////////////////////////
    // Get the string array of common names associated with the plat IDs
    // in the passed in vector of plat IDs.
    /////////////////////////////////////////////////////////////////////
    public static String[] platIDsToCommonNameArray(Vector<Integer> plats) {
        if (plats == null) {
            return null;
        }
        int numPlats = plats.size();
        String[] sArr = new String[plats.size()];
        for (int i = 0; i < numPlats; i++) {
            int platId = plats.elementAt(i).intValue();
            // An ID with no platform info leaves null at this position, so the array length always
            // equals plats.size().
            sArr[i] = getPlatformCommonName(platId);
        }
        return sArr;
    }

    public static boolean isUnix() {
        return PlatformHelper.isPlatInGroup(PlatformHelper.UNIX, PlatformHelper.getCurrentPlatform());
    }

    public static boolean isWindows() {
        return PlatformHelper.isPlatInGroup(PlatformHelper.MS_PLATS, PlatformHelper.getCurrentPlatform());
    }

    public static Boolean isPlatformLinux() {
        String name = getCurrentPlatformCommonNameEx();
        // This matches any current common name that contains "linux" in any case. It returns false
        // when no platform could be determined.
        return name != null && name.toLowerCase().contains("linux");
    }
}
