/*
 * Checks Fusion Middleware command-line settings and hands the lsdomains, lshomes,
 * checkInstalledOneOffs and checkApplicable operations to their helpers. Each of these four entry
 * points first calls checkFmwUserOptionsError with a bitmask built from which homes the user gave.
 * It then reads its settings from OPatchFmwEnv, narrows the list of Oracle Homes and delegates.
 * getValidOracleHomesFromMwHome reads the inventory and keeps the homes that belong to a
 * Middleware Home. The class has no fields, so all shared state comes from OPatchFmwEnv, OPatchEnv
 * and system properties.
 */
package oracle.opatch.opatchutil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchFmwEnv;
import oracle.opatch.OPatchSDK;
import oracle.opatch.PatchObject;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rules;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchfafmw.FmwHelper;
import oracle.opatch.opatchfafmw.checkApplicable;
import oracle.opatch.opatchfafmw.checkInstalledOneOffs;
import oracle.opatch.opatchfafmw.lsdomains;
import oracle.opatch.opatchfafmw.lshomes;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchFmwPointer
{
	/**
	 * Turns the throwing check into a boolean: it returns true when checkFmwUserOptionsError
	 * throws any Exception and false when every requested check passes; the collected messages are
	 * discarded.
	 */
	public static boolean isFmwUserOptionsError(int checkCode) {
		boolean isFmwUserOptionsError = false;
		try {
			checkFmwUserOptionsError(checkCode);
			isFmwUserOptionsError = false;
		}
		catch (Exception e) {
			isFmwUserOptionsError = true;
		}
		return isFmwUserOptionsError;
	}

	// checkCode
	// 00000001--> check validity of WebLogic Home
	// 00000010--> check if Middleware home contains Registry
	// 00000100--> Oracle home's parent and Middleware home are the same or not.
	public static void checkFmwUserOptionsError(int checkCode) throws RuntimeException {
		// Runs one check per set bit, lowest bit first, and gathers the messages instead of
		// stopping at the first failure; if any check produced a message, one RuntimeException
		// holding all of them, separated by newlines, is thrown at the end.
		String ohPath         = null;
		String mwhPath        = null;
		StringBuffer dbuff    = null;
		StringBuffer finalMsg = new StringBuffer();
		// nChecks is the original position of the bit now at position 0 of the shifted checkCode,
		// so 1 << nChecks recovers its mask. Example, checkCode 5: bit 0 is set, so case 0x01 runs
		// and nChecks becomes 1, checkCode 2; bit 0 is then clear, so nChecks becomes 2, checkCode
		// 1; case 0x04 runs, checkCode becomes 0 and the loop ends.
		int nChecks = 0;

		dbuff = new StringBuffer("  checkFmwUserOptionsError(").append(checkCode).append(")");
		OLogger.debug(dbuff);

		// A zero or negative checkCode runs no checks and returns normally; bits above 0x04 reach
		// the default case and are ignored.
		while (checkCode > 0) { // checkCode becomes 0 when all the bits have been checked/considered.
			if ((checkCode & 1) == 0) {         // Current bit is not set, nothing to check for it.
				++nChecks;                      // Move on to the next bit.
				checkCode = checkCode >> 1;     // checkCode right shifted by one.
				continue;
			}

			String msg = null;
			// The post-increment happens inside the switch expression, so the case is chosen with
			// the old index while nChecks already points at the next bit.
			switch (1 << nChecks++) { // The nChecks-th bit of checkCode is set, hence its check has to be run.
			case 0x01: // WebLogic Home validity
			{
				dbuff = new StringBuffer("Checking for WebLogic Home validity");
				OLogger.debug(dbuff);

				// Check WL_HOME
				String wlHome = OPatchFmwEnv.getWlHome();
				// wl_home is invalid IF it is
				// 1. Not set, or
				// 2. Not exists, or
				// 3. Not a directory
				if (wlHome == null || wlHome.equals("") ||
						!Files.exists(WrapperFactory.getNioServiceWrapper().getPath(wlHome)) ||
						!Files.isDirectory(WrapperFactory.getNioServiceWrapper().getPath(wlHome))) {
					// An unset or empty WebLogic Home gets one message; a path that is missing or
					// not a directory gets another that includes the path.
					if (wlHome == null || wlHome.equals("")) {
						msg = OLogger.getString("OUI-67710");

					}
					else {
						msg = OLogger.getString("OUI-67711", new Object[] { wlHome });
					}
				}
			}
			break;
			case 0x02: // Check if Middleware home contains Registry.
			{
				dbuff = new StringBuffer("Checking for Middleware Home validity");
				OLogger.debug(dbuff);

				mwhPath = OPatchFmwEnv.getUserSpecifiedMWH();
				Path mwHomeDir = WrapperFactory.getNioServiceWrapper().getPath(mwhPath);
				if (!Files.exists(mwHomeDir) || !Files.isDirectory(mwHomeDir)) {
					msg = OLogger.getString("OUI-67712", new Object[] { mwhPath });
				}
				else {
					// path is valid, now check for registry.dat under it.
					dbuff = new StringBuffer(
							"Checking for Registry File in Middleware Home [" + mwHomeDir.toAbsolutePath().toString() + "]");
					OLogger.debug(dbuff);

					Path reg = WrapperFactory.getNioServiceWrapper().getPath(mwHomeDir.toAbsolutePath().toString(), "registry.dat");
					// In next-gen mode registry.dat is not required, so only the existence and
					// directory checks above apply.
					if (!OPatchEnv.isNextGen() && (reg == null || !Files.exists(reg))) {
						msg = OLogger.getString("OUI-67712", new Object[] { mwhPath });
					}
				}
			}
			break;
			case 0x04: // make sure the Oracle Home lives directly under the Middleware Home
			{
				dbuff = new StringBuffer("Checking for Middleware/Oracle Home consistency");
				OLogger.debug(dbuff);

				// Get the Oracle Home and the Middleware Home set by the user.
				ohPath = OPatchFmwEnv.getUserSpecifiedOH();
				// Falls back to the environment's Oracle Home when the user named none.
				if (ohPath == null || ohPath.equals("")) {
					ohPath = OPatchFmwEnv.getOracleHome();
				}
				mwhPath = OPatchFmwEnv.getUserSpecifiedMWH();

				String ohpCanPath = null;
				String mwhCanPath = null;
				// The parent of the Oracle Home is compared, so the home must sit directly under
				// the Middleware Home, e.g. mw/oh1 has parent mw, which matches a Middleware Home
				// of mw.
				Path fp_ohp = WrapperFactory.getNioServiceWrapper().getPath(ohPath).getParent();
				Path fp_mwh = WrapperFactory.getNioServiceWrapper().getPath(mwhPath);
				// toRealPath resolves links and needs both paths to exist; an IOException here is
				// rethrown at once with the same message and stack trace, so any later checks are
				// skipped and their messages are not gathered.
				try {
					ohpCanPath = fp_ohp.toRealPath().toString();
					mwhCanPath = fp_mwh.toRealPath().toString();
				}
				catch (IOException e) {
					RuntimeException t = new RuntimeException(e.getMessage());
					t.setStackTrace(e.getStackTrace());
					throw t;
				}

				dbuff = new StringBuffer("User Specified MW_HOME full path is : " + mwhCanPath);
				OLogger.debug(dbuff);
				dbuff = new StringBuffer("Canonical Middleware Home full path is : " + ohpCanPath);
				OLogger.debug(dbuff);

				// A mismatch is reported only outside next-gen mode.
				if (!ohpCanPath.equals(mwhCanPath) && !OPatchEnv.isNextGen()) {
					msg = OLogger.getString("OUI-67709", new Object[] { ohPath, mwhPath });
				}
			}
			break;
			default:
				break;
			}

			// The shift comes after the switch so the next pass tests the following bit.
			checkCode = checkCode >> 1; // right shifted by one.
			if (msg != null) {
				finalMsg.append(msg).append("\n");
			}
		}

		if (finalMsg.length() > 0) {
			throw new RuntimeException(finalMsg.toString());
		}
	}

	/**
	 * Picks the WebLogic domain name. A non-empty argument is returned unchanged; otherwise the
	 * domains mapped to the current Oracle Home are looked up, with each entry a string of the
	 * form "name;path". A null map throws OUI-67831, more than one entry lists them and throws
	 * OUI-67832, and a single entry supplies the name.
	 */
	public static String verifyDomainNameSetting(String singleDomainName){
		HashSet domainOHMap = FmwHelper.getDomainOracleHomeMap(null, null, OPatchFmwEnv.getOracleHome(), null); 
		// If single weblogic domain use that name [and -n option also set has the same value]
		// else user has to specified the -n option pointing to a weblogic domain in that oracle home
		if ( singleDomainName == null || singleDomainName.equals("") ){

			if (domainOHMap==null){
				String msg = OLogger.getString("OUI-67831", new Object[]{OPatchFmwEnv.getOracleHome()});
				throw new RuntimeException(msg);
			}
			else if ( domainOHMap.size() > 1){
				// List all WL Domains pointing to this Oracle home
				OLogger.println("Tho following domains are configured from this Oracle Home:\n");
				Iterator iter = domainOHMap.iterator();
				while (iter.hasNext()){
					String theDomainInfo = (String)iter.next();
					// DomainName; DomainPath_byUser
					if ( theDomainInfo != null && theDomainInfo.trim().length() > 2 ){
						String[] s =theDomainInfo.split(";");
						OLogger.println(" Domain Name = \"" + s[0] + "\" Path = \"" + s[1] + "\"");
					}
				}
				String msg = OLogger.getString("OUI-67832", new Object[]{OPatchFmwEnv.getOracleHome()});
				throw new RuntimeException(msg);
			}
			String	singleDomainInfo = (String)domainOHMap.iterator().next();
			// The single entry must be at least three characters after trimming, enough for "x;y";
			// otherwise it is treated as if no domain had been found.
			if ( singleDomainInfo == null || singleDomainInfo.trim().length() < 3 ){
				String msg = OLogger.getString("OUI-67831", new Object[]{OPatchFmwEnv.getOracleHome()});
				throw new RuntimeException(msg);				
			}
			// The name is the text before the first ';', e.g. "base_domain;dom" gives
			// "base_domain".
			singleDomainName = singleDomainInfo.split(";")[0];
		}
		return singleDomainName;
	}

	// Looks up the inventory GUID of the Common Components Home; returns "" on any failure.
	private static String getHomeGUID() {
		// The Common Components Home comes from the OPatch.COMMON_COMPONENTS_HOME system property,
		// while the inventory is read through the current Oracle Home; both failure cases throw
		// inside the try, so the catch logs them the same way as library errors.
		try {
			String home = System.getProperty("OPatch.COMMON_COMPONENTS_HOME");
			if (home == null) {
				throw new Exception("Common Components Home is not specified.");
			}

			String oh = OPatchFmwEnv.getOracleHome();
			IIPMReadServices readServices = PrereqSession.getReadServices(oh);

			if (!readServices.isInventoryLoaded()) {
				throw new Exception("Oracle Home [" + oh + "] is not registered with Central Inventory.");
			}

			String guid = readServices.getGUID(home);
			OLogger.printlnOnLog("[FMW] Home GUID for [" + home + "] [" + guid + "]");
			return guid;
		}
		catch (Throwable t) {
			OLogger.printlnOnLog(new StringBuffer("[FMW] [HomeGUID] ").append(t).toString());
			return "";
		}
	}

	/**
	 * Delegates entirely to Rules.isAutomatable.
	 */
	public static boolean checkAutomatable(PatchObject po) {
		return Rules.isAutomatable(po);
	}

	public static void lsdomains() throws RuntimeException {
		// The WebLogic Home is always checked; the Middleware/Oracle Home consistency check is
		// added only when the user gave both homes.
		checkFmwUserOptionsError(0x01 | ((OPatchFmwEnv.isUserSpecifiedMWH() && OPatchFmwEnv.isUserSpecifiedOH()) ? 0x04 : 0x00));

		StringBuffer buff = new StringBuffer("OPatchFmwPointer::lsdomains()");
		OLogger.debug(buff);
		try {
			// The Oracle Home is passed only when the user gave one, otherwise null, together with
			// the Middleware Home from the environment.
			lsdomains.lsdomains(
					(OPatchFmwEnv.isUserSpecifiedOH() ? OPatchFmwEnv.getUserSpecifiedOH() : null),
							OPatchFmwEnv.getMwHome());
		}
		catch (RuntimeException e) {
			// The exception is logged and then rethrown unchanged.
			OLogger.printStackTrace(e);
			throw e;
		}
	}

	public static void lshomes() throws RuntimeException {
		// Middleware Home validity, bit 0x02, is checked only when the user gave a Middleware
		// Home.
		checkFmwUserOptionsError(0x01 | (OPatchFmwEnv.isUserSpecifiedMWH() ? 0x02 : 0x00));

		StringBuffer buff = new StringBuffer("OPatchFmwPointer::lshomes()");
		OLogger.debug(buff);
		try {
			String domain       = OPatchFmwEnv.getFmwDomainName();
			String domainDir    = OPatchFmwEnv.getFmwDomainDir();
			boolean domainOptSpec = (domain != null && domain.trim().length() > 0) || (domainDir != null && domainDir.trim().length() > 0);
			// allOption is true only when no Middleware Home was given by the user and a domain
			// name or directory was given; it makes getValidOracleHomesFromMwHome return every
			// registered home without filtering.
			boolean allOption     = (OPatchFmwEnv.isUserSpecifiedMWH()?false:domainOptSpec);
			String mwHome = OPatchFmwEnv.getMwHome();

			String[] homePaths = getValidOracleHomesFromMwHome(OPatchFmwEnv.getOracleHome(), allOption, mwHome);

			// The Middleware Home is passed last only when the user gave it, otherwise null.
			lshomes.lshomes(null, homePaths, domain, domainDir, (OPatchFmwEnv.isUserSpecifiedMWH() ? OPatchFmwEnv.getUserSpecifiedMWH(): null));
		}
		catch (RuntimeException e) {
			OLogger.printStackTrace(e);
			throw e;
		}
	}

	public static void checkInstalledOneOffs(String oracleHomePath) throws RuntimeException {
		StringBuffer buff = new StringBuffer("OPatchFmwPointer::checkInstalledOneOffs()");
		OLogger.debug(buff);

		// Unlike lsdomains and lshomes, this does not check the WebLogic Home; bit 0x04 needs both
		// homes from the user.
		checkFmwUserOptionsError(
				((OPatchFmwEnv.isUserSpecifiedMWH())?0x02:0x00) |
				((OPatchFmwEnv.isUserSpecifiedMWH() && OPatchFmwEnv.isUserSpecifiedOH())?0x04:0x00)
				);

		try {
			String domain       = OPatchFmwEnv.getFmwDomainName();
			String[] patchIDs   = OPatchFmwEnv.getPatchIDs();

			boolean userOH      = OPatchFmwEnv.isUserSpecifiedOH();
			boolean userMWH     = OPatchFmwEnv.isUserSpecifiedMWH();

			String mwHome         = OPatchFmwEnv.getMwHome();
			boolean isAll         = OPatchFmwEnv.isAll();

			String[] homePaths = new String[0];
			// When no Middleware Home comes from the user or the environment, or when the user
			// named an Oracle Home, only oracleHomePath is checked. Otherwise the homes under the
			// Middleware Home are used, or all registered homes with isAll, and an empty result
			// prints OUI-67714 and returns without checking anything.
			if (!userMWH && (mwHome == null || mwHome.equals(""))) {
				homePaths = new String[] { oracleHomePath };
			}
			else {
				if (userOH) {
					homePaths = new String[] { oracleHomePath };
				}
				else {
					homePaths = getValidOracleHomesFromMwHome(oracleHomePath, isAll, mwHome);

					if (homePaths == null || homePaths.length == 0) {
						OLogger.printlnres("OUI-67714", new Object[] { mwHome });
						return;
					}
				}
			}

			Vector filteredHomePaths = new Vector<String>();
			try {
				// With a domain named, the home list is cut down to homes that appear in the
				// domain's home set; if that set is null, the list becomes empty and
				// checkInstalledOneOffs gets no homes.
				if (domain != null && !domain.equals("")) {
					if (mwHome == null || mwHome.equals("")) {
						throw new RuntimeException(
								"Fusion Middleware Home is not set. Please check and set MW_HOME environment variable or give the home by 'mw_home' option");
					}

					HashSet hs = FmwHelper.getDomainOracleHomeMap(domain, null, null, mwHome); 

					// Make intersection of homePaths (all Oracle Homes under Middleware Home) and domainBasedHomePaths
					// and put the results in to filteredHomePaths Vector.
					if (hs != null && homePaths != null) {
						for (int i = 0; i < homePaths.length; ++i) {
							String eachOH = homePaths[i];
							// For checking purpose, consider oracle home for checking only if
							// it falls under WL Domain.
							if (eachOH != null && hs.contains(eachOH)) {
								filteredHomePaths.add(eachOH);
							}
						}
					}

					String[] domainBasedHomePaths = new String[filteredHomePaths.size()];
					filteredHomePaths.toArray(domainBasedHomePaths);
					homePaths = domainBasedHomePaths;
				}

			}
			catch (RuntimeException e) {
				OLogger.printStackTrace(e);
				// Logged here, then rethrown with the message only; the outer catch wraps it once
				// more.
				throw new RuntimeException(e.getMessage());
			}

			checkInstalledOneOffs.checkInstalledOneOffs(oracleHomePath, homePaths, patchIDs, mwHome, isAll);
		}
		catch (Throwable t) {
			// Any Throwable, errors included, becomes a RuntimeException with the same message and
			// stack trace, so callers only handle RuntimeException.
			RuntimeException e = new RuntimeException(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			throw e;
		}
	}

	public static void checkApplicable(String oracleHomePath) throws RuntimeException {
		StringBuffer buff = new StringBuffer("OPatchFmwPointer::checkApplicable()");
		OLogger.debug(buff);

		checkFmwUserOptionsError(
				((OPatchFmwEnv.isUserSpecifiedMWH())?0x02:0x00) |
				((OPatchFmwEnv.isUserSpecifiedMWH() && OPatchFmwEnv.isUserSpecifiedOH())?0x04:0x00)
				);

		try {
			String patchLoc = OPatchFmwEnv.getFmwPatchLoc();

			boolean userOH  = OPatchFmwEnv.isUserSpecifiedOH();
			boolean userMWH = OPatchFmwEnv.isUserSpecifiedMWH();

			String mwHome         = OPatchFmwEnv.getMwHome();
			boolean isAll         = OPatchFmwEnv.isAll();

			String[] homePaths = new String[0];
			// With isAll every registered home is checked before the Middleware Home settings are
			// considered, and an empty result is not reported; the other cases choose homes as in
			// checkInstalledOneOffs.
			if (isAll) {
				homePaths = getValidOracleHomesFromMwHome(oracleHomePath, isAll, mwHome);
			}
			else if (!userMWH && (mwHome == null || mwHome.equals(""))) {
				homePaths = new String[] { oracleHomePath };
			}
			else {
				if (userOH) {
					homePaths = new String[] { oracleHomePath };
				}
				else {
					homePaths = getValidOracleHomesFromMwHome(oracleHomePath, isAll, mwHome);

					if (homePaths == null || homePaths.length == 0) {
						OLogger.printlnres("OUI-67714", new Object[] { mwHome });
						return;
					}
				}
			}

			checkApplicable.checkApplicable(
					oracleHomePath, 
					homePaths,
					patchLoc,
					mwHome,
					isAll
					);
		}
		catch (Throwable t) {
			RuntimeException e = new RuntimeException(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			throw e;
		}
	}

	/**
	 * Lists the Oracle Homes registered in the inventory reached through oracleHomePath, in
	 * inventory order. Unless isAll is set, it keeps only homes that belong to mwHome: in next-gen
	 * mode the home path must equal the Middleware Home path as given, unresolved; otherwise the
	 * home's parent, resolved with toRealPath, must equal the resolved Middleware Home. Example:
	 * mw resolves to a/mw, and of the homes a/mw/oh1 and b/oh2 only a/mw/oh1 is kept.
	 */
	public static String[] getValidOracleHomesFromMwHome(String oracleHomePath, boolean isAll, String mwHome) throws RuntimeException {
		StringBuffer buff = new StringBuffer("getValidOracleHomesFromMwHome()");
		OLogger.debug(buff);

		OPatchSDK.OracleHome[] oracleHomes   = new OPatchSDK.OracleHome[0];
		String[] correctHomePaths  = new String[0];

		try {
			IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
			// Without a loaded inventory no homes can be listed, so this fails before mwHome is
			// looked at.
			if (!readServices.isInventoryLoaded()) {
				buff = new StringBuffer("checkValidOracleHomesFromMwHome():: Not able to load inventory.");
				throw new RuntimeException(buff.toString());
			}

			oracleHomes = OPatchACL.getOracleHomes(new OPatchFmwPointer(), readServices);
			String[] homePaths = new String[oracleHomes.length];
			for (int i = 0; i < homePaths.length; ++i) {
				homePaths[i] = oracleHomes[i].getLocation();
			}

			// With isAll every registered home is used and the Middleware Home is not consulted.
			if (isAll) {
				return homePaths;
			}

			// mwHome is resolved only after the isAll return, so it may be null or missing when
			// isAll is set.
			Path mwDir = WrapperFactory.getNioServiceWrapper().getPath(mwHome);
			// Only reached without isAll, so the Middleware Home must be an existing directory.
			if (!isAll && (!Files.exists(mwDir) || !Files.isDirectory(mwDir))) {
				throw new RuntimeException("The given Middleware Home \"" + mwHome
						+ "\" is not a valid directory.");
			}
			String mwCanPath  = "";
			try {
				mwCanPath =	mwDir.toRealPath().toString();
			}
			catch (IOException e) {
				RuntimeException t = new RuntimeException(e.getMessage());
				t.setStackTrace(e.getStackTrace());
				throw t;
			}
			
			buff = new StringBuffer("MW_HOME path is : " + mwCanPath);
			OLogger.debug(buff);

			Vector validHomePaths = new Vector();
			for (int i = 0; i < homePaths.length; ++i) {
				if (isAll) {
					validHomePaths.add(homePaths[i]);
				}
				else {
					buff = new StringBuffer("Checking Oracle Home \"" + homePaths[i] + "\"...");
					OLogger.debug(buff);

					if (OPatchEnv.isNextGen()) {
						if (WrapperFactory.getNioServiceWrapper().getPath(homePaths[i]).equals(mwDir)) {
							validHomePaths.add(homePaths[i]);
						}
					}
					else {
						Path fp = WrapperFactory.getNioServiceWrapper().getPath(homePaths[i]).getParent();
						String fpCanPath = "";
						try {
							// A home whose parent cannot be resolved stops the whole lookup
							// instead of being skipped.
							fpCanPath = fp.toRealPath().toString();
						}
						catch (IOException e) {
							RuntimeException t = new RuntimeException(e.getMessage());
							t.setStackTrace(e.getStackTrace());
							throw t;
						}
						buff = new StringBuffer("Current Oracle Home's parent is : " + fpCanPath);
						OLogger.debug(buff);

						if (fpCanPath.equals(mwCanPath)) {
							// the parent folder of the home at index i is the Middleware Home.
							buff = new StringBuffer("Adding valid Oracle home \"" + homePaths[i] + "\" for further checks...");
							OLogger.debug(buff);

							validHomePaths.add(homePaths[i]);
						}
					}
				} // else branch (isAll == false) ends
			}

			correctHomePaths = new String[validHomePaths.size()];
			validHomePaths.toArray(correctHomePaths);

			return correctHomePaths;
		}
		catch (Throwable t) {
			// Like the callers, every failure leaves as a RuntimeException that keeps the original
			// message and stack trace.
			RuntimeException e = new RuntimeException(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			throw e;
		}
	}
}
