/*
 * Reads oraparam.ini once, on first lookup, into a map of section name to key/value map, and
 * answers each lookup from it or with the caller's default when the section or key is absent. The
 * path is taken from the shared run inputs at that first load, so command-line inputs must be
 * parsed before any lookup to take effect; the cached map then lasts for the process. The flag
 * helpers read the "Oracle" section through Boolean.parseBoolean, so any value other than "true"
 * (case ignored) means false.
 */
package com.oracle.cie.nextgen.common.ini;

import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The installer's oraparam.ini: [Section] lines and KEY=VALUE lines. The file is the one given
 * with -paramFile, else oraparam.ini in the folder of the oracle.installer.oui_loc property; with
 * neither every value is its default.
 */
public class DefaultOraparamIni
{
    /**
     * Null until the first load(); from then on never null, though it is empty when no file was
     * read.
     */
    private static Map<String, Map<String, String>> _sections;

    private DefaultOraparamIni()
    {
    }

    public static String getOraparamProfileString(String key, String defaultValue)
    {
        // Lookups without a section go to the [Oracle] section.
        return getOraparamProfileString("Oracle", key, defaultValue);
    }

    public static String getOraparamProfileString(String section, String key, String defaultValue)
    {
        Map<String, String> values = load().get(section);
        String value = values == null ? null : values.get(key);
        return value == null ? defaultValue : value;
    }

    public static boolean isIgnoreCluster()
    {
        return Boolean.parseBoolean(getOraparamProfileString("IGNORE_CLUSTER", "false"));
    }

    public static boolean isSuppressIgnoreWarnings()
    {
        return Boolean.parseBoolean(getOraparamProfileString("SUPPRESS_IGNORE_WARNINGS", "false"));
    }

    /**
     * Synchronized, and every reader comes through here, so the one-time fill cannot run twice or
     * be seen half done.
     */
    private static synchronized Map<String, Map<String, String>> load()
    {
        if (_sections == null)
        {
            // Assigned before reading, so a missing or unreadable file leaves an empty map that is
            // never re-read.
            _sections = new HashMap<String, Map<String, String>>();
            // getStringValue tries a variable of this full name, then the option "paramFile" with
            // the prefix stripped.
            String path = InputHandler.getInputs().getStringValue("oracle.installer.paramFile");
            if (path == null && System.getProperty("oracle.installer.oui_loc") != null)
            {
                path = new File(System.getProperty("oracle.installer.oui_loc"), "oraparam.ini").getPath();
            }
            if (path != null && new File(path).isFile())
            {
                try (BufferedReader in = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8))
                {
                    Map<String, String> section = null;
                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        // Trimming lets indented entries match, and the header name is trimmed
                        // again, so "[ Oracle ]" is the section "Oracle".
                        line = line.trim();
                        if (line.startsWith("[") && line.endsWith("]"))
                        {
                            // A repeated header replaces the earlier map, so only keys after its
                            // last occurrence remain.
                            section = new HashMap<String, String>();
                            _sections.put(line.substring(1, line.length() - 1).trim(), section);
                        }
                        else if (section != null && !line.startsWith("#") && line.indexOf('=') > 0)
                        {
                            section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                        }
                    }
                }
                catch (IOException e)
                {
                    // an unreadable file gives the defaults
                }
            }
        }
        return _sections;
    }
}
