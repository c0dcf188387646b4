package oracle.glcm.opatch.common.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.glcm.opatch.common.api.alias.MaintenanceAliasException;

/**
 * The maintenance alias info file of a home, inventory/ContentsXML/maintenance_alias_info.xml,
 * which describes the maintenance aliases known to the home.
 */
public class MaintenanceAliasInfoHelper
{
    private static final MaintenanceAliasInfoHelper INSTANCE = new MaintenanceAliasInfoHelper();

    /**
     * An empty MaintenanceAliasInfo root, declared as UTF-8 to match the bytes written.
     */
    private static final String DEFAULT_CONTENT =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MaintenanceAliasInfo/>\n";

    protected MaintenanceAliasInfoHelper()
    {
    }

    public static MaintenanceAliasInfoHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * Writes the default content, an info list with no alias, into the info file of the home.
     */
    public void initMaintenanceAliasInfoFile(String oracleHome) throws MaintenanceAliasException
    {
        Path file = Paths.get(oracleHome, "inventory", "ContentsXML", "maintenance_alias_info.xml");
        // Creates the file or truncates an existing one, dropping any aliases. The ContentsXML
        // directory must already exist, or an IOException is wrapped and thrown.
        try (OutputStream out = Files.newOutputStream(file))
        {
            // Encoded as UTF-8 explicitly to match the XML declaration whatever the platform
            // charset is.
            out.write(DEFAULT_CONTENT.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new MaintenanceAliasException("Failed to write the maintenance alias info file " + file, e);
        }
    }
}
