/*
 * Adapts OPatch prerequisite checks to the rules engine. Each check first sets a system property
 * marking the call as coming from OUI and copies the inventory pointer into OPatchACL. Most checks
 * then store ORACLE_HOME there too, read their other inputs from session-context variables, call
 * the matching PrereqAPI method and turn the PrereqResult or ConflictOutput into an OipcrIResult.
 * Patch-based checks take their patches in a fixed order of precedence: a base directory whose
 * subdirectories are patches, then a list file, then a single patch location (expanded into its
 * subdirectories when it is composite), and for some checks a comma-separated list of installed
 * patch IDs. A composite found among several locations is replaced by its sorted sub-patch
 * directories through handleCompositeCases. Checks that run PrereqAPI once per patch fold the
 * results with mergeResultObjs. System properties and OPatchACL or OPatchEnv values written by one
 * check stay in place for later checks in the same JVM.
 */
package oracle.opatch.opatchprereq;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import oracle.opatch.OPatchACL;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiis.OiisVariableOwner;
import oracle.sysman.oii.oiix.OiixException;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipck.OipckKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownBuilderException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipcr.OipcrExecuteRuleException;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;
import oracle.sysman.oip.oipc.oipcr.OipcrIRulesEngine;
import oracle.sysman.oip.oipc.oipcr.OipcrResult;
import oracle.sysman.oip.oipc.oipcr.OipcrResultDetails;
import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import oracle.opatch.PatchObject;
import oracle.opatch.wrappers.WrapperFactory;
import java.io.IOException;
import java.util.StringTokenizer;
import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.OneOffEntry;
import oracle.opatch.CompositePatchObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;
import oracle.sysman.oii.oiix.OiixPlatform;
import java.io.FileNotFoundException;

/**
 * Prerequisite checks exposed to the OUI rules engine. Each public check reads ORACLE_HOME from
 * the engine's session context, primes OPatchACL and system properties, runs the matching
 * PrereqAPI check and converts the PrereqResult into an OipcrIResult.
 *
 * Entry points for rules-engine prerequisite checks. Each method takes the engine and a reference
 * file, reads the patch context from the "sessioncontext" knowledge source, and returns an
 * OipcrIResult. Knowledge source failures are reported as a not-executed result rather than
 * thrown; a missing session variable still escapes as an unchecked exception.
 *
 * Static entry points for prerequisite rules run by the rules engine. Each reads its inputs from
 * the "sessioncontext" knowledge source and turns a PrereqResult into an OipcrIResult. When there
 * is no engine or the knowledge source lookup fails, it reports a not-executed result instead of
 * throwing.
 *
 * Rule-engine entry points for patch apply and rollback prerequisite checks. Each reads its inputs
 * from the engine's "sessioncontext" knowledge source and turns a failed knowledge source lookup
 * into a not-executed result rather than throwing.
 */
public class OPatchChecks
{
    private static boolean isDebug = false;

    /**
     * Returns the static isDebug flag, which is shared by every caller in the JVM.
     */
    public static boolean inDebugMode()
    {
        return isDebug;
    }



    // Instances are only created inside this class, as access tokens for OPatchACL
    private OPatchChecks()
    {

    }

    // private static helper functions
    private static PrereqResult mergeResultObjs(PrereqResult res1, PrereqResult res2)
    {
        // Builds a new result from two inputs and leaves both inputs unchanged in status. When
        // both passed, the merge passes and holds res1's details followed by res2's. Otherwise the
        // first non-passing argument (res1 is tested first) supplies the status and leads the
        // details, and the other argument's details are appended. Example: res1 PASSED [a] with
        // res2 FAILED [b] gives FAILED [b, a]; res1 NOT_EXECUTED [x] with res2 FAILED [y] gives
        // NOT_EXECUTED [x, y]. Callers therefore choose which failure wins by the order in which
        // they pass arguments.
        PrereqResult tmp = new PrereqResult();

        if ((res1.getResult() == PrereqResult.ExecuteStatus.PASSED) && (res2.getResult() == PrereqResult.ExecuteStatus.PASSED))
        {
            // both are passed
            tmp.setResult(PrereqResult.ExecuteStatus.PASSED);
            // Details are added one at a time, so the merged list keeps argument order: every
            // entry of res1 comes before every entry of res2.
            Vector res1Details = res1.getResultDetails();
            for (int i = 0; i < res1Details.size(); i++)
            {
                tmp.addDetail(res1Details.elementAt(i));
            }
            // res2's entries are appended only after all of res1's, even when both lists are long;
            // nothing is deduplicated, so a detail present in both inputs appears twice.
            Vector res2Details = res2.getResultDetails();
            for (int i = 0; i < res2Details.size(); i++)
            {
                tmp.addDetail(res2Details.elementAt(i));
            }
        }
        else
        {
            // at least one was not successful
            if (res1.getResult() != PrereqResult.ExecuteStatus.PASSED)
            {
                // res1 is tested first, so when both inputs failed, res1's status is the one kept
                // and res2's status is lost; only res2's details survive.
                tmp.setResult(res1.getResult());
                // The merged detail list starts from the failing result's own vector, and the
                // other result's entries are added after it by the loop below.
                tmp.setResultDetails(res1.getResultDetails());
                Vector res2Details = res2.getResultDetails();
                for (int i = 0; i < res2Details.size(); i++)
                {
                    tmp.addDetail(res2Details.elementAt(i));
                }
            }
            else
            {
                // Reached only when res1 passed and res2 did not, so res2's status and details
                // lead and res1's passing details trail behind.
                tmp.setResult(res2.getResult());
                tmp.setResultDetails(res2.getResultDetails());
                Vector res1Details = res1.getResultDetails();
                for (int i = 0; i < res1Details.size(); i++)
                {
                    tmp.addDetail(res1Details.elementAt(i));
                }
            }
        }
        return tmp;
    } // mergeResultObjs

    /**
     * Maps a PrereqResult onto the engine's result types. PASSED becomes the shared PASSED_RESULT
     * constant, and FAILED becomes a result carrying the whole detail vector. Any other status
     * becomes a not-executed result whose exception is built from the details. The argument is
     * dereferenced at once, so a null resObj raises NullPointerException in the caller's try
     * block.
     */
    private static OipcrIResult parsePrereqResult(PrereqResult resObj)
    {
        OipcrIResult oResult = null;
        OipcrIResult oRes = null;

        // Holds at most one OipcrResultDetails, added only in the FAILED branch; the other
        // branches return without using it.
        List oResDetails  = new ArrayList();
        if( resObj.getResult() == PrereqResult.ExecuteStatus.PASSED )
        {
            // The shared constant carries no details, so anything collected on a passing result,
            // including details merged from several patches or skipped-patch notes, is not passed
            // on to the engine.
            oResult =  OipcrResult.PASSED_RESULT;
        }
        else if( resObj.getResult() == PrereqResult.ExecuteStatus.FAILED )
        {
            oRes = OipcrResult.FAILED_RESULT;
            Vector details = resObj.getResultDetails();
            // All details go into one OipcrResultDetails tied to FAILED_RESULT, so the engine sees
            // a single detail block even when several patches failed; the middle argument is left
            // null.
            oResDetails.add( new OipcrResultDetails( details, null, oRes ) );
            oResult = new OipcrResult( oResDetails );
        }
        else
        {
            Vector details = resObj.getResultDetails();
            if (details != null && details.size() > 0)
            {
                boolean hasCause = false;
                // Scans from the front, so the first Throwable in the vector becomes the cause and
                // any later Throwable is ignored; the loop stops at that entry.
                for( int i = 0; i < details.size(); ++i )
                {
                    Object obj = details.elementAt(i);
                    if( obj instanceof Throwable )
                    {
                        Throwable cause = (Throwable)obj;
                        // The Throwable is wrapped in an OiixException because
                        // getNotExecutedResult is given an OiixException everywhere in this class.
                        OiixException oe = new OiixException(cause);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        hasCause = true;
                        cause.printStackTrace();
                        break;
                    }
                }
                if( !hasCause )
                {
                    // No Throwable was found, so the last detail is used as the message. It is
                    // cast to String, so a non-String last entry raises ClassCastException instead
                    // of producing a result.
                    OiixException oe = new OiixException((String) details.lastElement());
                    oResult = OipcrResult.getNotExecutedResult(oe);

                }
            }
            else
            {
                // Neither passed nor failed and no details at all, so the generic not-executed
                // constant is returned without any cause attached.
                oResult = OipcrResult.NOT_EXECUTED_RESULT;
            }
        }
        return oResult;
    } // parsePrereqResult()

    /**
     * Same status mapping as parsePrereqResult, applied to a ConflictOutput. The only difference
     * is the FAILED branch, which reports the conflict object's string form as its single detail
     * instead of the stored detail vector.
     */
    private static OipcrIResult parseConflictOutput(ConflictOutput conflictObj)
    {
        OipcrIResult oResult = null;
        OipcrIResult oRes = null;

        List oResDetails  = new ArrayList();
        if( conflictObj.getResult() == PrereqResult.ExecuteStatus.PASSED )
        {
            oResult =  OipcrResult.PASSED_RESULT;
        }
        else if( conflictObj.getResult() == PrereqResult.ExecuteStatus.FAILED )
        {
            oRes = OipcrResult.FAILED_RESULT;
            // A fresh vector is used so the failed result shows exactly one text block, whatever
            // the conflict object holds in its own detail list.
            Vector details = new Vector();
            details.add( conflictObj.toString() );
            oResDetails.add( new OipcrResultDetails( details, null, oRes ) );
            oResult = new OipcrResult( oResDetails );
        }
        else
        {
            // Outcomes other than passed or failed still come from the stored detail vector, so a
            // Throwable saved there becomes the reported cause, exactly as in parsePrereqResult.
            Vector details = conflictObj.getResultDetails();
            if (details != null && details.size() > 0)
            {
                boolean hasCause = false;
                for( int i = 0; i < details.size(); ++i )
                {
                    Object obj = details.elementAt(i);
                    if( obj instanceof Throwable )
                    {
                        Throwable cause = (Throwable)obj;
                        OiixException oe = new OiixException(cause);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        hasCause = true;
                        cause.printStackTrace();
                        break;
                    }
                }
                if( !hasCause )
                {
                    // As in parsePrereqResult, a last entry that is not a String makes this cast
                    // throw ClassCastException.
                    OiixException oe = new OiixException((String) details.lastElement());
                    oResult = OipcrResult.getNotExecutedResult(oe);

                }
            }
            else
            {
                // A conflict result that neither passed nor failed and has no details maps to the
                // bare not-executed constant.
                oResult = OipcrResult.NOT_EXECUTED_RESULT;
            }
        }
        return oResult;
    } // parseConflictOutput()

    /**
     * Copies the oracle.installer.invPtrLoc system property into OPatchACL: it first marks that a
     * pointer location was given, then stores the location itself. Both calls pass a new
     * OPatchChecks as the access token. A null or empty property leaves OPatchACL untouched, and
     * any exception from either call is dropped, so a failure on the second call leaves the flag
     * set without a location.
     */
    private static void getAndSetInvPtrLoc()
    {
        String oraInstLoc = System.getProperty("oracle.installer.invPtrLoc");
        // The empty-string test means a property set to "" counts the same as an unset one, and
        // nothing is written to OPatchACL.
        if( oraInstLoc != null && !oraInstLoc.equals("") )
        {
            try
            {
                // The flag is set before the location, so the two calls must keep this order for
                // the location to be stored with the flag already on.
                OPatchACL.setInvPtrLocSpecified( new OPatchChecks() );
                OPatchACL.setInvPtrLoc( new OPatchChecks(), oraInstLoc );

            }
            catch( Exception e )
            {
                // ignore as this is called from OUI
            }
        }
    }

    /**
     * Stores the home path in OPatchACL so later OPatch calls in the same process see it. Null or
     * empty paths are skipped and an IllegalAccessException is dropped; in both cases OPatchACL
     * keeps whatever home it already held.
     */
    private static void setOracleHome( String oracleHomePath )
    {
        // An empty path is skipped here rather than stored, so a home set by an earlier check is
        // not cleared by a session whose ORACLE_HOME is empty.
        if( oracleHomePath != null && !oracleHomePath.equals("") )
        {
            try
            {
                // A new OPatchChecks instance serves as the caller token that OPatchACL receives
                // with each update.
                OPatchACL.setOracleHome( new OPatchChecks(), oracleHomePath );
            }
            catch( IllegalAccessException e )
            {
                // ignore as this is called from OUI
            }
        }

    }

    // Public static functions for use by OUI Rule Engine
    public static OipcrIResult checkCentralInventoryForOH(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        // Starts as the bare not-executed constant; every normal path below replaces it, while an
        // unchecked exception escapes the method instead of reaching a catch.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        // Set before anything else so OPatch code called further down can tell the run comes from
        // a rules file; nothing in this class clears the property again.
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        // Runs before the engine null test, so the inventory pointer reaches OPatchACL even when
        // the method ends up returning the OUI-15042 not-executed result.
        getAndSetInvPtrLoc();
        if( oRulesEngine != null )
        {
            try
            {
                // The knowledge source is cast to OiisVariableOwner; a source of any other type
                // raises ClassCastException, which none of the catches below handle.
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                // The variable value is cast straight to String, so ORACLE_HOME must be held as a
                // string variable in the session context.
                String oracleHomePath = (String)oVar.getValue();

                // Setting OPatchACL to make direct calls to OPatch
                setOracleHome(oracleHomePath);
                // The home path is passed explicitly as well as stored through OPatchACL, so the
                // check receives it even when setOracleHome skipped the store.
                PrereqResult resObj = PrereqAPI.checkCentralInventoryForOH(oracleHomePath);
                oResult = parsePrereqResult( resObj );

            }
            catch (OipckKnowledgeSourceException e )
            {
                // Each knowledge-source failure becomes a not-executed result carrying that
                // exception, so the rule is reported as not run rather than as failed.
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

        }
        else
        {
            // Without an engine there is no session context to read, so the result carries the
            // rules engine's own OUI-15042 message from its resource bundle.
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkCentralInventoryForOH(..)

    /**
     * Same flow as checkCentralInventoryForOH, differing only in the PrereqAPI method called;
     * refFile is not read.
     */
    public static OipcrIResult checkCentralInventoryForRWSession(
        OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        // Every check sets this property again, so the order in which the engine runs checks does
        // not matter for it.
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        getAndSetInvPtrLoc();
        if( oRulesEngine != null )
        {
            try
            {
                // Only ORACLE_HOME is read from the session context; no patch variables are needed
                // for this check.
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();

                // Setting OPatchACL to make direct calls to OPatch
                setOracleHome(oracleHomePath);
                // The returned status alone decides the rule's outcome once parsePrereqResult maps
                // it; details survive only for non-passing results.
                PrereqResult resObj = PrereqAPI.checkCentralInventoryForRWSession(oracleHomePath);

                oResult = parsePrereqResult( resObj );

            }
            catch (OipckKnowledgeSourceException e )
            {
                // The three catches are kept separate but all produce the same not-executed result
                // holding the caught exception.
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

        }
        else
        {
            // Same OUI-15042 result as every other check when no engine is supplied.
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkCentralInventoryForRWSession(..)

    /**
     * Runs PrereqAPI.checkIfOHLockedForPatching for the session's ORACLE_HOME; the home path is
     * the only input read from the session, and refFile is not used.
     */
    public static OipcrIResult checkIfOHLockedForPatching(
        OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        // Called before the engine test, like every check in this class, so the pointer is pushed
        // even if the engine is missing.
        getAndSetInvPtrLoc();
        if( oRulesEngine != null )
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                // The value is used as given; neither a null nor an empty home is rejected here,
                // and setOracleHome merely skips storing such a value.
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();

                // Setting OPatchACL to make direct calls to OPatch
                setOracleHome(oracleHomePath);
                // The home path is passed in directly; the lock state itself is decided entirely
                // inside PrereqAPI.
                PrereqResult resObj = PrereqAPI.checkIfOHLockedForPatching(oracleHomePath);

                oResult = parsePrereqResult( resObj );

            }
            catch (OipckKnowledgeSourceException e )
            {
                // A knowledge-source failure stops the check before PrereqAPI is called, so no
                // lock test is made in that case.
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkIfOHLockedForPatching(..)

    /**
     * Like the other home-only checks, but before calling PrereqAPI it publishes an optional
     * custom JDK directory through the OPatch.JDK_HOME system property.
     */
    public static OipcrIResult checkJDK(OipcrIRulesEngine oRulesEngine, String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        // The OUI marker and inventory pointer are set first, as in every check, before the
        // session variables are read.
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        getAndSetInvPtrLoc();
        if( oRulesEngine != null )
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();

                // Stores the home before the custom JDK variable is read, so the home is in
                // OPatchACL even if that optional read fails.
                setOracleHome(oracleHomePath);

                // Use the custom JDK location if one is given; clear it if the variable can't be read
                try
                {
                    // Any exception while reading this optional variable, including the case where
                    // it does not exist, is caught below and handled as a request to clear the
                    // custom JDK.
                    OiisVariable customJDK =
                            (OiisVariable) oContext.getVariable("OPATCH_CUSTOM_JAVA_DIR_LOCATION");
                    String customJDKStr = (String) customJDK.getValue();

                    // A null or empty value leaves OPatch.JDK_HOME as it was, so a directory
                    // published by an earlier call in the same JVM stays in effect.
                    if ( (customJDKStr != null)  &&  (!customJDKStr.equals("")) )
                    {
                        System.setProperty("OPatch.JDK_HOME", customJDKStr);
                    }
                }
                catch (Exception e)
                {
                    // Unlike the empty-value case above, a failed read clears the property,
                    // dropping any directory left by a previous call.
                    System.setProperty("OPatch.JDK_HOME", "");
                }


                // The check runs after the property is set or cleared, so whatever OPatch.JDK_HOME
                // now holds is what the JDK check sees through the system properties.
                PrereqResult resObj = PrereqAPI.checkJDK(oracleHomePath);

                oResult = parsePrereqResult( resObj );

            }
            catch (OipckKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkJDK(..)

    /**
     * Runs PrereqAPI.checkOracleHome for the session's ORACLE_HOME; no other session variable is
     * read and refFile is ignored.
     */
    public static OipcrIResult checkOracleHome(OipcrIRulesEngine oRulesEngine, String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        getAndSetInvPtrLoc();
        if( oRulesEngine != null )
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                // The home is taken exactly as stored in the session, with no trimming or
                // normalisation before it is checked.
                String oracleHomePath = (String)oVar.getValue();

                setOracleHome(oracleHomePath);

                // The same path just stored in OPatchACL is what gets validated, so both views of
                // the home agree.
                PrereqResult resObj =PrereqAPI.checkOracleHome(oracleHomePath);

                oResult = parsePrereqResult( resObj );

            }
            catch (OipckKnowledgeSourceException e )
            {
                // Returned as not executed rather than failed, so a broken session context cannot
                // fail the home check itself.
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkOracleHome(..)

    /**
     * Publishes the OUI location through two system properties before checking it. It uses the
     * custom OPATCH_CUSTOM_OUI_LOCATION when that is set, or ORACLE_HOME plus "oui" when the
     * variable cannot be read.
     */
    public static OipcrIResult checkOUILocation(OipcrIRulesEngine oRulesEngine, String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        getAndSetInvPtrLoc();
        if( oRulesEngine != null )
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();

                setOracleHome(oracleHomePath);

                // The inner try isolates the optional variable, so a missing
                // OPATCH_CUSTOM_OUI_LOCATION never turns into a knowledge-source failure for the
                // whole rule.
                try
                {
                    OiisVariable customOUI = (OiisVariable) oContext.getVariable("OPATCH_CUSTOM_OUI_LOCATION");
                    String customOUIStr = (String) customOUI.getValue();

                    // A null or empty custom value sets neither property, so values left by an
                    // earlier call in the same JVM remain in force.
                    if ((customOUIStr!= null) && (!customOUIStr.equals("")))
                    {
                        System.setProperty("oracle.installer.oui_loc",customOUIStr);
                        // Both properties are always given the same value, since either name may
                        // be read further down.
                        System.setProperty("OPatch.OUI_LOCATION",customOUIStr);
                    }
                }
                catch (Exception e)
                {
                    // Fallback path: for a home of /u01/app/oh with a '/' separator both
                    // properties become /u01/app/oh/oui.
                    System.setProperty("oracle.installer.oui_loc",oracleHomePath+File.separator+"oui");
                    System.setProperty("OPatch.OUI_LOCATION",oracleHomePath+File.separator+"oui");
                }

                // Called after the properties are written, so the OUI location being checked is
                // the one just published.
                PrereqResult resObj = PrereqAPI.checkOUILocation(oracleHomePath);

                oResult = parsePrereqResult( resObj );

            }
            catch (OipckKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkOUILocation(..)

    /**
     * Runs PrereqAPI.checkOUIVersionCompatible for ORACLE_HOME. Unlike checkOUILocation it does
     * not set the OUI location properties itself, so any values already in the JVM are left as
     * they are.
     */
    public static OipcrIResult checkOUIVersionCompatible(
        OipcrIRulesEngine oRulesEngine,
        String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        getAndSetInvPtrLoc();
        if( oRulesEngine != null )
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                // Only ORACLE_HOME is needed; the custom OUI location variable is not consulted by
                // this check.
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();


                // Setting OPatchACL to make direct calls to OPatch
                setOracleHome(oracleHomePath);
                // The compatibility decision is made inside PrereqAPI from the home path alone.
                PrereqResult resObj =
                    PrereqAPI.checkOUIVersionCompatible(oracleHomePath);

                oResult = parsePrereqResult( resObj );

            }
            catch (OipckKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkOUIVersionCompatible(..)

    /**
     * Runs PrereqAPI.checkUserAdminPrivilege for ORACLE_HOME, with the same input handling as the
     * other checks that need only the home.
     */
    public static OipcrIResult checkUserAdminPrivilege(OipcrIRulesEngine oRulesEngine, String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        getAndSetInvPtrLoc();
        if(oRulesEngine != null )
        {
            try  {
                // The session context is fetched from the engine on each call; nothing is cached
                // between checks.
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();
                setOracleHome(oracleHomePath);

                // The home path is passed directly, in addition to being stored in OPatchACL just
                // above.
                PrereqResult resObj = PrereqAPI.checkUserAdminPrivilege(oracleHomePath);

                oResult = parsePrereqResult( resObj );
            }
            catch (OipckKnowledgeSourceException e)  {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)  {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)  {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

		} else  {
			// Same OUI-15042 not-executed result used by every check when the engine is null.
			oResult = OipcrResult.getNotExecutedResult(
                new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
		}

        return oResult;
    } // checkUserAdminPrivilege

    /**
     * Passes the shared PrereqResource.reqdLibs array to PrereqAPI along with ORACLE_HOME, after
     * setting the OUI location properties the same way checkOUILocation does.
     */
    public static OipcrIResult checkRequiredLibs(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        getAndSetInvPtrLoc();
        if( oRulesEngine != null )
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();

                setOracleHome(oracleHomePath);

                String [] requiredLibs;
                // The static array reference itself is passed on, not a copy, so a change made to
                // it anywhere affects every later call of this check.
                requiredLibs = PrereqResource.reqdLibs;

                // Sets the OUI location before the library check, so the check runs with the
                // custom location or the home's oui directory.
                try
                {
                    OiisVariable customOUI = (OiisVariable) oContext.getVariable("OPATCH_CUSTOM_OUI_LOCATION");
                    String customOUIStr = (String) customOUI.getValue();

                    if ((customOUIStr!= null) && (!customOUIStr.equals("")))
                    {
                        System.setProperty("oracle.installer.oui_loc",customOUIStr);
                        System.setProperty("OPatch.OUI_LOCATION",customOUIStr);
                    }
                }
                catch (Exception e)
                {
                    // Same ORACLE_HOME plus "oui" fallback as checkOUILocation, applied only when
                    // the custom variable cannot be read.
                    System.setProperty("oracle.installer.oui_loc",oracleHomePath+File.separator+"oui");
                    System.setProperty("OPatch.OUI_LOCATION",oracleHomePath+File.separator+"oui");
                }



                // Both the home and the library list are passed explicitly; the OUI location
                // reaches the check only through the properties set above.
                PrereqResult resObj = PrereqAPI.checkRequiredLibs(oracleHomePath, requiredLibs);

                oResult = parsePrereqResult( resObj );

            }
            catch (OipckKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e )
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }

        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkRequiredLibs(..)


    // Accepts only directories when listing a patch base directory.
    // an inner static class accepting only directories in a directory listing
    // Accepts only directory entries.
    /* Used to filter out files that are not directories from a patchbase location */
    /**
     * Directory filter shared by the checks that list patch directories: it accepts only
     * directories. The name variable is read but does not affect the decision.
     *
     * Directory filter used when expanding a patch base directory or composite patch: only
     * directories are kept, so plain files are never treated as patch locations.
     *
     * Accepts only directories, so plain files inside a patch area are never treated as patches.
     */
    static class filterFiles
        implements DirectoryStream.Filter<Path>
    {
        /**
         * Files.newDirectoryStream calls accept for each entry; returning false removes the entry
         * from iteration without raising an error.
         */
        @Override
        public boolean accept(Path file1)
        {
            // The file name is computed but not used; the decision rests only on whether the entry
            // is a directory.
            // Computing it still throws NullPointerException for an
            // entry with no file name.
        	String tmpStr=file1.getFileName().toString();

            if(Files.isDirectory(file1))
		return true;
            else
		return false;
        }
    }

    /**
     * Runs the minimum OPatch version check once per patch and folds the results. Inputs are
     * chosen in a fixed order: OPATCH_PATCH_BASE_DIR if non-empty, else OPATCH_PATCH_BASE_FILE if
     * non-empty, else OPATCH_PATCH_LOCATION. All four session variables are read up front,
     * whichever mode is then used.
     */
    public static OipcrIResult checkOPatchMinVersionRequirement(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // Marked as an OUI call before any patch is opened, so PatchObject and PrereqAPI code run
        // in that mode.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        getAndSetInvPtrLoc();

        // With no engine, the three patch-input modes are never looked at and the OUI-15042 result
        // is returned.
        if(oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                // getVariable is typed here, so only the value needs a String cast.
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // Base-directory mode: every subdirectory of OPATCH_PATCH_BASE_DIR is a candidate
                // patch, and this mode takes precedence over the other two.
                if(patchBaseDir != null && (!patchBaseDir.equals(""))) {
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // filterFiles keeps only directories, so plain files lying in the base
                        // directory are not treated as patches.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs=null;

                        // Paths are collected as strings because the per-patch steps below take
                        // string locations.
                        java.util.List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs); 

                        // Sorting is lexicographic on full path strings, so /base/10 sorts before
                        // /base/9; this fixes both the order of checks and the order of merged
                        // details.
                        Arrays.sort(patchLocs);

                        // A composite among the subdirectories is replaced by its own sorted
                        // sub-patch directories, appended after the remaining locations.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        // Accumulator that stays null until the first patch is checked. With no
                        // subdirectories it stays null, parsePrereqResult(null) throws
                        // NullPointerException, and the catch below reports that as not executed.
                        PrereqResult res2=null;

                        for(int i=0;i<patchLocs.length;i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            // Each patch is checked alone through a one-element array, so
                            // combining results happens here rather than inside PrereqAPI.
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            // One PrereqAPI call per patch, each against the same home.
                            PrereqResult resObj = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            // The accumulator goes first, so the earliest non-passing patch in
                            // sorted order sets the status and its details come before later ones.
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                
                        // Only the folded result is mapped; passing details from individual
                        // patches are lost if the overall result passes.
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        // Any failure while listing, loading or checking, including a PatchObject
                        // that cannot be built, makes the whole rule not executed rather than
                        // failed.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if(patchList != null && (!patchList.equals(""))) {
                    try {
                    	String[] patchLocs = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        // The list file is decoded as UTF-8, so locations with non-ASCII
                        // characters must be stored in that encoding.
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // Each line is either kept as a patch location or, if it names a plain
                        // directory, expanded into its subdirectories; lines matching neither are
                        // dropped.
                        patchLocs = parseBaseFile(br);

                        // patchBaseDir is null or empty in this branch, since the base-directory
                        // branch was not taken; it is still passed as handleCompositeCases' base
                        // directory argument.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;
                        // Locations from the list file are not sorted here, so they are checked in
                        // file order, followed by any composite sub-patches.
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                        // As in the base-directory branch, an empty list leaves the accumulator
                        // null and ends in the not-executed result.
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else
                {
                    // Single-location mode, taken when neither a base directory nor a list file is
                    // given.
                    PrereqResult res2=null;
                    String []patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // A composite location is expanded into its sorted subdirectories, each
                    // checked as its own patch; handleCompositeCases is not needed because the
                    // location itself is the composite.
                    if(PQSession.isComposite(patchLocation)) {
                        try {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                            java.util.List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            // patchLocs is replaced here, so the one-element array built above is
                            // used only for the non-composite branch.
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs); 

                            Arrays.sort(patchLocs);

                            // Folds the sub-patch results in the same accumulator-first order as
                            // the other two modes.
                            for(int i=0;i<patchLocs.length;i++)
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                PatchObject []pArr = new PatchObject[1];
                                pArr[0] = pObj;
                                PrereqResult resObj = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, pArr);
                                if(res2 == null) {
                                    res2 = resObj;
                                } else {
                                res2 = mergeResultObjs(res2, resObj);
                                }

                            }
                            oResult = parsePrereqResult(res2);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else { 
                    	try {
                    		PatchObject []pObj = new PatchObject[1];
                    		// A non-composite location is checked directly as one patch, with no
                    		// folding.
                    		pObj[0] = PatchObject.getInstance(patchLocs[0]);
                            // A single result needs no merge and goes straight to
                            // parsePrereqResult.
                            PrereqResult resObj = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, pObj);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            // Loading errors for the single patch are reported as not executed,
                            // like in the other modes.
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                   }
                } 
            } catch (OipckKnowledgeSourceException e) {
                // Only reached for knowledge-source failures; errors from patch handling were
                // already caught inside each mode.
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else { 
            // With no engine, the version check is not run at all.
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }

        return oResult;    
    }

    /**
     * Same input resolution and per-patch folding as checkOPatchMinVersionRequirement, calling
     * PrereqAPI.checkPatchsetUpdateComponents for each patch.
     */
    public static OipcrIResult checkPatchsetUpdateComponents(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        getAndSetInvPtrLoc();

        if(oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                setOracleHome(oracleHomePath);

                // All three location variables are read before any is used, so the precedence
                // order is decided only by the tests below.
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // Base-directory mode wins whenever OPATCH_PATCH_BASE_DIR is non-empty, even if a
                // list file or single location is also set.
                if(patchBaseDir != null && (!patchBaseDir.equals(""))) {
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs=null;

                        java.util.List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs); 

                        Arrays.sort(patchLocs);

                        // Composite expansion runs after sorting; the expanded sub-patches are
                        // appended in their own sorted order.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;

                        for(int i=0;i<patchLocs.length;i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            // Each patch is checked on its own against the same home; the results
                            // are combined below.
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            // Accumulator first: the first patch in processing order that does not
                            // pass decides the outcome.
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                
                        // An empty base directory leaves res2 null and the resulting
                        // NullPointerException is caught below as not executed.
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if(patchList != null && (!patchList.equals(""))) {
                	try {
                    	
                    	String[] patchLocs = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // parseBaseFile both reads the file and expands plain directories named in
                        // it into their subdirectories.
                        patchLocs = parseBaseFile(br);

                        // handleCompositeCases then expands at most one composite among the listed
                        // locations.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                        // The folded result is reported once for all listed patches.
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else {
                    PrereqResult res2=null;

                    String []patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // Single-location mode: a composite location is expanded into its
                    // subdirectories, each checked as its own patch.
                    if(PQSession.isComposite(patchLocation)) {
                        try {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);;
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
    
                            java.util.List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            // The subdirectory list replaces the one-element array built just
                            // above.
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs); 

                            Arrays.sort(patchLocs);

                            for(int i=0;i<patchLocs.length;i++)
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                PatchObject []pArr = new PatchObject[1];
                                pArr[0] = pObj;
                                PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pArr);
                                if(res2 == null) {
                                    res2 = resObj;
                                } else {
                                // Same accumulator-first merge as the list modes.
                                res2 = mergeResultObjs(res2, resObj);
                                }

                            }
                            // Reported once for all sub-patches of the composite.
                            oResult = parsePrereqResult(res2);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else { 
                    	try {
                    		PatchObject []pObj = new PatchObject[1];
                    		// A non-composite location is loaded and checked once.
                    		pObj[0] = PatchObject.getInstance(patchLocs[0]);
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pObj);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                   }

                } 
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }

        return oResult;
    }

    /**
     * Same input resolution and per-patch folding as checkOPatchMinVersionRequirement, calling
     * PrereqAPI.checkPatchsetUpdateCompatible for each patch.
     */
    public static OipcrIResult checkPatchsetUpdateCompatible(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        getAndSetInvPtrLoc();

        if(oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                setOracleHome(oracleHomePath);

                // The single location is read even when a base directory or list file will be used
                // instead.
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // Base-directory mode, chosen before the list file and single location.
                if(patchBaseDir != null && (!patchBaseDir.equals(""))) {
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs=null;

                        java.util.List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs); 

                        Arrays.sort(patchLocs);

                        // Expands a composite among the subdirectories into its sorted sub-patches
                        // before the patch objects are built.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;

                        for(int i=0;i<patchLocs.length;i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            // The compatibility check gets one patch at a time, so compatibility
                            // between two patches in the same set is not tested by this loop.
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            // Accumulator first, so the earliest non-passing patch's status is
                            // kept.
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if(patchList != null && (!patchList.equals(""))) {
                	try {
                    	String[] patchLocs = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // Lines naming neither a patch nor a composite but naming a directory
                        // contribute that directory's subdirectories.
                        patchLocs = parseBaseFile(br);

                        // The base directory argument is empty here because this branch runs only
                        // when no base directory was given.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                        // Reports the folded result for all listed patches.
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else {
                    PrereqResult res2=null;

                    String []patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // A composite single location is expanded into its subdirectories; a plain one
                    // is checked alone below.
                    if(PQSession.isComposite(patchLocation)) {
                        try {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);;
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
    
                            java.util.List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs); 

                            Arrays.sort(patchLocs);

                            for(int i=0;i<patchLocs.length;i++)
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                PatchObject []pArr = new PatchObject[1];
                                pArr[0] = pObj;
                                // Each sub-patch of the composite is checked separately against
                                // the home.
                                PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pArr);
                                if(res2 == null) {
                                    res2 = resObj;
                                } else {
                                // Folding order matches the other modes: accumulator first.
                                res2 = mergeResultObjs(res2, resObj);
                                }

                            }
                            oResult = parsePrereqResult(res2);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else { 
                    	try {
                    		PatchObject []pObj = new PatchObject[1];
                    		pObj[0] = PatchObject.getInstance(patchLocs[0]);
                            // Single, non-composite patch: its own result is reported with no
                            // merge.
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pObj);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                   }

                } 
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }

        return oResult;
    }

    /*
     * Called from OUI.
     * Packs the input for checking components into PrereqResult object and prepares the OIPCR result for OUI.
     */
    public static OipcrIResult checkComponents(OipcrIRulesEngine oRulesEngine,
                                               String refFile)
    {

        // Folds PrereqAPI.checkComponents over each resolved patch. The composite listing in
        // single-location mode sits outside the inner try, so an IOException there reaches the
        // outer catch and the method returns this initial constant without a cause.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // Mark that the call is being made from OUI context.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI","true");

        // Invoking this for setting the oraInventory pointer file location
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            // One outer try covers reading the session context and all three input modes; each
            // mode also has its own inner try.
            try {
                // Creates an entry point into the knowledge sources.
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                // Get the OracleHome path
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);

                // Get the Patch Location
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // Get the Patch Base Directory
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                // Get the Patch List File
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // handle different selections based on input provided from OUI
                if ((patchBaseDir != null) && !(patchBaseDir.equals(""))) {
                    // case where OPATCH_PATCH_BASE_DIR is provided meaning multiple patches are provided in a directory

                    try {
                        // The base directory string is turned into a Path through the NIO wrapper
                        // rather than directly through Paths.
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        String patchLocs[] = null;

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // Composite expansion appends sub-patches after the standalone patches, so
                        // they are checked last.
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                        for (int i =0; i < patchLocs.length; i++) {
                            // patchLocs holds plain directories at this point, in sorted order
                            // followed by any composite sub-patches.
                            String patchLoc = patchLocs[i];
                            // A location that cannot be loaded as a patch throws, and the catch
                            // below turns that into a not-executed result for the whole rule.
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            // The check takes an array, but each call is given exactly one patch.
                            PatchObject pArr[] = new PatchObject[1];
                            pArr[0] = pObj;

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkComponents(oracleHomePath,pArr);
                            // merge result objs
                            if (res2 == null) 
                                res2 = resObj;
                            else
                                res2 = mergeResultObjs(res2,resObj);
                        }

                        /* prepare the result object ready for OUI */
                        // handle the results and prepare OPCR
                        oResult = parsePrereqResult(res2);

                    } catch (Exception e) {
                        // Any exception from listing, expansion, loading or checking ends here and
                        // is wrapped as the not-executed cause.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }

                } else if ((patchList != null) && !(patchList.equals("") )){
                    // case where OPATCH_PATCH_BASE_FILE is provided meaning multiple patch locations are listed in a file

                    try {
                        // Declared here because the list-file mode builds its own location array
                        // independently of the other modes.
                        String patchLocs[] = null;

                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // Reads all lines of the list file before any patch is loaded.
                        patchLocs = parseBaseFile(br);
                        // At most one composite in the file is expanded; allowOnlyOneComposite
                        // decides which.
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                        for (int i =0; i < patchLocs.length; i++) {
                            // Patches are loaded in file order, then any composite sub-patches.
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject pArr[] = new PatchObject[1];
                            pArr[0] = pObj;

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkComponents(oracleHomePath,pArr);
                            // merge result objs
                            if (res2 == null) 
                                res2 = resObj;
                            else
                                res2 = mergeResultObjs(res2,resObj);
                        }

                        /* prepare the result object ready for OUI */
                        // handle the results and prepare OPCR
                        oResult = parsePrereqResult(res2);

                    } catch (Exception e) {
                        // Reading the list file and checking the patches share this catch, so a
                        // missing file is reported the same way as a bad patch.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }

                } else {

                    // case where OPATCH_PATCH_LOCATION is provided meaning only one patch is provided.

                    String patchLocs[] = new String[1];
                    // Used only when the location is not composite; the composite branch replaces
                    // it.
                    patchLocs[0] = patchLocation;


                    // Single-location mode: a composite location is expanded into its
                    // subdirectories, while a plain one is checked as one patch.
                    if (PQSession.isComposite(patchLocation)) {
                        // This listing is outside the inner try, so its IOException goes to the
                        // outer catch instead of producing a not-executed result with a cause.
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // Only subdirectories of the composite are kept, because filterFiles drops
                        // plain files.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sub-patches are checked in lexicographic path order.
                        Arrays.sort(patchLocs);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // The inner try covers only loading and checking the sub-patches, not the
                        // directory listing above.
                        try {
                            // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                            PatchObject pObj = null;

                            // With no subdirectories the loop does not run, res2 stays null and
                            // parsePrereqResult throws, which the catch below reports as not
                            // executed.
                            for (int i = 0; i < patchLocs.length; i++) {
                                // pObj is reused across iterations; only the current patch is
                                // placed in the array passed to PrereqAPI.
                                pObj = PatchObject.getInstance(patchLocs[i]);
                                PatchObject pArr[] = new PatchObject[1];
                                pArr[0] = pObj;

                                // call the api
                                PrereqResult resObj = PrereqAPI.checkComponents(oracleHomePath,pArr);

                                // merge result objs
                                if (res2 == null) 
                                    res2 = resObj;
                                else
                                    res2 = mergeResultObjs(res2,resObj);
                            }

                            /* prepare the result object ready for OUI */
                            // handle the results and prepare OPCR
                            oResult = parsePrereqResult(res2);

                        } catch (Exception e) {
                            // Wraps any loading or checking failure for the sub-patches as the
                            // not-executed cause.
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }


                    } else {
                        // Plain single location: one patch, one check, no merge.
                        try {
                            // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                            PatchObject pObj[] = new PatchObject[1];
                            // The location is used exactly as given in OPATCH_PATCH_LOCATION.
                            pObj[0] = PatchObject.getInstance(patchLocs[0]);

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkComponents(oracleHomePath,pObj);

                            /* prepare the result object ready for OUI */
                            // handle the results and prepare OPCR
                            oResult = parsePrereqResult(resObj);

                        } catch (Exception e) {
                            // A location that is not a loadable patch is reported as not executed.
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    }

                }
            } catch (OipckKnowledgeSourceException e) {
                // Knowledge-source failures end the rule before any patch is examined.
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (IOException e1) {
                // An IOException from the composite listing above, which sits outside the inner
                // try, ends here; it is logged at debug level and oResult keeps its initial
                // not-executed constant.
                OLogger.debug(e1.getMessage());
            }
        }
        else
        {
            // No engine means no session context, so the standard OUI-15042 result is returned.
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /*
     * Called from OUI.
     * Packs the input for checking applicable into PrereqResult object and prepares the OIPCR result for OUI.
     */
    public static OipcrIResult checkApplicable(OipcrIRulesEngine oRulesEngine,
                                               String refFile)
    {

        // Folds PrereqAPI.checkApplicable over each resolved patch, with the same three input
        // modes and the same handling of a composite single location as checkComponents.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // Mark that the call is being made from OUI context.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI","true");

        // Invoking this for setting the oraInventory pointer file location
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            // The outer try also catches IOException, because the composite listing in
            // single-location mode is not inside an inner try.
            try {
                // Creates an entry point into the knowledge sources.
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                // Get the OracleHome path
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // Set the oracle home path
                setOracleHome(oracleHomePath);

                // Get the Patch Location
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // Get the Patch Base Directory
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                // Get the Patch List File
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // handle different selections based on input provided from OUI
                if ((patchBaseDir != null) && !(patchBaseDir.equals(""))) {
                    // case where OPATCH_PATCH_BASE_DIR is provided meaning multiple patches are provided in a directory

                    try {
                        // The directory given in OPATCH_PATCH_BASE_DIR is listed once; deeper
                        // levels are reached only through composite expansion.
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        String patchLocs[] = null;

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // A composite inside the base directory contributes its sub-patches in
                        // place of itself.
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                        for (int i =0; i < patchLocs.length; i++) {
                            String patchLoc = patchLocs[i];
                            // Each location must load as a PatchObject; the first that fails stops
                            // the loop and ends the rule as not executed.
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            PatchObject pArr[] = new PatchObject[1];
                            pArr[0] = pObj;

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkApplicable(oracleHomePath,pArr);
                            // merge result objs
                            if (res2 == null) 
                                res2 = resObj;
                            else
                                res2 = mergeResultObjs(res2,resObj);
                        }

                        /* prepare the result object ready for OUI */
                        // handle the results and prepare OPCR
                        oResult = parsePrereqResult(res2);

                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        // Covers all failures in base-directory mode, so no partial result is
                        // reported.
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }

                } else if ((patchList != null) && !(patchList.equals("") )){
                    // case where OPATCH_PATCH_BASE_FILE is provided meaning multiple patch locations are listed in a file

                    try {
                        String patchLocs[] = null;

                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // Plain directories listed in the file are expanded into their
                        // subdirectories before composite handling.
                        patchLocs = parseBaseFile(br);
                        // Composite expansion uses the empty base directory argument, since a list
                        // file was given instead of a base directory.
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                        for (int i =0; i < patchLocs.length; i++) {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject pArr[] = new PatchObject[1];
                            pArr[0] = pObj;

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkApplicable(oracleHomePath,pArr);
                            // merge result objs
                            if (res2 == null) 
                                res2 = resObj;
                            else
                                res2 = mergeResultObjs(res2,resObj);
                        }

                        /* prepare the result object ready for OUI */
                        // handle the results and prepare OPCR
                        oResult = parsePrereqResult(res2);

                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }

                } else {

                    // case where OPATCH_PATCH_LOCATION is provided meaning only one patch is provided.

                    String patchLocs[] = new String[1];
                    // A single location, kept when it is not composite.
                    patchLocs[0] = patchLocation;

                    // A composite location is expanded into its sorted subdirectories, each
                    // checked as one patch.
                    if (PQSession.isComposite(patchLocation)) {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // Listing errors here are not inside the inner try and reach the outer
                        // IOException catch.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);

                        // Starts after the listing, so only loading and checking failures become
                        // not-executed results with a cause.
                        try {
                            // this is to merge multiple results into single obj
                            PrereqResult res2 = null;

                            // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                            for (int i =0; i < patchLocs.length; i++) {
                                // Sub-patches are handled in sorted path order.
                                String patchLoc = patchLocs[i];
                                PatchObject pObj = PatchObject.getInstance(patchLoc);
                                PatchObject pArr[] = new PatchObject[1];
                                pArr[0] = pObj;

                                // call the api
                                PrereqResult resObj = PrereqAPI.checkApplicable(oracleHomePath,pArr);
                                // merge result objs
                                if (res2 == null) 
                                    res2 = resObj;
                                else
                                    res2 = mergeResultObjs(res2,resObj);
                            }

                            /* prepare the result object ready for OUI */
                            // handle the results and prepare OPCR
                            oResult = parsePrereqResult(res2);

                        } catch (Exception e) {
                            // A loading or checking failure for any sub-patch ends the whole rule
                            // as not executed.
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }


                    } else {

                        try {
                            // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                            PatchObject pObj[] = new PatchObject[1];
                            // A non-composite single location is loaded directly as one patch.
                            pObj[0] = PatchObject.getInstance(patchLocs[0]);

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkApplicable(oracleHomePath,pObj);

                            /* prepare the result object ready for OUI */
                            // handle the results and prepare OPCR
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    }

                }
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (IOException e1) {
                // Logged at debug level only; the method then returns the not-executed constant it
                // started with.
                OLogger.debug(e1.getMessage());
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /*
     * Called from OUI.
     * Packs the input for checking active files and executables into PrereqResult object and prepares the OIPCR result for OUI.
     */
    public static OipcrIResult checkActiveFilesAndExecutables(OipcrIRulesEngine oRulesEngine,
                                                              String refFile)
    {

        // Checks active files and executables per patch. As well as the three location modes it
        // accepts installed patch IDs from OPATCH_PATCH_ID, used when no base directory, list file
        // or location is given. Results are folded with the newest result first.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // Mark that the call is being made from OUI context.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI","true");

        // Invoking this for setting the oraInventory pointer file location
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            // The outer try spans input resolution, the optional patch-ID lookup and the per-patch
            // loop.
            try {
                // Replaced by the installed patch IDs in patch-ID mode; in the other modes it
                // stays empty and is not read, because inSystem stays false.
                Vector inPatchIDs = new Vector();
                // True only in patch-ID mode, where each patch is loaded from the home's inventory
                // by ID instead of from a location.
                boolean inSystem = false; 

                // Creates an entry point into the knowledge sources.
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                // Get the OracleHome path
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // Set the oracle home path
                setOracleHome(oracleHomePath);

                // Get the Patch Location
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // Get the Patch Base Directory
                OiisVariable oVarBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarBaseDir.getValue();

                // Get the Patch List File
                OiisVariable oVarList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarList.getValue();

                // Get the IDs of patches to check among those installed in the Oracle Home
                OiisVariable oVarPatchID = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID = (String)oVarPatchID.getValue();

                // handle different selections based on input provided from OUI
                String patchLocs[] = null;
                // Holds the latest single-patch result inside the loop below.
                PrereqResult res1 = null;
                // May be pre-seeded in patch-ID mode with a passing note that lists the skipped
                // IDs, so that note is merged into the final result.
                PrereqResult res2 = null;

                // Reset for each patch in the loop; declared here so one variable is reused.
                PatchObject pObj = null;

                // Base-directory mode takes precedence over every other input.
                if ((patchBaseDir != null) && !(patchBaseDir.equals(""))) {
                    // case where OPATCH_PATCH_BASE_DIR is provided meaning multiple patches are provided in a directory
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);

                        // A composite in the base directory is replaced by its sub-patches before
                        // the loop below runs.
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        // Unlike the checks that fold inside each mode, resolution errors return
                        // at once, before any patch is checked.
                        return oResult;
                    }

                } else if ((patchList != null) && !(patchList.equals("") )){
                    // case where OPATCH_PATCH_BASE_FILE is provided meaning multiple patch locations are listed in a file
                    try {
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // The list file is parsed into locations, with plain directories expanded
                        // into their subdirectories.
                        patchLocs = parseBaseFile(br);

                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        // A list file that cannot be read or parsed ends the rule right away as
                        // not executed.
                        return oResult;
                    }


                } else if ( patchLocation != null && !(patchLocation.equals("")) && PQSession.isComposite(patchLocation) ) {
                    // case where OPATCH_PATCH_LOCATION points to a composite patch
                    Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                    // Reached only when OPATCH_PATCH_LOCATION is non-empty and composite. The
                    // listing is outside any inner try, so an IOException goes to the outer catch
                    // and the method returns the initial not-executed constant.
                    DirectoryStream.Filter<Path> myFilter = new filterFiles();
                    DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                    List<String> list = new ArrayList<String>();
                    for (Path stream: patchStreams) {
                        list.add(stream.toString());
                    }
                    patchLocs = new String[list.size()];
                    list.toArray(patchLocs);
                    // The composite's subdirectories become the patch list, checked in sorted
                    // order.
                    Arrays.sort(patchLocs);

                } else if ( patchLocation != null && !(patchLocation.equals("")) && !(PQSession.isComposite(patchLocation)) ) {
                    // case where OPATCH_PATCH_LOCATION points to a single patch
                    patchLocs = new String[1];
                    // A plain location becomes a one-element list.
                    patchLocs[0] = patchLocation;
                } else {
                    // case where only patch IDs are given: check the patches installed in the Oracle Home
                    StringTokenizer st = new StringTokenizer(patchID,",");
                    // Empty tokens are skipped and each ID is trimmed, so "101, 202,,303" gives
                    // the three IDs 101, 202 and 303.
                    String[] patchIDs = new String[st.countTokens()];
                    int i= 0;
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        patchIDs[i++] = token.trim();
                    }

                    // Filled by the lookup below; printed in the skipped-patch note when some IDs
                    // are missing.
                    Vector notInstalledPatchIDs = new Vector();
                    Vector installedPatchIDs = new Vector();

                    // Sorts the requested IDs into installed and not-installed lists; the code
                    // below reads both lists after the call.
                    PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs, notInstalledPatchIDs);

                    // On FAILED, an empty installed list ends the rule as not executed; otherwise
                    // the missing IDs are noted and checking goes on with the installed ones.
                    if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        // No requested ID is installed, so there is nothing to check and the rule
                        // is reported as not run.
                        if (installedPatchIDs.size() == 0) {
                            OiixException oe = new OiixException("None of the given patches are present in the Oracle Home.");
                            oResult = OipcrResult.getNotExecutedResult(oe);
                            return oResult;
                        } else {
                            res2 = new PrereqResult();
                            if (installedPatchIDs.size() == 0) {
                                res2.setResult(PrereqResult.ExecuteStatus.FAILED);
                            } else {
                                res2.setResult(PrereqResult.ExecuteStatus.PASSED);
                            }
                            // The note lists the skipped IDs through Vector.toString, for example
                            // "[202, 303]", under a PASSED status so the note alone does not fail
                            // the rule.
                            StringBuffer tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                            tbuf.append(notInstalledPatchIDs.toString());
                            res2.addDetail(tbuf.toString());
                        }
                    } else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                        // A NOT_EXECUTED lookup is reported as it is, while a PASSED lookup falls
                        // through and checks every installed ID.
                        return parsePrereqResult(pRes);
                    }

                    // Build the patch locations from the installed patch IDs
                    patchLocs = new String[installedPatchIDs.size()];
                    for (int idIter =0; idIter < installedPatchIDs.size(); idIter++) {
                        // In patch-ID mode these paths only set the loop count below; the patch
                        // objects are built from the IDs, not from these paths.
                        patchLocs[idIter] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, (String)installedPatchIDs.elementAt(idIter));
                    }

                    // Set the patchID vector
                    inPatchIDs = installedPatchIDs;
                    // Switches the loop below to loading patches by home and ID.
                    inSystem = true;
                }

                // Any failure while loading or checking a patch ends the whole rule as not
                // executed.
                try {
                    // Iterate for checks for each of the patches
                    for (int i =0; i< patchLocs.length; i++) {

                        // Load the patch from its location, or by ID from the Oracle Home for installed patches
                        pObj = null;
                        // Patch-ID mode indexes inPatchIDs with the loop counter, which relies on
                        // patchLocs having exactly one entry per installed ID.
                        if (inSystem == false) {
                            pObj = PatchObject.getInstance(patchLocs[i]);
                        } else {
                            // Loads an installed patch from the home's inventory by ID rather than
                            // from a patch area on disk.
                            pObj = PatchObject.getInstance(oracleHomePath, (String)inPatchIDs.elementAt(i));
                        }

                        // Each patch is checked on its own against the home.
                        res1 = PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath,pObj);

                        if (res2 == null) {
                            res2 = res1;
                        } else {
                            // New result first: the most recent non-passing patch sets the status,
                            // unlike the folds that put the accumulator first; a pre-seeded
                            // skipped-patch note ends up after the new details.
                            res2 = mergeResultObjs(res1, res2);
                        }
                    }// for i ends

                    /* prepare the result object ready for OUI */
                    // handle the results and prepare OPCR
                    oResult = parsePrereqResult(res2);

                } catch (Exception e) {
                    // A failure here discards any results already folded, and only the exception
                    // is reported.
                    OiixException oe = new OiixException(e);
                    oResult = OipcrResult.getNotExecutedResult(oe);
                }

            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (IOException e1) {
                // Logged at debug level; the method then returns its initial not-executed constant
                // with no cause.
                OLogger.debug(e1.getMessage());
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /**
     * Collects every resolved patch into one array and makes a single PrereqAPI call, so no
     * merging is needed. The outer catches cover only knowledge-source errors, because each mode
     * catches its own exceptions.
     */
    public static OipcrIResult checkPatchApplicableOnCurrentPlatform(OipcrIRulesEngine oRulesEngine , String refFile )
    {

        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        
        // Marks the call as coming from OUI before the patch objects are created below.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        //Configure the OPatch Inventory location in Prereq session
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            try {
                // Get the KnowledgeSource needed by this check
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                // ORACLE_HOME is read first and stored before any patch location is resolved.
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();
                
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();
                
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();
                
                // Assigned by whichever mode runs; each mode maps it to the final result itself.
                PrereqResult resObj = null;
                
                // Base-directory mode: all subdirectories, with any composite expanded, form one
                // batch.
                if (patchBaseDir != null && !patchBaseDir.equals("")) {
                    // Multiple one-off case
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // Only directories are listed; files in the base directory are ignored.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // After expansion the array may be longer than the number of
                        // subdirectories, since a composite is replaced by all its sub-patches.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                        // Array positions follow the sorted, composite-expanded location order.
                        PatchObject[] pObjs = new PatchObject[patchLocs.length];
                        PatchObject pObj;
                        for (int i = 0; i < patchLocs.length; i++){
                            String patchLoc = patchLocs[i];
                            // Every patch must load before the check runs; one bad location stops
                            // the whole batch.
                            pObj = PatchObject.getInstance(patchLoc);
                            pObjs[i] = pObj;
                        }
                        
                        // One call for all patches, so the platform check sees the whole set
                        // together.
                        resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObjs);
                        
                        // Translate this result object into a valid OipcrIResult object
                        oResult = parsePrereqResult(resObj);

                    } catch (Exception e) {
                        // A failure at any step, including an empty list rejected by PrereqAPI,
                        // ends as not executed.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);                        
                    }
                    
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        String[] patchLocs = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        
                        patchLocs = parseBaseFile(br);
                        // Composite handling is applied to the file's locations with an empty base
                        // directory argument.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        // Built in file order, followed by any composite sub-patches.
                        PatchObject[] pObjs = new PatchObject[patchLocs.length];
                        PatchObject pObj;
                        for (int i = 0; i < patchLocs.length; i++){
                            pObj = PatchObject.getInstance(patchLocs[i]);
                            pObjs[i] = pObj;
                        }
                        
                        // The whole list goes to PrereqAPI in a single call.
                        resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObjs);
                        
                        oResult = parsePrereqResult(resObj);

                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe); 
                    }
                } else {
                    String[] patchLocs = new String[1];
                    // Kept only if the location is not composite.
                    patchLocs[0] = patchLocation;

                    // A composite location is replaced by its subdirectories, and those are
                    // checked together in one call.
                    if (PQSession.isComposite(patchLocation)){
                        // One-off case (composite)
                        // Read patch location directory
                        try {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                            DirectoryStream<Path> patchStreams = null;
                            
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            // Only subdirectories of the composite are taken as sub-patches.
                            patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                            List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs);
                            // Sorted so the sub-patch order is the same on every run.
                            Arrays.sort(patchLocs);
                            
                            PatchObject[] pObjs = new PatchObject[patchLocs.length];
                            PatchObject pObj;
                            for (int i = 0; i < patchLocs.length; i++){
                                pObj = PatchObject.getInstance(patchLocs[i]);
                                pObjs[i] = pObj;
                            }
                            
                            // One call covers all sub-patches of the composite.
                            resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObjs);
                            
                            // Translate this result object into a valid OipcrIResult object
                            oResult = parsePrereqResult(resObj);

                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe); 
                        }
                        
                    } else {
                        // One-off case (extracted)
                        try {
                            PatchObject[] pObj = new PatchObject[1];
                            // A plain location is loaded as one patch and checked alone.
                            pObj[0] = PatchObject.getInstance(patchLocs[0]);

                            resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObj);

                            // Translate this result object into a valid OipcrIResult object
                            oResult = parsePrereqResult(resObj);

                        } catch (Exception e) {
                            // Loading or checking failures for the single patch are reported as
                            // not executed.
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);                        
                        }
                    }
                }
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);

            }		
        } else {
            // The OUI-15042 exception is built first and then wrapped, giving the same result as
            // the other checks.
            OipcrExecuteRuleException oe = new OipcrExecuteRuleException("OUI-15042",
                    OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042"));
            oResult = OipcrResult.getNotExecutedResult(oe);
        }

        return oResult;	
    }

    /**
     * Checks the patch locations alone: it neither reads ORACLE_HOME nor calls setOracleHome, so
     * OPatchACL keeps whatever home an earlier check stored. The location list, not patch objects,
     * is handed to PrereqAPI in one call.
     */
    public static OipcrIResult checkPatchShipHome(OipcrIRulesEngine oRulesEngine , String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // Set as in every other check, even though no home is used here.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");	

        //Configure the OPatch Inventory location in Prereq session
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            try {
                //Get the KnowledgeSource needed by this check
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                // OPATCH_PATCH_LOCATION, OPATCH_PATCH_BASE_DIR and OPATCH_PATCH_BASE_FILE are the
                // only session variables this check reads.
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();
                
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();
                
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();
                
                // Filled by exactly one branch below and then passed to a single PrereqAPI call.
                String[] patchLocs = null;
                
                if (patchBaseDir != null && !patchBaseDir.equals("")) {
                    // Multiple one-off case
                    
                    try {
                        // Base-directory mode: subdirectories become the locations to check.
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // A composite in the base directory is expanded into its sub-patch
                        // directories.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        // Resolution errors return at once, so PrereqAPI is never called with a
                        // partial list.
                        return oResult;
                    }
                    
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        // The list file is read as UTF-8 before its lines are turned into
                        // locations.
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        
                        patchLocs = parseBaseFile(br);
                        // Composite expansion for the listed locations, with the base directory
                        // argument empty.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        // A list file that cannot be read ends the rule as not executed.
                        return oResult;
                    }
                } else {
                    
                    // A non-composite location is passed on as a one-element list.
                    patchLocs = new String[1];
                    patchLocs[0] = patchLocation;
                    
                    if (PQSession.isComposite(patchLocation)){
                        // One-off case (composite)
                        // Read patch location directory
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        // This listing is outside any inner try; an IOException from it reaches
                        // the outer catch, which logs it and leaves the initial not-executed
                        // constant as the result.
                        DirectoryStream<Path> patchStreams = null;
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // The sorted subdirectories replace the one-element list.
                        Arrays.sort(patchLocs);
                        
                    }
                    
                }
                // Called once for the whole list. Any unchecked exception here escapes the method,
                // because only knowledge-source and I/O exceptions are caught around it.
                PrereqResult resObj = PrereqAPI.checkPatchShipHome(patchLocs);

                // Translate this result object into a valid OipcrIResult object
                oResult = parsePrereqResult(resObj);
                
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (IOException e) {
                // Logged at debug level only; the rule is reported with the initial not-executed
                // constant.
                OLogger.debug(e.getMessage());
            }		
        } else {
            // The OUI-15042 message comes from the rules engine's resource bundle, as in the other
            // checks.
            OipcrExecuteRuleException oe = new OipcrExecuteRuleException("OUI-15042",
                    OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042"));
            oResult = OipcrResult.getNotExecutedResult(oe);
        }

        return oResult;
    }

    /**
     * For each patch, builds its OneOffEntry and executables list for the home and runs
     * PrereqAPI.checkSystemCommandAvailable with them. It accepts the same four input modes as
     * checkActiveFilesAndExecutables and folds results with the newest result first.
     */
    public static OipcrIResult checkSystemCommandAvailable(OipcrIRulesEngine oRulesEngine , String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        //Configure the OPatch Inventory location in Prereq session
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            try {
                // Becomes true only when no base directory, list file or location is given and
                // patch IDs are used instead.
                boolean inSystem = false;
                // Holds the installed patch IDs in patch-ID mode; it is not read otherwise.
                Vector inPatchIDs = new Vector();
                
                //Get the KnowledgeSource needed by this check
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                // The home is needed here both for OPatchACL and for building each patch's entry
                // and executables.
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();
                
                OiisVariable oVarBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarBaseDir.getValue();
                
                OiisVariable oVarList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarList.getValue();
                
                OiisVariable oVarPatchID = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID = (String)oVarPatchID.getValue();
                
                // Resolved by one branch below and then walked by the shared loop.
                String[] patchLocs = null;
                
                PrereqResult res1 = null;
                // May be pre-seeded with a passing note about skipped IDs in patch-ID mode.
                PrereqResult res2 = null;
                
                // Base-directory mode comes first in precedence.
                if (patchBaseDir != null && !patchBaseDir.equals("")){
                    // Multiple one-off case
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // A composite in the directory is replaced by its sorted sub-patches.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        // Resolution failures return at once, before any patch is loaded.
                        return oResult;
                    }
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        
                        patchLocs = parseBaseFile(br);
                        // The list file's locations get the same composite expansion, with an
                        // empty base directory argument.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        // An unreadable list file ends the rule as not executed.
                        return oResult;
                    }
                } else if (patchLocation != null && !patchLocation.equals("")) {
                    
                    // Unlike checkPatchShipHome, an empty location falls through to patch-ID mode
                    // instead of being used as a path.
                    patchLocs = new String[1];
                    patchLocs[0] = patchLocation;
                    
                    if (PQSession.isComposite(patchLocation)){
                        // One-off case (composite)
                        // Read patch location directory
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream<Path> patchStreams = null;
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // The composite listing is outside any inner try, so an IOException from
                        // it goes to the outer catch.
                        patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sub-patches replace the composite location in the list to check.
                        Arrays.sort(patchLocs);
                    }
                } else { 
                    // Patch ID Case
                    inSystem = true;

                    // Splits OPATCH_PATCH_ID on commas; empty tokens are skipped and each ID is
                    // trimmed, so " 7,8 " yields 7 and 8.
                    StringTokenizer st = new StringTokenizer(patchID, ",");
                    String[] patchIDs = new String[st.countTokens()];
                    int i = 0;
                    while (st.hasMoreTokens()) {
                        String str = st.nextToken();
                        patchIDs[i++] = str.trim();
                    }
                    PrereqResult pRes = null;
                    Vector notInstalledPatchIDs = new Vector();
                    Vector installedPatchIDs = new Vector();
                    // Sorts the requested IDs into installed and not-installed lists, read right
                    // after the call.
                    pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs, notInstalledPatchIDs);

                    if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        // No requested patch is installed, so the rule is reported as not run.
                        if (installedPatchIDs.size() == 0) {
                            OiixException oe = new OiixException("None of the given patches are present in the Oracle Home.");
                            oResult = OipcrResult.getNotExecutedResult(oe);
                            return oResult;
                        } else {
                            res2 = new PrereqResult();
                            if (installedPatchIDs.size() == 0)
                                res2.setResult(PrereqResult.ExecuteStatus.FAILED);
                            else
                                res2.setResult(PrereqResult.ExecuteStatus.PASSED);
                            // Records the missing IDs as a passing note so they are reported
                            // without failing the rule by themselves.
                            StringBuffer tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                            tbuf.append(notInstalledPatchIDs.toString());
                            res2.addDetail(tbuf.toString());
                        }
                    } else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                        // A lookup that itself did not run is reported directly.
                        return parsePrereqResult(pRes);
                    }

                    // Sized by the installed IDs; in this mode only the array length is used by
                    // the loop below.
                    patchLocs = new String[installedPatchIDs.size()];
                    for (int idIter = 0; idIter < installedPatchIDs.size(); idIter++) {
                        patchLocs[idIter] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, (String) installedPatchIDs.elementAt(idIter));
                    }

                    // The loop below loads installed patches by these IDs.
                    inPatchIDs = installedPatchIDs;
                }

                try {
                    // Each patch is converted and checked individually against the home.
                    for (int i = 0; i < patchLocs.length; i++) {
                        PatchObject pObj = null;
                        if (!inSystem) {
                            pObj = PatchObject.getInstance(patchLocs[i]);
                        } else {
                            // Installed patches are loaded from the home's inventory by ID.
                            pObj = PatchObject.getInstance(oracleHomePath, (String)inPatchIDs.elementAt(i));
                        }

                        // Each patch contributes its OneOffEntry and executables list, both
                        // computed against the session's home.
                        OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                        String[] executables = pObj.getExecutables(oracleHomePath);

                        // The command check receives the entry and the executables together for
                        // one patch.
                        res1 = PrereqAPI.checkSystemCommandAvailable(oracleHomePath, oneOff, executables);

                        // New result first, so the latest non-passing patch sets the status and a
                        // pre-seeded note trails behind.
                        if (res2 == null)
                            res2 = res1;
                        else
                            res2 = mergeResultObjs(res1, res2);
                    } 

                    // An empty resolved list leaves res2 null, and the resulting exception is
                    // caught below as not executed.
                    oResult = parsePrereqResult(res2);
                    
                } catch (Exception e) {
                    // Any loading, conversion or check failure ends the rule as not executed,
                    // discarding results already folded.
                    OiixException oe = new OiixException(e);
                    oResult = OipcrResult.getNotExecutedResult(oe);                        
                }
                
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (IOException e) {
                // Logged at debug level; the initial not-executed constant is returned.
                OLogger.debug(e.getMessage());
            }
        } else {
            OipcrExecuteRuleException oe = new OipcrExecuteRuleException("OUI-15042",
                    OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042"));
            oResult = OipcrResult.getNotExecutedResult(oe);
        }
        
        return oResult;
    }

    /**
     *
     * checkSystemSpace(RulesEngine) Checks if there is enough system space to
     * apply the patches
     *
     */
    public static OipcrIResult checkSystemSpace(OipcrIRulesEngine oRulesEngine, String refFile) {
        // Builds OneOffEntry objects for all resolved patches and passes them, together with the
        // matching location array, to one PrereqAPI call; index i of both arrays describes the
        // same patch.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        // This is a flag set so that OPatch knows that prereq checks in OUI mode
        // are being called from rules files.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        // Pushes the inventory pointer before the engine test, as every check does.
        getAndSetInvPtrLoc();
        if (oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner) oRulesEngine
                        .getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");

                String oracleHomePath = (String) oVarOracleHome.getValue();
                // The home is stored before the patch entries are built, since each entry is
                // created for this home.
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String) oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String) oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String) oVarPatchList.getValue();
                // Base-directory mode takes precedence over the list file and the single location.
                if (patchBaseDir != null && !patchBaseDir.equals("")) {
                    try {
                        java.nio.file.Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<java.nio.file.Path> myFilter = new filterFiles();
                        // Only subdirectories of the base directory are listed.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for (java.nio.file.Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // After expansion, patchLocs and the entry array below have the same
                        // length and order.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        // One entry per location, built in the same order so the two arrays stay
                        // parallel.
                        OneOffEntry[] oneOffEntries = new OneOffEntry[patchLocs.length];
                        for (int i = 0; i < patchLocs.length; i++) {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                            oneOffEntries[i] = oneOff;
                        }
                        // Locations and entries are passed together in a single call for the whole
                        // set.
                        PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOffEntries, patchLocs);
                        oResult = parsePrereqResult(resObj);
                    } catch (Exception e) {
                        // A failure at any step, including converting one patch to an entry, ends
                        // the rule as not executed.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        String[] patchLocs = null;
                        java.nio.file.Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // Lines of the list file become locations; plain directories are expanded
                        // into their subdirectories.
                        patchLocs = parseBaseFile(br);
                        // Composite expansion happens before entries are built, so a composite is
                        // checked through its sub-patches.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        OneOffEntry[] oneOffEntries = new OneOffEntry[patchLocs.length];
                        for (int i = 0; i < patchLocs.length; i++) {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                            oneOffEntries[i] = oneOff;
                        }
                        // Same parallel-array call as the base-directory mode.
                        PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOffEntries, patchLocs);
                        oResult = parsePrereqResult(resObj);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else {
                    String[] patchLocs = new String[1];
                    // Kept only if the location is not composite.
                    patchLocs[0] = patchLocation;
                    // consider composite patches
                    if (PQSession.isComposite(patchLocation)) {
                        try {
                            java.nio.file.Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                            DirectoryStream.Filter<java.nio.file.Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                            List<String> list = new ArrayList<String>();
                            for (java.nio.file.Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs);
                            // The composite's sorted subdirectories replace the single location,
                            // and the entries below follow the same order.
                            Arrays.sort(patchLocs);
                            OneOffEntry[] oneOffEntries = new OneOffEntry[patchLocs.length];
                            for (int i = 0; i < patchLocs.length; i++) {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                                oneOffEntries[i] = oneOff;
                            }
                            // Both arrays now describe the composite's sub-patches.
                            PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOffEntries, patchLocs);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else {
                        try {
                            // A single plain patch gives one-element arrays for both the entry and
                            // the location.
                            PatchObject pObj = PatchObject.getInstance(patchLocs[0]);
                            OneOffEntry[] oneOff = new OneOffEntry[1];
                            oneOff[0] = pObj.toOneOffEntry(oracleHomePath);
                            // patchLocs still holds the one original location here.
                            PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOff, patchLocs);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            // A location that does not load as a patch is reported as not
                            // executed.
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    }
                }
            } catch (OipckKnowledgeSourceException e) {
                // Knowledge-source failures end the rule before any space calculation.
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else {
            oResult = OipcrResult
                    .getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /**
     *
     * checkIdenticalPatch(RulesEngine) Verifies if any of the subpatches
     * that will be applied are already installed
     *
     */
    public static OipcrIResult checkIdenticalPatch(OipcrIRulesEngine oRulesEngine, String refFile) {
        // Builds one list of OneOffEntry objects from the standalone patches plus the composite
        // sub-patches that GetNonIdenticalPatch keeps, then runs the identical-patch check on it.
        // In the list modes a partial match is turned into PASSED.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        // Pushes the inventory pointer before the session is read, as in every check.
        getAndSetInvPtrLoc();
        if (oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner) oRulesEngine
                        .getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                // Stored first because the sub-patch lookup and the entry conversions below both
                // use this home.
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String) oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String) oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String) oVarPatchList.getValue();

                // Base-directory mode takes precedence over the list file and the single location.
                if (patchBaseDir != null && !patchBaseDir.equals("")) {
                    try {
                        java.nio.file.Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<java.nio.file.Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for (java.nio.file.Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // Must run before handleCompositeCases, which removes the composite
                        // directory from patchLocs; it returns "" when there is no composite or
                        // when the base directory itself is composite.
                        String compositeLocation = getCompositeLocation(patchLocs, patchBaseDir);
                        // The expanded list still holds the composite's sub-patch directories,
                        // which the loop below leaves out.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        // Stays empty when no composite was found, so only standalone patches are
                        // checked.
                        OneOffEntry[] subPatchEntries = new OneOffEntry[0];
                        if (!compositeLocation.equals("")) {
                            // The composite's sub-patches are taken from the composite itself and
                            // then filtered by GetNonIdenticalPatch before the identical check
                            // runs.
                            subPatchEntries = PQSession.getSubPatches(compositeLocation, oracleHomePath);
                            subPatchEntries = CompositePatchObject.GetNonIdenticalPatch(subPatchEntries, oracleHomePath);
                        }
                        // Collects standalone patch entries first, then sub-patch entries.
                        ArrayList oneOffs = new ArrayList();
                        for (int i = 0; patchLocs != null && i < patchLocs.length; i++) {
                            // Locations for which isCompositeSubPatch is true are left out;
                            // composite content enters the list only through subPatchEntries
                            // below.
                            if (!PQSession.isCompositeSubPatch(patchLocs[i])) {
                                String patchLoc = patchLocs[i];
                                PatchObject pObj = PatchObject.getInstance(patchLoc);
                                OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                                // Each standalone patch is converted to an entry for the home
                                // before checking.
                                oneOffs.add(oneOff);
                            }
                        }
                        // Appended after the standalone entries, in the order getSubPatches
                        // returned them.
                        for (int i = 0; subPatchEntries != null && i < subPatchEntries.length; i++) {
                            oneOffs.add(subPatchEntries[i]);
                        }
                        // Standalone patches first, then the composite's sub-patches, in insertion
                        // order.
                        OneOffEntry[] oneOffEntries = new OneOffEntry[oneOffs.size()];
                        for (int i = 0; oneOffEntries != null && i < oneOffEntries.length; i++) {
                            oneOffEntries[i] = (OneOffEntry) oneOffs.get(i);
                        }
                        // Passed to PrereqAPI, and read below as the list of patches found
                        // identical.
                        ArrayList identicalPatches = new ArrayList();
                        PrereqResult resObj = PrereqAPI.checkIdenticalPatch(oracleHomePath, identicalPatches,
                                oneOffEntries);
                        // Partial overlap is accepted: with 3 entries and 1 identical the status
                        // is forced to PASSED, while 0 or all 3 identical keep the API's own
                        // status.
                        if (identicalPatches != null && identicalPatches.size() != 0
                                && identicalPatches.size() < oneOffEntries.length) {
                            // Overrides the API status in place; since a passing result drops its
                            // details, the identical-patch details are then not reported.
                            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                        }
                        oResult = parsePrereqResult(resObj);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        // Any failure in this mode, including an unreadable composite, ends the
                        // rule as not executed.
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        String[] patchLocs = null;
                        java.nio.file.Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // Composite detection runs on the parsed lines before expansion removes
                        // the composite location.
                        patchLocs = parseBaseFile(br);
                        // Taken before handleCompositeCases for the same reason as in the
                        // base-directory mode.
                        String compositeLocation = getCompositeLocation(patchLocs, patchBaseDir);
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        OneOffEntry[] subPatchEntries = new OneOffEntry[0];
                        if (!compositeLocation.equals("")) {
                            subPatchEntries = PQSession.getSubPatches(compositeLocation, oracleHomePath);
                            // Sub-patches already identical in the home are dropped before the
                            // check.
                            subPatchEntries = CompositePatchObject.GetNonIdenticalPatch(subPatchEntries, oracleHomePath);
                        }
                        ArrayList oneOffs = new ArrayList();
                        for (int i = 0; patchLocs != null && i < patchLocs.length; i++) {
                            // Skips sub-patch directories so the composite is counted only once,
                            // through its entries.
                            if (!PQSession.isCompositeSubPatch(patchLocs[i])) {
                                String patchLoc = patchLocs[i];
                                PatchObject pObj = PatchObject.getInstance(patchLoc);
                                OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                                oneOffs.add(oneOff);
                            }
                        }
                        for (int i = 0; subPatchEntries != null && i < subPatchEntries.length; i++) {
                            oneOffs.add(subPatchEntries[i]);
                        }
                        // Copies the entries into the typed array PrereqAPI expects.
                        OneOffEntry[] oneOffEntries = new OneOffEntry[oneOffs.size()];
                        for (int i = 0; oneOffEntries != null && i < oneOffEntries.length; i++) {
                            oneOffEntries[i] = (OneOffEntry) oneOffs.get(i);
                        }
                        ArrayList identicalPatches = new ArrayList();
                        PrereqResult resObj = PrereqAPI.checkIdenticalPatch(oracleHomePath, identicalPatches,
                                oneOffEntries);
                        // Same partial-overlap rule as the base-directory mode: some but not all
                        // identical means PASSED.
                        if (identicalPatches != null && identicalPatches.size() != 0
                                && identicalPatches.size() < oneOffEntries.length) {
                            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                        }
                        oResult = parsePrereqResult(resObj);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else {
                    String[] patchLocs = new String[1];
                    patchLocs[0] = patchLocation;
                    // Single composite location: all non-identical sub-patches go into one call,
                    // and no PASSED override is applied.
                    if (PQSession.isComposite(patchLocation)) {
                        try {
                            OneOffEntry[] subPatchEntries = new OneOffEntry[0];
                            subPatchEntries = PQSession.getSubPatches(patchLocation, oracleHomePath);
                            subPatchEntries = CompositePatchObject.GetNonIdenticalPatch(subPatchEntries, oracleHomePath);
                            // A fresh list is passed because its contents are not read in this
                            // branch.
                            PrereqResult resObj = PrereqAPI.checkIdenticalPatch(oracleHomePath, new ArrayList(),
                                    subPatchEntries);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else {
                        try {
                            // A plain location is converted to one entry for the home.
                            PatchObject pObj = PatchObject.getInstance(patchLocs[0]);
                            OneOffEntry[] oneOff = new OneOffEntry[1];
                            oneOff[0] = pObj.toOneOffEntry(oracleHomePath);
                            // One entry, one call; the API's status is reported unchanged.
                            PrereqResult resObj = PrereqAPI.checkIdenticalPatch(oracleHomePath, new ArrayList(), oneOff);
                            oResult = parsePrereqResult(resObj);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            // A location that cannot be loaded or converted is reported as not
                            // executed.
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    }
                }
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else {
            oResult = OipcrResult
                    .getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /**
     *
     *
     * checkRollbackable(RulesEngine) Verifies if any patches in a set are
     * not rollbackable
     *
     */
    public static OipcrIResult checkRollbackable(OipcrIRulesEngine oRulesEngine, String refFile) {
        // Looks up the OPATCH_PATCH_ID patches in the home, runs the rollbackable check on the
        // installed ones and merges that result after the lookup result.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        // Pushes the inventory pointer first, so the installed-patch lookup uses it.
        getAndSetInvPtrLoc();
        if (oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner) oRulesEngine
                        .getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                // The home is stored before the installed-patch lookup below reads the inventory.
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchID = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID = (String) oVarPatchID.getValue();
                // Empty tokens are skipped and each ID is trimmed, so "11 , 22" gives 11 and 22.
                StringTokenizer tokenizer = new StringTokenizer(patchID, ",");
                String[] patchIDs = new String[tokenizer.countTokens()];
                String token = null;
                int i = 0;
                while (tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    patchIDs[i++] = token.trim();
                }
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();
                // Splits the requested IDs into installed and not-installed lists, both read
                // below.
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs,
                        notInstalledPatchIDs);
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    // Nothing requested is installed, so the rule ends as not executed with a
                    // fixed message.
                    if (installedPatchIDs.size() == 0) {
                        OiixException oe = new OiixException("None of the given patches are present in the Oracle Home.");
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                    if (installedPatchIDs.size() == 0) {
                        pRes.setResult(PrereqResult.ExecuteStatus.FAILED);
                    } else {
                        // A partial lookup becomes PASSED so the missing IDs alone do not fail the
                        // rule; any details it holds still take part in the merge below.
                        pRes.setResult(PrereqResult.ExecuteStatus.PASSED);
                    }
                } else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                    // A lookup that did not run is reported directly, without a rollback check.
                    return parsePrereqResult(pRes);
                }
                try {
                    // Only installed patches are loaded, by ID from the home's inventory.
                    PatchObject[] pObjs = new PatchObject[installedPatchIDs.size()];
                    for (int idIter = 0; idIter < installedPatchIDs.size(); ++idIter) {
                        pObjs[idIter] = PatchObject.getInstance(oracleHomePath, (String) installedPatchIDs.elementAt(idIter));
                    }
                    // All installed patches go to the rollbackable check in one call.
                    PrereqResult resObj = PrereqAPI.checkRollbackable(oracleHomePath, pObjs);
                    // pRes goes first: if both passed, its details precede the check's; if the
                    // check did not pass, the check's status is kept with its details first.
                    resObj = mergeResultObjs(pRes, resObj);
                    oResult = parsePrereqResult(resObj);
                } catch (Exception e) {
                    OiixException oe = new OiixException(e);
                    // A patch that cannot be loaded or checked makes the rule not executed.
                    oResult = OipcrResult.getNotExecutedResult(oe);
                }
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        } else {
            oResult = OipcrResult
                    .getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /* Checks Conflict of a patch at patch base location or a single patch
     * against oracle home
     */
    public static OipcrIResult checkConflictAgainstOH(OipcrIRulesEngine oRulesEngine,
                                                                String refFile)
    {
        // Sets the conflict-handling flags in OPatchEnv from optional session variables and
        // validates them. It then builds one OneOffEntry array from the resolved patches plus any
        // composite sub-patches and reports the single ConflictOutput through parseConflictOutput.
        // Every path returns from inside its own branch.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        // The inventory pointer is pushed before the engine test, as in every check.
        getAndSetInvPtrLoc();

        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarPatchLoc;
            OiisVariable oVarOracleHome;
            OiisVariable oVarPatchBaseDir;
            OiisVariable oVarPatchList;

            try
            {
                // All reads from the session go through this one variable owner.
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");

                oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                // Stored before the flags and patch entries, since the entries are built for this
                // home.
                setOracleHome(oracleHomePath);

                oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String) oVarPatchBaseDir.getValue();

                oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String) oVarPatchList.getValue();

                // Each flag defaults to false. A missing variable or failed read counts as false,
                // and Boolean.valueOf accepts only "true" in any letter case, so "yes" or "1" also
                // give false.
                boolean skipConflict = false;
                boolean skipDuplicate = false;
                boolean skipSubset = false;
                boolean forceConflict = false;

                /*Set the global vars of patch tool*/
                try
                {    
                    OiisVariable oConflict     = oContext.getVariable("OPATCH_SKIP_CONFLICT");
                    // The value is cast to String before parsing; a non-String value lands in the
                    // catch and counts as false.
                    skipConflict = Boolean.valueOf((String)oConflict.getValue()).booleanValue();
                }
                catch(Exception e)
                {
                   //ignore exception and default to false   
                   skipConflict = false;
                }

                try
                {    
                    OiisVariable oDuplicate  = oContext.getVariable("OPATCH_SKIP_DUPLICATE");
                    // Same parsing rule as above: only the text "true", ignoring case, sets the
                    // flag.
                    skipDuplicate = Boolean.valueOf((String)oDuplicate.getValue()).booleanValue();
                }
                catch(Exception e)
                {
                   //ignore exception and default to false    
                   skipDuplicate = false;
                }
                
                try
                {    
                    OiisVariable oSubset  = oContext.getVariable("OPATCH_SKIP_SUBSET");
                    // A missing or unreadable variable leaves skipSubset false.
                    skipSubset = Boolean.valueOf((String)oSubset.getValue()).booleanValue();
                }
                catch(Exception e)
                {
                   //ignore exception and default to false   
                   skipSubset = false;
                }

                try
                {    
                    OiisVariable oForceConflict  = oContext.getVariable("OPATCH_FORCE_CONFLICT");
                    // Read on its own so that a problem with one flag does not affect the others.
                    forceConflict = Boolean.valueOf((String)oForceConflict.getValue()).booleanValue();
                }
                catch(Exception e)
                {
                   //ignore exception and default to false    
                   forceConflict = false;
                }
                //Set the flag in OPatchEnv 
                OPatchEnv.setSkipSubset(skipSubset);
                // The flags are written before the validation below, so they stay set in OPatchEnv
                // even when the conflicting pair makes the rule return not executed.
                OPatchEnv.setIgnoreConflict(skipConflict);
                OPatchEnv.setForceConflict(forceConflict);
                OPatchEnv.setSkipDuplicate(skipDuplicate);

                //Flags validation
                try{
                // Both force and skip for conflicts cannot be honoured together; the exception is
                // caught right away and becomes the not-executed cause.
                if((forceConflict && skipConflict))
                {
                    throw new Exception("'force_conflict' and 'skip_conflict' are mutually exclusive options. Please do not provide both options together.");
                }
                }
                catch(Exception e)
                {    
                    OiixException oe = new OiixException(e);
                    oResult = OipcrResult.getNotExecutedResult(oe);
                    return oResult;
                }

                
                // Base-directory mode takes precedence over the list file and the single location.
                if (null != patchBaseDir && !patchBaseDir.equals(""))
                {
                    try
                    {    
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // Only subdirectories of the base directory are listed as patches.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String [] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams)
                        {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sorted before composite detection, so the last composite in path order
                        // is the one chosen below.
                        Arrays.sort(patchLocs);

                        /* Find a composite and get and apply the composite prereqs 
                         * by treating each patch separately */

                        int compositeIndex = -1;
                        // When several composites are present, the loop keeps the last one in
                        // sorted order; a composite base directory then overrides that choice.
                        String compositeLoc = "";
                        for (int i = 0; (patchLocs != null && i < patchLocs.length); i++)
                        {
                            if (PQSession.isComposite(patchLocs[i]))
                            {
                                compositeIndex = i;
                                compositeLoc = patchLocs[i];
                            }
                        }
                        // A base directory that is itself composite becomes the composite whose
                        // sub-patches are collected.
                        if (PQSession.isComposite(patchBaseDir))
                        {
                                compositeIndex = 0;
                                compositeLoc = patchBaseDir;
                        }

                        // With a composite base directory handleCompositeCases returns patchLocs
                        // unchanged.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        // Replaced below by an array sized for both standalone patches and
                        // sub-patches.
                        OneOffEntry [] oneOffEntries = new OneOffEntry[0];
                        OneOffEntry [] compositeOneOffEntries = new OneOffEntry[0];
                        if (compositeIndex != -1)
                        {
                            try
                            {    
                                // Reads the composite's sub-patches as entries for this home; no
                                // identical-patch filtering is applied in this mode.
                                compositeOneOffEntries = PQSession.getSubPatches(compositeLoc, oracleHomePath);
                            }
                            catch (Exception e)
                            {
                                // A sub-patch read failure is only logged; the check then runs
                                // with the standalone patches alone.
                                OLogger.println("Error in combining composite. Check to make sure patch is valid.");
                                OLogger.println(e.getMessage());
                            }
                        }

                        // Holds patch objects for locations that are not composite sub-patches,
                        // kept in list order.
                        ArrayList pObjsList = new ArrayList();
                        for (int i = 0; (patchLocs != null && i < patchLocs.length); i++)
                        {
                            // Locations reported as composite sub-patches are left out, because
                            // the composite is represented by its entries from getSubPatches.
                            if (!PQSession.isCompositeSubPatch(patchLocs[i]))
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                pObjsList.add(pObj);
                            }
                        }
                        // Decides the array size: standalone patches plus sub-patches, or
                        // standalone patches alone.
                        if (compositeOneOffEntries.length > 0)
                        {
                            // Standalone patches fill indexes 0 to n-1 and sub-patches follow.
                            // With 2 standalone patches and 3 sub-patches the array has 5 slots,
                            // with sub-patches at 2, 3 and 4.
                            oneOffEntries = new OneOffEntry[pObjsList.size() + compositeOneOffEntries.length];
                            for (int i = 0; i < compositeOneOffEntries.length; i++)
                            {
                                oneOffEntries[pObjsList.size() + i] = compositeOneOffEntries[i];
                            }
                        }
                        else
                        {
                            oneOffEntries = new OneOffEntry[pObjsList.size()];
                        }
                        // Fills the front slots left empty above, converting each patch to an
                        // entry for the home.
                        for (int i = 0; (pObjsList != null && i < pObjsList.size()); i++)
                        {
                            PatchObject pObj = (PatchObject) pObjsList.get(i);
                            OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                            oneOffEntries[i] = oneOff;
                        }
                        ConflictOutput resObj = null;
                        // One conflict check covers standalone patches and sub-patches together.
                        resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffEntries);
                        // Conflict results are mapped by parseConflictOutput, which reports a
                        // failure as the conflict object's text.
                        oResult = parseConflictOutput(resObj);
                        return oResult;
                    }
                    catch(Exception e)
                    {
                        // Any failure in listing, loading or converting ends the rule as not
                        // executed.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
                else if (null != patchList && !patchList.equals(""))
                {
                    try
                    {
                        String [] patchLocs = null;            
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));

                        // The list file's lines become locations, with plain directories expanded
                        // into their subdirectories.
                        patchLocs = parseBaseFile(br); 
                        int compositeIndex = -1;
                        String compositeLoc = "";
                        /* Find a composite and get and apply the composite prereqs 
                         * by treating each patch separately */
                        for (int i = 0; (patchLocs != null && i < patchLocs.length); i++)
                        {
                            // No base-directory override here, since this mode has no base
                            // directory; the last composite in file order is chosen.
                            if (PQSession.isComposite(patchLocs[i]))
                            {
                                compositeIndex = i;
                                compositeLoc = patchLocs[i];
                            }
                        }

                        // Expands the chosen composite in the location list; its sub-patches are
                        // then left out of the patch objects below.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        OneOffEntry [] oneOffEntries = new OneOffEntry[0];
                        OneOffEntry [] compositeOneOffEntries = new OneOffEntry[0];
                        if (compositeIndex != -1)
                        {
                            try
                            {    
                                // Same sub-patch collection as the base-directory mode, with
                                // failures only logged.
                                compositeOneOffEntries = PQSession.getSubPatches(compositeLoc, oracleHomePath);
                            }
                            catch (Exception e)
                            {
                                OLogger.println("Error in combining composite. Check to make sure patch is valid.");
                                OLogger.println(e.getMessage());
                            }
                        }

                        // Standalone patches in file order, sub-patch directories excluded.
                        ArrayList pObjsList = new ArrayList();
                        for (int i = 0; (patchLocs != null && i < patchLocs.length); i++)
                        {
                            if (!PQSession.isCompositeSubPatch(patchLocs[i]))
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                pObjsList.add(pObj);
                            }
                        }
                        if (compositeOneOffEntries.length > 0)
                        {
                            // Same layout as in base-directory mode: standalone entries first,
                            // sub-patch entries after them.
                            oneOffEntries = new OneOffEntry[pObjsList.size() + compositeOneOffEntries.length];
                            for (int i = 0; i < compositeOneOffEntries.length; i++)
                            {
                                oneOffEntries[pObjsList.size() + i] = compositeOneOffEntries[i];
                            }
                        }
                        else
                        {
                            oneOffEntries = new OneOffEntry[pObjsList.size()];
                        }
                        for (int i = 0; (pObjsList != null && i < pObjsList.size()); i++)
                        {
                            PatchObject pObj = (PatchObject) pObjsList.get(i);
                            OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                            oneOffEntries[i] = oneOff;
                        }
                        ConflictOutput resObj = null;
                        // One conflict check for the whole set from the list file.
                        resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffEntries);
                        oResult = parseConflictOutput(resObj);
                        return oResult;
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        // A failure at any step ends the rule as not executed.
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
                else
                {
                    // OPATCH_PATCH_LOCATION is fetched only in this branch; the other two modes
                    // never read it.
                    oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");

                    String [] patchLoc = new String[1];
                    patchLoc[0] = (String)oVarPatchLoc.getValue();
                    // Used only when the location is not composite.
                    OneOffEntry oneOffs [] = new OneOffEntry[1];
                    try{ 
                        ConflictOutput resObj = null;
                        // A composite location is checked through its sub-patches; a plain one is
                        // checked as one patch.
                        if (PQSession.isComposite(patchLoc[0]))
                        {
                            OneOffEntry [] oneOffEntries = new OneOffEntry[0];
                            oneOffEntries = PQSession.getSubPatches(patchLoc[0], oracleHomePath);
                            // Sub-patches already identical in the home are removed before the
                            // rest are passed through createCombinedComposite and checked.
                            oneOffEntries = CompositePatchObject.GetNonIdenticalPatch(oneOffEntries, oracleHomePath);
                            oneOffEntries = PQSession.createCombinedComposite(oneOffEntries);
                            // All remaining sub-patches go into one conflict check.
                            resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffEntries);
                        }
                        else
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLoc[0]); 
                            // A plain location is converted to a single entry for the home.
                            oneOffs[0] = pObj.toOneOffEntry(oracleHomePath);

                            // One-entry conflict check against the home.
                            resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffs);
                        }
                        oResult = parseConflictOutput(resObj);
                        return oResult;
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        // A failure in either branch is reported as not executed.
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
            }                
            catch(OipckKnowledgeSourceException e)
            {
                // Knowledge-source failures return here, before any flag or patch is processed.
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        } // End if (null != oRulesEngine)
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));

        }
        return oResult;
    }

    /**
     * Finds the central inventory location by calling getLocationFileLoc reflectively on a new
     * OiipgPropertyLoader, passing the Unix pointer file location, and then checks that location.
     * ORACLE_HOME is stored in OPatchACL but not passed to the check.
     */
    public static OipcrIResult checkCentralInventoryLocation(OipcrIRulesEngine oRulesEngine,
            String refFile)
    {
            OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

            System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
            // Pushes the inventory pointer into OPatchACL; the location checked below is resolved
            // separately through OiipgPropertyLoader.
            getAndSetInvPtrLoc();
        
        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarOracleHome;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");
            
                oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                // Only stored here; the check below receives the inventory location, not the home.
                setOracleHome(oracleHomePath);
                // Resolve the central inventory location through a reflective call on the property loader
                Class oiipgPropertyLoader = Class.forName("oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader");
                // Looked up by name with one String parameter; a missing method surfaces as
                // NoSuchMethodException and becomes a not-executed result.
                Method getLocationFileLocMethod = oiipgPropertyLoader.getMethod("getLocationFileLoc", new Class[] { String.class });
                // newInstance needs an accessible no-argument constructor, and an exception thrown
                // inside getLocationFileLoc arrives wrapped in InvocationTargetException. A null
                // return makes toString throw NullPointerException, which none of the catches here
                // handle.
                String centralInvLoc = getLocationFileLocMethod.invoke(oiipgPropertyLoader.newInstance(), new Object[] { OiipgPropertyLoader.getUnixPtrFileLoc() }).toString();
                // The resolved location string is the only input to the check.
                PrereqResult resObj = PrereqAPI.checkCentralInventoryLocation(centralInvLoc);
                oResult = parsePrereqResult(resObj);
            }    
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                            
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (ClassNotFoundException e)
            {
                // Each reflection failure is wrapped in an OiixException so it can be reported as
                // the not-executed cause.
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
                
            }
            catch (NoSuchMethodException e)
            {
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
            }
            catch (InstantiationException e)
            {
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
            }
            catch (IllegalAccessException e)
            {
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
            }
            catch (InvocationTargetException e)
            {
                // An exception raised by the invoked method is reported through its wrapper.
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
            }
        }
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));

        }
        return oResult;
    }

    /**
     * Checks the pointer-file location reported by OiipgPropertyLoader.getUnixPtrFileLoc; the
     * session's ORACLE_HOME is stored in OPatchACL but not passed to the check.
     */
    public static OipcrIResult checkOraInstLocation(OipcrIRulesEngine oRulesEngine,
                                                          String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
            
            // The check is not run on platform id -3
            int curPlatId = OiixPlatform.getCurrentPlatform();
            // This platform test runs before the engine null test, so on that platform even a
            // missing engine yields the plain not-executed constant without the OUI-15042 message.
            if (curPlatId == -3) {
                return oResult;
            }

        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarOracleHome;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");

                oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                // Stored for OPatch code that reads the home from OPatchACL; the check itself is
                // given only the pointer file location.
                setOracleHome(oracleHomePath);
                
                // The pointer file location comes straight from OiipgPropertyLoader, not from the
                // invPtrLoc property pushed above.
                String oraInstLocation = OiipgPropertyLoader.getUnixPtrFileLoc();
                // The only input to the check is that location string.
                PrereqResult resObj = PrereqAPI.checkOraInstLocation(oraInstLocation);
                oResult = parsePrereqResult(resObj);
            }                
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);                        
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);                
            }
        }
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /**
     * Optionally hands the comma-separated OPATCH_REMOTE_NODES to OPatchACL, then checks the RAC
     * node list for ORACLE_HOME.
     */
    public static OipcrIResult checkRACNodeList(OipcrIRulesEngine oRulesEngine,
                                                        String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
            
        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarOracleHome;
            OiisVariable oVarPatchList;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");

                oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                // The home is stored before the remote nodes, and both reach the check through
                // OPatchACL.
                setOracleHome(oracleHomePath); 
            
                oVarPatchList = oContext.getVariable("OPATCH_REMOTE_NODES");
                String remoteNodes = (String) oVarPatchList.getValue();
                // A null or empty value leaves OPatchACL's remote-node setting untouched, so nodes
                // stored by an earlier check still apply.
                if (null != remoteNodes && !remoteNodes.equals(""))
                {    
                    // split keeps surrounding spaces: "n1, n2" gives "n1" and " n2"; a trailing
                    // comma adds no empty entry, but "n1,,n2" gives an empty middle entry.
                    String [] nodes = remoteNodes.split(",");
                    try
                    {
                        // A refused ACL update stops the rule as not executed instead of checking
                        // without the given nodes.
                        OPatchACL.setUserSuppliedRemoteNodes(new OPatchChecks(), nodes);
                    }
                    catch (IllegalAccessException e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }    
                }    
                
                // The node list check receives only the home; the remote nodes reach it through
                // OPatchACL.
                PrereqResult resObj = PrereqAPI.checkRACNodeList(oracleHomePath); 
                oResult = parsePrereqResult(resObj);
                return oResult;
            }                
            catch(OipckKnowledgeSourceException e)
            {
                // Every path in this method returns directly, so the final return is reached only
                // without an engine.
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;        
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;        
            }
        }
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));

        }
        return oResult;
    }

    /**
     * Same remote-node handling as checkRACNodeList, followed by PrereqAPI.checkForCRSHomeIfRAC
     * for ORACLE_HOME.
     */
    public static OipcrIResult checkForCRSHomeIfRAC(OipcrIRulesEngine oRulesEngine, 
                                                    String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
        
        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarOracleHome;
            OiisVariable oVarPatchList;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");

                oVarOracleHome = oContext.getVariable("ORACLE_HOME");

                String oracleHomePath = (String) oVarOracleHome.getValue();
                // Stored before the remote nodes so both are in OPatchACL when the check runs.
                setOracleHome(oracleHomePath);

                oVarPatchList = oContext.getVariable("OPATCH_REMOTE_NODES");
                String remoteNodes = (String) oVarPatchList.getValue();
                // Nodes are pushed only when the variable holds text; otherwise any earlier
                // setting stays.
                if (null != remoteNodes && !remoteNodes.equals(""))
                {    
                    // Entries are split on commas without trimming, so spaces after commas stay
                    // part of the node names.
                    String [] nodes = remoteNodes.split(",");
                    try
                    {
                        // Nodes are passed through OPatchACL with a fresh OPatchChecks token, as
                        // for the home.
                        OPatchACL.setUserSuppliedRemoteNodes(new OPatchChecks(), nodes);
                    }
                    catch (IllegalAccessException e)
                    {
                        OiixException oe = new OiixException(e);
                        // A refused ACL update ends the rule as not executed with that exception
                        // as cause.
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }    
                }
                    // Only the home path is passed; remote nodes come from OPatchACL.
                    PrereqResult resObj = PrereqAPI.checkForCRSHomeIfRAC(oracleHomePath);
                oResult = parsePrereqResult(resObj);
                return oResult;
             }                
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        }
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));

        }
        return oResult;
    }

    /**
     * Same remote-node handling as checkRACNodeList, followed by
     * PrereqAPI.checkRemoteCommandInvocable for ORACLE_HOME; every branch returns directly.
     */
    public static OipcrIResult checkRemoteCommandInvocable(OipcrIRulesEngine oRulesEngine, 
                                                           String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        // With a null engine the else branch returns the OUI-15042 result.
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                // The home is read before the remote nodes, and stored first.
                String oracleHomePath       = (String)oVarOracleHome.getValue();
                          
                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarRemoteNodes = oContext.getVariable("OPATCH_REMOTE_NODES");
                // Read unconditionally, so the variable must be available even when no remote
                // nodes are wanted.
                String remoteNodes           = (String)oVarRemoteNodes.getValue();
                
                // Pass the user supplied remote nodes to OPatchACL
                if ((remoteNodes != null) && (!(remoteNodes.equals(""))))
                {
                    // Split on commas without trimming; "a,b" gives two node names.
                    String[] nodes = remoteNodes.split(",");  
                    try {
                        // The split names are stored in OPatchACL before the check runs.
                        OPatchACL.setUserSuppliedRemoteNodes(new OPatchChecks(), nodes);
                    } catch (IllegalAccessException e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
                // The check is given only the home; the node names reach it through OPatchACL.
                PrereqResult resObj = PrereqAPI.checkRemoteCommandInvocable(oracleHomePath);
                oResult = parsePrereqResult(resObj);
                return oResult;
            }
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));
            return oResult;
        }
    }

    /**
     * Same remote-node handling as checkRemoteCommandInvocable, followed by
     * PrereqAPI.checkRemoteCopyAndRemove for ORACLE_HOME.
     */
    public static OipcrIResult checkRemoteCopyAndRemove(OipcrIRulesEngine oRulesEngine,
            String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                        (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                // Stored in OPatchACL right after it is read.
                String oracleHomePath       = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarRemoteNodes = oContext.getVariable("OPATCH_REMOTE_NODES");
                // An empty value means no node list is pushed for this check.
                String remoteNodes           = (String)oVarRemoteNodes.getValue();

                // Pass the user supplied remote nodes to OPatchACL
                if ((remoteNodes != null) && (!(remoteNodes.equals(""))))
                {
                    // Node names are taken exactly as split, including any spaces around commas.
                    String[] nodes = remoteNodes.split(",");  
                    try {
                        OPatchACL.setUserSuppliedRemoteNodes(new OPatchChecks(), nodes);
                    } catch (IllegalAccessException e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
                // The copy-and-remove check runs with the home path alone passed directly.
                PrereqResult resObj = PrereqAPI.checkRemoteCopyAndRemove(oracleHomePath);
                oResult = parsePrereqResult(resObj);
                return oResult;
            }
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                    new OipcrExecuteRuleException("OUI-15042",
                    OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));
            return oResult;
        }
    }

    /**
     * @param oRulesEngine
     * @param refFile
     * The call to checkInstalledOneOffs doesn't make use of refFile
     */
    public static OipcrIResult checkInstalledOneOffs(OipcrIRulesEngine oRulesEngine,
            String refFile)
    {
        // Reports only the status of the installed-patch lookup for OPATCH_PATCH_ID; the installed
        // and not-installed lists filled by the call are not read here.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                        (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                // The home is stored first so the lookup below works against it.
                String oracleHomePath       = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchIDs = oContext.getVariable("OPATCH_PATCH_ID");
                // The IDs come in one comma-separated string.
                String patchID           = (String)oVarPatchIDs.getValue();
                
                StringTokenizer st = new StringTokenizer(patchID, ",");
                // Empty tokens are skipped, so ",9," yields the single ID 9, and each ID is
                // trimmed.
                String[] patchIDs = new String[st.countTokens()];
                int i=0;
                while(st.hasMoreTokens())
                {
                    String str = st.nextToken();
                    patchIDs[i++]=str.trim();
                }
                
                Vector installedPatchIDs = new Vector();
                Vector notInstalledPatchIDs = new Vector();
                // Both vectors are passed as out-parameters; this check reports only the returned
                // status.
                PrereqResult resObj = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs
                                , notInstalledPatchIDs);
                // A failed lookup, for example when some IDs are not installed, is reported as the
                // rule's failure.
                oResult = parsePrereqResult(resObj);
                
            }                              
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }            
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));
        }        
        return oResult;
    }

    /**
     * Runs PrereqAPI.checkActiveServices for ORACLE_HOME; no patch variables are read.
     */
    public static OipcrIResult checkActiveServices(OipcrIRulesEngine oRulesEngine, 
                                                   String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                // The home is the check's only input.
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                // Called once per rule with the home path; no per-patch work is done.
                PrereqResult res = PrereqAPI.checkActiveServices(oracleHomePath);            
                oResult = parsePrereqResult(res);            
            }
            catch (OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));

        }
        return oResult;
    }

    /**
     * Resolves patches into PatchObjects, then folds PrereqAPI.checkApplicableProduct over them
     * with the newest result first. Here composites are checked as single patches:
     * allowOnlyOneComposite is called only for its check, its return value is dropped, and
     * handleCompositeCases is not used.
     */
    public static OipcrIResult checkApplicableProduct(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                // Read and stored before any patch location is resolved.
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // OPATCH_PATCH_BASE_DIR
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // Filled by one of the three branches below and then walked by the shared loop.
                PatchObject[] pObjs = null;
                // Patches have been specified under a directory
                if(patchBaseDir != null && !patchBaseDir.equals(""))
                {             
                    try
                    {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // Only subdirectories of the base directory are listed.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) { list.add(stream.toString()); }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sorted lexicographically before patch objects are built.
                        Arrays.sort(patchLocs);
                        // Sized to the listing, since no composite expansion changes the count in
                        // this method.
                        pObjs = new PatchObject[patchLocs.length];

                        // if a base directory is specified, make sure that there is only one composite
                        PQSession.allowOnlyOneComposite(patchLocs);

                        // Each subdirectory, including a composite one, is loaded as one patch.
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            pObjs[i] = pObj;

                        }
                    }
                    catch(Exception e)
                    {
                        // A listing or loading failure sets the not-executed result, and the
                        // shared loop below then runs with pObjs as it stands.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }               
                }
                // Patches have been listed in a base file
                else if(patchList != null && !patchList.equals(""))
                {
                    try
                    {                                        
                        String[] patchLocs = null;                
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        String line;
                        // Every line is taken verbatim, including blank lines, with no
                        // parseBaseFile expansion of plain directories.
                        ArrayList al = new ArrayList();                
                        line = br.readLine();
                        while(line != null)
                        {
                            al.add(line);               
                            line = br.readLine();
                        }           
                        patchLocs = new String[al.size()];
                        al.toArray(patchLocs);

                        // The returned composite location is ignored, so a listed composite stays
                        // in the list as one patch.
                        PQSession.allowOnlyOneComposite(patchLocs);
                                
                        // One patch object per line, in file order.
                        pObjs = new PatchObject[patchLocs.length];                    
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            pObjs[i] = pObj;
                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                }
                else // we have patchLocation defined here
                {
                    // Kept as the single location when it is not composite.
                    String[] patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // check for composite, if specified, 
                    if(PQSession.isComposite(patchLocation))
                    {
                        // The listing is outside the inner try, so an IOException goes to the
                        // outer catch, which only logs it.
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) { list.add(stream.toString()); }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sub-patches of a composite location are checked in sorted path order.
                        Arrays.sort(patchLocs);
                        
                        try
                        {
                            // Sized to the composite's subdirectories.
                            pObjs = new PatchObject[patchLocs.length];
                            for(int i = 0; i < pObjs.length; i++)
                            {
                                pObjs[i] = PatchObject.getInstance(patchLocs[i]);
                            }
                        }
            	        catch(Exception e)
            	        {
            	            OiixException oe = new OiixException(e);
            	            oResult = OipcrResult.getNotExecutedResult(oe);
            	        }
               }
               else
               {
                   try
                   {
                       // A plain location is loaded as one patch.
                       pObjs = new PatchObject[1];
                       pObjs[0] = PatchObject.getInstance(patchLocs[0]);
                   }
                   catch(Exception e)
                   {
            	           OiixException oe = new OiixException(e);
            	           oResult = OipcrResult.getNotExecutedResult(oe);
                   }
               }
             }

             try
             {
                 PrereqResult res1 = null;
                 PrereqResult res2 = null;

                 // New result first, so the last non-passing patch sets the status.
                 for(int idIter=0; idIter < pObjs.length; idIter++)
                 {
                     res1 = PrereqAPI.checkApplicableProduct(oracleHomePath, pObjs[idIter]);
                     
                     if(res2 == null)
                     {
                         res2 = res1;
                     }
                     else
                     {
                         // merge res1 with res2                    
                         res2 = mergeResultObjs(res1, res2);
                     }
                 }
                 // parse and report result                 
                 oResult = parsePrereqResult(res2);        
                 
             }
             catch(Exception e)
             {
                  // A failure in the loop replaces any not-executed result set during resolution.
                  OiixException oe = new OiixException(e);
                  oResult = OipcrResult.getNotExecutedResult(oe);
             }
            }            
            catch (OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch(IOException e1){
                // Logged at debug level; the rule keeps its current result, which is the initial
                // constant unless a resolution catch changed it.
                OLogger.debug(e1.getMessage());
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));            
        }
        return oResult;
    }

    /**
     * Resolves the session's patches into PatchObjects in the same three input modes as the other
     * checks, expanding composites through handleCompositeCases.
     */
    public static OipcrIResult checkPatchInventoryProductMatch(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                // The home is read and stored before the patches are resolved.
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // OPATCH_PATCH_BASE_DIR
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // Filled by one of the three branches below.
                PatchObject[] pObjs = null;
                // Patches have been specified under a directory
                if(patchBaseDir != null && !patchBaseDir.equals(""))
                {             
                    try
                    {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) { list.add(stream.toString()); }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sorted before composite expansion, so the standalone patches keep
                        // lexicographic order.
                        Arrays.sort(patchLocs);
                        
                        // support for composite patches
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        // Sized after expansion, so a composite counts as all of its sub-patches.
                        pObjs = new PatchObject[patchLocs.length];
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            pObjs[i] = pObj;

                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }               
                }
                // Patches have been listed in a base file
                else if(patchList != null && !patchList.equals(""))
                {
                    try
                    {                                        
                        String[] patchLocs = null;                
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));

                        // read the patch locations from the base file
                        patchLocs = parseBaseFile(br);

                        // support for composite patches
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        pObjs = new PatchObject[patchLocs.length];                    
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            pObjs[i] = pObj;
                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                }
                else // we have patchLocation defined here
                {
                    String[] patchLocs = new String[1];
                    // Used as the single location when it is not composite.
                    patchLocs[0] = patchLocation;

                    // check for composite, if specified, 
                    if(PQSession.isComposite(patchLocation))
                    {
                        try
                        {
                            // Here the composite listing sits inside the try, so listing errors
                            // also become not-executed results.
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                            List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) { list.add(stream.toString()); }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs);
                            Arrays.sort(patchLocs);
                            pObjs = new PatchObject[patchLocs.length];
                            // One patch object per sub-patch directory, in sorted order.
                            for(int i = 0; i < patchLocs.length; i++) { pObjs[i] = PatchObject.getInstance(patchLocs[i]); }
                        }
            	        catch(Exception e)
            	        {
            	            OiixException oe = new OiixException(e);
            	            oResult = OipcrResult.getNotExecutedResult(oe);
            	        }
               }
               else
               {
                   try
                   {
                       pObjs = new PatchObject[1];
                       // A plain location is loaded as a single patch.
                       pObjs[0] = PatchObject.getInstance(patchLocs[0]);
                   }
                   catch(Exception e)
                   {
            	           OiixException oe = new OiixException(e);
            	           // A loading failure is reported as not executed.
            	           oResult = OipcrResult.getNotExecutedResult(oe);
                   }
               }
             }
            }         
            catch (OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }            
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));            
        }
        return oResult;
    }

    /**
     * Converts the resolved patches to OneOffEntry objects and runs the apply-dependents check.
     * OPATCH_PATCH_ID is optional here: a failed lookup or null value becomes an empty string,
     * which selects the PrereqAPI overload without patch IDs.
     */
    public static OipcrIResult  checkPatchApplyDependents(final OipcrIRulesEngine  oRulesEngine,
                                                          String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
        if(oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext = (OiisVariableOwner)
                oRulesEngine.getKnowledgeSource("sessioncontext");

                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath =(String) oVarOracleHome.getValue();
                // Stored before the patches are resolved, since the entries below are built for
                // this home.
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String) oVarPatchLoc.getValue();
                OiisVariable  oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String) oVarPatchBaseDir.getValue();
                OiisVariable  oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String) oVarPatchList.getValue();
                // Defaults to empty so the overload without IDs is used unless a value is found.
                String patchIDs = "";
                OiisVariable oPatchIDs = null;
                try
                {
                    // Looked up in its own try, so a missing OPATCH_PATCH_ID does not fail the
                    // rule.
                    oPatchIDs = oContext.getVariable("OPATCH_PATCH_ID");
                }
                catch(Exception e)
                {
                    oPatchIDs = null;
                }
                if(oPatchIDs != null)
                {
                    patchIDs = (String)oPatchIDs.getValue();
                    // A variable whose value is null is treated like a missing one.
                    if(patchIDs == null)
                    {
                        patchIDs = "";
                    }
                }
                else
                {
                    patchIDs = "";
                }
                // Filled by one of the three branches below and converted to entries afterwards.
                PatchObject pObjs[] = null;

                if(patchBaseDir != null && !patchBaseDir.equals(""))
                {
                    try
                    {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);

                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // Only subdirectories of the base directory are listed.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String patchLocs[] = null;
                        List<String> list = new ArrayList<String>();
                        for (Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);

                        // A composite in the base directory is replaced by its sorted sub-patches.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        // Sized after expansion, one slot per patch to check.
                        pObjs = new PatchObject[patchLocs.length];
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            pObjs[i] = pObj;
                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                }
                else if(patchList != null && !patchList.equals(""))
                {
                    try
                    {
                        String patchLocs[] = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));

                        // The list file's lines become locations, with plain directories expanded.
                        patchLocs = parseBaseFile(br);

                        // Composite expansion for the listed locations, with an empty base
                        // directory argument.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        pObjs = new PatchObject[patchLocs.length];
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            pObjs[i] = pObj;
                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                }
                else
                {
                    String patchLocs[] = new String[1];
                    // Kept as the single location when it is not composite.
                    patchLocs[0] = patchLocation;

                    // A composite location is replaced by its subdirectories, each loaded as a
                    // patch.
                    if(PQSession.isComposite(patchLocation))
                    {
                        try{
                            //get all the patch locations that are under the composite location
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);

                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                            List<String> list = new ArrayList<String>();
                            for (Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs);
                            Arrays.sort(patchLocs);

                            // One patch object per sub-patch, in sorted path order.
                            pObjs = new PatchObject[patchLocs.length];
                            for(int i = 0; i < patchLocs.length; i++)
                            {
                                pObjs[i] = PatchObject.getInstance(patchLocs[i]);
                            }
                        }
                        catch(Exception e)
                        {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    }
                    else
                    {
                        try
                        {
                            pObjs = new PatchObject[1];
                            // A plain location is loaded as one patch.
                            pObjs[0] = PatchObject.getInstance(patchLocs[0]);
                        }
                        catch(Exception e)
                        {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    }
                }
                // Stays empty when no patch IDs were given, which selects the overload without
                // IDs.
                String[] patchIDList = new String[0];
                if(!patchIDs.equals(""))
                {
                    // Splits on any single whitespace, '|' or ',' character without collapsing
                    // runs: "111, 222" yields "111", "" and "222", so the empty middle entry
                    // reaches PrereqAPI too.
                    patchIDList = patchIDs.split("[\\s|,]");
                }
                try
                {
                    // Every resolved patch becomes a OneOffEntry for the home, in the order of
                    // pObjs.
                    OneOffEntry[] oneOffs = new OneOffEntry[pObjs.length];
		    for(int idIter=0;idIter < pObjs.length;idIter ++)
		    {
                         oneOffs[idIter] = pObjs[idIter].toOneOffEntry(oracleHomePath);
                    }

                    PrereqResult resObj = null;
                    // patchIDList is never null here, so the length test alone picks the overload.
                    if(patchIDList != null && patchIDList.length != 0)
                    {
                        // The given IDs are passed next to the entries for the dependents check.
                        resObj = PrereqAPI.checkPatchApplyDependents(oracleHomePath, oneOffs, patchIDList);
                    }
                    else
                    {
                        resObj = PrereqAPI.checkPatchApplyDependents(oracleHomePath, oneOffs);
                    }
                    // One call for all patches, so no merging is needed.
                    oResult = parsePrereqResult(resObj);
                }
                catch(Exception e)
                {
                    OiixException oe = new OiixException(e);
                    // A conversion or check failure ends the rule as not executed.
                    oResult = OipcrResult.getNotExecutedResult(oe);
                }
            }
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                    new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes",
                                    "OUI-15042")));
        }

        return oResult;
    }

    /**
     * Looks up OPATCH_PATCH_ID in the home and checks rollback dependents for the installed IDs
     * only; missing IDs are dropped once at least one requested ID is installed.
     */
    public static OipcrIResult  checkPatchRollbackDependents(final OipcrIRulesEngine  oRulesEngine,
                                                          String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
        if(oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext = (OiisVariableOwner)
                oRulesEngine.getKnowledgeSource("sessioncontext");

                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath =(String) oVarOracleHome.getValue();
                // Stored before the lookup so the inventory of this home is read.
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchID = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID    = (String)oVarPatchID.getValue();

                // Splits on commas, skipping empty tokens; each ID is trimmed below.
                StringTokenizer st = new StringTokenizer(patchID, ",");
                String patchIDs[] = new String[st.countTokens()];
                int i = 0;
                while(st.hasMoreTokens()){
                    String str = st.nextToken();
                    patchIDs[i++] = str.trim();
                }
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();

                // Splits the requested IDs into installed and not-installed lists, read right
                // after the call.
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs, notInstalledPatchIDs);
                if(pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    // No requested patch is installed, so there is nothing to check and the rule
                    // ends as not executed.
                    if(installedPatchIDs.size() == 0)
                    {
                        OiixException oe = new OiixException("None of the given patches are present in the Oracle Home.");
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                    else if(installedPatchIDs.size() == 0)
                    {
                        pRes.setResult(PrereqResult.ExecuteStatus.FAILED);
                    }
                    else
                    {
                        // The lookup result is not used afterwards; only the dependents check
                        // result reaches the engine.
                        pRes.setResult(PrereqResult.ExecuteStatus.PASSED);
                    }
                }
                else if(pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                {
                    // A lookup that did not run is reported directly.
                    return parsePrereqResult(pRes);
                }
                try
                {
                    // Copies the installed IDs, in lookup order, into the String array PrereqAPI
                    // expects.
                    String oneOffIDs[] =  new String[installedPatchIDs.size()];
                    for(int idIter=0; idIter < installedPatchIDs.size();idIter++)
                    {
                        oneOffIDs[idIter] = (String)installedPatchIDs.get(idIter);
                    }

                    // Only installed IDs are checked; the missing ones are not mentioned in the
                    // result.
                    PrereqResult resObj = PrereqAPI.checkPatchRollbackDependents(oracleHomePath,oneOffIDs);
                    oResult = parsePrereqResult(resObj);
                }
                catch(Exception e)
                {
                    OiixException oe = new OiixException(e);
                    // A failure in the dependents check ends the rule as not executed.
                    oResult = OipcrResult.getNotExecutedResult(oe);
                    return oResult;
                }
            }
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                    new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes",
                                    "OUI-15042")));
        }
        return oResult;
    }

    /**
     * Returns the single composite among patchLocs as reported by allowOnlyOneComposite, or ""
     * when there is none or when phBaseDir is itself composite. Callers test for the empty string,
     * not for null.
     */
    public static String getCompositeLocation(String[] patchLocs, String phBaseDir)
    	throws FileNotFoundException, IOException
    {
        String output = "";
        // A composite base directory skips the search, so callers then get "" and treat the base
        // directory itself as the composite.
        if (!PQSession.isComposite(phBaseDir)) {
            String compositeLoc = PQSession.allowOnlyOneComposite(patchLocs);
            // A null from allowOnlyOneComposite is turned into "", so the return value is never
            // null.
            if (compositeLoc != null) {
                output = compositeLoc;
            }
        }
    	return output;
    }

    /**
     * if not running with composite location then verify that there can only be one composite location in all patches
     * also if composite location exists then get all the individual patches that the composite location points to
     */
    public static String[] handleCompositeCases(String [] patchLocs, String phBaseDir) throws FileNotFoundException, IOException
    {
        // Composite expansion is skipped entirely when the base directory is itself composite, and
        // the list is returned as given.
        if(!PQSession.isComposite(phBaseDir))
        {
            // At most one composite is expected among the locations; allowOnlyOneComposite returns
            // it, or null when there is none.
            String compositeLoc = PQSession.allowOnlyOneComposite(patchLocs);
            if (compositeLoc != null)
            {
                //get all the patch locations that are under the composite location
                String compPatchLocs[] = new String[0];
                // Collects the kept locations first and the composite's sub-patches after them.
                ArrayList newPatchLocs = new ArrayList();

                Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(compositeLoc);
                DirectoryStream.Filter<Path> myFilter = new filterFiles();
                // Only directories inside the composite become sub-patch locations.
                DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                List<String> list = new ArrayList<String>();
                for (Path stream : patchStreams) {
                    list.add(stream.toString());
                }
                compPatchLocs = new String[list.size()];
                list.toArray(compPatchLocs);
                // Sub-patches are sorted lexicographically by full path.
                Arrays.sort(compPatchLocs);

                //for all those patch locations that are not the composite location, retain them
                for(int i=0;patchLocs != null && i < patchLocs.length; i++)
                {
                    // Removal is by exact string match, so the composite is dropped only where its
                    // path is spelled exactly as allowOnlyOneComposite returned it.
                    if(!patchLocs[i].equals(compositeLoc))
                    {
                        newPatchLocs.add(patchLocs[i]);
                    }
                }

                //add all the patch locations that the composite location points
                for(int i=0;compPatchLocs != null && i < compPatchLocs.length; i++)
                {
                    // Sub-patches are appended after all other locations in sorted order: [/b/p1,
                    // /b/c, /b/p2] with composite /b/c holding s2 and s1 becomes [/b/p1, /b/p2,
                    // /b/c/s1, /b/c/s2].
                    newPatchLocs.add(compPatchLocs[i]);
                }

                patchLocs = new String[newPatchLocs.size()];
                newPatchLocs.toArray(patchLocs);
            }
        }
        // When no expansion happens the input array itself is returned, not a copy.
        return patchLocs;
    }

    /**
     * Turns each line of a list file into patch locations. A line naming a valid patch or a
     * composite is kept as written, a line naming any other existing directory contributes its
     * immediate subdirectories, and every other line is dropped silently. An empty file gives a
     * zero-length array.
     */
    public static String[] parseBaseFile(BufferedReader br)
        throws IOException{

        String patchLocs[] = new String[0];
        ArrayList al = new ArrayList();

        // Reads line by line until end of file; line terminators are stripped by readLine.
        String line = br.readLine();
        while(line != null)
        {
            String loc = line;

            // Lines are used untrimmed, so leading or trailing spaces stay part of the path
            // tested.
            boolean isValidPatchLoc = PQSession.isValidPatchLoc(loc);
            boolean isComposite = PQSession.isComposite(loc);

            // Only lines that are neither a patch nor a composite are treated as possible parent
            // directories.
            if(!isValidPatchLoc && !isComposite)
            {
                //might be a line with a directory containing different patches
                Path pDir = WrapperFactory.getNioServiceWrapper().getPath(line);
                // A line naming a file or a missing path adds nothing and raises no error.
                if (pDir != null && Files.exists(pDir) && Files.isDirectory(pDir))
                {
                    DirectoryStream<Path> subDirs = null;
                    try
                    {
                        // Unfiltered listing: directories are picked out in the loop below, and a
                        // listing error is only logged, leaving that line with no entries.
                        subDirs = Files.newDirectoryStream(pDir);
                    }
                    catch (IOException e)
                    {
                        OLogger.debug(e.getMessage());
                    }
                    if (subDirs != null)
                    {
                        for (Path subDir : subDirs)
                        {
                            if(Files.isDirectory(subDir))
                            {
                                // Subdirectories are added in directory-stream order, unsorted and
                                // without being tested by isValidPatchLoc.
                                al.add(subDir.toString());
                            }
                        }
                    }
                }
            }
            else
            {
                // Valid patches and composites are kept exactly as written in the file.
                al.add(line);
            }
            line = br.readLine();
        }
        // The array follows file order, with each expanded directory's entries in place of its
        // line.
        patchLocs = new String[al.size()];
        al.toArray(patchLocs);

        return patchLocs;

    }
}
