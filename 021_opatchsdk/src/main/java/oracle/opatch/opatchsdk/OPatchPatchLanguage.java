package oracle.opatch.opatchsdk;

import java.util.Locale;

/**
 * Language codes of translation patches.
 */
public class OPatchPatchLanguage
{
    private OPatchPatchLanguage()
    {
    }

    /**
     * Returns the two letter code of the language, e.g. "fr".
     */
    public static String getLanguageCode(Locale locale)
    {
        // Locale.FRENCH gives "fr"; a locale without a language gives "".
        return locale.getLanguage();
    }
}
