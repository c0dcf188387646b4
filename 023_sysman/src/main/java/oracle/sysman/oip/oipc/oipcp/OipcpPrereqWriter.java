package oracle.sysman.oip.oipc.oipcp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import oracle.sysman.oip.oipc.oipcu.OipcuPrereqProps;

/**
 * Writes the results of a run of prerequisite checks to prerequisite_results.properties in the
 * results folder of the OipcuPrereqProps, when the run is done: "entrypoint" names the entry
 * point, "check.&lt;check&gt;.status" gives the status of each check and
 * "check.&lt;check&gt;.errorText" the text explaining its result, when there is one.
 */
public class OipcpPrereqWriter implements OipcpIPrereqListener
{
    public static final String RESULTS_FILE = "prerequisite_results.properties";

    private OipcuPrereqProps props;
    private Properties results = new Properties();

    public OipcpPrereqWriter(OipcuPrereqProps props)
    {
        this.props = props;
    }

    public void prereqsStarted(String entryPoint, int count)
    {
        // Cleared so that a reused writer writes only the latest run.
        results.clear();
        results.setProperty("entrypoint", entryPoint);
    }

    public void checkExecuted(OipcpPrerequisiteCheck check)
    {
        // Keyed by check name, so a check run twice keeps only its last status.
        results.setProperty("check." + check.getTitle() + ".status", check.getStatusText());
        String errorText = check.getErrorText();
        // Empty text writes no key; a reader must take a missing errorText as no text.
        if (errorText.length() > 0)
        {
            results.setProperty("check." + check.getTitle() + ".errorText", errorText);
        }
    }

    /**
     * @throws UncheckedIOException when the results cannot be written
     */
    public void prereqsCompleted(OipcpIPrereqResultsSummary summary)
    {
        File dir = new File(props.getResultsDir());
        // The result of mkdirs is not checked. A folder that cannot be made shows up as the
        // IOException of the write below.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, RESULTS_FILE)))
        {
            // Replaces any earlier results file in the folder.
            results.store(out, "Prerequisite check results");
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
