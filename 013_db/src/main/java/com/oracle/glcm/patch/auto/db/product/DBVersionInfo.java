/*
 * Reports plugin versions by key; the only key, OPATCHAUTODB, maps to a fixed version string.
 */
package com.oracle.glcm.patch.auto.db.product;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBVersionInfo
{

  public enum VersionKey
  {
    OPATCHAUTODB
  }

  /**
   * The TreeMap keeps keys sorted. It lives on the instance, so entries build up across calls.
   */
  Map<String, String> versionMap = new TreeMap<String, String>();

  /**
   * Fills the map for each requested key and returns the same map object, not a copy.
   */
  public Map<String, String> getPluginVersions(List<VersionKey> versionKeyList)
  {
    for (VersionKey versionKey : versionKeyList)
    {
      switch (versionKey)
      {
        case OPATCHAUTODB:
          getOpatchAutoDBVersion();
          break;
      }
    }
    return versionMap;
  }

  /**
   * Records the fixed opatchautodb version in the version map
   */
  private void getOpatchAutoDBVersion()
  {
    String ver = "12.2.0.1.43";
    versionMap.put("OpatchautoDB", ver);
  }
}
