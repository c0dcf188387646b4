/*
 * A wizard step that lets the user pick or type an installation home directory, checks it against
 * the central inventory and gives it to the install session. configure must run before createUI:
 * it reads the inventory location and the registered homes, opens the session, and sets workflow
 * properties that decide which later pages appear. createUI builds an editable combo box with a
 * browse button and preselects a starting path. okNext validates the path, records it and may run
 * custom feature-set selection. okPrev only saves the typed text.
 */
package oracle.sysman.nextgen.wizard.gui.tasks;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.ui.gui.GUIUtilities;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;
import com.oracle.cie.nextgen.common.ini.OraparamIni;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.wizard.gui.GUITaskContext;
import com.oracle.cie.wizard.gui.msgpanel.MessageType;
import com.oracle.cie.wizard.gui.tasks.AbstractGUITask;
import com.oracle.cie.wizard.tasks.TaskAttribute;
import com.oracle.cie.wizard.tasks.TaskAttributeType;
import com.oracle.cie.wizard.tasks.TaskDescription;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.factory.GdrSessionFactory;
import oracle.sysman.nextgen.patching.NextGenPatchHelper;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.nextgen.wizard.InstallerConstants;
import oracle.sysman.nextgen.wizard.InventoryException;
import oracle.sysman.nextgen.wizard.helpers.CustomSelectorHelper;
import oracle.sysman.nextgen.wizard.helpers.OracleHomeHelper;
import oracle.sysman.oii.oiix.OiixInstallUtil;

@TaskDescription (name = "home_chooser")
public class HomeChooserTask extends AbstractGUITask
{
// Selector class name passed to CustomSelectorHelper in okNext, and only when
// validateCustomFeatureSetSelection is true; it stays null if the optional attribute is never set.
private String _featureSetSelectorClass;

  //main instance for panel
  private JPanel     _mainPanel       = null;
  // Editable combo whose selected item holds the typed or chosen path; the browse action, okPrev
  // and okNext all read it, and it is the component that validation errors are attached to.
  private JComboBox  _oracleHomes;
  private JButton    _browseButton;
  // Homes registered in the inventory, loaded in configure and used only to fill the combo's
  // drop-down list.
  private List<String>            _existingHomes;
  // Inventory location, non-null once configure has returned; okNext reuses it for the
  // compatibility check.
  private String _invLoc;
  private static final String USER_INSTALL_LOCATION = "USER_INSTALL_LOCATION";

  /** The install session. */
  private InstallerSession _session = null;

  // Optional attribute; when it is not supplied, the selector class stays null.
  @TaskAttribute (type = TaskAttributeType.OBJECT_STORE_KEY, required = false)
  public void setFeatureSetSelectorClass(String clazz)
  {
    _featureSetSelectorClass = clazz;
  }

  @Override
  public void configure(GUITaskContext context) throws TaskExecutionException
  {
    // A null inventory location aborts the step with message 64051, so code after this block can
    // assume _invLoc is set.
    super.configure(context);

    _invLoc = NextGenInventoryUtil.getInventoryLocation();
    if(_invLoc == null)
    {
      _logger.log(Level.SEVERE, "The Central Inventory location is null");
      String msg = ((GUITaskContext) _context).getPublishedMessage(_namespace, "64051", new Object[] {"null"}).getFullMessage();
      throw new TaskExecutionException(this, msg);
    }
    
    try
    {
      // Both calls share one handler, so a failure while listing homes or while opening the
      // session is reported as message 64001 carrying the cause's message.
      _existingHomes = NextGenInventoryUtil.getOracleHomes(_invLoc);
      _session = GdrSessionFactory.getGdrInstallSession();
    }
    catch (Exception e)
    {
      _logger.log(Level.SEVERE, "Error occurred during initialization of installer session", e);
      throw new TaskExecutionException(this, ((GUITaskContext) _context).getPublishedMessage(_namespace, "64001", new Object[] {e.getMessage()}).getFullMessage(), e);
    }

    // Set workflow property with showInstallTypeSelection value.
    int size = _session.getInstallTypes().size();
    ((GUITaskContext)_context).setWorkflowProperty("showInstallTypeSelection", size == 1 ? Boolean.FALSE.toString() : Boolean.TRUE.toString()); 
    // Only a single install type decides feature-set visibility here: a custom type shows that
    // page, any other hides it. With several types, this property is not set in this method.
    if (size == 1)
    {
      InstallType installType = (InstallType) _session.getInstallTypes().iterator().next();

      // Set workflow property with showFeatureSetSelection value.
      ((GUITaskContext)_context).setWorkflowProperty("showFeatureSetSelection", installType.isCustom() ? Boolean.TRUE.toString() : Boolean.FALSE.toString()); 
    }

    // Custom feature set selection is validated here when neither install type
    // nor feature set selection is shown
    String validateCustomFeatureSets = DefaultOraparamIni.getOraparamProfileString("Oracle", "CUSTOM_FEATURESET_SELECTOR",InstallerConstants.FALSE);

    // Custom selection is validated on this page only when the oraparam flag is true and both
    // pages are hidden. Example: one non-custom type with CUSTOM_FEATURESET_SELECTOR "true" gives
    // showInstallTypeSelection "false" and showFeatureSetSelection "false", so the result is
    // "true". An unset property parses as false.
    if (Boolean.parseBoolean(validateCustomFeatureSets) && !Boolean.parseBoolean(((GUITaskContext)_context).getWorkflowProperty("showInstallTypeSelection"))
        && !Boolean.parseBoolean(((GUITaskContext)_context).getWorkflowProperty("showFeatureSetSelection")))
    {
      ((GUITaskContext) _context).setWorkflowProperty("validateCustomFeatureSetSelection", InstallerConstants.TRUE);
    }
    else
    {
      ((GUITaskContext) _context).setWorkflowProperty("validateCustomFeatureSetSelection", InstallerConstants.FALSE);
    }
    
    /*
     * USER_INSTALL_LOCATION value should be set to ORACLE_HOME value 
     * which is stored in reboot properties   
     */
    if (OiixInstallUtil.isOptionSet("oracle.installer.rebooted"))
    {
      
      // After a reboot, the saved ORACLE_HOME replaces the stored location so createUI preselects
      // it; a null or empty value leaves any earlier stored value in place.
      String oracleHome = NextGenPatchHelper.getInstance().getRebootProperties().getProperty("ORACLE_HOME");
      if(oracleHome != null && !oracleHome.isEmpty())
      ((GUITaskContext) _context).storeObject(_namespace, "USER_INSTALL_LOCATION",oracleHome);
    }
  }

  // Builds a two-row grid: a full-width prompt, then the path combo beside the browse button.
  // Needs the session and home list that configure prepares.
  public JComponent createUI()
  {
    // Main panel which host all other components
    _mainPanel = new JPanel();
    _mainPanel.setLayout(new GridBagLayout());

    // constrains for the panel's layout
    GridBagConstraints gbc = new GridBagConstraints();

    // Prompt
    gbc.gridx = 0;
    gbc.gridy = 0;
    // The same constraints object is reused for later rows, so settings not reset there, such as
    // fill HORIZONTAL, carry over.
    gbc.insets.left = 10;
    gbc.insets.top = 16;
    gbc.insets.bottom = 8;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    JTextPane textPane = new JTextPane();
    textPane.setEditorKit(GUIUtilities.getHTMLEditorKit(false));
    textPane.setEditable(false);
    textPane.setOpaque(false);
    textPane.setText(((GUITaskContext) _context).getI18nString(_namespace, "HomeChooserTask.dirInput.prompt"));
    _mainPanel.add(textPane, gbc);

    // directory entry box
    _oracleHomes = new JComboBox<String>();
    // Editable so the user can enter a path that is not among the inventory homes.
    _oracleHomes.setEditable(true);

    // existing homes
    if ((_existingHomes != null) && (!_existingHomes.isEmpty()))
    {

      for (String home : _existingHomes)
      {
        _oracleHomes.addItem(home);
      }
    }

    // get user value from previous install
    String userSelectedOraHome = (String) ((GUITaskContext) _context).retrieveObject(_namespace, "USER_INSTALL_LOCATION");

    // The starting path is chosen in order: the stored USER_INSTALL_LOCATION, then the session's
    // home directory, then getDefaultOracleHome, which may return an empty string.
    if (userSelectedOraHome == null || userSelectedOraHome.isEmpty())
    {
      File homeDir = _session.getHomeDir();
      userSelectedOraHome = (homeDir != null) ? homeDir.getAbsolutePath() : getDefaultOracleHome();

    }

    // clear validation messages whenever the entered path changes
    ((JTextComponent) _oracleHomes.getEditor().getEditorComponent()).getDocument().addDocumentListener(new ComponentDocumentListener(_oracleHomes));

    // directory browse button

    Action browseAction = new AbstractAction()
    {
      // Opens the chooser at the current text, trimmed, or at the chooser's default directory when
      // nothing is selected. A cancelled dialog leaves the combo unchanged.
      public void actionPerformed(ActionEvent e)
      {
        String selectedItem = (String) _oracleHomes.getSelectedItem();

        JFileChooser dlg = null;
        if (selectedItem != null)
        {
          dlg = new JFileChooser(new File(selectedItem.trim()));
        }
        else
        {
          dlg = new JFileChooser();
        }
        String title = ((GUITaskContext) _context).getI18nString(_namespace, "HomeChooserTask.gui.filechooser.title");
        dlg.setDialogTitle(title);
        // Restricts the dialog to directories, since the value must be a home directory.
        dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if (dlg.showOpenDialog(_mainPanel) == JFileChooser.APPROVE_OPTION)
        {
          String item = dlg.getSelectedFile().getAbsolutePath();
          _oracleHomes.setSelectedItem(item);
        }
      }
    };

    _browseButton = new JButton(browseAction);
    GUIUtilities.configureButton(_browseButton, ((GUITaskContext) _context).getI18nString(_namespace, "HomeChooserTask.browse.button.text"),
        ((GUITaskContext) _context).getI18nString(_namespace, "HomeChooserTask.browse.button.tooltip"));

    gbc.gridx = 0;
    gbc.gridy = 1;
    // Weight 1.0 gives the combo all the extra width; the button column below sets it back to 0.
    gbc.weightx = 1.0;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = 0;
    gbc.insets.left = 10;
    gbc.insets.bottom = 16;
    _mainPanel.add(_oracleHomes, gbc);
    // Set after the combo is added; an editable combo accepts a value that is not in its list.
    _oracleHomes.setSelectedItem(userSelectedOraHome);

    gbc.gridx = 1;
    gbc.weightx = 0.0;
    gbc.insets.right = 10;
    gbc.insets.left = 8;
    // The button keeps its preferred size instead of filling its cell.
    gbc.fill = GridBagConstraints.NONE;
    _mainPanel.add(_browseButton, gbc);

    return _mainPanel;
  }

  /**
   * @inheritDoc
   */
  public boolean okPrev()
  {
    // Keeps the raw, untrimmed text so that going back and forward shows what was typed. Null or
    // empty text keeps the earlier stored value, and moving back is never blocked.
    String oracleHome = (String) _oracleHomes.getSelectedItem();
    
    if (oracleHome != null && !oracleHome.isEmpty())
      ((GUITaskContext) _context).storeObject(_namespace, "USER_INSTALL_LOCATION", oracleHome);
    return true;
  }

  /**
   * Called when the user has clicked the Next button.
   * Set the proposed ORACLE_HOME value into the install state. Verify that the
   * location points to a valid Oracle home before going on to the next step.
   */

  public boolean okNext()
  {
    // Checks run in a fixed order: validate, inventory compatibility, set the session home, gather
    // languages, then session inventory compatibility. Any listed exception adds an error on the
    // combo and returns false, which keeps the user on this page. Because the session home is set
    // before the last checks, a later failure leaves the session pointing at the new path.
    String path = (String) _oracleHomes.getSelectedItem();
 
    try
    {
      // The path is trimmed before validation; the trimmed path is then used for validation,
      // the compatibility check, the session and ORACLE_HOME.
      if (path != null)
        path = path.trim();
      OracleHomeHelper.validateOracleHome(path);
      
      //check if the oracle home to be attached and the oracle homes registered with inventory are compatible.
      NextGenInventoryUtil.checkCompatibility(path, _invLoc); 
      
      //now after user has chose the oracle home, tell session what home user has chosen
      _session.setHomeDir(new File(path));
      
      // When some languages are not installed in the chosen home, the installed-language set and
      // an installed-product flag are stored for later steps.
      String notInstalledLangs = OracleHomeHelper.gatherNotInstalledLanguages(_session);
      if (notInstalledLangs != null && !notInstalledLangs.isEmpty())
      {
        Set<Integer> installedLangs = OracleHomeHelper.gatherInstalledLanguages(_session);
        
        // store it in context
        ((GUITaskContext) getContext()).storeObject("Installed.languages.set", installedLangs);
        ((GUITaskContext) getContext()).storeObject("Installed.product.boolean", Boolean.valueOf(true));
      }
      
      OracleHomeHelper.checkInventoryCompatibility(_session);
    }
    catch (InventoryException e)
    {

      ((GUITaskContext) _context).addValidationMessage(MessageType.ERROR, e.getMessage(), e.getMessage(), new JComponent[] { _oracleHomes });
      return false;
    }
    catch (GdrException e)
    {

      ((GUITaskContext) _context).addValidationMessage(MessageType.ERROR, e.getMessage(), e.getMessage(), new JComponent[] { _oracleHomes });
      return false;
    }
    catch (IOException e)
    {

      ((GUITaskContext) _context).addValidationMessage(MessageType.ERROR, e.getMessage(), e.getMessage(), new JComponent[] { _oracleHomes });
      return false;
    }
    catch (DataHandlerException e)
    {

      ((GUITaskContext) _context).addValidationMessage(MessageType.ERROR, e.getMessage(), e.getMessage(), new JComponent[] { _oracleHomes });
      return false;
    }
    catch (NextGenInstallerException e)
    {

      ((GUITaskContext) _context).addValidationMessage(((GUITaskContext) _context).getPublishedMessage(_namespace, "64018", new Object[] { e.getMessage() }),
          new JComponent[] { _oracleHomes });
      return false;
    }

    ((GUITaskContext) _context).removeObject(_namespace, "USER_INSTALL_LOCATION");

    // Reached only after every check passes: the stored location was just cleared, and the trimmed
    // path becomes the ORACLE_HOME input.
    InputHandler.getInputs().setVariable("ORACLE_HOME", path);

    // Runs only when configure set the property to true. A failure is logged and shown on the
    // combo, and the page does not advance.
    String CustomFeatureSetselectionProperty = (String)((GUITaskContext)_context).getWorkflowProperty("validateCustomFeatureSetSelection");
    if(!StringUtil.isNullOrEmpty(CustomFeatureSetselectionProperty) 
            && Boolean.parseBoolean(CustomFeatureSetselectionProperty))
    {
      try
      {
        CustomSelectorHelper.makeCustomSelectorSelection(_context, _namespace, _featureSetSelectorClass, this);
      }
      catch (TaskExecutionException e)
      {
        _logger.log(Level.SEVERE, e.getMessage(), e);
        ((GUITaskContext) _context).addValidationMessage(MessageType.ERROR, e.getMessage(), e.getMessage(), new JComponent[] { _oracleHomes });
        return false;
      }
    }
   
    return true;
  }

  // Clears the combo's validation messages on every insert, removal or attribute change, so errors
  // from okNext disappear as soon as the user edits the path.
  private class ComponentDocumentListener implements DocumentListener
  {
    private Component _source = null;

    public ComponentDocumentListener(Component comp)
    {
      _source = comp;
    }

    public void changedUpdate(DocumentEvent e)
    {
      ((GUITaskContext) _context).clearValidationMessages((JComponent) _source);
    }

    public void insertUpdate(DocumentEvent e)
    {
      ((GUITaskContext) _context).clearValidationMessages((JComponent) _source);
    }

    public void removeUpdate(DocumentEvent e)
    {
      ((GUITaskContext) _context).clearValidationMessages((JComponent) _source);
    }
  }

  // Reads DEFAULT_HOME_LOCATION, falling back to the library default. If that location does not
  // pass home validation, it returns an empty string, which leaves the combo blank. Only
  // InventoryException is caught here.
  private String getDefaultOracleHome()
  {
    String defaultHome = DefaultOraparamIni.getOraparamProfileString("DEFAULT_HOME_LOCATION",
        OraparamIni.DEFAULT_HOME_LOCATION_DEFAULT_VAL);
    try
    {
      OracleHomeHelper.validateOracleHome(defaultHome);
    }
    catch (InventoryException e)
    {
      defaultHome = "";
    }
    return defaultHome;
  }
  

}
