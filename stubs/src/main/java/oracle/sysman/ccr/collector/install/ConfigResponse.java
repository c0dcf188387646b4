// Stands in for the response-file writer of the configuration collector, another product that is
// not available here.
package oracle.sysman.ccr.collector.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Creates the response file that configures the configuration collector of a home without
 * prompting later: it asks once for the support account e-mail on the console.
 */
public class ConfigResponse
{
    /**
     * Writes the response file; an empty answer (or no console) declines the security updates.
     */
    public static void createResponseFile(String resFileLocation, String topLvlDir) throws IOException
    {
        System.out.print("Email address/User Name: ");
        System.out.flush();
        String email = new BufferedReader(new InputStreamReader(System.in)).readLine();
        email = (email == null) ? "" : email.trim();
        try (Writer out = Files.newBufferedWriter(Paths.get(resFileLocation), StandardCharsets.UTF_8))
        {
            out.write("ORACLE_CONFIG_HOME=" + topLvlDir + "\n");
            out.write("EMAIL_ADDRESS=" + email + "\n");
            out.write("DECLINE_SECURITY_UPDATES=" + (email.length() == 0) + "\n");
        }
    }
}
