package oracle.sysman.oip.oipc.oipcp;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.oip.oipc.oipcr.OipcrIResult;
import oracle.sysman.oip.oipc.oipcr.OipcrResult;
import oracle.sysman.oip.oipc.oipcr.OipcrResultDetails;

/**
 * A prerequisite check that ran: its name, as in prerequisite.properties, and the result of its
 * rule.
 */
public class OipcpPrerequisiteCheck
{
    private String title;
    private OipcrIResult result;

    public OipcpPrerequisiteCheck(String title, OipcrIResult result)
    {
        this.title = title;
        this.result = result;
    }

    public String getTitle()
    {
        return title;
    }

    public OipcrIResult getResult()
    {
        return result;
    }

    /**
     * Passed, Failed or Not executed.
     */
    public String getStatusText()
    {
        return getStatusText(result);
    }

    /**
     * The lines that explain the result, indented: for a check not executed, why; then per
     * detail of the rule its messages, or the compared values with their result.
     */
    public List<String> getDetailLines()
    {
        List<String> lines = new ArrayList<String>();
        // Only an OipcrResult carries a cause. It comes first so that the reason a check was not
        // executed leads the lines.
        if (result instanceof OipcrResult && ((OipcrResult) result).getCause() != null)
        {
            Exception cause = ((OipcrResult) result).getCause();
            // Falls back to toString for an exception with no message; that text still names the
            // exception class.
            lines.add("   " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()));
        }
        for (Object item : result.getDetails())
        {
            // Each detail must be an OipcrResultDetails; anything else throws ClassCastException.
            OipcrResultDetails details = (OipcrResultDetails) item;
            // Message details set this list and leave the values null; compared-value details do
            // the reverse. So null here selects the compared-value form.
            if (details.getDetails() != null)
            {
                for (Object message : details.getDetails())
                {
                    lines.add("   " + message);
                }
            }
            else
            {
                lines.add(OipcpPrereqChecker.getString("S_PREREQ_DETAIL", getStatusText(details.getResult()),
                                                       details.getActualValue(), details.getExpectedValue()));
            }
        }
        return lines;
    }

    /**
     * The detail lines, unindented, one per line.
     */
    public String getErrorText()
    {
        StringBuilder text = new StringBuilder();
        for (String line : getDetailLines())
        {
            if (text.length() > 0)
            {
                text.append(System.lineSeparator());
            }
            // Trimming drops the indent. With no lines the text is empty, which OipcpPrereqWriter
            // takes as no error text.
            text.append(line.trim());
        }
        return text.toString();
    }

    private static String getStatusText(OipcrIResult result)
    {
        // The key suffix is the status number, S_PREREQ_STATUS_0 to S_PREREQ_STATUS_2. A null
        // result reads as not executed.
        return OipcpPrereqChecker.getString("S_PREREQ_STATUS_" + ((result == null) ? OipcrIResult.NOT_EXECUTED
            : result.getStatus()));
    }
}
