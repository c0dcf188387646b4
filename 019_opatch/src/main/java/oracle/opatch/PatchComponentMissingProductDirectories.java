package oracle.opatch;

/**
 * A patch component whose symbol resolves, but to no product directory under this home.
 */
public class PatchComponentMissingProductDirectories extends PatchComponent
{
    public PatchComponentMissingProductDirectories(String name, String version, String symbolName,
                                                   boolean required)
    {
        // The symbol name is kept so the message can name the symbol that resolved to no
        // directory.
        super(name, version, symbolName, required);
    }

    public String toString()
    {
        return "Component \"" + getName() + "\", version \"" + getVersion()
            + "\": symbol \"" + getSymbolName() + "\" has no product directories in this home.";
    }
}
