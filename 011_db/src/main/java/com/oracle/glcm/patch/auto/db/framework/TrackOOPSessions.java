/*
 * Appends a plain-text log of out-of-place patching sessions to a per-host history file under the
 * grid home, with all state held in static fields. initialize has to run first: it turns recording
 * on, resolves and caches the file path, creates the file with its owner and mode, and writes a
 * session header and the non-password options. Until both recording is on and the file is valid,
 * append writes nothing and returns false. The action and session-end methods only format one line
 * and pass it to append, which opens, writes and closes the file on every call.
 */
package com.oracle.glcm.patch.auto.db.framework;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

public class TrackOOPSessions {
	
	private final static Logger _logger =  Logger.getLogger(TrackOOPSessions.class.getName());

	private ClusterInformationLoader.CrsType crsType;
	
	/**
	 * Cached path; "" means not resolved yet, and a failed resolution leaves it empty so a later
	 * getFile tries again.
	 */
	private static String oop_history_file ="";
	/**
	 * Set only by initialize; together with isOOP it gates every write in append.
	 */
	private static boolean validHistory = false;
	private static boolean isOOP = false;
	
	private TrackOOPSessions() {
	}
	
	/**
	 * On success the path is opatchautoDB + "oop_history_" + the host name without domain. An
	 * invalid grid home or any exception returns null and leaves the cache empty. initialize
	 * ignores the return value; createHistoryFile reads the static field instead.
	 */
	private static String getFile() {
		
		if (!StringUtil.isNullOrEmpty(oop_history_file)) {
			return oop_history_file;
		} 
		try {
			String gridHome = ClusterInformationLoader.getInstance().getGridHome();
			
			File homeDir = new File(gridHome);
			if (!homeDir.isDirectory()) {
				_logger.info("OOP history will not be updated since the grid home was not valid.\n");
				return null;
			}
			
			Credential credential = null;
			String opatchautoDB = gridHome + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB;
			DBPatchingHelper.createPatchDirectory(gridHome, opatchautoDB, credential, "775");
			
			String hostname = DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
			oop_history_file = opatchautoDB + "oop_history_" + hostname;
			_logger.fine("OOP history file is " + oop_history_file);
			
		} catch (Exception e) {
			_logger.info("OOP history will not be updated since the grid home was not detected.\n");
			return null;
		}
		return oop_history_file;
	}
	
	/**
	 * An existing file returns true at once, without reapplying owner or mode. A new file goes
	 * through changeOwner with the grid home and then chmod 664 run as root through GISystemCall,
	 * and counts as created only when that command reports OK.
	 */
	private static boolean createHistoryFile() {
		
		if (StringUtil.isNullOrEmpty(oop_history_file)) {
			return false;
		} 
		
		File history = new File(oop_history_file);
		if (history.exists()) {
			return true;
		}
		
		try {
			history.createNewFile();
			DBPatchingHelper.changeOwner(ClusterInformationLoader.getInstance().getGridHome(), null, history);
			
			byte[] pwd = null;        
	        GISystemCall.ExecReturn ret = GISystemCall.process("chmod 664 " + history.getAbsolutePath(), "root", pwd);
	        
	        if (ret.isOK()) {
	        	return true;
	        }
	        _logger.info("Failed to create OOP history file" + ret.getErrorMessage());
	        return false;
		} catch (IOException e) {
			_logger.info("Failed to create OOP history file" + e.getMessage());
			return false;
		} catch (OPatchAutoException oe) {
			_logger.info("Failed to create OOP history file" + oe.getMessage());
			return false;
		}
	}
	
	public static void initialize(OPatchAutoOptions options){
		
		// Set before the file steps, so if they fail recording is on but validHistory is false and
		// writes are still blocked. Calling initialize again checks the file again and writes
		// another header.
		isOOP = true;
		
		// Initialize the filelocation
		getFile();
		
		// Create the file
		validHistory = createHistoryFile();
		
		// Add a new session line
		if (validHistory) {
			append("\n======= New Session started at " + OPatchAutoHelper.getCurrentDateTimeStamp("yyyy-MM-dd_hh-mm-ssa") + " =======\n");
			append(options);
		}
	}
	
	/**
	 * Password options are skipped so their values never reach the file; an option whose arg or
	 * value throws is dropped and the rest still go on one line, e.g. "Options : -a x -b y ".
	 */
	private static boolean append(OPatchAutoOptions options){
		String text = "Options : ";
		for (OPatchAutoOption option : options.getAllOptions()) {
			if (!option.isPassword()) {
				try {
					text += option.getArg() + " " +option.getValue() + " ";
				} catch (OPatchAutoException e) {
					_logger.finest("Unable to append options" + e.getMessage());
				}
			}
		}
		return append(text);
	}
	
	public static boolean append(String text) {
		if (validHistory && isOOP) {
			File history = new File(oop_history_file);
			try {
				// Opened in append mode on each call, so earlier sessions stay in the file; the
				// text is followed by the platform line separator.
				BufferedWriter output = new BufferedWriter(new FileWriter(history, true));				
				output.write(text);
				output.newLine();
				output.close();
				return true;
			} catch (IOException e) {
				_logger.finest("Unable to write to OOP history" + e.getMessage());
				return false;
			}	
		}
		return false;
	}
	
	public static boolean startPatchAction(String home, String action) {
		
		String status = "Action "+ action +" started on home "+home;
		return append(status);
	}
	
	public static boolean endPatchAction(String home, String action, boolean successful) {
		
		// E.g. endPatchAction("H", "apply", false) writes "Action apply FAILED on home H".
		String status = "Action "+ action + (successful ? " SUCCEEDED ": " FAILED ") +"on home "+home;
		return append(status);
	}
	
	public static boolean endSession() {
		return append("\n======= Session Ended at " + OPatchAutoHelper.getCurrentDateTimeStamp("yyyy-MM-dd_hh-mm-ssa") + " =======\n");
	}
}
