/*
 * Picks a platform-specific creator subclass from the current platform ID, and the subclass builds
 * a system description that is cached in this object. Subclasses implement createSystem and may
 * call the protected update helpers to fill an OipchSystem with memory, environment, cluster and
 * network data. Each of these helpers reads from native or installer utilities and stores the
 * result on the system object it is given. Callers get the result through getSystem, which builds
 * it on the first request and reuses it after that.
 */
package oracle.sysman.oip.oipc.oipch;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import oracle.sysman.oii.oiil.OiilNativeException;
import oracle.sysman.oii.oiin.OiinNetOps;
import oracle.sysman.oii.oiip.oiipg.OiipgCRSClusterwareInfo;
import oracle.sysman.oii.oiip.oiipg.OiipgClusterwareInfo;
import oracle.sysman.oii.oiip.oiipg.OiipgMemory;
import oracle.sysman.oii.oiip.oiipg.OiipgNetwork;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;
import oracle.sysman.oii.oiix.OiixPlatform;

/**
    base class to act as API for system specific subclasses
*/
public abstract class OipchSystemCreator
{
	private static final Logger _logger = Logger.getLogger( OipchSystemCreator.class.getName() );
    /**
     * Cached result of createSystem, filled lazily by getSystem and shared by every later call on
     * this creator.
     */
    protected OipchSystem m_oSystem;
    /**
     * Platform ID chosen by getCreator and passed down so that subclasses can tell apart the IDs
     * grouped under one creator.
     */
    protected int m_iPlatID = 0;
    
    protected OipchSystemCreator(int iPlatID)
    {
        m_iPlatID = iPlatID;
    }

    /**
        implement to create a system
    */
    protected abstract OipchSystem createSystem();

    /**
        Returns an instance of Default Creator Instance for the OS 
        on which client side utilities are running
        @return an instance of default OCG System Creator, or null if the
            platform is not supported
	*/
    public static OipchSystemCreator getCreator()
    {
        OipchSystemCreator oSystemCreator = null;
        // The ID is read once and used both for the switch and as the constructor argument, so the
        // creator always holds the same value the switch tested.
        int iPlat = OiixPlatform.getCurrentPlatform();
		switch( iPlat )
		{
			case 208:
            case 233:
            case 912:
                oSystemCreator = new OipchWindowsSystemCreator(iPlat);
	        break;
			case 46:
			case 110:
			case 209:
			case 211:
			case 226:
			case 227:
			case 525:
			case 541:
			case 559:
                oSystemCreator = new OipchLinuxSystemCreator(iPlat);
            break;
			case 23:
			case 173:
			case 267:
			case 453:
                oSystemCreator = new OipchSolarisSystemCreator(iPlat);
			break;
			case 2:
			case 197:
			case 278:
                oSystemCreator = new OipchHPSystemCreator(iPlat);
			break;
			case 212:
			case 610:
                oSystemCreator = new OipchAIXSystemCreator(iPlat);
			break;
			case 87:
                oSystemCreator = new OipchDECSystemCreator(iPlat);
			break;
            case 293:
            case 421:
            case 522:
                oSystemCreator = new OipchMacSystemCreator(iPlat);
            break;
            default:
                // Any ID not listed above leaves the creator null; the ID is only logged at fine
                // level, so callers must check for null.
                _logger.fine("Platform " + iPlat + " is not supported");
		}
		return oSystemCreator;
        
    }

    /**
        returns Complete System Object by invoking the
            implemented method of the subclass
    */
    final OipchSystem getSystem()
    {
        // The check is on the stored value, so if createSystem returns null it runs again on the
        // next call.
        if ( m_oSystem == null )
        {
            m_oSystem = createSystem();
        }
        return m_oSystem;
    }

    public abstract OipchUser updateUserAndGroup( OipchSystem oSystem,
                                                  String sUser);

    protected void updateMemoryInfo(OipchSystem oSystem)
    {
        OipchMemory oAvblMem = new OipchMemory();
        oAvblMem.setSize( OiipgMemory.getAvailablePhysicalMemory(), 0);
        oSystem.setAvailableMemory( oAvblMem );
        OipchMemory oTotalMem = new OipchMemory(); 
        oTotalMem.setSize(OiipgMemory.getTotalPhysicalMemory(), 0);
        oSystem.setPhysicalMemory( oTotalMem );        
    }

    protected void updateEnvVarsInfo(OipchSystem oSystem)
    {
        // These seven fixed names are the only variables recorded; each name is stored under
        // itself, in this order.
        String[] asDefaultEnvVars =
        {
          "PATH",
          "CLASSPATH",
          "LD_LIBRARY_PATH",
          "TEMP", "TMP", "TMPDIR",
          "ORACLE_HOME"
        };
        // The details object is taken from the system rather than created here, so the system must
        // already hold one before this is called.
        OipchEnvironmentDetails oEnvDetails = oSystem.getEnvironmentDetails();
        for ( String sVar : asDefaultEnvVars)
        {
            String sVal = OiixEnvironmentOps.getEnv( sVar );
            oEnvDetails.setProperty( sVar, sVal );
        }
    }
    
    protected void updateClusterInfo( OipchSystem oSystem )
    {
        OipchClusterDetails oClusterDetails = new OipchClusterDetails();    
        OipchOracleHomes oh = new OipchOracleHomes();
        oh.getInstallInventory();

        // Both flags start false, so a clusterware info object that is not the CRS kind leaves CRS
        // false.
        oClusterDetails.setCRS(false);
        oClusterDetails.setVendorClusterware(false);

        OiipgClusterwareInfo oClusterInfo =
            OiipgClusterwareInfo.getClusterwareInfo();
        // Only the CRS kind of clusterware info decides the CRS flag; the vendor flag and node
        // names are taken from any kind.
        if (oClusterInfo instanceof OiipgCRSClusterwareInfo ) 
        {
            oClusterDetails.setCRS(oClusterInfo.isCluster());
        }
        oClusterDetails.setVendorClusterware(oClusterInfo.isVendorClusterwarePresent());
        oClusterDetails.setNodes(oClusterInfo.getNodeNames());

        oSystem.setClusterDetails(oClusterDetails);
    }

    protected void updateNetworkDetails( OipchSystem oSystem )
    {
        OipchNetworkDetails oNetworkDetails = new OipchNetworkDetails();
        OiinNetOps oNetOps = OiinNetOps.getNetOps();
        oNetworkDetails.setHostName(oNetOps.getHostName());
        oNetworkDetails.setHostAddress(oNetOps.getHostAddress());
        // The NIC list is never null; it is empty when no interfaces are reported.
        List oNICs = getNICs();
        oNetworkDetails.setHostNICs(oNICs);
        oSystem.setNetworkDetails( oNetworkDetails );
    }

    /**
        Builds NIC objects from the native interface list, whose entries
        have the form name:subnet:mask
    */
    private List getNICs()
    {
        String[] asNics = null;
        List oList = new ArrayList();
        try
        {
            asNics = OiipgNetwork.getNetworkInterfaceList();
            // A null or empty native list returns the empty list at once, without building any
            // NIC.
            if ((asNics == null) || (asNics.length <= 0))
                return oList;
            for (int i = 0; i < asNics.length; i++)
            {
                StringTokenizer st = new StringTokenizer(asNics[i], ":");
                String sName = st.nextToken();
                String sIP = st.nextToken();
                String sMask = st.nextToken();

                OipchNIC oNIC = new OipchNIC();
                oNIC.setName(sName);
                oNIC.setSubnet(sIP);
                oNIC.setMask(sMask);
                // Each interface is checked on its own by passing a one-element array, and the
                // result sets the type to PRIVATE or PUBLIC.
                if( OiipgNetwork.areInterfacesPrivate(new String[] {sName}) )
                    oNIC.setType("PRIVATE");
                else
                    oNIC.setType("PUBLIC");
                
                oList.add(oNIC);
            }

        }
        catch (OiilNativeException e)
        {}
        // If a native call throws OiilNativeException, the loop stops and the NICs built before
        // the failure are returned.
        return oList;
    }
}
