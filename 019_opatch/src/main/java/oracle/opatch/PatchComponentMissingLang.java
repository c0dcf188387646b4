/*
 * Reports a component found in the home but not in the patch's language. The constructor stores
 * the patch language through setLanguage so getLanguage can put it in the message, next to the
 * list of installed languages.
 */
package oracle.opatch;

import java.util.List;

/**
 * A patch component the home has, but not in every language of the patch.
 */
public class PatchComponentMissingLang extends PatchComponent
{
    /**
     * Kept by reference and printed with the list's own toString.
     */
    private final List installedLanguages;

    public PatchComponentMissingLang(String name, String version, boolean required,
                                     String patchLanguage, List installedLanguages)
    {
        super(name, version, required);
        setLanguage(patchLanguage);
        this.installedLanguages = installedLanguages;
    }

    public String toString()
    {
        return "Component \"" + getName() + "\", version \"" + getVersion()
            + "\" is not installed in language \"" + getLanguage() + "\" (installed: "
            + installedLanguages + ").";
    }
}
