/*
 * Keeps a fixed table from numeric platform ids to description strings, filled once when the class
 * loads and only read afterwards. The isValid overloads answer whether an id is a key in that
 * table, whether it is given as a boxed Integer, a primitive int or a numeric string.
 * getDescription returns the matching text. Every method is static, so all callers share the one
 * table.
 */
package com.oracle.glcm.patch.auto.db.product.validation.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Set of valid platforms. AruId and the definition. 
 *
 */
public class ValidPlatforms
{

   /**
    * Keys are platform ids and values are their descriptions. Every description stored here starts
    * with a single space, and getDescription returns it unchanged.
    */
   private static Map<Integer, String> map = new HashMap<Integer, String>();
   static
   {
      map.put(293, " Apple Mac OS X (Intel)");
      map.put(421, " Apple Mac OS X (PowerPC)");
      map.put(512, " Apple iOS");
      map.put(516, " Embedded Linux ARM");
      map.put(294, " Embedded Linux SH4");
      map.put(517, " Embedded Linux on POWER Systems");
      map.put(515, " Embedded Linux x86");
      map.put(296, " Embedded Linux xScale");
      map.put(228, " FreeBSD - x86");
      map.put(361, " Fujitsu BS2000/OSD (S series)");
      map.put(312, " Fujitsu BS2000/OSD (SQ series)");
      map.put(285, " Fujitsu BS2000/OSD (SX series)");
      map.put(504, " Fujitsu MSP-EX");
      // Zero is a real key, so isValid(0) and getDescription(0) both find an entry.
      map.put(0, " Generic Platform 1");
      map.put(289, " GENERIC (All Platforms)");
      map.put(2000, " Generic Platform");
      map.put(513, " Google Android");
      map.put(304, " HP NonStop Itanium (Guardian)");
      map.put(308, " HP NonStop Itanium (OSS)");
      map.put(303, " HP NonStop S-series (Guardian)");
      map.put(89, " HP OpenVMS Alpha");
      map.put(243, " HP OpenVMS Itanium");
      map.put(1, " HP OpenVMS VAX");
      map.put(87, " HP Tru64 UNIX");
      map.put(197, " HP-UX Itanium");
      map.put(278, " HP-UX Itanium (32-bit)");
      map.put(2, " HP-UX PA-RISC (32-bit)");
      map.put(59, " HP-UX PA-RISC (64-bit)");
      map.put(319, " IBM AIX on POWER Systems (32-bit)");
      map.put(212, " IBM AIX on POWER Systems (64-bit)");
      map.put(211, " IBM S/390 Based Linux (31-bit)");
      map.put(43, " IBM i on POWER Systems");
      map.put(30, " IBM z/OS on System z");
      map.put(314, " IBM z/VM on System z");
      map.put(227, " IBM: Linux on POWER Systems");
      map.put(209, " IBM: Linux on System z");
      map.put(214, " Linux Itanium");
      map.put(46, " Linux x86");
      map.put(226, " Linux x86-64");
      map.put(541, " Linux ARM 64-bit");
      map.put(518, " Mediatek MTZ");
      map.put(912, " Microsoft Windows (32-bit)");
      map.put(67, " Microsoft Windows CE");
      map.put(208, " Microsoft Windows Itanium (64-bit)");
      map.put(233, " Microsoft Windows x64 (64-bit)");
      map.put(313, " OpenSolaris");
      map.put(49, " Oracle Certification Environment");
      map.put(309, " Oracle JRockit Virtual Edition x86 (32-bit)");
      map.put(311, " Oracle JRockit Virtual Edition x86-64 (64-bit)");
      map.put(506, " Oracle Solaris Express");
      map.put(453, " Oracle Solaris on SPARC (32-bit)");
      map.put(23, " Oracle Solaris on SPARC (64-bit)");
      map.put(173, " Oracle Solaris on x86 (32-bit)");
      map.put(267, " Oracle Solaris on x86-64 (64-bit)");
      map.put(72, " Palm Computing");
      map.put(511, " QNX Unix");
      map.put(514, " Qualcomm Brew MP");
      map.put(298, " RIM BlackBerry");
   }

   /**
    * @param aruId
    * @return true, if this it a valid platform aruid. Else return false.
    */
   public static boolean isValid(Integer aruId)
   {
      // A null boxed id is answered as invalid before any lookup.
      if(aruId == null)
      {
         return false;
      }
      return map.containsKey(aruId);
   }
   
   
   /**
    * Takes the id as text and reports whether it parses to a known key. Null or unparseable text
    * is invalid.
    */
   public static boolean isValid(String aruId)
   {
      if(aruId == null)
      {
         return false;
      }
      Integer id = null;
      try
      {
         // Integer.decode reads hex and octal forms as well as decimal. "0x125" decodes to 293 and
         // is valid. "0226" is read as octal 150, which is not a key, so it returns false even
         // though 226 is a key.
         id = Integer.decode(aruId);
      }
      catch(NumberFormatException nfe)
      {
         // Text that is not a number, such as "linux", returns false instead of letting the
         // exception escape.
         return false;
      }
      return map.containsKey(id);
   }
   
   /**
    * @param aruId
    * @return true, if this it a valid platform aruid. Else return false.
    */
   public static boolean isValid(int aruId)
   {
      // The int is boxed for the lookup, so the answer matches isValid(Integer) for the same
      // value.
      return map.containsKey(aruId);
   }

   /**
    * @param aruId
    * @return the platform description for the aruid, or null if it is unknown.
    */
   public static String getDescription(int aruId)
   {
      // An id with no entry yields null. For 293 the result keeps the leading space of the stored
      // text.
      return map.get(aruId);
   }
}
