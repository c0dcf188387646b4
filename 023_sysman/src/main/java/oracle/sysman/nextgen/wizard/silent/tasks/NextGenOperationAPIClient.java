/*
 * Registers an existing home directory in a central inventory, then writes that inventory's root
 * into the home's oraInst.loc. execute works out the home, its name and the inventory, either from
 * a configuration or, when there is none, from the installer inputs, and passes them to register.
 * register can also be called directly. Status lines and the final percentage go to the listener
 * given at construction.
 */
package oracle.sysman.nextgen.wizard.silent.tasks;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.config.OUIConfig;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallInventory;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;

/**
 * Completes an installer operation without a user interface, reporting to a progress listener:
 * the home, whose files are in place (cloned, or just installed), is registered in the central
 * inventory (refused when its location or name is already there) and its pointer file
 * &lt;home&gt;/oraInst.loc names that inventory.
 */
public class NextGenOperationAPIClient {
  /**
   * Receives the status lines and the 100 percent of each successful register call.
   */
  private final OiifrProgressActionListener _listener;

  public NextGenOperationAPIClient(OiifrProgressActionListener listener) {
    _listener = listener;
  }

  /**
   * Registers the home of the configuration, in the inventory it names (custom inventory, else
   * pointer file, else the one of the home); without a configuration, the home the inputs name
   * (ORACLE_HOME, ORACLE_HOME_NAME).
   */
  public void execute(OUIConfig config) throws NextGenInstallerException {
    // Without a configuration, the home and name come from the inputs and the inventory is looked
    // up for that home. A missing name stays null, so register derives one.
    if (config == null) {
      Inputs inputs = InputHandler.getInputs();
      String home = inputs.getStringValue("ORACLE_HOME");
      if (home == null) {
        throw new NextGenInstallerException("ORACLE_HOME variable was not provided");
      }
      register(home, inputs.getStringValue("ORACLE_HOME_NAME"), NextGenInventoryUtil.getInventoryLocation(home));
      return;
    }
    String home = config.getOracleHome();
    if (home == null) {
      throw new NextGenInstallerException("The Oracle home to install into was not given (ORAHOME)");
    }
    // The inventory is chosen in this order: the custom location, then the location read from the
    // pointer file the configuration names, then the one found for the home.
    String invLoc = config.getCustomInventoryLocation();
    if (invLoc == null && config.getInvPtrLoc() != null) {
      invLoc = new OiipgPropertyLoader().getLocationFileLoc(config.getInvPtrLoc());
    }
    if (invLoc == null) {
      invLoc = NextGenInventoryUtil.getInventoryLocation(home);
    }
    register(home, config.getOracleHomeName(), invLoc);
  }

  public void register(String home, String name, String invLoc) throws NextGenInstallerException {
    // A null inventory location stops registration before anything is read or written.
    if (invLoc == null) {
      throw new NextGenInstallerException("No central inventory was found for the Oracle home " + home);
    }
    // The absolute path is what is compared and stored, so a relative home resolves against the
    // current directory.
    File homeDir = new File(home).getAbsoluteFile();
    if (!homeDir.isDirectory()) {
      throw new NextGenInstallerException("The Oracle home " + home + " does not exist");
    }
    if (name == null || name.trim().isEmpty()) {
      // The derived name turns separators, colons and tildes into underscores. For example,
      // /u01/app/home becomes _u01_app_home, and C:\app\home becomes C:/app/home, then
      // C__app_home.
      name = homeDir.getPath().replace("\\", "/").replace(":", "_").replace("/", "_").replace("~", "_");
    }
    _listener.setStatus("Registering the Oracle home " + homeDir + " as " + name + " in the inventory " + invLoc);
    try {
      OiiiInstallAreaControl iac = OiiiInstallAreaControl.getOrCreateInstance(invLoc);
      // The writer lock covers the reload, both duplicate checks and the save, and the finally
      // releases it even when a check throws.
      iac.grabWriterLock(false);
      try {
        OiiiInstallInventory inventory = iac.getInstallInventory();
        inventory.reloadInstallInventory();
        // The location check compares exact path strings, while the name check below ignores case,
        // so Home1 clashes with home1.
        if (inventory.getHomeWithLocation(homeDir.getPath()) != null) {
          throw new NextGenInstallerException("The Oracle home " + homeDir + " is already registered in the inventory "
              + invLoc);
        }
        if (hasHomeNamed(inventory, name)) {
          throw new NextGenInstallerException("An Oracle home named " + name + " is already registered in the inventory "
              + invLoc);
        }
        inventory.addHome(name, homeDir.getPath());
        iac.saveInstallInventory();
      } finally {
        iac.releaseWriterLock();
      }
      // This runs only after the save succeeded and the lock was released. Any existing
      // oraInst.loc is overwritten with one line naming the inventory root.
      try (OutputStream out = new FileOutputStream(new File(homeDir, "oraInst.loc"))) {
        out.write(("inventory_loc=" + iac.getAreaRoot() + "\n").getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException | OiifbCancelException e) {
      // Lock, save and pointer-file failures all surface as one registration failure that carries
      // the cause.
      throw new NextGenInstallerException("The Oracle home " + homeDir + " could not be registered: " + e.getMessage(),
          e);
    }
    // Progress reaches 100 only once both the inventory and the pointer file are written.
    _listener.addPercentage(100);
    _listener.setStatus("The Oracle home " + homeDir + " is registered as " + name);
  }

  /**
   * Homes come back untyped, and each is cast to the home-info type before its name is compared.
   */
  private static boolean hasHomeNamed(OiiiInstallInventory inventory, String name) {
    for (Object home : inventory.getHomes()) {
      if (((OiiiOracleHomeInfo) home).getName().equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }
}
