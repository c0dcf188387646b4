/*
 * Shows a wizard page where the user picks one install type from the installer session and
 * previews the features that type selects. configure() obtains the session and the feature-set
 * helper and reads the install types, so it must run before createUI(). createUI() builds one
 * radio button for each selectable type and a read-only label for each installed or incompatible
 * type. Selecting a button pushes that type into the session, refreshes the feature tree and sets
 * the workflow property that decides whether the feature-set page is shown. okNext() validates the
 * choice and records it as input variables, okPrev() resets the helper's binding flags, and a key
 * listener opens a dependency graph viewer on Ctrl+G.
 */
package oracle.sysman.nextgen.wizard.gui.tasks;

import com.oracle.cie.common.ui.gui.GUIUtilities;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.installation.DistributionInstallationSession;
import com.oracle.cie.gdr.utils.DistributionCompatibilityException;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.wizard.gui.GUITaskContext;
import com.oracle.cie.wizard.gui.components.SummaryTreeCellRenderer;
import com.oracle.cie.wizard.gui.tasks.AbstractGUITask;
import com.oracle.cie.wizard.tasks.TaskDescription;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.factory.GdrSessionFactory;
import oracle.sysman.nextgen.wizard.helpers.FeatureSetSelectionHelper;
import oracle.sysman.nextgen.wizard.operation.OperationException;

@TaskDescription(name="install_type")
public class InstallTypeTask
    extends AbstractGUITask
{
  /**
   * Installer session shared by configure(), the button listener, the graph viewer trigger and
   * okNext(); it is null until configure() has run.
   */
  private InstallerSession _session;
  /**
   * Read once in configure(); its iteration order sets the order of options within each status
   * group on the page.
   */
  private Set<InstallType> _installTypes;
  // LinkedHashMap preserves the iteration order as the order in which the Install Types are added
  private LinkedHashMap<JRadioButton, InstallType> _associatedInstallType;
  /**
   * Its binding flags are set on each successful selection and reset by okPrev().
   */
  private FeatureSetSelectionHelper _helper;
  // track press of CTRL key
  private boolean ctrlKeyPressed = false;


  /**
   * super.configure() must come first because it sets _context, which the helper lookup and the
   * published error messages both read.
   */
  @Override
  public void configure(GUITaskContext context)
      throws TaskExecutionException
  {
    super.configure(context);
    try
    {
      _session = GdrSessionFactory.getGdrInstallSession();
      _helper = FeatureSetSelectionHelper.getInstance(_context);
    }
    catch(NextGenInstallerException e)
    {
      _logger.log(Level.SEVERE, "Error occurred during initialization of installer session", e);
      // Failure to obtain the session aborts the task with published message 64001, which carries
      // the cause's text.
      throw new TaskExecutionException(this, ((GUITaskContext)_context).getPublishedMessage(_namespace, "64001", new Object[] {e.getMessage()}).getFullMessage(), e);      
    }
    catch(OperationException e)
    {
      throw new TaskExecutionException(this, e.getPublishedMessage().getFullMessage(), e);
    }
    _installTypes = _session.getInstallTypes();
    // Capacity equals the number of install types and the load factor is 1, so the map holds one
    // entry per type, the most it can ever receive, without resizing.
    _associatedInstallType = new LinkedHashMap<JRadioButton, InstallType>(_installTypes.size(), 1);
  }


  /**
   * Builds a page with the option list at the top and the feature tree below it. Selection state
   * is restored from the session where possible.
   */
  public JComponent createUI()
  {
    JPanel mainPanel = new JPanel(new BorderLayout());
    ButtonGroup group = new ButtonGroup();
    ImageIcon installedStatusIcon        = GUIUtilities.loadIcon("resources/wizard/images/checkmark_sm_ena.png");
    ImageIcon incompatibleStatusIcon     = GUIUtilities.loadIcon("resources/wizard/images/error_status.png");
    // Ordered by status priority rather than insertion, so installed labels always come first,
    // then incompatible labels, then the selectable buttons, whatever the order of _installTypes.
    Map<InstallTypeStatus, List<JComponent>> installOptionMap = new TreeMap<InstallTypeStatus, List<JComponent>>(
        new InstallTypeComparator());
    final JTree tree = new JTree();
    // The tree stays empty until the first button is selected and the listener installs a model.
    tree.setModel(null);
    tree.setShowsRootHandles(true);
    tree.setOpaque(false);
    tree.setCellRenderer(new SummaryTreeCellRenderer());
    JScrollPane scrollPane = new JScrollPane(tree);
    scrollPane.setBorder(BorderFactory.createEmptyBorder(16, 10, 16, 10));
    scrollPane.setWheelScrollingEnabled(true);
    mainPanel.add(scrollPane, BorderLayout.CENTER);    
    
    // Reacts only to SELECTED events, because a ButtonGroup also fires DESELECTED for the button
    // losing the selection. On a session error it attaches a validation message to the button and
    // returns, leaving the tree and the workflow property as they were.
    ItemListener btnLsnt = 
        new ItemListener()
        {
          @Override
          public void itemStateChanged(ItemEvent e)
          {
            if(e.getStateChange() == ItemEvent.SELECTED)
            {
              ((GUITaskContext)_context).clearAllValidationMessages();
              JRadioButton button = (JRadioButton)e.getSource();
              try
              {
                _session.setInstallType(_associatedInstallType.get(button));
              }
              catch (DependencyException ex)
              {
                _logger.log(Level.FINE, "Exception occurred while setting the install type in session",
                      ex);
                ((GUITaskContext)_context).addValidationMessage(((GUITaskContext)_context)
                                                                    .getPublishedMessage(_namespace, "64015",
                                                                                         new Object[] {ex.getMessage()}),
                                                                new JComponent[] {button});
                return;
              }
              catch (GdrException ex)
              {
                _logger.log(Level.FINE, "Exception occurred while setting the install type in session",
                      ex);
                ((GUITaskContext)_context).addValidationMessage(((GUITaskContext)_context)
                                                                    .getPublishedMessage(_namespace, "64017",
                                                                                         new Object[] {ex.getMessage()}),
                                                                new JComponent[] {button});
                return;
              }

              // Custom types use the one-argument tree model form and all other types use the
              // two-argument form.
              if (_session.getInstallType().isCustom())
              {
                tree.setModel(_session.getFeatureSelectionTreeModel(true));

              }
              else
              {
                tree.setModel(_session.getFeatureSelectionTreeModel(true, true));
              }
              // getRowCount() is re-read on every pass, and expanding a row adds its children as
              // new rows, so nested rows are expanded as well.
              for (int i = 0; i < tree.getRowCount(); i++)
              {
                tree.expandRow(i);
              }
              // showFeatureSetSelection becomes "true" only for a custom type and "false"
              // otherwise.
              _helper.setBindingFlags();
              ((GUITaskContext)_context).setWorkflowProperty("showFeatureSetSelection",
                                                             _session.getInstallType().isCustom() ? Boolean.TRUE
                                                                                                                .toString() : 
                                                             Boolean.FALSE
                                                                   .toString());
            }
          }
        };
    
    // One constraints object is reused for every row, and gridy is advanced after each added
    // component.
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets.left  = 10;
    gbc.insets.right = 10;
    gbc.insets.top   = 10;
    gbc.anchor       = GridBagConstraints.NORTHWEST;
    gbc.fill         = GridBagConstraints.BOTH;
    gbc.weightx      = 1.0;
    
    InstallType defaultType = _session.getDefaultInstallType();
    // An installed or incompatible default gets no button, so it cannot be the preselected option.
    defaultType = defaultType.isIncompatible() || defaultType.isInstalled() ? null : defaultType;
    InstallType prevSelectedInstallType = _session.getInstallType();
    // An earlier session choice wins over the default, so returning to this page restores what the
    // user picked before.
    InstallType selectedInstallType = (prevSelectedInstallType == null) ? defaultType : prevSelectedInstallType; 

    JRadioButton radioButton = null;
    for(InstallType installType: _installTypes)
    {
      // An installed type is shown only as a prefixed label. If it was the intended selection,
      // that selection is cleared so the first-button fallback applies.
      if(installType.isInstalled())
      {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(((GUITaskContext)_context).getI18nString(_namespace, "InstallType.feature.installed.text")).append("] ");
        builder.append(stripMnemonic(installType.getLocalizedExternalName()));
        JLabel label = new JLabel(builder.toString());
        label.setIcon(installedStatusIcon);
        add(installOptionMap, InstallTypeStatus.INSTALLED, label);
        selectedInstallType = installType.equals(selectedInstallType) ? null : selectedInstallType;
        continue;
      }
      if(installType.isIncompatible())
      {
        StringBuilder builder = new StringBuilder();
        // HTML markup is used so that only the bracketed prefix is drawn in red.
        builder.append("<html><font color=red>[").append(((GUITaskContext)_context).getI18nString(_namespace, "InstallType.feature.incompatible.text")).append("] </font>");
        builder.append(stripMnemonic(installType.getLocalizedExternalName()));
        builder.append("</html>");
        JLabel label = new JLabel(builder.toString());
        label.setIcon(incompatibleStatusIcon);
        add(installOptionMap, InstallTypeStatus.INCOMPATIBLE, label);
        selectedInstallType = installType.equals(selectedInstallType) ? null : selectedInstallType;
        continue;
      }

      // The listener is attached before setSelected(), so preselecting a button already runs the
      // listener: it sets the session type and fills the tree while the page is still being built.
      radioButton = new JRadioButton();
      GUIUtilities.configureButton(radioButton, installType.getLocalizedExternalName());
      _associatedInstallType.put(radioButton, installType);
      radioButton.addItemListener(btnLsnt);
      group.add(radioButton);
      radioButton.setSelected(installType.equals(selectedInstallType));
      add(installOptionMap, InstallTypeStatus.AVAILABLE, radioButton);
    }

    // If no intended selection survived, the first button added to the group is selected. With no
    // selectable types, nothing is selected.
    if (selectedInstallType == null && group.getElements().hasMoreElements())
    {
      group.getElements().nextElement().setSelected(true);
    }

    // Components go down the panel one per grid row in status order; the first row has a top inset
    // of 10, later rows have 6.
    for (List<JComponent> components : installOptionMap.values())
    {
      for (JComponent component : components)
      {
        buttonPanel.add(component, gbc);
        gbc.insets.top = 6;
        gbc.gridy++;
      }
    }

    // With exactly one selectable type, that button is selected. If it is already selected, no
    // item event fires and nothing changes.
    if(_associatedInstallType.size() == 1)
    {
      _associatedInstallType.entrySet().iterator().next().getKey().setSelected(true);
    }
    
    // The separator goes in the row after the last option, so it always sits below the list.
    gbc.gridy++;
    buttonPanel.add(new JSeparator(), gbc);
    
    mainPanel.add(buttonPanel, BorderLayout.NORTH);
    
    // trigger the dependency-graph-viewer
    try
    {
      // Any failure here is swallowed so the page still renders without the viewer shortcut.
      addGraphViewerTrigger();
    }
    catch(Exception ex)
    {
      // ignore failures while registering the graph-viewer trigger
    }

    return mainPanel;
  }

  /**
   * Registers an application-wide listener for every key event with the default toolkit, not only
   * for this page. Each call adds a further listener.
   */
  private void addGraphViewerTrigger()
    {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      toolkit.addAWTEventListener( new AWTEventListener()
      {
        @Override
        public void eventDispatched( AWTEvent event )
        {
          // The exact class match excludes subclasses of KeyEvent.
          if(event.getClass().equals(KeyEvent.class))
            {
              KeyEvent ke = (KeyEvent)event;
              if(ke.getID() == KeyEvent.KEY_PRESSED )
                {
                  // when user hits CTRL + G, bring up the Graph Viewer
                  if (ke.getKeyCode() == KeyEvent.VK_CONTROL)
                  {
                    // The flag stays true from Ctrl press until Ctrl release, so a G press in
                    // between counts as Ctrl+G.
                    ctrlKeyPressed = true;
                  }
                  else
                    if(ctrlKeyPressed && ke.getKeyCode() == KeyEvent.VK_G) {
                      try
                        {
                          // The viewer jar is looked up next to this class's code source. For
                          // example, code loaded from /a/b/x.jar gives
                          // /a/b/dependency-graph-viewer.jar.
                          URL classUrl = getClass().getProtectionDomain().getCodeSource().getLocation();
                          URL url[] = new URL[1];
                          if(classUrl != null)
                            {
                              String classDir = new File(classUrl.getFile()).getParent();
                              File file = new File(classDir + "/dependency-graph-viewer.jar");
                              url[0] = file.toURI().toURL();
                            }
                          
                          // The new loader delegates to this class's own loader, and the viewer
                          // class is resolved by name at runtime.
                          ClassLoader cl = new URLClassLoader(url, getClass().getClassLoader());
                          Class graphViewerClass = cl.loadClass("com.oracle.cie.dependency.gv.GraphViewer");
                          
                          // construct GraphViewer object and invoke its layoutGraph() to show GraphViewer
                          Constructor[] constructors = graphViewerClass.getConstructors();
                          // The graph comes from the session's feature selection target, which
                          // requires the session to be a DistributionInstallationSession. Any
                          // failure along this path is caught and ignored.
                          FeatureSelectionTarget featureSelectionTarget =
                            ((DistributionInstallationSession)_session).getFeatureSelectionTarget();
                          // The first public constructor receives the graph, and then the
                          // no-argument layoutGraph() is invoked to show the viewer.
                          Object graphViewer = constructors[0].newInstance(featureSelectionTarget.getGraph());
                          Method method = graphViewer.getClass().getMethod("layoutGraph");
                          method.invoke(graphViewer);
                        }
                      catch(Throwable ex)
                        {
                          // ignore dependency-graph-viewer errors if any
                        }
                    }
                }
              else if (ke.getID() == KeyEvent.KEY_RELEASED && ke.getKeyCode() == KeyEvent.VK_CONTROL) {
                // Releasing Ctrl ends the combination, so a later bare G press does nothing.
                ctrlKeyPressed = false;
              }
            }
        }        
      }, AWTEvent.KEY_EVENT_MASK);
    }

  /**
   * Installation is validated only for non-custom types. On success, INSTALL_TYPE is set to the
   * type's name, FEATURE_SETS is unset, and the page allows moving on.
   */
  public boolean okNext()
  {
    InstallType selectedInstallType = _session.getInstallType();
        
    try
    {
      if(!selectedInstallType.isCustom())
      {
        _session.validateInstallation();
      }
      InputHandler.getInputs().setVariable("INSTALL_TYPE", _session.getInstallType().getName());
      InputHandler.getInputs().unsetVariable("FEATURE_SETS");

      return true;
    }
    catch(Exception e)
    {
      _logger.log(Level.FINE, "Exception occurred while validating the selected install type.",
                  e);
      // Finds the button bound to the current type so the message can point at it; it stays null
      // if no button maps to that type.
      JRadioButton installTypeButton = null;
      for (Map.Entry<JRadioButton, InstallType> entry : _associatedInstallType.entrySet())
      {
        if (entry.getValue().equals(selectedInstallType))
        {
          installTypeButton = entry.getKey();
          break;
        }
      }
      // DependencyException maps to 64015, DistributionCompatibilityException to 64016 and
      // GdrException to 64017. Any other exception is only logged, and the method still returns
      // false.
      if (e instanceof DependencyException)
      {
        ((GUITaskContext)_context).addValidationMessage(((GUITaskContext)_context)
                                                            .getPublishedMessage(_namespace, "64015",
                                                                                 new Object[] {e.getMessage()}),
                                                        new JComponent[] {installTypeButton});
      }
      else if (e instanceof DistributionCompatibilityException)
      {
        ((GUITaskContext)_context).addValidationMessage(((GUITaskContext)_context)
                                                            .getPublishedMessage(_namespace, "64016",
                                                                                 new Object[] {e.getMessage()}),
                                                        new JComponent[] {installTypeButton});
      }
      else if (e instanceof GdrException)
      {
        ((GUITaskContext)_context).addValidationMessage(((GUITaskContext)_context)
                                                            .getPublishedMessage(_namespace, "64017",
                                                                                 new Object[] {e.getMessage()}),
                                                        new JComponent[] {installTypeButton});
      }
    }
    return false;
  }


  /**
   * Always allows going back, after undoing the binding flags set by the selection listener.
   */
  public boolean okPrev()
  {
    _helper.resetBindingFlags();
    return true;
  }

  /**
   * Groups a component under its status, creating the list the first time a status is seen, so
   * insertion order is kept within each group.
   */
  private void add(Map<InstallTypeStatus, List<JComponent>> map, InstallTypeStatus key, JComponent value)
  {
    if (map.containsKey(key))
    {
      map.get(key).add(value);
    }
    else
    {
      List<JComponent> list = new ArrayList<JComponent>();
      list.add(value);
      map.put(key, list);
    }
  }

  /**
   * Removes mnemonic markers ('&amp;') from the passed string.
   *
   * @param input a non-<code>null</code> input string. If <code>input</code> is
   * <code>null</code> then <code>NullPointerException</code> will be thrown.
   * @return a non-<code>null</code> string instance.
   */
  private String stripMnemonic(String input)
  {
    // Every ampersand is removed, not only the first one. For example, "&Typical" becomes
    // "Typical" and "A&B" becomes "AB".
    return input.replace("&","");
  }

  /**
   * The priority value sets the display order of the option groups: lower values appear higher on
   * the page.
   */
  private enum InstallTypeStatus
  {
    INSTALLED(1),
    INCOMPATIBLE(2),
    AVAILABLE(3);

    /**
     * Kept boxed so the comparator can call compareTo on it directly.
     */
    private Integer _priority;

    InstallTypeStatus(Integer p)
    {
      _priority = p;
    }


    public Integer getPriority()
    {
      return _priority;
    }
  }

  /**
   * Orders statuses by ascending priority: INSTALLED (1) sorts before INCOMPATIBLE (2), which
   * sorts before AVAILABLE (3).
   */
  private class InstallTypeComparator implements Comparator<InstallTypeStatus>
  {
    @Override
    public int compare(InstallTypeStatus o1, InstallTypeStatus o2)
    {
      return o1.getPriority().compareTo(o2.getPriority());
    }
  }

}
