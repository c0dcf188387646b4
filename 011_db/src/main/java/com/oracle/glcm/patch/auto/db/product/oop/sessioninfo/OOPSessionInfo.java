package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * OOPSessionInfo class holds the OOP information of a given host. It then stores it in form
 * of OOPHomeInfo objects.
 *
 */
public class OOPSessionInfo implements Serializable {
    private static final Logger logger = Logger.getLogger(OOPSessionInfo.class.getName());
    /**
     * Never null unless replaced, so the null check in toString always passes; callers add homes
     * through the returned live list.
     */
    private List<OOPHomeInfo> homeInfoList = new ArrayList<OOPHomeInfo>();
    private String user;
    private String host;
    private String systemInstanceFilePath;
    private OracleHomePatchLevel patchLevelOnNodes;
    private OracleHomePatchLevel incomingPatchesOnNodes;
    private PatchInfo patchInfo;
    /**
     * Fixed at 1; changing fields without regard to this breaks reading previously serialized
     * session files.
     */
    private static final long serialVersionUID = 1L;

    public OOPSessionInfo() {
    }

    public OOPSessionInfo(String host, String user) {
        this();
        this.host = host;
        this.user = user;
    }

    public PatchInfo getPatchInfo() {
		return patchInfo;
	}

	public void setPatchInfo(PatchInfo patchInfo) {
		this.patchInfo = patchInfo;
	}

	/**
     * This method returns cached patch level of oracle inventory components on the nodes.
     * 
     * @return OracleHomePatchLevel
     */
    public OracleHomePatchLevel getPatchLevelOnNodes() {
        return patchLevelOnNodes;
    }

    /**
     * This method sets patch level of oracle inventory components on the nodes.
     * 
     * @param patchLevelOnNodes
     */
    public void setPatchLevelOnNodes(OracleHomePatchLevel patchLevelOnNodes) {
        this.patchLevelOnNodes = patchLevelOnNodes;
    }

    /**
     * This method returns patch level of components present on node and also
     * it needs to be present in incoming patch of at least one patch.
     * 
     * @return OracleHomePatchLevel
     */
    public OracleHomePatchLevel getIncomingPatchesOnNodes() {
        return incomingPatchesOnNodes;
    }

    /**
     * This method stores patch level of components present on node and also
     * which are part of the incoming patch.
     * 
     * @param incomingPatchesOnNodes 
     */
    public void setIncomingPatchesOnNodes(OracleHomePatchLevel incomingPatchesOnNodes) {
        this.incomingPatchesOnNodes = incomingPatchesOnNodes;
    }

    public String getUser() {
        return user;
    }

    public String getSystemInstanceFilePath() {
        return systemInstanceFilePath;
    }

    /**
     * This method sets the path where the patch session is created.
     * 
     * @param systemInstanceFilePath 
     */
    public void setSystemInstanceFilePath(String systemInstanceFilePath) {
        this.systemInstanceFilePath = systemInstanceFilePath;
    }

    public String getHost() {
        return host;
    }

    public List<OOPHomeInfo> getHomeInfoList() {
        return homeInfoList;
    }
    
    /**
     * This method identifies if all the homes on this host have undergone the
     * switch operation.
     * 
     * @return boolean
     */
    public boolean isHomesSwitch() {
        // An empty home list counts as all switched and returns true.
        boolean isHomesSwitch = true;
        for (OOPHomeInfo homeInfo : homeInfoList) {
            // Throws NullPointerException for a home whose operation type is unset.
            if (!homeInfo.getHomeOperationType().equals(OOPHomeInfo.HomeOperationType.SWITCH)) {
                isHomesSwitch = false;
                break;
            }
        }
        return isHomesSwitch;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nuser: " + this.user);
        sb.append("\nhost: " + this.host);
        sb.append("\nsystemInstanceFilePath: " + this.systemInstanceFilePath);
        if (patchLevelOnNodes != null) {
            sb.append("\n" + patchLevelOnNodes.toString());
        }
        if (this.patchInfo != null) {
            sb.append("\nPatchInfo:");
            sb.append("\nPatchDirName: " + this.patchInfo.getPatchDirName());
            sb.append("\nPrimaryPatchVersion: " + this.patchInfo.getPrimaryPatchVersion());
            sb.append("\nPatchType: " + this.patchInfo.getPatchType());            
        }
        if (incomingPatchesOnNodes != null) {
            sb.append("\n\nIncoming Patches of the OOP session:");
            sb.append(incomingPatchesOnNodes.toString());
        }
        if (this.homeInfoList != null) {
            sb.append("\nOOPHomeInfo:");
            for (OOPHomeInfo homeInfo : homeInfoList) {                
                sb.append("\nOriginalHome: " + homeInfo.getOriginalHome());
                sb.append("\nClonedHome: " + homeInfo.getCloneHome());
                // A home with no operation type makes toString throw NullPointerException.
                sb.append("\nOperationType: " + homeInfo.getHomeOperationType().name());
                sb.append("\nOperationSessionCompleted: " + homeInfo.isSessionCompleted());
            }
        }
        logger.info("Returning OOP session info as string.");
        return sb.toString();
    }
    
    /**
     * Inner, non-static class: each instance holds a reference to its enclosing OOPSessionInfo,
     * which is serialized along with it, and it can only be created through an OOPSessionInfo
     * instance.
     */
    public class PatchInfo implements Serializable{
    	
    	private static final long serialVersionUID = 1L;
    	private final String primaryPatchVersion;    	    	
    	private final PatchType patchType;    	
    	private final String patchDirName;
    	private final boolean isSQLPatchInUpgradeMode;
    	
    	public PatchInfo(String primaryPatchVersion,PatchType patchType,
    			String patchDirName,boolean isSQLPatchInUpgradeMode) {
    		this.primaryPatchVersion = primaryPatchVersion;
    		this.patchType = patchType;    		
    		this.patchDirName = patchDirName; 
    		this.isSQLPatchInUpgradeMode  = isSQLPatchInUpgradeMode;
		}

		public PatchType getPatchType() {
			return patchType;
		}
		
		public String getPrimaryPatchVersion() {
			return primaryPatchVersion;
		}
		
		public String getPatchDirName() {
			return patchDirName;
		}
		
		public boolean isSQLPatchInUpgradeMode() {
			return isSQLPatchInUpgradeMode;
		}		
    }
    
    public enum PatchType {
    	
    	ENGG_SYS_PATCH,    	
    	OTHERS;
    	
    	/**
    	 * Only ENGG_SYS_PATCH returns true; OTHERS covers every remaining patch type.
    	 */
    	public boolean isENGSystemPatch() {
    		return this == ENGG_SYS_PATCH;
    	}    	
    }
}
