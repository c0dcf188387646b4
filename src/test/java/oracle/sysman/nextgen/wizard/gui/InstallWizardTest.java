/*
 * Drives the home, install-type and auto-updates pages of the install wizard without showing them.
 * Each test configures a page on the shared context, builds its Swing tree with createUI, finds
 * controls with find and sets them, then calls okNext. okNext either writes values into the shared
 * Inputs or adds messages to the context. The setup gives every test the same command line: an
 * inventory pointer and a scratch folder under tmp, the sample distribution, and a home that does
 * not exist yet. The last test runs the silent validation on those inputs without building any
 * page.
 */
package oracle.sysman.nextgen.wizard.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.gdr.installation.DistributionInstallerTest;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.wizard.gui.DefaultGUITaskContext;
import com.oracle.cie.wizard.gui.components.CheckBoxList;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import oracle.sysman.nextgen.factory.GdrSessionFactory;
import oracle.sysman.nextgen.wizard.gui.tasks.AutoUpdatesGUITask;
import oracle.sysman.nextgen.wizard.gui.tasks.HomeChooserTask;
import oracle.sysman.nextgen.wizard.gui.tasks.InstallTypeTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pages of the installer's window, configured on the inputs of the sample distribution and
 * left with Next without being shown, and the silent validation of those inputs.
 */
class InstallWizardTest
{
    @TempDir
    Path tmp;

    /**
     * JUnit creates a new test instance for each test method, so each test starts with an empty
     * message list in this context.
     */
    private final DefaultGUITaskContext context = new DefaultGUITaskContext(InstallWizard.NAMESPACE);
    private Inputs inputs;

    @BeforeEach
    void sampleInputs() throws Exception
    {
        // Clears the inputs and the install session left by the previous test. Otherwise, for
        // example, the home installed by the install-type test would show up in later tests.
        InputHandler.reset();
        GdrSessionFactory.setGdrInstallSession(null);
        // The expected texts below are exact English messages, so the pages must load their
        // messages from this bundle.
        ResourceBundleManager.manageBundle(InstallWizard.NAMESPACE, "resources/nginst/nginst_messages");
        Files.writeString(tmp.resolve("oraInst.loc"), "inventory_loc=" + tmp.resolve("inv") + "\n");
        // The auto-updates page copies selected patches under this folder, which is what the check
        // for scratch/AutoUpdates/38000001 relies on.
        System.setProperty("oracle.installer.scratchPath", tmp.resolve("scratch").toString());
        inputs = InputHandler.getInputs();
        // The sample distribution path is relative to the working directory, so it is made
        // absolute before it is passed as FROM_LOCATION.
        inputs.parseCommandLineArgs(new String[] { "-invPtrLoc", tmp.resolve("oraInst.loc").toString(),
            "FROM_LOCATION=" + Paths.get("stubs/distributions/sample").toAbsolutePath(), "ORACLE_HOME=" + tmp.resolve("home") });
    }

    /**
     * Searches the component tree depth first, testing each parent before its children, and
     * returns the first component that has the given type and passes the test. It returns null if
     * nothing matches. The unchecked cast is only reached after type.isInstance has succeeded. For
     * example, find(ui, JRadioButton.class, b -> true) returns the first radio button in the order
     * that getComponents lists them.
     */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test)
    {
        if (type.isInstance(c) && test.test((T) c))
        {
            return (T) c;
        }
        // A component that is not a Container has no children, so the search stops at it.
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
        {
            T found = find(child, type, test);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    @Test
    void theHomePageRefusesAFileAndTakesANewFolder() throws Exception
    {
        HomeChooserTask page = new HomeChooserTask();
        page.configure(context);
        // The predicate accepts anything, so this picks the first combo box in the tree.
        JComboBox<?> home = find(page.createUI(), JComboBox.class, b -> true);
        // The selected path is an existing regular file, so okNext must refuse it and record
        // exactly one error message.
        home.setSelectedItem(Files.createFile(tmp.resolve("file")).toString());
        assertFalse(page.okNext());
        assertEquals("[ERROR: The Oracle home location " + tmp.resolve("file") + " is a file.]", context.getMessages().toString());
        // A folder that does not exist yet is accepted, and okNext copies it into ORACLE_HOME.
        home.setSelectedItem(tmp.resolve("new").toString());
        // The messages are passed as the failure text, so a refusal shows its reason in the test
        // report.
        assertTrue(page.okNext(), context.getMessages().toString());
        assertEquals(tmp.resolve("new").toString(), inputs.getStringValue("ORACLE_HOME"));
    }

    @Test
    void theInstallTypePageOffersTheTypesAndShowsAnInstalledOneAsInstalled() throws Exception
    {
        InstallTypeTask page = new InstallTypeTask();
        page.configure(context);
        // Complete must already be selected when the page is first built.
        assertTrue(find(page.createUI(), JRadioButton.class, b -> b.getText().equals("Complete")).isSelected());
        assertTrue(page.okNext());
        assertEquals("Complete", inputs.getStringValue("INSTALL_TYPE"));
        // Installs the sample into the home given on the command line, tmp/home.
        DistributionInstallerTest.install(tmp.resolve("home"));
        // The page is configured again so that it reads the now installed home. It then shows the
        // installed type as a label with the [Installed] prefix and has no radio buttons.
        page.configure(context);
        JComponent ui = page.createUI();
        assertTrue(find(ui, JLabel.class, l -> l.getText().equals("[Installed] Complete")) != null);
        assertTrue(find(ui, JRadioButton.class, b -> true) == null);
    }

    @Test
    void theAutoUpdatesPageListsThePatchesOfALocationAndCannotReachTheDownloadService() throws Exception
    {
        AutoUpdatesGUITask page = new AutoUpdatesGUITask();
        page.configure(context);
        JComponent ui = page.createUI();
        // Selects the radio button that takes patches from a local folder. Its text ends with
        // "location".
        find(ui, JRadioButton.class, b -> b.getText().endsWith("location")).setSelected(true);
        find(ui, JTextField.class, f -> true).setText(Paths.get("stubs/updates").toAbsolutePath().toString());
        // The list is read right after the folder text is set, with no other action, and its first
        // entry gives the patch number and its description.
        CheckBoxList patches = find(ui, CheckBoxList.class, l -> true);
        assertEquals("38000001 (Sample fix for the README of the sample distribution)", patches.getModel().getElementAt(0).getText());
        patches.getModel().getElementAt(0).setSelected(true);
        // Accepting the page with one patch selected copies that patch into the scratch folder set
        // up in sampleInputs.
        assertTrue(page.okNext(), context.getMessages().toString());
        assertTrue(Files.isDirectory(tmp.resolve("scratch/AutoUpdates/38000001")));
        find(ui, JRadioButton.class, b -> b.getText().startsWith("Download")).setSelected(true);
        ((AbstractButton) find(ui, AbstractButton.class, b -> b.getText().equals("Search"))).getAction().actionPerformed(null);
        // PatchDownloader.getAvailablePatches always throws, so the first message must end with
        // the text of that exception.
        assertTrue(context.getMessages().get(0).endsWith("The patch download service cannot be reached."), context.getMessages().toString());
    }

    @Test
    void theSilentValidationPassesTheSampleAndStopsAtAnUnknownInstallType()
    {
        inputs.setVariable("INSTALL_TYPE", "Complete");
        // The sample inputs with INSTALL_TYPE=Complete validate with 0. Typical is not a type of
        // the sample, so validation gives 1.
        assertEquals(0, InstallWizard.validate(context));
        inputs.setVariable("INSTALL_TYPE", "Typical");
        assertEquals(1, InstallWizard.validate(context));
    }
}
