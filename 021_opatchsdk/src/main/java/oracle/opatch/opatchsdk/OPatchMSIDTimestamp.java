package oracle.opatch.opatchsdk;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.opatchlogger.OLogger;

/**
 * This class gets the highest timestamp present in the deployModule path
 */
public class OPatchMSIDTimestamp
{
    /**
     * This will go over all the child directories inside deployModule directory. Get the list of timestamps from every
     * child directory. Iterate over the list & get the highest timestamp of every child directory & finally get the
     * highest one of all the child directories
     * 
     * @param oracleHome
     * @param deployPath
     * @return highest
     */
    public String getHighestTimestampForAll(String oracleHome, String deployPath)
    {
        OLogger.printlnOnLog(
                "-------- Get highest timestamp by scanning all the deploy dirs -----------");

        // get the list of module directories under the deploy path
        ArrayList<String> listOfEarWar = getListofDirs(Paths.get(oracleHome, deployPath));

        // module directory name -> highest timestamp found inside it
        HashMap<String, Long> highestOfAllDirs = new HashMap<String, Long>();
        // Stays 0 when no module has a numeric timestamp directory, so the method returns "0"
        // rather than failing.
        long highestOfAll = 0;
        OLogger.printlnOnLog("List of Dirs to be processed :" + listOfEarWar);

        // get the highest timestamp of each module directory
        for (String s : listOfEarWar) {
            // Module directories with no subdirectories are left out of the map.
            ArrayList<String> timestampDirs = (getListofDirs(Paths.get(oracleHome, deployPath, s)));// getting the list of all timestamp dirs present inside the module dir
            if (!timestampDirs.isEmpty()) {
                highestOfAllDirs.put(s, getHighestTimestamp(timestampDirs));
            }
        }

        OLogger.printlnOnLog("Directory wise highest timestamp value : " + highestOfAllDirs);

        // this will get the highest value from all the module timestamps present in the hashmap
        if (!highestOfAllDirs.values().isEmpty()) {
            OLogger.printlnOnLog("***************************************************************************");
            OLogger.printlnOnLog("Highest of all ---------->");
            // Picks the largest of the per-module maximums, e.g. {a=100, b=250} gives 250.
            highestOfAll = Collections.max(highestOfAllDirs.values());
            OLogger.printlnOnLog(String.valueOf(highestOfAll));
        }
        return String.valueOf(highestOfAll);
    }

    /**
     * This method lists all the folders present in the given path passed
     * 
     * @param rootDir Ex : /deployModues/
     * @return listofDirs
     */
    public ArrayList<String> getListofDirs(Path rootDir)
    {
        File f = rootDir.toFile();
        // listFiles returns null when the path is missing, not a directory, or cannot be read.
        File[] fList = f.listFiles();

        ArrayList<String> listofDirs = new ArrayList<String>();

        // missing or unreadable directory
        if (fList == null) {
            return listofDirs;
        }

        for (File file : fList) {
            if (file.isDirectory()) {
                listofDirs.add(file.getName());
            }
        }
        return listofDirs;
    }

    /**
     * Returns the highest timestamp among the given timestamps
     * 
     * @param timestamps
     * @return highestTimestamp
     */
    public long getHighestTimestamp(ArrayList<String> timestamps)
    {
        long highestTimestamp = 0;
        List<Long> filteredList = new ArrayList<Long>();

        // matches() requires the whole string to be digits, so "123abc" is skipped.
        Pattern p = Pattern.compile("(\\d+)"); // matches only when the whole string consists of digits

        for (String dir : timestamps) {
            // Keeps the part before the first dot, e.g. "20190101.1" gives "20190101"; a name
            // starting with "." gives an empty string, which does not match.
            String temp = dir.split("\\.")[0]; // part of the name before the first '.'
            Matcher m = p.matcher(temp);
            if (m.matches()) {
                // A digit string longer than a long throws NumberFormatException here.
                filteredList.add(Long.valueOf(temp));
            }
        }

        if (!filteredList.isEmpty()) {
            // Stays 0 when no name qualifies; names of all zeros also give 0.
            highestTimestamp = Collections.max(filteredList);
        }

        return highestTimestamp;
    }
}
