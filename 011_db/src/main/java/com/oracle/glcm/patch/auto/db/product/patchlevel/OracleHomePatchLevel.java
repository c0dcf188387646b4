/*
 * Holds, for each Oracle home path, the list of OPatch patch records found there, in a concurrent
 * map. Callers fill the map through addOracleHomePatchLevel, and the getter returns the live map,
 * so callers can also read or change it directly. toString renders each home and its patches as
 * text. As a side effect, it sets the SQL-patch flag on the SessionData singleton whenever a
 * listed patch reports itself as a SQL patch. equals compares homes and their patch lists without
 * regard to list order.
 */
package com.oracle.glcm.patch.auto.db.product.patchlevel;

import com.oracle.glcm.patch.auto.db.framework.SessionData;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class OracleHomePatchLevel implements Serializable{

   private static final long serialVersionUID = 1L;
   
   private static final Logger logger = Logger.getLogger(OracleHomePatchLevel.class.getName());
   
   /**
    * Keyed by Oracle home. ConcurrentHashMap rejects null keys and values, so passing a null home
    * or a null patch list to add throws NullPointerException.
    */
   private Map<String, List<OPatchPatchInfo>> oracleHomePatchLevel = new ConcurrentHashMap<String, List<OPatchPatchInfo>>();
   
   public void addOracleHomePatchLevel(String oracleHome, List<OPatchPatchInfo> patchBeans)
   {
      // A second call for the same home replaces that home's earlier list rather than merging with
      // it.
      oracleHomePatchLevel.put(oracleHome, patchBeans);
   }
   
   public Map<String, List<OPatchPatchInfo>> getOracleHomePatchLevel()
   {
      return oracleHomePatchLevel;
   }
   
   @Override
   public String toString ()
   {
      StringBuilder builder = new StringBuilder();
      logger.info("Reading OH patch level");
      for(Iterator<String> ohItr = this.oracleHomePatchLevel.keySet().iterator ();ohItr.hasNext ();) {
         String oh = ohItr.next();
         builder.append("\nFor Oracle Home: " + oh);
         builder.append(" following are the patch levels: ");
         builder.append(" \n=========================================================================");
         List<OPatchPatchInfo> patchInfos = this.oracleHomePatchLevel.get(oh);
         for (OPatchPatchInfo info : patchInfos) {
            builder.append("\nPatch ID: " + info.getPatchID());
            builder.append("\nUnique Patch ID: " + info.getUniquePatchID());
            builder.append("\nSQL Patch: " + info.isSQLPatch());
            // Any SQL patch in any home sets the session flag. A null instance or an exception
            // from getInstance is only logged, and the text is still built.
            if (info.isSQLPatch()) {
               logger.info("Writing to session data");
               SessionData sessionData ;
               try {
                  sessionData = SessionData.getInstance();
                  logger.info("Created session data");
                  if (sessionData == null) {
                     logger.info("session data is NULL");
                     // continue skips only the flag write for this patch, because its text lines
                     // were already appended.
                     continue;
                  }
                  sessionData.setSqlPatchAvailable(true);
                  logger.info("Finished writing to session data");
               } catch (Exception e) {
                  logger.info("INFO: Failed initializing session data");
               }
            }
         }
      }
      return builder.toString();
   }
   
   /**
    * Both objects must hold the same number of homes, and each of the other object's homes must
    * be found here. hashCode is not overridden, so equal objects can
    * land in different hash buckets.
    */
   @Override
   public boolean equals(Object obj){
      if (!(obj instanceof OracleHomePatchLevel)) {
         return false;
      }
      OracleHomePatchLevel oracleHomePatchLevel = (OracleHomePatchLevel) obj;
      if (this.oracleHomePatchLevel.size() != oracleHomePatchLevel.getOracleHomePatchLevel().size()) {
         return false;
      }
      Set<Map.Entry<String, List<OPatchPatchInfo>>> entrySet = oracleHomePatchLevel.getOracleHomePatchLevel().entrySet();
      for(Map.Entry<String, List<OPatchPatchInfo>> entry : entrySet){
         List<OPatchPatchInfo> patchInfoList = this.oracleHomePatchLevel.get(entry.getKey());
          // Sizes must match before containsAll is checked. With that check, lists that contain
          // each other's elements in any order count as equal.
          if(patchInfoList != null && patchInfoList.size() == entry.getValue().size()) {
             if(!patchInfoList.containsAll(entry.getValue())) {
                return false;
             }
          }else {
            return false;
          }
      }
      
      return true;
   }
}
