/*
 * Exposes the middleware settings of the session as static getters, and each getter returns the
 * matching OPatchEnv value as stored. The two isUserSpecified tests differ from the plain getters:
 * they report whether a home was actually typed on the command line.
 */
package oracle.opatch;

import java.util.HashSet;

/**
 * The middleware (FMW) settings of the session, as given on the command line or found in the
 * environment: middleware and Oracle home, domain, targets, composite.
 */
public class OPatchFmwEnv
{
    /**
     * Null, empty and whitespace-only strings all count as not given. For example, "  " trims to
     * "" and yields false.
     */
    private static boolean given(String s)
    {
        return s != null && !s.trim().equals("");
    }

    public static String getMwHome()
    {
        return OPatchEnv.getMiddlewareHome();
    }

    public static String getUserSpecifiedMWH()
    {
        return OPatchEnv.getCmdMiddlewareHome();
    }

    /**
     * Tests the command-line value, not the middleware home that getMwHome returns.
     */
    public static boolean isUserSpecifiedMWH()
    {
        return given(OPatchEnv.getCmdMiddlewareHome());
    }

    public static String getOracleHome()
    {
        return OPatchEnv.getOracleHome();
    }

    public static String getUserSpecifiedOH()
    {
        return OPatchEnv.getCmdOracleHome();
    }

    public static boolean isUserSpecifiedOH()
    {
        return given(OPatchEnv.getCmdOracleHome());
    }

    public static String getWlHome()
    {
        return OPatchEnv.getWlsHome();
    }

    public static String getFmwDomainDir()
    {
        return OPatchEnv.getFMWDomainDir();
    }

    public static String getFmwDomainName()
    {
        return OPatchEnv.getFMWDomainName();
    }

    public static HashSet getFmwTargetList()
    {
        return OPatchEnv.getFMWTargetList();
    }

    public static String getCmdTargetType()
    {
        return OPatchEnv.getFMWCmdTargetType();
    }

    public static String getCmdCompositeName()
    {
        return OPatchEnv.getFMWCompositeName();
    }

    public static String getCmdCompositeRevision()
    {
        return OPatchEnv.getFMWCompositeRevision();
    }

    /**
     * Patch location of the session, taken from the general OPatchEnv patchloc rather than from a
     * setting specific to FMW.
     */
    public static String getFmwPatchLoc()
    {
        return OPatchEnv.getPatchloc();
    }

    public static String[] getPatchIDs()
    {
        return OPatchEnv.getUserSuppliedPatchIDs();
    }

    /** True unless the query is limited to what the user named. */
    public static boolean isAll()
    {
        return OPatchEnv.isQueryAll();
    }
}
