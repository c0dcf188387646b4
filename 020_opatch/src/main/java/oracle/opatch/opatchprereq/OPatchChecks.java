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

/**
 * Prerequisite checks exposed to the OUI rules engine. Each public check reads ORACLE_HOME from
 * the engine's session context, primes OPatchACL and system properties, runs the matching
 * PrereqAPI check and converts the PrereqResult into an OipcrIResult.
 */
public class OPatchChecks
{
    /**
     * Private and assigned nowhere in this class, so inDebugMode() returns false unless this
     * initializer changes.
     */
    private static boolean isDebug = false;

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
        PrereqResult tmp = new PrereqResult();

        // When both passed, details keep call order: res1's details, then res2's.
        if ((res1.getResult() == PrereqResult.ExecuteStatus.PASSED) && (res2.getResult() == PrereqResult.ExecuteStatus.PASSED))
        {
            // both are passed
            tmp.setResult(PrereqResult.ExecuteStatus.PASSED);
            Vector res1Details = res1.getResultDetails();
            for (int i = 0; i < res1Details.size(); i++)
            {
                tmp.addDetail(res1Details.elementAt(i));
            }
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
                tmp.setResult(res1.getResult());
                tmp.setResultDetails(res1.getResultDetails());
                Vector res2Details = res2.getResultDetails();
                for (int i = 0; i < res2Details.size(); i++)
                {
                    tmp.addDetail(res2Details.elementAt(i));
                }
            }
            else
            {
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
     * Maps a PrereqResult onto an OUI rule result. PASSED returns the shared PASSED_RESULT
     * constant. FAILED wraps the whole details vector in one OipcrResultDetails. Any other status
     * becomes a not-executed result.
     */
    private static OipcrIResult parsePrereqResult(PrereqResult resObj)
    {
        OipcrIResult oResult = null;
        OipcrIResult oRes = null;

        List oResDetails  = new ArrayList();
        if( resObj.getResult() == PrereqResult.ExecuteStatus.PASSED )
        {
            oResult =  OipcrResult.PASSED_RESULT;
        }
        else if( resObj.getResult() == PrereqResult.ExecuteStatus.FAILED )
        {
            oRes = OipcrResult.FAILED_RESULT;
            // All details go into a single OipcrResultDetails entry, so the result holds exactly
            // one detail record.
            Vector details = resObj.getResultDetails();
            oResDetails.add( new OipcrResultDetails( details, null, oRes ) );
            oResult = new OipcrResult( oResDetails );
        }
        else
        {
            // For any status other than PASSED or FAILED, the details decide the reason. The first
            // Throwable found wins. With no Throwable, the last element is used as the message.
            // With null or empty details, the plain NOT_EXECUTED_RESULT is returned.
            Vector details = resObj.getResultDetails();
            if (details != null && details.size() > 0)
            {
                boolean hasCause = false;
                // The scan stops at the first Throwable. With details [msg, exA, exB], exA becomes
                // the cause and exB is ignored.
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
                // This cast assumes the last detail is a String when no element is a Throwable.
                if( !hasCause )
                {
                    OiixException oe = new OiixException((String) details.lastElement());
                    oResult = OipcrResult.getNotExecutedResult(oe);

                }
            }
            else
            {
                oResult = OipcrResult.NOT_EXECUTED_RESULT;
            }
        }
        return oResult;
    } // parsePrereqResult()

    /**
     * Same mapping as parsePrereqResult, except that a FAILED conflict reports
     * conflictObj.toString() as its only detail instead of the stored detail vector.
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
            // A fresh one-element vector is built so the failure text is the conflict object's own
            // string form.
            Vector details = new Vector();
            details.add( conflictObj.toString() );
            oResDetails.add( new OipcrResultDetails( details, null, oRes ) );
            oResult = new OipcrResult( oResDetails );
        }
        else
        {
            // For any status other than PASSED or FAILED, the rule is the same as
            // parsePrereqResult: first Throwable, else the last element as a String, else the
            // plain NOT_EXECUTED_RESULT.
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
                    OiixException oe = new OiixException((String) details.lastElement());
                    oResult = OipcrResult.getNotExecutedResult(oe);

                }
            }
            else
            {
                oResult = OipcrResult.NOT_EXECUTED_RESULT;
            }
        }
        return oResult;
    } // parseConflictOutput()

    /**
     * Forwards the installer's inventory pointer location to OPatchACL. Nothing happens when the
     * property is null or empty.
     */
    private static void getAndSetInvPtrLoc()
    {
        String oraInstLoc = System.getProperty("oracle.installer.invPtrLoc");
        if( oraInstLoc != null && !oraInstLoc.equals("") )
        {
            try
            {
                // The location is marked as specified before its value is set. Each call passes a
                // new OPatchChecks instance as the access token that only this class can create.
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
     * A null or empty path is skipped, so any ORACLE_HOME already held by OPatchACL stays in
     * place.
     */
    private static void setOracleHome( String oracleHomePath )
    {
        if( oracleHomePath != null && !oracleHomePath.equals("") )
        {
            try
            {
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
        // Every public check follows one pattern. It sets a JVM-wide flag, forwards invPtrLoc,
        // then needs a non-null engine to read ORACLE_HOME from "sessioncontext".
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        // The flag is a global system property. It stays set for the rest of the JVM once any
        // check has run.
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

                // Setting OPatchACL to make direct calls to OPatch
                setOracleHome(oracleHomePath);
                PrereqResult resObj = PrereqAPI.checkCentralInventoryForOH(oracleHomePath);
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
            // A null engine gives a not-executed result whose message is loaded from the OUI rules
            // runtime resource bundle under key OUI-15042.
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;

    } // public static OipcrIResult checkCentralInventoryForOH(..)

    public static OipcrIResult checkCentralInventoryForRWSession(
        OipcrIRulesEngine oRulesEngine, String refFile)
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

                // Setting OPatchACL to make direct calls to OPatch
                setOracleHome(oracleHomePath);
                PrereqResult resObj = PrereqAPI.checkCentralInventoryForRWSession(oracleHomePath);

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

    } // public static OipcrIResult checkCentralInventoryForRWSession(..)

    public static OipcrIResult checkIfOHLockedForPatching(
        OipcrIRulesEngine oRulesEngine, String refFile)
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

                // Setting OPatchACL to make direct calls to OPatch
                setOracleHome(oracleHomePath);
                PrereqResult resObj = PrereqAPI.checkIfOHLockedForPatching(oracleHomePath);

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

    } // public static OipcrIResult checkIfOHLockedForPatching(..)

    public static OipcrIResult checkJDK(OipcrIRulesEngine oRulesEngine, String refFile )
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

                // ORACLE_HOME is pushed to OPatchACL before the JDK override is read, so
                // PrereqAPI.checkJDK sees both.
                setOracleHome(oracleHomePath);

                // Use the custom JDK location if one is given; clear it if the variable can't be read
                try
                {
                    OiisVariable customJDK =
                            (OiisVariable) oContext.getVariable("OPATCH_CUSTOM_JAVA_DIR_LOCATION");
                    String customJDKStr = (String) customJDK.getValue();

                    // An empty or null custom JDK dir leaves OPatch.JDK_HOME as it was. Only a
                    // failure to read the variable clears it to "".
                    if ( (customJDKStr != null)  &&  (!customJDKStr.equals("")) )
                    {
                        System.setProperty("OPatch.JDK_HOME", customJDKStr);
                    }
                }
                catch (Exception e)
                {
                    // The property is cleared rather than left alone, so a value left by an
                    // earlier call in the same JVM does not carry over.
                    System.setProperty("OPatch.JDK_HOME", "");
                }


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
                String oracleHomePath = (String)oVar.getValue();

                setOracleHome(oracleHomePath);

                PrereqResult resObj =PrereqAPI.checkOracleHome(oracleHomePath);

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

    } // public static OipcrIResult checkOracleHome(..)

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

                // A non-empty custom OUI location sets both installer and OPatch properties. If
                // the variable cannot be read, both fall back to ORACLE_HOME/oui.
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
                    // For example, ORACLE_HOME "/u01/oh" on Unix gives "/u01/oh/oui". An empty
                    // custom value sets neither property, so earlier values stay.
                    System.setProperty("oracle.installer.oui_loc",oracleHomePath+File.separator+"oui");
                    System.setProperty("OPatch.OUI_LOCATION",oracleHomePath+File.separator+"oui");
                }

                // The OUI location properties must be set before this call, because the check runs
                // against them.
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
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();


                // Setting OPatchACL to make direct calls to OPatch
                setOracleHome(oracleHomePath);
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

    public static OipcrIResult checkUserAdminPrivilege(OipcrIRulesEngine oRulesEngine, String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty( "oracle.opatch.opatchprereq.calledFromOUI", "true" );
        getAndSetInvPtrLoc();
        if(oRulesEngine != null )
        {
            try  {
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVar = (OiisVariable) oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVar.getValue();
                setOracleHome(oracleHomePath);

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
			oResult = OipcrResult.getNotExecutedResult(
                new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
		}

        return oResult;
    } // checkUserAdminPrivilege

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
                // The list of required libraries comes from PrereqResource and is passed through
                // unchanged.
                requiredLibs = PrereqResource.reqdLibs;

                // The OUI location is resolved the same way as in checkOUILocation, before the
                // library check runs.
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
                    System.setProperty("oracle.installer.oui_loc",oracleHomePath+File.separator+"oui");
                    System.setProperty("OPatch.OUI_LOCATION",oracleHomePath+File.separator+"oui");
                }



                // Runs after the OUI location properties are set, so the check sees the custom or
                // fallback location.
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

}
