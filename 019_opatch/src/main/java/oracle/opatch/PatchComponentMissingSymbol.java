/*
 * Reports a component whose symbol maps to no product directory in the home, and names the
 * component, version and symbol in its message.
 */
package oracle.opatch;

/**
 * A patch component whose symbol the home does not resolve.
 */
public class PatchComponentMissingSymbol extends PatchComponent
{
    public PatchComponentMissingSymbol(String name, String version, String symbolName,
                                       boolean required)
    {
        // The four-argument superclass constructor stores the symbol, which toString reads back
        // through getSymbolName.
        super(name, version, symbolName, required);
    }

    public String toString()
    {
        return "Component \"" + getName() + "\", version \"" + getVersion()
            + "\": the home has no product directory for symbol \"" + getSymbolName() + "\".";
    }
}
