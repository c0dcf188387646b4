package oracle.sysman.oii.oiic;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary of an installation, shown before it runs: one line per item.
 */
public class OiicSummaryInformation
{
    private final List<String> m_lines = new ArrayList<String>();

    public void addLine(String line)
    {
        m_lines.add(line);
    }

    public List<String> getLines()
    {
        // Returns the live list; lines keep the order added, duplicates included.
        return m_lines;
    }
}
