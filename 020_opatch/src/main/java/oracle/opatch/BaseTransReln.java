/*
 * Holds one relation between a translation patch and its base patch as six values set once in the
 * constructor. There is a getter for every value except the triplet ID, which shows only in
 * toString.
 */
package oracle.opatch;

import java.util.Date;

/**
 * Relation between an installed translation patch and its base patch ("n/a" when none is
 * installed).
 */
public class BaseTransReln
{
    private String basePatch;
    private String transPatch;
    private String transTripletID;
    private String language;
    private Date installedTime;
    private String upi;

    /**
     * No argument is checked; a null is stored and later prints as "null".
     */
    public BaseTransReln(String basePatch, String transPatch, String transTripletID,
                         String language, Date installedTime, String upi)
    {
        this.basePatch = basePatch;
        this.transPatch = transPatch;
        this.transTripletID = transTripletID;
        this.language = language;
        this.installedTime = installedTime;
        this.upi = upi;
    }

    public String getBasePatch()
    {
        return basePatch;
    }

    public String getTransPatch()
    {
        return transPatch;
    }

    public String getLanguage()
    {
        return language;
    }

    public Date getInstalledTime()
    {
        return installedTime;
    }

    public String getUPI()
    {
        return upi;
    }

    public String toString()
    {
        // Example: base "1", trans "2", triplet "t", language "fr" and upi "u" give trans=2 (t),
        // base=1, language=fr, UPI=u, installed= followed by the Date's toString.
        return "trans=" + transPatch + " (" + transTripletID + "), base=" + basePatch
            + ", language=" + language + ", UPI=" + upi + ", installed=" + installedTime;
    }
}
