package oracle.sysman.nextgen.wizard.gui.tasks;

import com.oracle.cie.common.ui.gui.GUIUtilities;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.PatchReference;
import com.oracle.cie.gdr.external.impl.ARUConfiguration;
import com.oracle.cie.wizard.gui.GUITaskContext;
import com.oracle.cie.wizard.gui.components.CheckBoxList;
import com.oracle.cie.wizard.gui.msgpanel.MessageType;
import com.oracle.cie.wizard.gui.tasks.AbstractGUITask;
import com.oracle.cie.wizard.tasks.TaskDescription;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.awt.ComponentOrientation;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import oracle.sysman.nextgen.NextGenAutoUpdatesException;
import oracle.sysman.nextgen.NextGenAutoUpdatesFactory;
import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.factory.GdrSessionFactory;

/**
 * This is the applied updates gui task, part of the install wizard.
 */
@TaskDescription(name = "auto_updates_gui")
public class AutoUpdatesGUITask extends AbstractGUITask {
    /**
     * Identifiers of the objects of the applied updates configuration step.<br>
     * All the enumeration contents identifiers are stored and retrieved from GUITaskContext.
     */
    public static enum Objects {
        /**
         * This is the option selected by user: either skip applied updates, get updates from a directory, download from My
         * Oracle Support.
         */
        USER_AUTO_UPDATES_OPT,
        /**
         * Stored when user selects the 'skip applied updates' option
         */
        SKIP_AUTO_UPDATES_OPT,
        /**
         * Stored when user selects 'select from a directory' option
         */
        SELECT_FROM_LOCATION_OPT,
        /**
         * Stored when user selects 'download from MOS' option
         */
        DOWNLOAD_FROM_MOS_OPT,
        /**
         * Path to the patches location
         */
        PATCHES_LOCATION,
        /**
         * This contains the {@link PatchReference} which are currently retrieved either from a location either from MOS.
         * {@link PatchReference} content is shown in the patches checkbox list.
         */
        SAVED_PATCHES,
        /**
         * This contains the ARU configuration object that contains information for downloading patches from MOS : proxy
         * server, oracle account credentials
         */
        ARU_CONFIGURATION,
        /**
         * The MOS password
         */
        MOS_PASSWORD,
        /**
         * MOS username
         */
        MOS_USERNAME,
        AUTO_UPDATES_OPERATION,
        /**
         * Contains the operation that the user made prior to current execution of the applied Updates task. Valid values are:
         * okNext, okPrev
         */
        OPERATION,
        /**
         * This contains the checked patches prior to current execution of the Applied updates task
         */
        PATCHES_CHECKBOX_LIST,
        /**
         * This contains the selected install type prior to current execution of the Applied updates task
         */
        SELECTED_INSTALL_TYPE
    }

    /**
     * Radiobutton for skip applied updates step
     */
    private JRadioButton _skipUpdatesRadio;

    /**
     * Radiobutton for download from MOS step
     */
    private JRadioButton _downloadPatchesRadio;

    /**
     * Username label
     */
    private JLabel _usernameLbl;

    /**
     * MOS username input
     */
    private JTextField _username;

    private JLabel _passwordLbl;

    /**
     * MOS password input
     */
    private JTextField _password;

    /**
     * Radiobutton for 'look into a location' step.
     */
    private JRadioButton _patchesLocationRadio;

    /**
     * Path to patches directory location label
     */
    private JLabel _pathLbl;

    /**
     * Patches location text field
     */
    private JTextField _patchesLocation;

    /**
     * Browse button to chose a location patches are stored in
     */
    private JButton _browseButton;

    /**
     * Proxy settings button for opening the proxy settings dialog
     */
    private JButton _proxySettingsButton;

    /**
     * Proxy url label
     */
    private JLabel _proxyUrlLbl;

    /**
     * Proxy url input
     */
    private JTextField _proxyURL;

    /**
     * Proxy port label
     */
    private JLabel _proxyPortLbl;

    /**
     * Proxy port input
     */
    private JTextField _proxyPort;

    /**
     * Check box to set authentication options
     */
    private JCheckBox _credentialsCheckBox;

    private JLabel _proxyUsernameLbl;

    private JTextField _proxyUsername;

    private JLabel _proxyPasswordLbl;

    private JTextField _proxyPassword;

    private JDialog _proxySettingsDialog;

    /**
     * Test connection button
     */
    private JButton _testConnectionButton;

    /**
     * Search patches button
     */
    private JButton _searchPatchesButton;

    /**
     * Scroll pane for patches checkbox list
     */
    private JScrollPane _patchesPane;

    /**
     * This is the patches where all the retrieved patches are added
     */
    private CheckBoxList _patchesCheckBoxList;

    private DefaultListModel<JCheckBox> _patchesListModel;

    /**
     * Contains reference of patches that were retrieved from from MOS
     */
    private List<PatchReference> _ARUPatches;

    /**
     * Constains reference of patches that were retrieved from a certain local directory
     */
    private List<PatchReference> _localPatches;

    private ARUConfiguration _ARUConf;

    private InstallerSession _session;

    @Override
    public void configure(GUITaskContext context) throws TaskExecutionException {
        // Setup order matters. Both patch lists and _ARUConf exist before createUI, and its
        // listeners call clear() on the lists and setters on the configuration.
        super.configure(context);
        _ARUPatches = new ArrayList<PatchReference>();
        _localPatches = new ArrayList<PatchReference>();
        _ARUConf = new ARUConfiguration();

        try {
            // If the session cannot be obtained, the task fails. The session is needed to store
            // and compare the install type between visits to this step.
            _session = GdrSessionFactory.getGdrInstallSession();
        } catch (NextGenInstallerException e) {
            _logger.log(Level.SEVERE, "Error occurred during initialization of installer session", e);
            throw new TaskExecutionException(this, ((GUITaskContext) _context).getPublishedMessage(_namespace, "64001", new Object[] { e.getMessage() })
                .getFullMessage(), e);
        }
    }

    @Override
    public JComponent createUI() {

        // main panel
        /**
         * This is the contents of the step. All the description components, input components and so on are added to this
         * panel.
         */
        JPanel panel = new JPanel(new GridBagLayout());

        /** Contents of the panel description */
        JTextPane panelDesc = new JTextPane();
        Font font = UIManager.getFont("Label.font");
        HTMLEditorKit kit = (HTMLEditorKit) JTextPane.createEditorKitForContentType("text/html");
        HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();
        StyleSheet styleSheet = document.getStyleSheet();
        // The HTML description uses the look-and-feel label font, so it matches the other labels.
        styleSheet.addRule("body {font-size : " + font.getSize() + "; font-family :" + font.getFamily() + " ;}");
        kit.setStyleSheet(styleSheet);
        panelDesc.setEditorKit(kit);

        panelDesc.setEditable(false);
        panelDesc.setOpaque(false);

        // define a gridbag layout and constraints to be used for main panel and inner panels
        GridBagConstraints gbc = new GridBagConstraints();

        /** Skip applied updates radio button */
        _skipUpdatesRadio = new JRadioButton("");
        GUIUtilities.configureButton(_skipUpdatesRadio, ((GUITaskContext) _context).getI18nString(_namespace, "AU.skip.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.skip.tooltip"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.top = 4;
        gbc.insets.left = 10;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(_skipUpdatesRadio, gbc);

        /** Choose location for patches radio button -save to a location option */
        _patchesLocationRadio = new JRadioButton("");
        GUIUtilities.configureButton(_patchesLocationRadio, ((GUITaskContext) _context).getI18nString(_namespace, "AU.from.directory.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.from.directory.tooltip"));
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.left = 10;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(_patchesLocationRadio, gbc);

        // patches location label
        _pathLbl = new JLabel(((GUITaskContext) _context).getI18nString(_namespace, "AU.patches.location.text"));
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.insets.left = 26;
        panel.add(_pathLbl, gbc);

        // browse panel with location and browse widgets
        JPanel panelBrowse = new JPanel();
        // boxlayouts to arrange widgets on a line
        BoxLayout boxLayout = new BoxLayout(panelBrowse, BoxLayout.X_AXIS);
        panelBrowse.setLayout(boxLayout);
        panelBrowse.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        // grid bag constraints
        GridBagConstraints c = new GridBagConstraints();

        // text field
        _patchesLocation = new JTextField();
        _patchesLocation.setEnabled(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.5;
        c.gridwidth = 3;
        c.gridx = 0;
        c.gridy = 0;
        panelBrowse.add(_patchesLocation);
        // Every edit to the location text, whether typed, chosen with Browse or restored, triggers
        // a full directory scan while load is true.
        _patchesLocation.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                lookPatchesIntoDirectory();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                lookPatchesIntoDirectory();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                lookPatchesIntoDirectory();
            }
        });

        // browse button
        Action browseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((GUITaskContext) _context).clearAllValidationMessages();
                String selectedItem = _patchesLocation.getText();
                // getText() on a JTextField is not null in practice, so the chooser opens at the
                // typed path after trimming. An empty text gives File(""), so the chooser's start
                // folder is left to JFileChooser.
                JFileChooser dlg = selectedItem != null ? new JFileChooser(new File(selectedItem.trim())) : new JFileChooser();
                dlg.setDialogTitle("");
                dlg.setDialogTitle(((GUITaskContext) _context).getI18nString(_namespace, "AU.gui.filechooser.title"));
                dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (dlg.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                    String item = dlg.getSelectedFile().getAbsolutePath();
                    _patchesLocation.setText(item);
                }

            }
        };
        _browseButton = new JButton(browseAction);
        GUIUtilities.configureButton(_browseButton, ((GUITaskContext) _context).getI18nString(_namespace, "AU.browse.button.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.browse.button.tooltip"));
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridx = 3;
        c.gridy = 0;
        c.insets.left = 10;
        c.insets.right = 10;
        panelBrowse.add(Box.createRigidArea(new Dimension(10, 0)));
        panelBrowse.add(_browseButton, c);
        gbc.insets.left = 0;
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.right = 10;
        panel.add(panelBrowse, gbc);

        // download from My Oracle Support
        _downloadPatchesRadio = new JRadioButton("");
        GUIUtilities.configureButton(_downloadPatchesRadio, ((GUITaskContext) _context).getI18nString(_namespace, "AU.download.radio.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.download.radio.tooltip"));
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.weightx = 0;
        gbc.insets.left = 10;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(_downloadPatchesRadio, gbc);

        // the username label
        _usernameLbl = new JLabel(((GUITaskContext) _context).getI18nString(_namespace, "AU.username.text"));
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 26;
        panel.add(_usernameLbl, gbc);

        // the username input
        _username = new JTextField();
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.right = 10;
        panel.add(_username, gbc);

        // the password label
        _passwordLbl = new JLabel("");
        _passwordLbl = new JLabel(((GUITaskContext) _context).getI18nString(_namespace, "AU.password.text"));
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 1;
        gbc.insets.left = 26;
        panel.add(_passwordLbl, gbc);

        // the password field
        _password = new JPasswordField();
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.left = 0;
        gbc.insets.right = 10;
        panel.add(_password, gbc);
        // enable search and test connection buttons
        KeyListener keyListener = new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // The search and test buttons turn on only when both MOS fields hold text once
                // trimmed. Changes made in code do not fire this, so restored credentials leave
                // the buttons disabled until a key is released.
                boolean enable = (_password.getText().trim().length() > 0) && (_username.getText().trim().length() > 0);
                _searchPatchesButton.setEnabled(enable);
                _testConnectionButton.setEnabled(enable);
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        };
        _password.addKeyListener(keyListener);
        _username.addKeyListener(keyListener);

        // proxy settings button
        /**
         * This action opens the proxy settings dialog. The proxy settings dialog contains the following information: proxy
         * URL, proxy port, authentication credentials: username and password (optional)
         */
        Action proxyAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The proxy dialog is built once, on first use. Later clicks show the same dialog
                // with the values entered before.
                if (_proxySettingsDialog == null) {
                    createProxySettingsDialog();
                }
                _proxySettingsDialog.setVisible(true);

            }
        };
        _proxySettingsButton = new JButton(proxyAction);
        GUIUtilities.configureButton(_proxySettingsButton, ((GUITaskContext) _context).getI18nString(_namespace, "AU.proxy.button.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.proxy.button.tooltip"));
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.left = 0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(_proxySettingsButton, gbc);

        // test connection button
        /**
         * Test connection action. Validates if the user can connect to My Oracle support (the credentials are validated).
         * */
        Action testConnectionAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The credentials are copied into _ARUConf before each test, since the text fields
                // are not bound to it.
                updateARUConfiguration();
                if (NextGenAutoUpdatesFactory.getNextGenAutoUpdates().verifyConnection(_ARUConf)) {
                    JOptionPane.showMessageDialog(null,
                        ((GUITaskContext) _context).getI18nString(_namespace, "AU.test.connection.dialog.message"),
                        ((GUITaskContext) _context).getI18nString(_namespace, "AU.test.connection.dialog.title"), JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null,
                        ((GUITaskContext) _context).getI18nString(_namespace, "AU.test.connection.failed.dialog.message"),
                        ((GUITaskContext) _context).getI18nString(_namespace, "AU.test.connection.failed.dialog.title"), JOptionPane.INFORMATION_MESSAGE);

                }
            }
        };
        _testConnectionButton = new JButton(testConnectionAction);
        GUIUtilities.configureButton(_testConnectionButton, ((GUITaskContext) _context).getI18nString(_namespace, "AU.test.connection.button.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.proxy.button.tooltip"));
        _testConnectionButton.setEnabled(false);
        gbc.gridx = 5;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.right = 10;
        gbc.insets.left = 0;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(_testConnectionButton, gbc);

        // search patches button
        /**
         * Search patches action. Retrieves patches from MOS, else, a warning message is shown.
         */
        Action searchPatchesAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((GUITaskContext) _context).clearAllValidationMessages();
                if (_downloadPatchesRadio.isSelected()) {
                    updateARUConfiguration();
                    try {
                        // If this call throws, _ARUPatches keeps its earlier contents, so the
                        // emptiness check below may reuse an older result.
                        _ARUPatches = NextGenAutoUpdatesFactory.getNextGenAutoUpdates().getAvailablePatchesFromARU(_ARUConf, true);
                    } catch (NextGenAutoUpdatesException e1) {
                        ((GUITaskContext) _context).addPanelValidationMessage(MessageType.WARNING, "Unable to get available patches.",
                            e1.getLocalizedMessage());
                    }
                    if (!_ARUPatches.isEmpty()) {
                        updatePatchesList();
                    } else {
                        ((GUITaskContext) _context).addPanelValidationMessage(MessageType.WARNING, "No patches found.",
                            "No patches found for current distribution.");
                    }
                }
            }
        };
        _searchPatchesButton = new JButton(searchPatchesAction);
        GUIUtilities.configureButton(_searchPatchesButton, ((GUITaskContext) _context).getI18nString(_namespace, "AU.search.button.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.search.button.tooltip"));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy++;
        gbc.insets.left = 26;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(_searchPatchesButton, gbc);
        _searchPatchesButton.setEnabled(false);

        // patches list panel
        // patches panel containing patches, populated from MOS or from a location
        _patchesListModel = new DefaultListModel<JCheckBox>();

        _patchesCheckBoxList = new CheckBoxList(_patchesListModel);
        _patchesPane = new JScrollPane(_patchesCheckBoxList);
        gbc.gridx = 0;
        gbc.gridy = gbc.gridy + 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets.left = 10;
        gbc.weighty = 20.0;
        gbc.weightx = 20.0;
        gbc.insets.bottom = 10;
        gbc.insets.top = 10;
        panel.add(_patchesPane, gbc);

        _skipUpdatesRadio.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                ((GUITaskContext) _context).clearAllValidationMessages();
                if (selected) {
                    enableLookIntoDirectoryFields(false);
                    enableMOSFields(false);
                } else {
                    // The skip radio's deselect branch clears both lists. The radio that becomes
                    // selected still handles its own state separately.
                    _ARUPatches.clear();
                    _localPatches.clear();
                    updatePatchesList();
                }
            }

        });

        // initial state of the radio button
        enableMOSFields(_downloadPatchesRadio.isSelected());
        _downloadPatchesRadio.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                ((GUITaskContext) _context).clearAllValidationMessages();
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                enableMOSFields(selected);
                // Selecting the MOS option always blanks the credentials. The restore code below
                // sets them again afterwards.
                if (selected) {
                    _username.setText("");
                    _password.setText("");
                } else {
                    _ARUPatches.clear();
                    _localPatches.clear();
                    updatePatchesList();
                }

            }
        });

        // initial state of the radio button
        enableLookIntoDirectoryFields(_patchesLocationRadio.isSelected());

        // look patches into a directory option
        _patchesLocationRadio.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                enableLookIntoDirectoryFields(selected);
                if (selected) {
                    ((GUITaskContext) _context).clearAllValidationMessages();
                    // When switching back to the location option, a non-empty path is rescanned,
                    // because deselecting cleared the patch lists.
                    if (_patchesLocation.getText().length() > 0) {
                        lookPatchesIntoDirectory();
                    }
                } else {
                    // Clearing the text fires the document listener. lookPatchesIntoDirectory then
                    // empties the list and returns, since the path is empty.
                    _patchesLocation.setText("");
                    _ARUPatches.clear();
                    _localPatches.clear();
                    updatePatchesList();
                }
            }
        });

        // button group to bind radiobuttons: skip patches, download patches, select patches
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(_downloadPatchesRadio);
        radioButtonGroup.add(_skipUpdatesRadio);
        radioButtonGroup.add(_patchesLocationRadio);

        // default value
        _skipUpdatesRadio.setSelected(true);

        // object used to load previous settings. If there is a previous step action that wants this step's current
        // context, then this step must be configured accordingly(the same way as it was when it had the context that the
        // next step now wants).
        String userOption = (String) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.USER_AUTO_UPDATES_OPT);
        if (userOption != null && !userOption.isEmpty()) {
            CheckBoxList savedCheckBoxList = (CheckBoxList) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.PATCHES_CHECKBOX_LIST);
            String operation = (String) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.OPERATION);
            if (userOption.equals(Objects.SKIP_AUTO_UPDATES_OPT.toString())) {
                _skipUpdatesRadio.setSelected(true);
            } else if (userOption.equals(Objects.SELECT_FROM_LOCATION_OPT.toString())) {
                _patchesLocationRadio.setSelected(true);
                // doClick on an already selected radio in a ButtonGroup keeps it selected, and
                // fires its action.
                _patchesLocationRadio.doClick();
                String patchesLocation = (String) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.PATCHES_LOCATION);
                // On a repeat visit operation is non-null, because storeObjects always writes
                // OPERATION together with USER_AUTO_UPDATES_OPT.
                if (operation.equals("okPrev")) { // if previous operation was okPrev
                    if (_session.getInstallType().equals(
                        ((GUITaskContext) _context).retrieveObject(_namespace, Objects.SELECTED_INSTALL_TYPE))) {// if install type was the same
                        // Directory scanning is turned off while the saved path and patch list are
                        // restored, so the saved checkbox ticks can be reapplied by index.
                        load = false;
                        if (patchesLocation != null && !patchesLocation.isEmpty()) {
                            _patchesLocation.setText(patchesLocation);
                        }

                        _localPatches = (List<PatchReference>) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.SAVED_PATCHES);
                        updatePatchesList();
                        if (savedCheckBoxList != null) {
                            for (int i = 0; i < savedCheckBoxList.getModel().getSize(); i++) {
                                if (((JCheckBox) savedCheckBoxList.getModel().getElementAt(i)).isSelected()) {
                                    ((JCheckBox) _patchesCheckBoxList.getModel().getElementAt(i)).setSelected(true);
                                }
                            }
                        }
                        load = true;
                    } else { // if the install type was different
                        if (patchesLocation != null && !patchesLocation.isEmpty()) {
                            _patchesLocation.setText(patchesLocation);
                        }
                        // When the install type changed, ticks are matched by checkbox text rather
                        // than by position, since the rescanned list can differ in order or
                        // content.
                        for (int i = 0; i < savedCheckBoxList.getModel().getSize(); i++) {
                            for (int j = 0; j < _patchesCheckBoxList.getModel().getSize(); j++) {
                                if (((JCheckBox) _patchesCheckBoxList.getModel().getElementAt(j)).getText().equals(
                                    ((JCheckBox) savedCheckBoxList.getModel().getElementAt(i)).getText())) {
                                    if (((JCheckBox) savedCheckBoxList.getModel().getElementAt(i)).isSelected()) {
                                        ((JCheckBox) _patchesCheckBoxList.getModel().getElementAt(j)).setSelected(true);
                                    }
                                }
                            }
                        }
                    }
                } else if (operation.equals("okNext")) { // if last operation was Next
                    // Coming back after Next sets the path and the scan runs again, so saved ticks
                    // are matched by label text.
                    if (patchesLocation != null && !patchesLocation.isEmpty()) {
                        _patchesLocation.setText(patchesLocation);
                    }
                    if (savedCheckBoxList != null) {
                        for (int i = 0; i < savedCheckBoxList.getModel().getSize(); i++) {
                            if (((JCheckBox) savedCheckBoxList.getModel().getElementAt(i)).isSelected()) {
                                String text = ((JCheckBox) savedCheckBoxList.getModel().getElementAt(i)).getText();
                                for (int j = 0; j < _patchesCheckBoxList.getModel().getSize(); j++) {
                                    if (text.equals(((JCheckBox) _patchesCheckBoxList.getModel().getElementAt(j)).getText())) {
                                        ((JCheckBox) _patchesCheckBoxList.getModel().getElementAt(j)).setSelected(true);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (userOption.equals(Objects.DOWNLOAD_FROM_MOS_OPT.toString())) {
                _downloadPatchesRadio.setSelected(true);
                // The stored credentials are set after doClick, because selecting this radio
                // blanks the username and password fields.
                _downloadPatchesRadio.doClick();
                // This replaces the _ARUConf made in configure with the stored object, including
                // any proxy settings saved earlier.
                _ARUConf = (ARUConfiguration) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.ARU_CONFIGURATION);
                _username.setText((String) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.MOS_USERNAME));
                _password.setText((String) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.MOS_PASSWORD));
                _ARUPatches = (List<PatchReference>) ((GUITaskContext) _context).retrieveObject(_namespace, Objects.SAVED_PATCHES);
                updatePatchesList();
                if (savedCheckBoxList != null) {
                    for (int i = 0; i < savedCheckBoxList.getModel().getSize(); i++) {
                        if (((JCheckBox) savedCheckBoxList.getModel().getElementAt(i)).isSelected()) {
                            ((JCheckBox) _patchesCheckBoxList.getModel().getElementAt(i)).setSelected(true);
                        }
                    }
                }
            }
        }
        return panel;
    }

    /**
     * Gates lookPatchesIntoDirectory. createUI turns it off only around the "okPrev" restore with
     * an unchanged install type.
     */
    public boolean load = true;

    /**
     * Looks into a directory and retrieves applicable patches.
     */
    private void lookPatchesIntoDirectory() {
        // While createUI restores a previous state, load is set to false so that setting the text
        // field does not rescan the directory and wipe the restored patch list.
        if (load) {
            // Both lists are cleared first, so a failed or empty scan leaves no patches from an
            // earlier location or search.
            _ARUPatches.clear();
            _localPatches.clear();
            updatePatchesList();
            ((GUITaskContext) _context).clearAllValidationMessages();
            // An empty path only clears the list and gives no warning. This method also runs when
            // the text is reset to "" after the location option is deselected.
            if (!_patchesLocation.getText().isEmpty()) {
                try {
                    _localPatches = NextGenAutoUpdatesFactory.getNextGenAutoUpdates().getPatchesFromLocation(_patchesLocation.getText(), true);
                    if (_localPatches.isEmpty()) {
                        ((GUITaskContext) _context).addValidationMessage(MessageType.WARNING, "Unable to find patches in specified directory.",
                            "Select a valid location.", new JComponent[] { _patchesLocation });
                    } else {
                        updatePatchesList();
                    }
                } catch (NextGenAutoUpdatesException e1) {
                    ((GUITaskContext) _context).addValidationMessage(MessageType.ERROR, "Unable to get list of patches.", e1.getMessage(),
                        new JComponent[] { _patchesLocation });
                }
            }
        }
    }

    /**
     * Creates proxy settings dialog. The proxy settings dialog contains the following information: proxy URL, proxy port,
     * authentication credentials: username and password (optional)
     */
    private void createProxySettingsDialog() {
        JPanel panel = new JPanel(new GridBagLayout());
        _proxySettingsDialog = new JDialog();
        // label
        GridBagConstraints gbc = new GridBagConstraints();
        _proxyUrlLbl = new JLabel(((GUITaskContext) _context).getI18nString(_namespace, "AU.proxy.url.text"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.left = 26;
        gbc.insets.top = 6;
        gbc.insets.right = 8;
        panel.add(_proxyUrlLbl, gbc);
        // text field
        _proxyURL = new JTextField();
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.weightx = 0.5;
        gbc.insets.left = 0;
        gbc.insets.right = 10;
        panel.add(_proxyURL, gbc);

        _proxyPortLbl = new JLabel(((GUITaskContext) _context).getI18nString(_namespace, "AU.proxy.port.text"));
        gbc.gridx = 0;
        gbc.gridy = gbc.gridy + 1;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.left = 26;
        gbc.insets.top = 6;
        gbc.insets.right = 8;
        panel.add(_proxyPortLbl, gbc);
        // proxy port text field
        _proxyPort = new JTextField();
        gbc.gridx = gbc.gridx + 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.weightx = 0.5;
        gbc.insets.left = 0;
        gbc.insets.right = 10;
        panel.add(_proxyPort, gbc);

        /** Ok button */
        AbstractAction okAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An invalid port is reported and the dialog still closes, leaving the earlier
                // proxy configuration unchanged.
                if (validateProxySettings()) {
                    updateProxyConfiguration();
                }
                _proxySettingsDialog.dispose();
            }
        };
        /** Reference to the OK button */
        JButton okButton = new JButton(okAction);

        /** Check box to use credentials. */
        _credentialsCheckBox = new JCheckBox("");
        GUIUtilities.configureButton(_credentialsCheckBox, ((GUITaskContext) _context).getI18nString(_namespace, "AU.proxy.cretentials.checkbox.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.proxy.cretentials.checkbox.tooltip"));
        // The credential fields start disabled to match this unchecked state. The listener keeps
        // them in step afterwards.
        _credentialsCheckBox.setSelected(false);
        _credentialsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                _proxyUsernameLbl.setEnabled(selected);
                _proxyUsername.setEnabled(selected);
                _proxyPasswordLbl.setEnabled(selected);
                _proxyPassword.setEnabled(selected);
            }
        });
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.top = 6;
        gbc.insets.left = 10;
        gbc.insets.bottom = 0;
        gbc.insets.right = 10;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(_credentialsCheckBox, gbc);
        // authenticated credentials panel
        _proxyUsernameLbl = new JLabel(((GUITaskContext) _context).getI18nString(_namespace, "AU.user.text"));
        _proxyUsernameLbl.setEnabled(false);
        gbc.gridx = 0;
        gbc.gridy = gbc.gridy + 1;
        gbc.gridwidth = 1;
        gbc.insets.left = 26;
        gbc.insets.top = 6;
        gbc.insets.right = 8;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(_proxyUsernameLbl, gbc);
        // user credential text field
        _proxyUsername = new JTextField();
        _proxyUsername.setEnabled(false);
        gbc.gridx = gbc.gridx + 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.weightx = 0.5;
        gbc.insets.left = 0;
        gbc.insets.right = 10;
        panel.add(_proxyUsername, gbc);

        // password label
        _proxyPasswordLbl = new JLabel(((GUITaskContext) _context).getI18nString(_namespace, "AU.password.text"));
        _proxyPasswordLbl.setEnabled(false);
        gbc.gridx = 0;
        gbc.gridy = gbc.gridy + 1;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.left = 26;
        gbc.insets.top = 6;
        gbc.insets.right = 8;
        panel.add(_proxyPasswordLbl, gbc);
        // password text field
        _proxyPassword = new JPasswordField();
        _proxyPassword.setEnabled(false);
        gbc.gridx = gbc.gridx + 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.weightx = 0.5;
        gbc.insets.left = 0;
        gbc.insets.right = 10;
        panel.add(_proxyPassword, gbc);

        // ok panel
        okButton.setEnabled(false);
        GUIUtilities.configureButton(okButton, ((GUITaskContext) _context).getI18nString(_namespace, "AU.save.button.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.save.button.tooltip"));

        gbc.gridx = 0;
        gbc.gridy += 2;
        gbc.gridwidth = 1;
        gbc.insets.top = 10;
        gbc.insets.left = 26;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(okButton, gbc);

        /** Cancel action for closing the proxy configuration dialog */
        AbstractAction cancelAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _proxySettingsDialog.dispose();
            }
        };
        /** Cancel button */
        JButton cancelButton = new JButton(cancelAction);
        GUIUtilities.configureButton(cancelButton, ((GUITaskContext) _context).getI18nString(_namespace, "AU.cancel.button.text"),
            ((GUITaskContext) _context).getI18nString(_namespace, "AU.cancel.button.tooltip"));

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.insets.top = 10;
        gbc.insets.left = 26;
        gbc.insets.right = 26;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(cancelButton, gbc);

        // enable/disable ok button based on content
        KeyListener keyListener = new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                okButton.setEnabled(isValidProxyConfig());
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        };

        _proxyPassword.addKeyListener(keyListener);
        _proxyUsername.addKeyListener(keyListener);
        _proxyPort.addKeyListener(keyListener);
        _proxyURL.addKeyListener(keyListener);

        // proxy settings dialog
        _proxySettingsDialog.setContentPane(panel);
        _proxySettingsDialog.setTitle(((GUITaskContext) _context).getI18nString(_namespace, "AU.proxy.settings.dialog.title"));
        // The dialog is application-modal, so setVisible(true) blocks the Proxy action until Save
        // or Cancel disposes it.
        _proxySettingsDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The dialog has a fixed 300 by 250 size and cannot be resized, so the layout must fit
        // within it.
        _proxySettingsDialog.setSize(300, 250);
        _proxySettingsDialog.setResizable(false);
    }

    /**
     * Validates proxy options given by the user.
     * 
     * @return true if current options are valid
     */
    private boolean validateProxySettings() {
        boolean isValid = true;
        try {
            // Only the port format is checked here, and the value is not range-checked. A value
            // with spaces such as " 80" fails here, even though isValidProxyConfig only checks for
            // null or empty.
            Integer.valueOf(_proxyPort.getText());
        } catch (NumberFormatException e) {
            ((GUITaskContext) _context).addPanelValidationMessage(MessageType.ERROR, "Invalid proxy port.", _proxyPort.getText()
                + " is not a valid proxy port");
            isValid = false;
        }
        return isValid;
    }

    /**
     * Updates ARU object with proxy authentication options specified by the user in the proxy settings dialog.
     */
    private void updateProxyConfiguration() {
        // The proxy is applied only when both host and port hold text once trimmed. Proxy user and
        // password are set only when the credentials box is checked, and otherwise keep their
        // earlier values.
        if ((_proxySettingsDialog != null) && (_proxyURL.getText().trim().length() > 0) && (_proxyPort.getText().trim().length() > 0)) {
            // parseInt is given the untrimmed text, which validateProxySettings has already
            // parsed.
            _ARUConf.setProxyPort(Integer.parseInt(_proxyPort.getText()));
            _ARUConf.setProxyHost(_proxyURL.getText());
            if (_credentialsCheckBox.isSelected()) {
                _ARUConf.setUserProxy(_proxyUsername.getText());
                _ARUConf.setUserPasswordProxy(_proxyPassword.getText());
            }
        }
    }

    /**
     * Updates ARU object with user's credentials for My oracle Support
     */
    private void updateARUConfiguration() {
        _ARUConf.setUserName(_username.getText());
        _ARUConf.setUserPassword(_password.getText());
    }

    /**
     * Validates the proxy settings dialog's content. Checks if proxy options are properly set(host and port) and if
     * credentials are checked to be used, username and password must not be empty.
     * 
     * @return - True if proxy host and a numeric port are set and, when credentials are used, username and password are set
     */
    private boolean isValidProxyConfig() {
        boolean isValid = true;
        // When the credentials box is checked, both proxy username and password are required. The
        // host and port check follows.
        if (_credentialsCheckBox.isSelected()) {
            isValid = !StringUtil.isNullOrEmpty(_proxyPassword.getText()) && !StringUtil.isNullOrEmpty(_proxyUsername.getText());
        }
        if (isValid) {
            isValid = !StringUtil.isNullOrEmpty(_proxyPort.getText()) && !StringUtil.isNullOrEmpty(_proxyURL.getText());
        }
        // check if the port is a valid integer
        try {
            Integer.valueOf(_proxyPort.getText());
        } catch (NumberFormatException e) {
            ((GUITaskContext) _context).addPanelValidationMessage(MessageType.ERROR, "Invalid proxy port.", _proxyPort.getText()
                + " is not a valid proxy port");
            isValid = false;
        }
        return isValid;
    }

    /**
     * Custom method to enable file chooser and directory field
     * 
     * @param selected - If the field is selected
     */
    private void enableLookIntoDirectoryFields(boolean selected) {
        _patchesLocation.setEnabled(selected);
        _pathLbl.setEnabled(selected);
        _browseButton.setEnabled(selected);

    }

    /**
     * Enables fields for authentication with My Oracle Support
     * 
     * @param enabled - Whether the field is enabled or not
     */
    private void enableMOSFields(boolean enabled) {
        _usernameLbl.setEnabled(enabled);
        _username.setEnabled(enabled);
        _passwordLbl.setEnabled(enabled);
        _password.setEnabled(enabled);
        // Only the scroll pane's own enabled flag is changed. The checkbox list inside it is left
        // as it was.
        _patchesPane.setEnabled(enabled);
        _proxySettingsButton.setEnabled(enabled);
    }

    /**
     * Returns true only when the wizard may advance. On true the state is stored under "okNext" so
     * that createUI can rebuild this step if the user returns to it.
     */
    public boolean okNext() {
        boolean returnType = false;
        ((GUITaskContext) _context).clearAllValidationMessages();
        if (_skipUpdatesRadio.isSelected()) { // the applied updates will not be installed, the returnType is set to true
            returnType = true;
        } else if (_downloadPatchesRadio.isSelected()) { // download patches from My Oracle Support
            List<PatchReference> patchesToDownload = new ArrayList<PatchReference>();

            // Checkbox index i is used as an index into _ARUPatches. This holds because
            // updatePatchesList builds one checkbox per patch, in list order, while the download
            // option is selected.
            for (int i = 0; i < _patchesCheckBoxList.getModel().getSize(); i++) {
                if (((JCheckBox) _patchesCheckBoxList.getModel().getElementAt(i)).isSelected()) {
                    patchesToDownload.add(_ARUPatches.get(i));
                }
            }
            if (!patchesToDownload.isEmpty()) {
                try {
                    List<PatchReference> conflictFreePatches = NextGenAutoUpdatesFactory.getNextGenAutoUpdates().downloadPatchesFromARU(
                        patchesToDownload, _ARUConf);
                    // An empty result allows moving on. A non-empty result goes on to the conflict
                    // warnings and reboot handling below.
                    returnType = conflictFreePatches.isEmpty();
                    if (!conflictFreePatches.isEmpty()) {
                        // The warning loop runs only when the returned list has a different number of
                        // entries than the selected list. Patches are matched by getBug(), and each
                        // selected patch with no matching bug is reported.
                        if (conflictFreePatches.size() != patchesToDownload.size()) { // warn about patches that are not conflict free
                            boolean downloaded;
                            for (PatchReference patch : patchesToDownload) {
                                downloaded = false;
                                for (PatchReference conflictFreePatch : conflictFreePatches) {
                                    if (patch.getBug().equals(conflictFreePatch.getBug())) {
                                        downloaded = true;
                                    }
                                }
                                if (!downloaded) {
                                    ((GUITaskContext) _context).addPanelValidationMessage(MessageType.WARNING,
                                        "The following patch cannot be applied, please uncheck it:", patch.toString());
                                }
                            }
                        }
                        // If a reboot is needed and the user confirms, the process ends with exit
                        // status 4. Otherwise the step stays put so the user can reboot by hand.
                        if (NextGenAutoUpdatesFactory.getNextGenAutoUpdates().isRebootNeeded()) {
                            if (((GUITaskContext) _context).showConfirmDialog(((GUITaskContext) _context).getI18nString(_namespace, "AU.dialog.restart"),
                                0, 3) == 0) {
                                System.exit(4);
                            }
                            returnType = false; // user should manually reboot
                        } else {
                            returnType = conflictFreePatches.size() == patchesToDownload.size();
                        }
                    }
                } catch (NextGenAutoUpdatesException e) {
                    ((GUITaskContext) _context).addPanelValidationMessage(MessageType.ERROR, "There was a problem while adding patches for install",
                        e.getLocalizedMessage());
                }
            } else {
                ((GUITaskContext) _context).addPanelValidationMessage(MessageType.WARNING, "Please select an option.",
                    "Select the patches to be applied or select: Skip Auto Updates.");
            }
        } else if (_patchesLocationRadio.isSelected()) { // select patches from a certain directory
            List<PatchReference> patchesToInstall = new ArrayList<PatchReference>();
            // Index i points into _localPatches, which updatePatchesList listed in the same order
            // when the location option was selected.
            for (int i = 0; i < _patchesCheckBoxList.getModel().getSize(); i++) {
                if (((JCheckBox) _patchesCheckBoxList.getModel().getElementAt(i)).isSelected()) {
                    patchesToInstall.add(_localPatches.get(i));
                }
            }
            if (!patchesToInstall.isEmpty()) {
                try {
                    NextGenAutoUpdatesFactory.getNextGenAutoUpdates().addPatchesForInstall(patchesToInstall);
                    // This is the same reboot handling as the download branch: exit status 4 on
                    // confirmation, otherwise the wizard does not advance.
                    if (NextGenAutoUpdatesFactory.getNextGenAutoUpdates().isRebootNeeded()) {
                        if (((GUITaskContext) _context).showConfirmDialog(((GUITaskContext) _context).getI18nString(_namespace, "AU.dialog.restart"),
                            0, 3) == 0) {
                            System.exit(4);
                        }
                        returnType = false; // user should manually reboot
                    } else {
                        returnType = true;
                    }
                } catch (NextGenAutoUpdatesException e) {
                    ((GUITaskContext) _context).addPanelValidationMessage(MessageType.ERROR, "There was a problem while adding patches for install",
                        e.getLocalizedMessage());
                }
            } else {
                ((GUITaskContext) _context).addPanelValidationMessage(MessageType.WARNING, "Please select an option.",
                    "Select the patches to be applied or select: Skip Auto Updates.");
            }
        } else {
            ((GUITaskContext) _context).addPanelValidationMessage(MessageType.WARNING, "Please select an option.",
                "Select an option or select: Skip Auto Updates.");
        }
        // save the applied updates context only when moving on
        if (returnType) {
            storeObjects("okNext");
        }
        return returnType;
    }

    /**
     * Always returns true, so going back is never blocked, and it stores the current state
     * whatever option is selected, even if it would fail okNext's checks.
     */
    public boolean okPrev() {
        storeObjects("okPrev");
        return true;
    }

    /**
     * Stores the applied updates task's objects for later use. Object identifiers are built using the
     * {@link AutoUpdatesGUITask.Objects} enumeration.
     * 
     * @param operation - What button was pressed(okNext or okPrev)
     */
    private void storeObjects(String operation) {
        ((GUITaskContext) _context).storeObject(_namespace, Objects.OPERATION, operation);
        ((GUITaskContext) _context).storeObject(_namespace, Objects.PATCHES_CHECKBOX_LIST, _patchesCheckBoxList);
        ((GUITaskContext) _context).storeObject(_namespace, Objects.SELECTED_INSTALL_TYPE, _session.getInstallType());
        // With the skip option only USER_AUTO_UPDATES_OPT is written. Older PATCHES_LOCATION,
        // SAVED_PATCHES or MOS values stay in the context from earlier calls.
        if (_skipUpdatesRadio.isSelected()) {
            ((GUITaskContext) _context).storeObject(_namespace, Objects.USER_AUTO_UPDATES_OPT, Objects.SKIP_AUTO_UPDATES_OPT.toString());
        } else if (_downloadPatchesRadio.isSelected()) {
            ((GUITaskContext) _context).storeObject(_namespace, Objects.USER_AUTO_UPDATES_OPT, Objects.DOWNLOAD_FROM_MOS_OPT.toString());
            ((GUITaskContext) _context).storeObject(_namespace, Objects.SAVED_PATCHES, _ARUPatches);
            ((GUITaskContext) _context).storeObject(_namespace, Objects.ARU_CONFIGURATION, _ARUConf);
            ((GUITaskContext) _context).storeObject(_namespace, Objects.MOS_PASSWORD, _password.getText());
            ((GUITaskContext) _context).storeObject(_namespace, Objects.MOS_USERNAME, _username.getText());
        } else if (_patchesLocationRadio.isSelected()) {
            ((GUITaskContext) _context).storeObject(_namespace, Objects.USER_AUTO_UPDATES_OPT, Objects.SELECT_FROM_LOCATION_OPT.toString());
            ((GUITaskContext) _context).storeObject(_namespace, Objects.PATCHES_LOCATION, _patchesLocation.getText());
            ((GUITaskContext) _context).storeObject(_namespace, Objects.SAVED_PATCHES, _localPatches);
        }
    }

    /**
     * Updates the patches list. When a new directory is selected or when a MOS search is made, the patches list is updated
     * with the new patches.
     */
    private void updatePatchesList() {
        // The model is rebuilt from scratch each time, so the checkbox order always matches the
        // current patch list. okNext and the restore loops rely on that order.
        if (_patchesListModel == null) {
            _patchesListModel = new DefaultListModel<JCheckBox>();
        } else {
            _patchesListModel.clear();
        }

        // Checkboxes are built from _ARUPatches only when the download option is selected and from
        // _localPatches only when the location option is selected. With skip selected the list
        // stays empty.
        if (_downloadPatchesRadio.isSelected()) {
            JCheckBox jCheckBox;
            for (PatchReference patch : _ARUPatches) {
                jCheckBox = new JCheckBox(patch.toString());
                jCheckBox.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                        // Unchecking a patch clears the validation messages, which also removes
                        // okNext's conflict warnings asking the user to uncheck it.
                        if (!selected) {
                            ((GUITaskContext) _context).clearAllValidationMessages();
                        }
                    }
                });
                _patchesListModel.addElement(jCheckBox);
            }
        } else if (_patchesLocationRadio.isSelected()) {
            for (PatchReference patch : _localPatches) {
                _patchesListModel.addElement(new JCheckBox(patch.toString()));
            }
        }
        // The same model instance is set again. This ties _patchesCheckBoxList to it even when the
        // model was newly created above.
        _patchesCheckBoxList.setModel(_patchesListModel);
    }
}
