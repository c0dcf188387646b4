/*
 * main parses the command line and response file and sets up messages, logging and the scratch
 * folder. It then either exits with the silent validation's code or builds the window on the Swing
 * event thread. One task context is shared by all pages, along with the index of the current page
 * and the exit code that closing the window uses. show configures a page and builds its UI; leave
 * asks the page whether it may be left, unconfigures it, and then shows a neighbour. After the
 * last page, leave installs on a worker thread and posts the result back to the event thread.
 */
package oracle.sysman.nextgen.wizard.gui;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.TempFileHandler;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;
import com.oracle.cie.wizard.gui.DefaultGUITaskContext;
import com.oracle.cie.wizard.gui.msgpanel.MessageType;
import com.oracle.cie.wizard.gui.tasks.AbstractGUITask;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import oracle.sysman.nextgen.utils.ResponseFileReader;
import oracle.sysman.nextgen.wizard.gui.tasks.AutoUpdatesGUITask;
import oracle.sysman.nextgen.wizard.gui.tasks.HomeChooserTask;
import oracle.sysman.nextgen.wizard.gui.tasks.InstallTypeTask;
import oracle.sysman.nextgen.wizard.silent.tasks.SilentInstallationValidationTask;
import oracle.sysman.oii.oiic.OiicNextGenSilentInstall;

/**
 * The wizard's part of an installation, on the inputs of the silent installer (-responseFile
 * &lt;file&gt; with FROM_LOCATION, ORACLE_HOME ...; -invPtrLoc &lt;file&gt;; NAME=VALUE): a window shows
 * the pages Oracle home, install type and auto updates in turn (Back and Next go on when the page
 * says so), then installs what they chose as the silent installer does. With -silent it runs the
 * silent validation of the inputs instead: exit code 0 when they pass, 1 when not.
 */
public class InstallWizard {
    public static final String NAMESPACE = "nginst";

    private final DefaultGUITaskContext _context = new DefaultGUITaskContext(NAMESPACE);
    private final List<AbstractGUITask> _pages = Arrays.asList(new HomeChooserTask(), new InstallTypeTask(),
        new AutoUpdatesGUITask());
    private final JFrame _frame = new JFrame();
    private final JPanel _page = new JPanel(new BorderLayout());
    private final JLabel _title = new JLabel();
    private final JButton _back = new JButton("< Back");
    private final JButton _next = new JButton("Next >");
    private int _index;
    /**
     * Starts at 1, so closing the window before an install succeeds exits with 1; it becomes 0
     * only when the install returns 0.
     */
    private int _exitCode = 1;

    public static void main(String[] args) throws Exception {
        Inputs inputs = InputHandler.getInputs();
        // With no arguments the parse is skipped, and only the usage line and any earlier error
        // messages are printed.
        if (args.length == 0 || !inputs.parseCommandLineArgs(args, false)) {
            inputs.getErrorMessages().forEach(System.err::println);
            System.err.println("Usage: wizard [-silent] -responseFile <file> [-invPtrLoc <file>] [NAME=VALUE ...]");
            System.exit(1);
        }
        // Runs after the parse, since the response file's name comes from the inputs and it fills
        // only names still unset.
        ResponseFileReader.readResponseFile();
        ResourceBundleManager.manageBundle(NAMESPACE, "resources/nginst/nginst_messages");
        ResourceBundleManager.setPrefix(NAMESPACE, "INST");
        OUILogManagerFactory.getInstance().setupLogging("installActions");
        // the pages unpack and keep the patches they find under the installer's scratch folder
        System.setProperty("oracle.installer.scratchPath",
            TempFileHandler.getTempFolder("OraInstall", ".tmp", true).getAbsolutePath());
        // parseBoolean gives false for null or anything but "true" in any case, so the window is
        // built unless -silent is given as true.
        if (Boolean.parseBoolean(inputs.getStringValue("oracle.installer.silent"))) {
            // Uses a fresh context because no frame exists; System.exit means the window is never
            // built.
            System.exit(validate(new DefaultGUITaskContext(NAMESPACE)));
        }
        // The frame is built and shown on the event dispatch thread, as Swing components require.
        SwingUtilities.invokeLater(() -> new InstallWizard().start());
    }

    /**
     * Runs the silent validation of the inputs; 0 when they pass.
     */
    static int validate(DefaultGUITaskContext context) {
        SilentInstallationValidationTask task = new SilentInstallationValidationTask();
        try {
            task.configure(context);
            task.execute();
            System.out.println("The inputs passed the validation.");
            return 0;
        } catch (TaskExecutionException e) {
            System.out.println("The inputs failed the validation: " + e.getMessage());
            return 1;
        } finally {
            // Unconfigures whether the validation passed or failed.
            task.unconfigure();
        }
    }

    private void start() {
        _back.setMnemonic('B');
        _next.setMnemonic('N');
        _back.addActionListener(e -> leave(false));
        _next.addActionListener(e -> leave(true));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(_back);
        buttons.add(_next);
        JPanel bottom = new JPanel(new BorderLayout());
        JPanel messages = new JPanel(new BorderLayout());
        messages.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        messages.setPreferredSize(new Dimension(0, 80));
        // The shared context's message panel, so messages added by pages and by leave appear below
        // the current page.
        messages.add(_context.getMessagePanel(), BorderLayout.NORTH);
        bottom.add(messages, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.SOUTH);
        _title.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        _title.setFont(_title.getFont().deriveFont(Font.BOLD, 16f));
        _frame.add(_title, BorderLayout.NORTH);
        _frame.add(_page, BorderLayout.CENTER);
        _frame.add(bottom, BorderLayout.SOUTH);
        // Closing does not just dispose the window; the listener below ends the process with the
        // current exit code.
        _frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        _frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(_exitCode);
            }
        });
        _context.setParent(_frame);
        _frame.setSize(new Dimension(720, 480));
        _frame.setLocation(0, 0);
        show(0);
        _frame.setVisible(true);
    }

    private void show(int index) {
        _index = index;
        AbstractGUITask page = _pages.get(index);
        // Clears the previous page's messages so its errors do not carry over.
        _context.clearAllValidationMessages();
        _page.removeAll();
        _back.setEnabled(index > 0);
        _next.setEnabled(true);
        // The title comes from the key <page class simple name>.title plus the position, so the
        // second of three pages shows "(2/3)".
        _title.setText(_context.getI18nString(NAMESPACE, page.getClass().getSimpleName() + ".title") + " (" + (index + 1)
            + "/" + _pages.size() + ")");
        _frame.setTitle("Installer - " + _title.getText());
        try {
            // configure must come before createUI. If it fails, the page stays empty, Next is
            // disabled and the error is shown, while Back still works after the first page.
            page.configure(_context);
            _page.add(page.createUI(), BorderLayout.CENTER);
        } catch (TaskExecutionException e) {
            _next.setEnabled(false);
            _context.addPanelValidationMessage(MessageType.ERROR, e.getMessage(), null);
        }
        _page.revalidate();
        _page.repaint();
    }

    /**
     * Back or Next: the page decides whether the user may leave it; Next on the last page installs.
     */
    private void leave(boolean next) {
        AbstractGUITask page = _pages.get(_index);
        _context.clearAllValidationMessages();
        // A refused move leaves the page configured and the index unchanged.
        if (!(next ? page.okNext() : page.okPrev())) {
            return;
        }
        // The page is unconfigured before the next one is configured.
        page.unconfigure();
        if (!next || _index + 1 < _pages.size()) {
            show(next ? _index + 1 : _index - 1);
            return;
        }
        // From here the user cannot go back or start again; closing the window still exits with 1
        // until the install reports success.
        _back.setEnabled(false);
        _next.setEnabled(false);
        _context.addPanelValidationMessage(MessageType.INFO, "Installing into "
            + InputHandler.getInputs().getStringValue("ORACLE_HOME") + " ...", null);
        // The install runs off the event thread so the window stays responsive. Its result goes
        // back through invokeLater because Swing state must be changed on the event thread.
        new Thread(() -> {
            int code = OiicNextGenSilentInstall.install();
            SwingUtilities.invokeLater(() -> {
                // Any non-zero result from the install is reported as exit code 1.
                _exitCode = code == 0 ? 0 : 1;
                _context.clearAllValidationMessages();
                _context.addPanelValidationMessage(code == 0 ? MessageType.INFO : MessageType.ERROR, code == 0
                    ? "The installation succeeded." : "The installation failed; its log tells why.", null);
            });
        }).start();
    }
}
