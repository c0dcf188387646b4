/*
 * Reports plugin versions by putting a fixed name-to-version entry into a sorted map for each
 * requested key.
 */
package com.oracle.glcm.patch.auto.db.product;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBVersionInfo {

	Map<String, String> versionMap = new TreeMap<String, String>();

	public enum VersionKey{
		OPATCHAUTODB;
	}

	public DBVersionInfo(){
	}

	/**
	 * The map is a field, so calls on one object share and return the same map, and a repeated key
	 * just overwrites its entry.
	 */
	public Map<String, String> getPluginVersions(List<VersionKey> versionKeyList) {
		//For each request in list, add the specific keys, version values
		for(VersionKey versionKey : versionKeyList) {
			switch(versionKey) {
	        case OPATCHAUTODB:
	        	getOpatchAutoDBVersion();
	            break;
			default:
				break;
			}
		}
		return versionMap;
	}

	private void getOpatchAutoDBVersion(){
		String ver = "12.2.0.1.42";
		versionMap.put("OpatchautoDB", ver);
	}
}
