/*
 * Reports OPatch's own release date, build number and version by reading text resources packaged
 * beside this class. A static initializer loads release_date.txt once, when the class is
 * initialised, overwriting the built-in defaults, and the two static getters return whatever it
 * left. getOPatchVersion reads a version resource on each call and extracts the value from its
 * OPATCH_VERSION line. A read failure keeps the defaults or "n/a" instead of propagating.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import oracle.opatch.opatchlogger.OLogger;

class Version {
    static String  releaseDate = "July 9, 2014";
    static final String OPATCH_RELEASE_DATE_FILE = "release_date.txt";
    static String buildNumber = "1404889200";

    // first line of the file is the release date, second line the build number
    static {
        int num = 1;
        try {
            InputStream  is = Version.class.getResourceAsStream(OPATCH_RELEASE_DATE_FILE);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while((line=br.readLine())!=null){
                if (num == 2){
                  buildNumber = line.trim(); 
                  break;
                }
                releaseDate = line.trim();
                num++;
            } 
            br.close();
        } catch(Exception e) {
            // ignore the exception.
        }
    }

    protected static String getReleaseDate() {
        return releaseDate;
    }

    protected static String getBuildNumber() {
        return buildNumber;
    }

    public String getOPatchVersion()
    {
        String fileName = "version.txt";
        String ver = "n/a";

        try
        {
            BufferedReader br;

            // The next-gen file is used only when running as next-gen and the resource exists;
            // otherwise version.txt is read.
            if (OPatchEnv.isNextGen() && this.getClass().getResource("version_ng.txt") != null) {
                InputStream is = this.getClass().getResourceAsStream("version_ng.txt");
                br = new BufferedReader(new InputStreamReader(is));
            }
            else {
                InputStream is = this.getClass().getResourceAsStream("version.txt");
                br = new BufferedReader(new InputStreamReader(is));
            }
            String entry = null;
            while ((entry = br.readLine()) != null) //read till OPATCH_VERSION
            {
                if (!entry.startsWith("OPATCH_VERSION")) {
                    continue;
                }
                // Splitting on ':' makes the second token the value, e.g. "OPATCH_VERSION:
                // 13.9.4.2.1" gives "13.9.4.2.1" after trimming. A line without a colon has one
                // token and is skipped, leaving "n/a".
                StringTokenizer st = new StringTokenizer(entry, ":");
                if (!st.hasMoreTokens()) {
                    continue;
                }
                st.nextToken();
                if (st.hasMoreTokens() ) {
                    ver = st.nextToken();
                    ver = ver.trim();
                    break;
                }
            }
            br.close();
        }
        catch (Throwable t)
        {
            OLogger.printStackTrace(t);
            StringBuffer buff =
                        new StringBuffer("OPatchEnv::getOPatchVersion() cannot read embed version file " +
                            fileName);
            OLogger.debug(buff);
        }

        return ver;
    }

}
