package oracle.sysman.oii.oiis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Writes values with the variables of a component instead of their values (%ORACLE_HOME%/bin for
 * /u01/home/bin), as the inventory keeps them.
 */
public class OiisIdentifierOps
{
    /**
     * The string with each occurrence of the value of a variable of the context that is a path
     * replaced by %NAME%; longer values first, so /u01/home/sub is not taken for /u01/home.
     */
    public static String parameterizeString(String value, OiisCompContext context)
    {
        List<OiisVariable> vars = new ArrayList<OiisVariable>();
        for (Enumeration<OiisVariable> e = context.getAllVariables(); e.hasMoreElements();)
        {
            OiisVariable v = e.nextElement();
            // Only String values are candidates; other values are never replaced.
            String s = v.getValue() instanceof String ? (String) v.getValue() : null;
            // Only absolute paths, Unix ("/...") or with a drive (":\"), are taken. The single "/"
            // is left out because it would replace every slash.
            if (s != null && s.length() > 1 && (s.startsWith("/") || s.contains(":\\")))
            {
                vars.add(v);
            }
        }
        // Sorted longest value first: with /u01/home and /u01/home/sub both set, /u01/home/sub is
        // replaced before /u01/home can match a part of it.
        Collections.sort(vars, (a, b) -> ((String) b.getValue()).length() - ((String) a.getValue()).length());
        for (OiisVariable v : vars)
        {
            value = replaceAll(value, (String) v.getValue(), "%" + v.getName() + "%");
        }
        return value;
    }

    /** the string with every occurrence of from replaced by to (taken literally) */
    public static String replaceAll(String value, String from, String to)
    {
        // An empty from is refused; String.replace would otherwise put to between every character.
        return value == null || from == null || from.isEmpty() ? value : value.replace(from, to);
    }
}
