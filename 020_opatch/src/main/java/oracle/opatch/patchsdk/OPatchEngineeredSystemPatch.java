package oracle.opatch.patchsdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.patchsdk.patchmodel.EngineeredSystemPatch;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Java object of Engineered System Patch for OPatch Tool
 */
public class OPatchEngineeredSystemPatch extends EngineeredSystemPatch
{
    /**
     * Stays false until the generator decides from the automation files or entries.
     */
    private boolean isAuto = false;
    private String applyAutomationXMLLocation;
    private String rollbackAutomationXMLLocation;

    /**
     * Used by the generator, which fills every field through setters afterwards.
     */
    protected OPatchEngineeredSystemPatch()
    {
        setPatchTool("opatch");
    }

    /**
     * Creates OPatchEngineeredSystemPatch object with a given path.
     * @param patchLocation The location of patch.
     */
    protected OPatchEngineeredSystemPatch(String patchLocation)
    {
        setPatchLocation(patchLocation);
        setPatchTool("opatch");
        StringBuffer bundleXmlLocBuff = new StringBuffer(patchLocation);
        bundleXmlLocBuff.append(File.separator);
        bundleXmlLocBuff.append("bundle.xml");
        Path bundleXml = WrapperFactory.getNioServiceWrapper().getPath(bundleXmlLocBuff.toString());
        // Only checked when assertions are enabled; otherwise a missing bundle.xml still yields a
        // location string.
        assert (Files.exists(bundleXml));
        setBundleXmlLoc(bundleXmlLocBuff.toString());
    }

    /**
     * Gets the rollback_automation.xml file path
     * @return The rollback_automation.xml file path
     */
    public String getRollbackAutomationXMLLoc()
    {
        return this.rollbackAutomationXMLLocation;
    }

    /**
     * Gets the apply_automation.xml file path
     * @return The apply_automation.xml file path
     */
    public String getApplyAutomationXMLLoc()
    {
        return this.applyAutomationXMLLocation;
    }

    /**
     * Sets the apply_automation.xml file path
     * @param applyAutomationXMLLoc The apply_automation.xml file path
     */
    protected void setApplyAutomationXMLLoc(String applyAutomationXMLLoc)
    {
        this.applyAutomationXMLLocation = applyAutomationXMLLoc;
    }

    /**
     * Sets the rollback_automation.xml file path.
     * @param rollbackAutomationXMLLoc The rollback_automation.xml file path
     */
    protected void setRollbackAutomationXMLLoc(String rollbackAutomationXMLLoc)
    {
        this.rollbackAutomationXMLLocation = rollbackAutomationXMLLoc;
    }
    
    /**
     * Sets if the patch has automation XMLs defined
     * @param isAuto Whether the patch has automation XMLs defined
     */
    protected void setIsAuto(boolean isAuto)
    {
        this.isAuto = isAuto;
    }
    
    /**
     * Whether contains automation xmls
     * @return Whether contains automation xmls
     */
    public boolean isAutoPatch()
    {
        return isAuto;
    }

}
