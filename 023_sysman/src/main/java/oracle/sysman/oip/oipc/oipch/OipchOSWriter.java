package oracle.sysman.oip.oipc.oipch;

import java.io.IOException;

import oracle.sysman.oii.oiix.OiixPlatform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
    base class to be used by subclasses as common API to write
    information specific to operating system.
*/
public abstract class OipchOSWriter
{
	/**
        Returns an instance of default OCG OS Writer based on the
            OS on which client side utilities are running
        @return an instance of default OCG OS Writer, or null if the
            platform is not supported
	*/
	static OipchOSWriter getWriter()
	{
		OipchOSWriter oOSWriter = null;
		// The platform code picks the writer; any code not listed falls to default and the method
		// returns null, so callers must check for null.
		switch(OiixPlatform.getCurrentPlatform())
		{
			case 208:
			case 233:
			case 912:
				oOSWriter = new OipchWindowsOSWriter();
			break;
			case 46:
			case 110:
			case 209:
			case 211:
			case 226:
			case 525:
			case 541:
			case 559:
				oOSWriter = new OipchLinuxOSWriter();
			break;
			case 23:
			case 173:
			case 267:
			case 453:
				oOSWriter = new OipchSolarisOSWriter();
			break;
			case 2:
			case 197:
			case 278:
				oOSWriter = new OipchHPOSWriter();
			break;
			case 212:
			case 610:
				oOSWriter = new OipchAIXOSWriter();
			break;
			case 87:
				oOSWriter = new OipchDECOSWriter();
			break;
			default:
		}
		return oOSWriter;
	}

	/**
        Returns the XML DOM Element to be added to the doc
		@param  oOS XML Element is created for this OS
		@param  doc instance of XML Doc to be used
        @return XML Element
	*/
	Element getXML(OipchOS oOS, Document doc) throws IOException
	{
		// Child order is fixed here: architecture, name, version, vendor, then the subclass's own
		// elements appended last.
		Element xmlOSystem = doc.createElement( "OPERATING_SYSTEM" );
		xmlOSystem.appendChild(getArch(oOS.getOSArch(), doc));
		xmlOSystem.appendChild(getName(oOS.getOSName(), doc));
		xmlOSystem.appendChild(getVersion(oOS.getOSVersion(), doc));
		// getVersion and getVendor return null for a null input, and that null is passed straight
		// to appendChild, so the OS object is expected to supply both.
		xmlOSystem.appendChild(getVendor(oOS.getOSVendor(), doc));
		// Subclasses receive the element after the four common children are in place, so anything
		// they append follows VENDOR.
		appendOSSpecInfo(oOS, xmlOSystem, doc);

		return xmlOSystem;
	}

	/*
        override this method to append OS specific information
    */
    protected abstract void appendOSSpecInfo( OipchOS oOS,
                                              Element xmlOSystem,
                                              Document doc );
	/**
	Returns XML DOM Element for the OS Vendor 
	    @param oVendor vendor to be added to XML doc
        @param doc the DOM document to be used
		@return Element containing Vendor information
          if input is null, null is returned.
	*/
	private Element getVendor(OipchVendor oVendor, Document doc)
	{
        Element xmlNode = null;
   	    // A missing vendor yields no element rather than an empty one.
   	    if ( oVendor != null )
		{ 
		    xmlNode = doc.createElement( "VENDOR" );
            String sVal = oVendor.getVendor();
            xmlNode.setAttribute( "VALUE", sVal );
        }
		return xmlNode;
	}

    /**
	Returns XML DOM Element for the OS Version
	    @param oVer Version of OS to be added to XML doc
        @param doc the DOM document to be used
		@return Element containing Version Infomation
          if input is null, null is returned.
	*/
	protected Element getVersion(OipchVersion oVer, Document doc)
	{
        Element xmlNode = null;
   	    if ( oVer != null )
		{ 
		    xmlNode = doc.createElement( "VERSION" );
            String sVal = oVer.getVersion();
            xmlNode.setAttribute( "VALUE", sVal );
        }
		return xmlNode;
	}
	
	/**
	Returns XML DOM Element for the OS Architecture
        @param sVal Architecure value to be 
		added to the XML Document
        @param doc DOM document to be used
		@return Element containing value of architecture in String format
	*/
	private Element getArch(String sVal, Document doc)
	{
		// The element is always created, even when sVal is null; architecture and name have no
		// null check unlike version and vendor.
		Element xmlNode = doc.createElement( "ARCHITECTURE" );
        xmlNode.setAttribute( "VALUE", sVal );
		return xmlNode;
	}

	/**
	Gets an XML Node with specified value for Name Attribute
        @param sVal Name value to created as an XML Node
        @param doc DOM document to be used
		@return Element containing value for Name
	*/
	private Element getName(String sVal, Document doc)
	{
		Element xmlNode = doc.createElement( "NAME" );
        xmlNode.setAttribute( "VALUE", sVal );
		return xmlNode;
	}
}
