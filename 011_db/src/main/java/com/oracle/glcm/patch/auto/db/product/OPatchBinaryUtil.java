/*
 * Command-line helper that reads the flags -oh, -CRS_ACTION and -INVPTRLOC, matched
 * case-insensitively, each taking the following argument as its value. When the action is exactly
 * "lspatches" it prints the patch IDs applied to an Oracle home; any other or absent action prints
 * nothing.
 */
package com.oracle.glcm.patch.auto.db.product;

import com.oracle.cie.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;

public class OPatchBinaryUtil {
	
	private static final Logger _log = Logger.getLogger(OPatchBinaryUtil.class.getName());
	
	public static void main(String argsList[]) {		
		
		List<String> ags = new ArrayList<String>();
		if(argsList != null) {
			ags.addAll(Arrays.asList(argsList));
		}		
		String invPtrLoc = null;
		String homePath = null;
		String action = null;
		for (int i = 0; i < ags.size(); i++) {
			if (ags.get(i).equalsIgnoreCase("-oh")) {
				i++;
				homePath = ags.get(i);
			} else if (ags.get(i).equalsIgnoreCase("-CRS_ACTION")) {
				i++;
				action = ags.get(i);
			} else if (ags.get(i).equalsIgnoreCase("-INVPTRLOC")) {
				i++;
				invPtrLoc = ags.get(i);
			}
		}
		if(!StringUtil.isNullOrEmpty(action, true) && action.equals("lspatches")) {
			printLSPatches(homePath, invPtrLoc);
		}
	}

	private static void printLSPatches(String homePath, String invPtrLoc) {
		
		OPatchPatch[] activePatchList = OPatchAutoBinaryUtil.getPatchListFromHome(homePath, invPtrLoc);
		String patchIDList = null;
		// The patch list is null when the home's inventory cannot be read (no home at that path).
		if(activePatchList == null) {
			System.out.println("Unable to read the patches of the home " + homePath + ".");
			// Exits with status 1 so a calling script can tell an unreadable inventory from a home
			// with no patches, which prints a message and returns normally.
			System.exit(1);
		}
		if(activePatchList.length <1) {				
			System.out.println("No patches applied on the home.");
		} else {
			StringBuilder list = new StringBuilder();
			for(OPatchPatch patch:activePatchList) {
				list.append(patch.getPatchId()).append(",");
			}
			// Each ID is followed by a comma, so the last comma is cut off: patches 101 and 202
			// build "101,202," and print "PatchList: 101,202".
			if(list.toString().endsWith(",")) {
				patchIDList = list.toString().substring(0, list.toString().length() - 1);
			}
			System.out.println("PatchList: "+patchIDList);
		}
	}
}
