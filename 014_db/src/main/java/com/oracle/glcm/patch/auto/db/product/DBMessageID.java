/*
 * Declares the numeric message identifiers for database patching as named int constants, with each
 * value equal to its name's suffix. Because interface fields are compile-time constants, Java
 * copies their values into each class that uses them, so changing a value means recompiling every
 * user.
 */
package com.oracle.glcm.patch.auto.db.product;

/**
 * Fields of an interface are implicitly public, static and final, so none can be reassigned.
 */
public interface DBMessageID {

  /**
   * Values rise from 72001 in step with the names. SDBOptionsAuthorizer returns 72062 and 72070 as
   * bare literals, so keeping each value equal to its suffix keeps those literals in line with
   * ID_72062 and ID_72070.
   */
  int ID_72001 = 72001;
  int ID_72002 = 72002;
  int ID_72003 = 72003;
  int ID_72004 = 72004;
  int ID_72005 = 72005;
  int ID_72006 = 72006;
  int ID_72007 = 72007;
  int ID_72008 = 72008;
  int ID_72009 = 72009;
  int ID_72010 = 72010;
  int ID_72011 = 72011;
  int ID_72012 = 72012;
  int ID_72013 = 72013;
  int ID_72014 = 72014;
  int ID_72015 = 72015;
  int ID_72016 = 72016;
  int ID_72017 = 72017;
  int ID_72018 = 72018;
  int ID_72019 = 72019;
  int ID_72020 = 72020;
  int ID_72021 = 72021;
  int ID_72022 = 72022;
  int ID_72023 = 72023;
  int ID_72024 = 72024;
  int ID_72025 = 72025;
  int ID_72026 = 72026;
  int ID_72027 = 72027;

  /**
   * The sequence goes straight from 72027 to 72029, with no 72028 constant.
   */
  int ID_72029 = 72029;
  int ID_72030 = 72030;
  int ID_72031 = 72031;
  int ID_72032 = 72032;
  int ID_72033 = 72033;

  int ID_72034 = 72034;
  int ID_72035 = 72035;
  int ID_72036 = 72036;
  int ID_72037 = 72037;
  int ID_72038 = 72038;
  int ID_72039 = 72039;

  int ID_72040 = 72040;
  int ID_72041 = 72041;
  int ID_72042 = 72042;
  int ID_72043 = 72043;
  int ID_72044 = 72044;
  int ID_72045 = 72045;
  int ID_72046 = 72046;
  int ID_72047 = 72047;

  int ID_72048 = 72048;

  int ID_72049 = 72049;
  int ID_72050 = 72050;
  int ID_72051 = 72051;

  int ID_72052 = 72052;

  int ID_72053 = 72053;
  int ID_72054 = 72054;
  int ID_72055 = 72055;
  int ID_72056 = 72056;
  int ID_72057 = 72057;
  int ID_72058 = 72058;
  int ID_72059 = 72059;
  int ID_72060 = 72060;
  int ID_72061 = 72061;

  /**
   * ID_72062 is the code SDBOptionsAuthorizer.validate returns for non-rolling mode.
   */
  int ID_72062 = 72062;


  int ID_72063 = 72063;
  int ID_72064 = 72064;
  int ID_72065 = 72065;
  int ID_72066 = 72066;
  int ID_72067 = 72067;
  int ID_72068 = 72068;
  int ID_72069 = 72069;
  /**
   * ID_72070 is the code SDBOptionsAuthorizer.validate returns when a non-default log option is
   * given.
   */
  int ID_72070 = 72070;
  int ID_72071 = 72071;
  int ID_72072 = 72072;
  int ID_72073 = 72073;
  int ID_72074 = 72074;
  int ID_72075 = 72075;
  int ID_72076 = 72076;
  int ID_72077 = 72077;

  int ID_72078 = 72078;
  int ID_72079 = 72079;
  int ID_72080 = 72080;
  int ID_72081 = 72081;
  int ID_72082 = 72082;
  int ID_72083 = 72083;
  int ID_72084 = 72084;
  int ID_72085 = 72085;
  int ID_72086 = 72086;
  int ID_72087 = 72087;
  int ID_72088 = 72088;
  int ID_72089 = 72089;
  int ID_72090 = 72090;
  int ID_72091 = 72091;
  int ID_72092 = 72092;
  int ID_72093 = 72093;

  int ID_72094 = 72094;
  int ID_72095 = 72095;
  int ID_72096 = 72096;
  int ID_72097 = 72097;
  int ID_72098 = 72098;
  int ID_72099 = 72099;
  int ID_72100 = 72100;
  int ID_72101 = 72101;
  int ID_72102 = 72102;
  int ID_72103 = 72103;
  int ID_72104 = 72104;
  int ID_72105 = 72105;

  int ID_72106 = 72106;
  int ID_72107 = 72107;
  int ID_72108 = 72108;
  /**
   * ID_68031 is the only identifier outside the 72xxx range; its position between 72108 and 72109
   * affects nothing, since declaration order does not change values.
   */
  int ID_68031 = 68031;
  int ID_72109 = 72109;
  int ID_72110 = 72110;
  int ID_72111 = 72111;
  int ID_72112 = 72112;
  int ID_72113 = 72113;
  int ID_72114 = 72114;
  int ID_72115 = 72115;
  int ID_72116 = 72116;
  int ID_72117 = 72117;

  int ID_72118 = 72118;

  int ID_72119 = 72119;
  int ID_72120 = 72120;
  int ID_72121 = 72121;
  int ID_72122 = 72122;
  int ID_72123 = 72123;
  int ID_72124 = 72124;
  int ID_72125 = 72125;
  int ID_72126 = 72126;
  int ID_72127 = 72127;
  int ID_72128 = 72128;
  int ID_72129 = 72129;
  int ID_72130 = 72130;
  int ID_72131 = 72131;
  int ID_72132 = 72132;
  int ID_72133 = 72133;
  int ID_72134 = 72134;
  int ID_72135 = 72135;
  int ID_72136 = 72136;
  int ID_72137 = 72137;
  int ID_72138 = 72138;
  int ID_72139 = 72139;
  int ID_72140 = 72140;
  int ID_72141 = 72141;
  int ID_72142 = 72142;
  int ID_72143 = 72143;
  int ID_72144 = 72144;
  int ID_72145 = 72145;
  int ID_72146 = 72146;
  int ID_72147 = 72147;
  int ID_72148 = 72148;
  int ID_72149 = 72149;
  int ID_72150 = 72150;
  int ID_72151 = 72151;
  int ID_72152 = 72152;
  int ID_72153 = 72153;
  int ID_72154 = 72154;
  int ID_72155 = 72155;
  int ID_72156 = 72156;
  int ID_72157 = 72157;
  int ID_72158 = 72158;
  int ID_72159 = 72159;
  int ID_72160 = 72160;
  int ID_72161 = 72161;
  int ID_72162 = 72162;
  int ID_72163 = 72163;

  int ID_72164 = 72164;

  /**
   * ID_72165 is the highest identifier declared.
   */
  int ID_72165 = 72165;

}
