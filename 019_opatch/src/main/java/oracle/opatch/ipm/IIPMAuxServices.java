package oracle.opatch.ipm;

/**
 * Inventory services beside reading and writing patches: attaching and detaching homes and
 * related helpers.
 */
public interface IIPMAuxServices
{
    /**
     * Looks up a symbol of the given component and version.
     */
    String[] symbolResolve(String componentName, String componentVersion, String symbolName);

    String getCentralInventoryLocation();

    /**
     * strArgs carries further arguments as a single string.
     */
    void attachHome(String oracleHomePath, String oracleHomeName, String strArgs);

    void detachHome(String oracleHomePath, String oracleHomeName, String strArgs);

    String convertToOUIPatchLanguage(String patchLanguage);
}
