/*
 * Builds the system model for one single-instance database that runs from a given Oracle home, for
 * the patching tools. The constructor fixes the SID and port, falling back to environment
 * variables when they are not given. buildSystemInstance reads the database name from a parameter
 * file and creates the database entity. It then looks for the matching home among those reported
 * by OUIDriver.getLocalInfo, fills in the home and host details and links them to the database.
 * The shared ti instance must exist before createSIDB's result is passed to extractOracleHome,
 * which adds the host and home to it and sets its top.
 */
package com.oracle.glcm.patch.auto.db.product.driver.sidb;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.product.driver.crs.AbstractCrsProductDriver;
import com.oracle.helper.util.HelperUtility;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

public class  OUISIDBProductDriver extends AbstractCrsProductDriver {
    private String ohPath;
    private String sid;
    private String port;

    public OUISIDBProductDriver(String homePath, String sid, String port) {
        // A null SID falls back to the ORACLE_SID environment variable; an empty SID is kept here
        // and rejected later in buildSystemInstance.
        this.sid = sid == null ? System.getenv("ORACLE_SID") : sid;
        // The port gets the same null fallback, from ORACLE_PORT, with no further check, so it can
        // stay null.
        if (port == null) {
            this.port = System.getenv("ORACLE_PORT");
        }else
            this.port = port;
        this.ohPath = homePath;
    }

    @Override
    public SystemInstance buildSystemInstance() {
        // The SID is checked before any file lookup because getDbname builds the parameter file
        // names from it.
        if(StringUtil.isNullOrEmpty(sid,true))
        {
            Reporting.report("Please set ORACLE_SID property to proceed");
            throw new ProductDriverException("Please set ORACLE_SID property to proceed");
        }
             /*Determine db name from spfile name*/
        String dbName = getDbname();
        // ti has to be created here, before extractOracleHome adds the host and home entities to
        // it.
        ti = new SystemInstance();

        SIDatabase sidb = createSIDB(dbName);
        // The owner of oraInst.loc in the home is used as the owner of both the database and its
        // home.
        String owner = FileUtility.checkFileOwner(new File(ohPath, "oraInst.loc"));

        sidb.setOwner(owner);
        // If no local home matches ohPath, the database is still added, but without a version,
        // host or home link.
        extractOracleHome(ohPath, owner, sidb);
        ti.getEntities().add(sidb);
        return ti;
    }

    private SIDatabase createSIDB(String dbName) {
        SIDatabase sidb = new SIDatabase();
        sidb.setSID(sid);
        sidb.setInstanceName(sid);
        sidb.setPort(port);
        sidb.setDatabaseName(dbName);
        return sidb;
    }

    /**
     * Searches in a fixed order: spfile<SID>.ora and then init<SID>.ora under <home>/dbs, then the
     * same two names under the dbs directory of the base config returned by detectOraBaseConfig.
     * For SID orcl the first candidate is <home>/dbs/spfileorcl.ora. When none exists, the failure
     * is reported and thrown.
     */
    private String getDbname() {
        String dbname = null;
        String oraFilePath = ohPath + File.separator + "dbs" + File.separator + "spfile" + sid + ".ora";

        try {
            File oraFile = new File(oraFilePath);
            if (!oraFile.exists()) {
                oraFilePath = ohPath + File.separator + "dbs" + File.separator + "init" + sid + ".ora";
                oraFile = new File(oraFilePath);
                if (!oraFile.exists()) {
                    //Check with ORACLE_BASE_HOME
                    String ohbaseConfig = HelperUtility.detectOraBaseConfig(ohPath);
                    oraFilePath = ohbaseConfig + File.separator + "dbs" + File.separator + "spfile" + sid + ".ora";
                    oraFile = new File(oraFilePath);
                    if (!oraFile.exists()) {
                        oraFilePath = ohbaseConfig + File.separator + "dbs" + File.separator + "init" + sid + ".ora";
                        oraFile = new File(oraFilePath);
                        if (!oraFile.exists()) {
                            Reporting.report("Failed to connect to database with supplied SID:"+sid);
                            throw new ProductDriverException("Failed to connect to database with supplied SID:"+sid);
                        }
                    }
                }
            }
            // The file is parsed as Java properties, so a line *.db_name='orcl' gives the key
            // "*.db_name" and the value "'orcl'".
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(oraFilePath)) {
                properties.load(in);
            }
            String key = "db_name";

            // A plain db_name key is preferred, and the instance-wide *.db_name form is used only
            // when it is absent.
            if (!properties.containsKey(key)) {
                key = "*.db_name";
            }

            dbname = properties.getProperty(key);
            // Single quotes are stripped first and double quotes second, so 'orcl' and "orcl" both
            // become orcl.
            dbname = removeQuotes(dbname, "'");
            dbname = removeQuotes(dbname, "\"");
            return dbname;
        } catch (IOException e) {
            Reporting.report("Failed to read file:"+oraFilePath);
            throw new ProductDriverException("Failed to read file:"+oraFilePath);
        }
    }

    /**
     * Strips the quote only when the value both starts and ends with it, removing the first
     * occurrence and then everything from the last one on; for example, 'orcl' becomes orcl, while
     * 'orcl is returned unchanged.
     */
    private String removeQuotes(String refSid, String quoteStr) {
        if ((refSid.endsWith(quoteStr)) && (refSid.startsWith(quoteStr))) {
            refSid = refSid.replaceFirst(quoteStr, "");
            refSid = refSid.substring(0, refSid.lastIndexOf(quoteStr));
        }
        return refSid;
    }

    /**
     * Adds one Host for the local machine to ti. It then takes the first home from getLocalInfo
     * whose path resolves to the same file as ohPath, fills it in, links it with the database and
     * host, and stops. Homes that don't match are left untouched.
     */
    private void  extractOracleHome(String ohPath, String owner, SIDatabase sidb) {

        List<OracleHome> ohList  = OUIDriver.getLocalInfo();
        Host host = new Host();
        /*Host information*/
        host.setDisplayName(cutDomainName(OsysUtility.getHostname()).toLowerCase());
        // A random UUID gives the host a new id on every call.
        host.setId("ID_" + UUID.randomUUID().toString());
        host.setHostName(cutDomainName(OsysUtility.getHostname().toLowerCase()));
        host.setName(cutDomainName(OsysUtility.getHostname()).toLowerCase());
        ArrayList<OracleHome> homeList = new ArrayList<>();
        host.setOracleHomes(homeList);
        List<Host> hostList = new ArrayList<>();
        hostList.add(host);
        ti.getEntities().add(host);
        for (OracleHome home : ohList) {
            if (!FileUtils.getFile(ohPath).equals(FileUtils.getFile(home.getPath())))
                continue;
            home.setHomeType("sidb");
            home.setDescription("A " + home.getType());
            // The home version comes from the first entry of the home's top-level OUI component
            // list.
            String ver = ((OUIComponent) home.getTopLevelOUI().get(0)).getVersion();
            home.setVersion(ver);
            home.setName(home.getHomeName());
            // Any failure while reading the inventory pointer or the Oracle base is rethrown as a
            // ProductDriverException that carries only the cause's message.
            try {
                File inventoryFile = new File(home.getPath(), "oraInst.loc");
                OUIDriver.readCentralInventoryLocation(inventoryFile);
                home.setCentralInvPtr(inventoryFile.getAbsolutePath());
                String oracleBase = OUIDriver.checkOracleBase(home.getPath());
                home.setOracleBaseLocation(oracleBase);
                home.setOwner(owner);

            } catch (Exception e) {
                throw new ProductDriverException("Exception while creating oracle home : " + e.getMessage());
            }
            // A fresh component list replaces whatever the home had, so the database becomes its
            // only installed component.
            home.setInstalledSWComponents(new ArrayList<>());
            ti.getEntities().add(home);
            home.getInstalledSWComponents().add(sidb);
            home.setHostName(host.getHostName());
            home.setHosts(hostList);
            sidb.setVersion(home.getVersion());
            // The database name is taken from the home id; for example, "ora.orcl.db" gives
            // "orcl", while an id without both affixes is used as is.
            sidb.setName(stripPrefixSuffix(home.getId(), "ora.", ".db"));
            sidb.setRuns_from(home);
            sidb.setOracleHome(home.getPath());
            sidb.setHost(host);
            sidb.setDisplayName(sidb.getName());
            sidb.setId("ID_" + UUID.randomUUID().toString());
            sidb.setType(sidb.getClass().getName());
            host.getOracleHomes().add(home);
            // The matched home becomes the top of the system instance, and the break stops after
            // this first match.
            ti.setTop(home);
            break;
        }
    }


    /**
     * Delegates to the inherited extractHostName.
     */
    private String cutDomainName(String nodeName) {
        return extractHostName(nodeName);
    }

    /**
     * Removes the prefix and suffix only when both are present; for example, ("ora.orcl.db",
     * "ora.", ".db") gives "orcl", and otherwise the name is returned unchanged.
     */
    String stripPrefixSuffix(String name, String prefix, String suffix) {
        if (name.startsWith(prefix) && name.endsWith(suffix)){
            return name.substring(prefix.length(), name.length()-suffix.length());
        }
        else
            return name;
    }
}
