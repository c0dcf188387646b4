/*
 * Declares integer message identifiers for the database patching product as constants of an
 * interface, so any class can refer to them, or implement the interface and use the bare names.
 * Each constant's value equals the number in its name, so a logged code maps straight back to its
 * constant. Most values run upward from 72001, but one lies outside that range and the run is not
 * contiguous.
 */
package com.oracle.glcm.patch.auto.db.product;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers on each line
 * add nothing. Because every value is a compile-time constant, Java copies it into each class that
 * reads it, and a changed value only reaches callers that are recompiled.
 */
public interface DBMessageID {
	/**
	 * Values must stay unique across the whole list. Two constants with the same number would make
	 * two messages indistinguishable wherever only the integer is passed or logged.
	 */
	public static final int ID_72001 = 72001;
	public static final int ID_72002 = 72002;
	public static final int ID_72003 = 72003;
	public static final int ID_72004 = 72004;
	public static final int ID_72005 = 72005;
	public static final int ID_72006 = 72006;
	public static final int ID_72007 = 72007;
	public static final int ID_72008 = 72008;
	public static final int ID_72009 = 72009;
	public static final int ID_72010 = 72010;
	public static final int ID_72011 = 72011;
	public static final int ID_72012 = 72012;
	public static final int ID_72013 = 72013;
	public static final int ID_72014 = 72014;
	public static final int ID_72015 = 72015;
	public static final int ID_72016 = 72016;
	public static final int ID_72017 = 72017;
	public static final int ID_72018 = 72018;
	public static final int ID_72019 = 72019;
	public static final int ID_72020 = 72020;
	public static final int ID_72021 = 72021;
	public static final int ID_72022 = 72022;
	public static final int ID_72023 = 72023;
	public static final int ID_72024 = 72024;
	public static final int ID_72025 = 72025;
	public static final int ID_72026 = 72026;
	public static final int ID_72027 = 72027;
	/**
	 * The sequence goes from 72027 straight to 72029, with no constant for 72028, so code that
	 * loops over a numeric range or assumes consecutive values must allow for the gap.
	 */
	public static final int ID_72029 = 72029;
	public static final int ID_72030 = 72030;
	public static final int ID_72031 = 72031;
	public static final int ID_72032 = 72032;
	public static final int ID_72033 = 72033;
	public static final int ID_72034 = 72034;
	public static final int ID_72035 = 72035;
	public static final int ID_72036 = 72036;
	public static final int ID_72037 = 72037;
	public static final int ID_72038 = 72038;
	public static final int ID_72039 = 72039;
	public static final int ID_72040 = 72040;
	public static final int ID_72041 = 72041;
	public static final int ID_72042 = 72042;
	public static final int ID_72043 = 72043;
	public static final int ID_72044 = 72044;
	public static final int ID_72045 = 72045;
	public static final int ID_72046 = 72046;
	public static final int ID_72047 = 72047;
	public static final int ID_72048 = 72048;
	public static final int ID_72049 = 72049;
	public static final int ID_72050 = 72050;
	public static final int ID_72051 = 72051;
	public static final int ID_72052 = 72052;
	public static final int ID_72053 = 72053;
	public static final int ID_72054 = 72054;
	public static final int ID_72055 = 72055;
	public static final int ID_72056 = 72056;
	public static final int ID_72057 = 72057;
	public static final int ID_72058 = 72058;
	public static final int ID_72059 = 72059;
	public static final int ID_72060 = 72060;
	public static final int ID_72061 = 72061;
	public static final int ID_72062 = 72062;
	public static final int ID_72063 = 72063;
	public static final int ID_72064 = 72064;
	public static final int ID_72065 = 72065;
	public static final int ID_72066 = 72066;
	public static final int ID_72067 = 72067;
	public static final int ID_72068 = 72068;
	public static final int ID_72069 = 72069;
	public static final int ID_72070 = 72070;
	public static final int ID_72071 = 72071;
	public static final int ID_72072 = 72072;
	public static final int ID_72073 = 72073;
	public static final int ID_72074 = 72074;
	public static final int ID_72075 = 72075;
	public static final int ID_72076 = 72076;
	public static final int ID_72077 = 72077;
	public static final int ID_72078 = 72078;
	public static final int ID_72079 = 72079;
	public static final int ID_72080 = 72080;
	public static final int ID_72081 = 72081;
	public static final int ID_72082 = 72082;
	public static final int ID_72083 = 72083;
	public static final int ID_72084 = 72084;
	public static final int ID_72085 = 72085;
	public static final int ID_72086 = 72086;
	public static final int ID_72087 = 72087;
	public static final int ID_72088 = 72088;
	public static final int ID_72089 = 72089;
	public static final int ID_72090 = 72090;
	public static final int ID_72091 = 72091;
	public static final int ID_72092 = 72092;
	public static final int ID_72093 = 72093;
	public static final int ID_72094 = 72094;
	public static final int ID_72095 = 72095;
	public static final int ID_72096 = 72096;
	public static final int ID_72097 = 72097;
	public static final int ID_72098 = 72098;
	public static final int ID_72099 = 72099;
	public static final int ID_72100 = 72100;
	public static final int ID_72101 = 72101;
	public static final int ID_72102 = 72102;
	public static final int ID_72103 = 72103;
	public static final int ID_72104 = 72104;
	public static final int ID_72105 = 72105;
	public static final int ID_72106 = 72106;
	public static final int ID_72107 = 72107;
	public static final int ID_72108 = 72108;
	/**
	 * This value sits in the 68000 range although it is declared between 72108 and 72109, so
	 * anything that groups identifiers by their leading digits will place it apart from its
	 * neighbours.
	 */
	public static final int ID_68031 = 68031;
	public static final int ID_72109 = 72109;
	public static final int ID_72110 = 72110;
	public static final int ID_72111 = 72111;
	public static final int ID_72112 = 72112;
	public static final int ID_72113 = 72113;
	public static final int ID_72114 = 72114;
	public static final int ID_72115 = 72115;
	public static final int ID_72116 = 72116;

	/**
	 * From here on the constants come in small groups separated by blank lines. The grouping means
	 * nothing to the compiler, and the rule that the value equals the name still holds for each
	 * one.
	 */
	public static final int ID_72117 = 72117;

	public static final int ID_72118 = 72118;
	public static final int ID_72119 = 72119;

	public static final int ID_72120 = 72120;
	public static final int ID_72121 = 72121;

	public static final int ID_72122 = 72122;
	public static final int ID_72123 = 72123;

	public static final int ID_72124 = 72124;
	public static final int ID_72125 = 72125;
	public static final int ID_72126 = 72126;
	public static final int ID_72127 = 72127;
	public static final int ID_72128 = 72128;
	public static final int ID_72129 = 72129;
	
	public static final int ID_72130 = 72130;
	public static final int ID_72131 = 72131;
	public static final int ID_72132 = 72132;
	public static final int ID_72133 = 72133;
	public static final int ID_72134 = 72134;
	public static final int ID_72135 = 72135;
	public static final int ID_72136 = 72136;
	public static final int ID_72137 = 72137;
	public static final int ID_72138 = 72138;
	public static final int ID_72139 = 72139;
	
	public static final int ID_72140 = 72140;
	public static final int ID_72141 = 72141;
	public static final int ID_72142 = 72142;
	public static final int ID_72143 = 72143;
	public static final int ID_72144 = 72144;
	public static final int ID_72145 = 72145;
	public static final int ID_72146 = 72146;
	public static final int ID_72147 = 72147;
	public static final int ID_72148 = 72148;
	public static final int ID_72149 = 72149;
	
	public static final int ID_72150 = 72150;
	public static final int ID_72151 = 72151;	
	public static final int ID_72152 = 72152;
	public static final int ID_72153 = 72153;
	public static final int ID_72154 = 72154;
	
	public static final int ID_72155 = 72155;	
	public static final int ID_72156 = 72156;
	public static final int ID_72157 = 72157;

	public static final int ID_72158 = 72158;	
	public static final int ID_72159 = 72159;
	public static final int ID_72160 = 72160;
	public static final int ID_72161 = 72161;
	
	public static final int ID_72162 = 72162;

    /**
     * These lines are indented with spaces rather than tabs, which has no effect on the compiled
     * values.
     */
    public static final int ID_72163 = 72163;
    public static final int ID_72164 = 72164;
    public static final int ID_72165 = 72165;
    public static final int ID_72166 = 72166;

    public static final int ID_72167 = 72167;
    public static final int ID_72168 = 72168;
    public static final int ID_72169 = 72169;

    public static final int ID_72170 = 72170;

    public static final int ID_72171 = 72171;

    public static final int ID_72172 = 72172;
    public static final int ID_72173 = 72173;
    public static final int ID_72174 = 72174;

    public static final int ID_72175 = 72175;
    public static final int ID_72176 = 72176;

    public static final int ID_72177 = 72177;

    /**
     * This is the highest identifier declared here. A new constant keeps the pattern only if its
     * name and value carry the same number.
     */
    public static final int ID_72178 = 72178;
}
