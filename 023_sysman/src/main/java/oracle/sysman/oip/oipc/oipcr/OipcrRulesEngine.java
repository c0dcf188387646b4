/*
 * Finds prerequisite rules by reflection, runs them, and serves the knowledge sources they read.
 * executeRule resolves "class.method" to a static method that takes this engine and the reference
 * file. The rule then calls back into getKnowledgeSource or getRefKnowledgeSource, which cache
 * what they build for as long as the engine lives. A rule that cannot be found or run comes back
 * as a not executed result, not as an exception.
 */
package oracle.sysman.oip.oipc.oipcr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipch.OipchGenericRefHost;
import oracle.sysman.oip.oipc.oipch.OipchHost;
import oracle.sysman.oip.oipc.oipch.OipchRefHost;
import oracle.sysman.oip.oipc.oipck.OipckKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipck.OipckNoReferenceSpecifiedException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownKnowledgeSourceException;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

/**
 * Runs prerequisite rules on this host. A rule is a static method rule(OipcrIRulesEngine, String
 * refFile) returning an OipcrIResult, named "class.method". Knowledge sources: "host" (this host,
 * an OipchHost); reference knowledge sources, built once per reference file: "genrefhost" (an
 * OipchGenericRefHost) and "refhost" (an OipchRefHost).
 */
public class OipcrRulesEngine implements OipcrIRulesEngine
{
    private static final String RES = "oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes";

    /**
     * Built on the first request for "host", then reused.
     */
    private OipchHost host;
    private Map<String, Object> refSources = new HashMap<String, Object>();

    public Object getKnowledgeSource(String name)
        throws OipckKnowledgeSourceException, OipckUnknownKnowledgeSourceException
    {
        if (!"host".equals(name))
        {
            throw new OipckUnknownKnowledgeSourceException(OiixResourceBundle.getString(RES, "OUI-15050", new Object[] { name }));
        }
        if (host == null)
        {
            host = OipchHost.getLocalHost();
            if (host == null)
            {
                throw new OipckKnowledgeSourceException(OiixResourceBundle.getString(RES, "OUI-15051", new Object[] { name }));
            }
        }
        return host;
    }

    public Object getRefKnowledgeSource(String name, String refFile)
        throws OipckKnowledgeSourceException, OipckUnknownKnowledgeSourceException, OipckNoReferenceSpecifiedException
    {
        if (!"genrefhost".equals(name) && !"refhost".equals(name))
        {
            throw new OipckUnknownKnowledgeSourceException(OiixResourceBundle.getString(RES, "OUI-15050", new Object[] { name }));
        }
        if (refFile == null || refFile.length() == 0)
        {
            throw new OipckNoReferenceSpecifiedException(OiixResourceBundle.getString(RES, "OUI-15052", new Object[] { name }));
        }
        // Both parts form the key, so "refhost|ref.xml" and "genrefhost|ref.xml" each load and
        // parse the file separately.
        String key = name + "|" + refFile;
        Object source = refSources.get(key);
        if (source == null)
        {
            try
            {
                OipchGenericRefHost genRefHost = new OipchGenericRefHost();
                genRefHost.loadDocument(refFile);
                source = "refhost".equals(name) ? new OipchRefHost(genRefHost) : genRefHost;
            }
            catch (OixdInvalidDocumentException e)
            {
                throw new OipckKnowledgeSourceException(e.getMessage());
            }
            // Cached only after a successful load, so a document that failed to load is read again
            // on the next call.
            refSources.put(key, source);
        }
        return source;
    }

    /**
     * Runs the rule with the reference file (may be null). A rule that cannot be found, or that
     * throws, gives a not executed result.
     */
    public OipcrIResult executeRule(String rule, String refFile)
    {
        // Splits at the last dot: "a.b.C.check" gives class "a.b.C" and method "check". With no
        // dot, dot is -1, so the class name is empty and the lookup fails as not found.
        int dot = rule.lastIndexOf('.');
        try
        {
            Method method = Class.forName(rule.substring(0, Math.max(dot, 0)))
                .getMethod(rule.substring(dot + 1), OipcrIRulesEngine.class, String.class);
            // The null target needs a static method; the cast throws ClassCastException when the
            // rule returns another type.
            return (OipcrIResult) method.invoke(null, this, refFile);
        }
        catch (InvocationTargetException e)
        {
            // Caught ahead of its superclass ReflectiveOperationException. An Exception thrown by
            // the rule becomes the cause as is; anything else, such as an Error, is wrapped under
            // OUI-15054.
            Throwable cause = e.getCause();
            return OipcrResult.getNotExecutedResult((cause instanceof Exception) ? (Exception) cause
                : new OipcrExecuteRuleException("OUI-15054", OiixResourceBundle.getString(RES, "OUI-15054", new Object[] { rule, cause })));
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            // A class or method that is not found or not accessible, or a wrong return type, ends
            // here under OUI-15053.
            return OipcrResult.getNotExecutedResult(
                new OipcrExecuteRuleException("OUI-15053", OiixResourceBundle.getString(RES, "OUI-15053", new Object[] { rule })));
        }
    }
}
