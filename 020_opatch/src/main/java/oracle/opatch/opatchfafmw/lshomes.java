package oracle.opatch.opatchfafmw;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Prints each registered Oracle home as a line of the form Home path = "<path>".
 */
public class lshomes
 {
   public static void lshomes(
      /* the specified OH for lshomes command */
      String oracleHomePath,
      /* list of all Oracle Home Paths that are in use.
      For a fusionapps prov environment, this is the list of single instance oracle homes */
      String[] homeList,
      /* domain where target oracle home was registered for running lshomes */
      String domain,
      /* domain path where domain resides */
      String domainPath,
      /* MW Home.  COuld be null.  Will be null in provi case. */
      String mwHome
   )
   {
      StringBuffer buff = new StringBuffer("lshomes::lshomes()");
      OLogger.debug(buff);
      try {
         // check if the environment is in provisioning mode
         // if domain or domain path is not null then we are not running in a provisioning environment
      if ( (domain != null && domain.trim().length() !=0) ||
           (domainPath != null && domainPath.trim().length() != 0)) {
            HashSet hs = FmwHelper.getDomainOracleHomeMap(domain, domainPath, null, null);
            // A null map or null homeList prints nothing in the domain branch.
            if (hs != null && homeList != null) {
               for (int i=0;i<homeList.length;i++) {
                  String eachOH = homeList[i];
                  // determine whether the Oracle home is registered
                  Iterator it = hs.iterator();
                  while(it.hasNext()) {
                     String name = (String) it.next();
                     // Each registered name is compared in turn, so a home listed under several
                     // equivalent names prints once per match.
                     if (canonicalPathsMatch(eachOH, name))
                        OLogger.println("Home path = \""+eachOH+"\"");
                  }
               }
            }
         } else {
            // this is a lshomes call in a provi environment
            if (homeList != null) {
               for (int i=0;i<homeList.length;i++) {
                  String eachOH = homeList[i];
                  if (eachOH != null)
                     OLogger.println("Home path = \""+eachOH+"\"");
               }
            } /* else homeList is null */
         }
      } catch(RuntimeException e) {
         OLogger.printStackTrace(e);
         throw e;
      }      
   } /* end of lshomes method */


   // utility method to check if two files are pointing to the same location in the file system
   static boolean canonicalPathsMatch(String file1, String file2)
   {
      java.nio.file.Path f1 = WrapperFactory
            .getNioServiceWrapper().getPath(file1);
      java.nio.file.Path f2 = WrapperFactory
            .getNioServiceWrapper().getPath(file2);
      try
      {
         // toAbsolutePath and normalize work on the path text only: symbolic links are not
         // resolved and the file need not exist, so "/a/b/../c" and "/a/c" match.
         String cp1 = f1.toAbsolutePath().normalize().toString();
         String cp2 = f2.toAbsolutePath().normalize().toString();
         return cp1.equals(cp2);
      }
      catch(Exception e)
      {
         OLogger.printStackTrace(e);
         return false;
      }
   }
}
