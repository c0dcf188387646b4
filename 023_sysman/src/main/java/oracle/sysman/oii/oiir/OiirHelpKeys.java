package oracle.sysman.oii.oiir;

/**
 * Anchors the installer's help resources: the installer help set is found beside this class
 * (oracle/sysman/oii/oiir/help/InstHelp&lt;locale&gt;/installer.hs).
 */
public class OiirHelpKeys
{
}
