package oracle.sysman.oii.oiix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The suffixes of localized resources, most specific first, for the default locale: "_fr_CA",
 * "_fr", then "" for the unlocalized one.
 */
public class OiixResourceVariants
{
    public static String[] genResourceVariants()
    {
        Locale locale = Locale.getDefault();
        List<String> variants = new ArrayList<String>();
        // A locale with no language gives only "". The variant part of the locale is never used.
        if (!locale.getLanguage().isEmpty())
        {
            if (!locale.getCountry().isEmpty())
            {
                variants.add("_" + locale.getLanguage() + "_" + locale.getCountry());
            }
            variants.add("_" + locale.getLanguage());
        }
        variants.add("");
        return variants.toArray(new String[0]);
    }
}
