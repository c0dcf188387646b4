/*
 * Fills a sorted name-to-version map for the requested plugin keys; OPATCHAUTODB adds a fixed
 * version string under the name OpatchautoDB.
 */
package com.oracle.glcm.patch.auto.db.product;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBVersionInfo {

	public enum VersionKey {
		OPATCHAUTODB
	};

	/**
	 * The map is a field, so each call adds to and returns this same instance.
	 */
	Map<String, String> versionMap = new TreeMap<String, String>() ;
	
	public Map<String, String> getPluginVersions(List<VersionKey> versionKeyList) {


		for (VersionKey versionKey : versionKeyList) {
			switch(versionKey) {
			case OPATCHAUTODB :
				getOpatchAutoDBVersion();
				break;
			}
		}

		
		return versionMap;
		
	}

	private void getOpatchAutoDBVersion() {
		
		String ver = "12.2.0.1.50";
		versionMap.put("OpatchautoDB", ver);
	}


}
