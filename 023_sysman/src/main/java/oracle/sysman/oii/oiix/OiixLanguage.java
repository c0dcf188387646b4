package oracle.sysman.oii.oiix;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Converts between language lists written as text ("en,fr,zh_CN") and vectors of locales.
 */
public class OiixLanguage
{
    /**
     * Splits at commas or blanks; each token is a language with an optional "_country" part. A
     * null or empty string gives an empty vector.
     */
    public static Vector<Locale> strToVect(String langs)
    {
        Vector<Locale> result = new Vector<Locale>();
        if (langs == null)
        {
            return result;
        }
        // Commas, spaces and tabs all separate, and a run of them yields no empty token.
        StringTokenizer st = new StringTokenizer(langs, ", \t");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            int sep = token.indexOf('_');
            // "zh_CN" gives language "zh" and country "CN". Only the first underscore splits, so
            // "a_b_c" gives country "b_c".
            Locale locale = (sep == -1) ? new Locale(token)
                                        : new Locale(token.substring(0, sep), token.substring(sep + 1));
            // Repeats are found by Locale equality, and the first one keeps its place.
            if (!result.contains(locale))
            {
                result.add(locale);
            }
        }
        return result;
    }

    /**
     * The locales of the language names, in order, without repeats.
     */
    public static Vector<Locale> getLangsVector(String[] langs)
    {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; langs != null && i < langs.length; i++)
        {
            // The trailing comma is harmless because strToVect drops empty tokens. A null array
            // gives an empty vector.
            buff.append(langs[i]).append(",");
        }
        return strToVect(buff.toString());
    }

    /**
     * Joins the locales (or strings) of the vector with commas; null gives "".
     */
    public static String vectToStr(Vector langs)
    {
        StringBuffer buff = new StringBuffer();
        if (langs == null)
        {
            return "";
        }
        for (int i = 0; i < langs.size(); i++)
        {
            if (i > 0)
            {
                buff.append(",");
            }
            // Each element is written by toString, so a locale such as zh_CN is written as
            // "zh_CN", which strToVect reads back.
            buff.append(langs.get(i));
        }
        return buff.toString();
    }
}
