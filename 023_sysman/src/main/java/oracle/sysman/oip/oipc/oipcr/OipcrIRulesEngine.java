package oracle.sysman.oip.oipc.oipcr;

import oracle.sysman.oip.oipc.oipck.OipckKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownBuilderException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownKnowledgeSourceException;

/**
 * The engine that runs prerequisite rules; rules read their inputs from its knowledge sources
 * (for example "sessioncontext").
 */
public interface OipcrIRulesEngine
{
    Object getKnowledgeSource(String name)
        throws OipckKnowledgeSourceException, OipckUnknownKnowledgeSourceException, OipckUnknownBuilderException;
}
