/*
 * Identifies a patch to CAS by a single string key, and equality, hashing and toString all depend
 * on that key alone. The PatchObject constructor builds the key from patch fields plus the
 * invocation timestamp, while the string constructor takes a ready key and leaves every other
 * field null.
 */
package oracle.opatch.cas;

import java.io.Serializable;

import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;

/**
 * This class represents the information that is needed to
 * identify a patch for CAS.
 *
 */
public class OPatchPatchKey implements Serializable 
{
    private static final long serialVersionUID = 6757186319546386815L;
    private String key;
    private String id;
    private String upi;
    private String lang;
    private String postfix;
    private String invokeTimeStamp;
    /**
     * Joins id, language, UPI, timestamp and postfix with underscores; id "123", lang "en", upi
     * "456", timestamp "T" and postfix "apply" give "123_en_456_T_apply". A null part appears as
     * the text "null".
     */
    public OPatchPatchKey(PatchObject p, String postfix)
    {
        StringBuffer buff = new StringBuffer();
        id = p.getOriginalPatchID();
        upi = p.getPatchUniqID();
        lang = p.getPatchLanguage();
        invokeTimeStamp = OPatchEnv.getInvokeTimeStamp();
        this.postfix = postfix;
        buff.append(id);
        buff.append("_");
        buff.append(lang);
        buff.append("_");
        buff.append(upi);
        buff.append("_");
        buff.append(invokeTimeStamp);
        buff.append("_");
        buff.append(this.postfix);
        key = buff.toString();
    }

    /**
     * Keeps only the key, so getPatchId, getPatchUpi, getLang, getSessionName and
     * getInvokeTimeStamp return null.
     */
    public OPatchPatchKey(String key) {
        this.key = key;
    }

    public String getKey() 
    {
        return key;
    }
    
    public ICASFileServices.PatchKey getCASKey() {
        return new ICASFileServices.PatchKey(key);
    }

    public String getPatchId() {
        return id;
    }

    public String getPatchUpi() {
        return upi;
    }

    public String getLang() {
        return lang;
    }

    public String getSessionName() {
        return postfix;
    }

    public String getInvokeTimeStamp() {
        return invokeTimeStamp;
    }

    /**
     * Hashes the key alone to stay consistent with equals; a null key gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals an OPatchPatchKey even
        // with the same key.
        if (getClass() != obj.getClass())
            return false;
        OPatchPatchKey other = (OPatchPatchKey) obj;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return key;
    }

}
