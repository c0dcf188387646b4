package oracle.sysman.oip.oipc.oipch;

import java.util.Vector;

/**
    class wrapping a package
    Derived versions implement package specific parsing and comparing
    functionality.
*/
public abstract class OipchPackage implements OipchICompatComparable, OipchIDisplayable, OipchIComparable
{
	private String m_sName;
    /**
     * Both lists start as null; callers of the getters must allow for a package with no range list
     * and no inverse range lists.
     */
    private OipchRangeList   sList;
	private Vector        sILists;

	/**
        Display name of the package, which is its name
	*/
	public String getDisplayName()
	{
		return(m_sName);
	}

	/**
        Gets the package name
        @return package name
	*/
	public String getName() { return m_sName; }

	/**
        Sets the package name
        @param name package name to be set
	*/
    public void setName(String name)
	{
		m_sName = name;
	}

    /**
        Sets a property key-value pair
        @param sName name of the property to be set
        @param sValue value of the associated property
        @exception OipchIncorrectPackageFormatException when invalid
            or incorrect data format is found
    */
    public abstract void setProperty(String sName, String sValue) 
        throws OipchIncorrectPackageFormatException;

	/**
        Creates a package for the specified platform
        @param iPlatID Platform for which the package is to be created
        @return platform specific package instance, or null if the
            platform has none
	*/
    public final static OipchPackage createNewInstance(int iPlatID)
	{
  	    OipchPackage oPkg = null;
		// These platform codes mirror the Linux, Solaris, HP, AIX and DEC groups in the OS writer,
		// but there is no Windows case, so a Windows code returns null.
		switch(iPlatID)
		{
			case 46:
			case 110:
			case 209:
			case 211:
			case 226:
			case 525:
			case 541:
			case 559:
			    oPkg = new OipchLinuxPackage();
			break;
			case 23:
			case 173:
			case 267:
			case 453:
			    oPkg = new OipchSolarisPackage();
			break;
			case 2:
			case 197:
			case 278:
			    oPkg = new OipchHPPackage();
			break;
			case 212:
			case 610:
  			    oPkg = new OipchAIXPackage();
			break;
			case 87:
  			    oPkg = new OipchDECPackage();
			break;
			default:
		}
		return oPkg;
	}

	/**
        Sets the given parameter as the package name
		@param	sParam	String to be used as the package name
	*/
	public void setParameter(String sParam)
	{
		// The generic parameter is taken to be the package name, so setParameter and setName are
		// interchangeable.
		setName(sParam);
	}

	/**
        @return the associated RangeList (may be null)
		
	*/
    public OipchRangeList getRangeList()
	{
		return(sList);
	}
	/**
        associate a rangeList with this package
		@param	gList	range list to be associated
	*/
	public void setRangeList(OipchRangeList gList)
	{
 		sList = gList;
	}

    /**
        gets all the InverseRangeList objects
        @return Vector containing multiple InverseRangeList objects (may be null)
	*/
	public Vector getInverseRangeLists()
	{
		return(sILists);
		
	}
    /**
        Adds an Inverse RangeList object to this package
		@param	gIList InverseRangeList object to be added
	*/
    public void addInverseRangeList(OipchInverseRangeList gIList)
	{
		// The vector is created lazily on the first add, so getInverseRangeLists stays null until
		// something has been added.
		if(sILists == null)
			sILists = new Vector();
		sILists.add(gIList);
	}

}
