package oracle.sysman.oip.oipc.oipcr;

import oracle.sysman.oip.oipc.oipck.OipckKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipck.OipckNoReferenceSpecifiedException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownBuilderException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownKnowledgeSourceException;

/**
 * The engine that runs prerequisite rules; rules read their inputs from its knowledge sources
 * (for example "sessioncontext", "host"), or from reference knowledge sources built from a
 * reference file (for example "refhost").
 */
public interface OipcrIRulesEngine
{
    Object getKnowledgeSource(String name)
        throws OipckKnowledgeSourceException, OipckUnknownKnowledgeSourceException, OipckUnknownBuilderException;

    /**
     * Sources are built per reference file, so two files give two separate sources of the same
     * name.
     */
    Object getRefKnowledgeSource(String name, String refFile)
        throws OipckKnowledgeSourceException, OipckUnknownKnowledgeSourceException, OipckUnknownBuilderException,
               OipckNoReferenceSpecifiedException;
}
