package com.oracle.glcm.patch.auto.db.product;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.cluster.database.DatabaseFactory;

/**
 * Finds the Oracle homes of databases given by name (-database db1,db2) through the cluster's
 * database registry.
 */
public class DBToOhConvertor {
    private static final Logger logger = Logger.getLogger(DBToOhConvertor.class.getName());

    /**
     * The homes the databases run from, each home once, in the order of the names. A name the
     * cluster does not know ends the lookup with message 72057.
     */
    public List<String> getHomeFromDatabase(String databases) throws OPatchAutoException {
        List<String> homes = new ArrayList<String>();
        // The argument must not be null. Names are split on commas only. The trimmed name is
        // looked up, but the untrimmed name is logged and reported.
        for (String name : databases.split(",")) {
            String home;
            try {
                home = DatabaseFactory.getInstance().getDatabase(name.trim()).getOracleHome();
            } catch (Exception e) {
                logger.info("Unable to find the home of database " + name + " :: " + e.getMessage());
                throw new OPatchAutoException(Integer.toString(72057), new Object[] { name });
            }
            logger.info("Database " + name + " runs from " + home);
            // Two databases of one home give that home once, at the position of its first
            // database.
            if (!homes.contains(home)) {
                homes.add(home);
            }
        }
        return homes;
    }
}
