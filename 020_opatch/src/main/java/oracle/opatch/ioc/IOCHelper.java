/*
 * Decides, for each component of a patch, whether it should be processed, skipped, or reported as
 * missing or at the wrong version in the current Oracle Home, and turns patch objects into IOC
 * patch descriptions. analyzePatchComponents is the entry point: when next-gen upgrade patching is
 * supported, it takes NextGen check results from getPatchCheckResults, matches them to patch
 * components by name and version, and sends only those NextGen marks for processing through the
 * inventory check in getPatchComponentCheckResults. Otherwise every component goes straight to
 * that inventory check. Results are kept in static maps keyed by patch object, apart for apply and
 * rollback, and the required and optional variants filter that cached analysis.
 */
package oracle.opatch.ioc;

import com.oracle.cie.gdr.external.DirectoryMap;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.Mapping;
import com.oracle.cie.gdr.external.OracleHomeInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.content.api.IIOCPatch;
import oracle.glcm.opatch.content.api.IIOCPatchComponent;
import oracle.glcm.opatch.content.ioc.IOCPatch;
import oracle.glcm.opatch.content.ioc.IOCPatchComponent;
import oracle.opatch.Bug;
import oracle.opatch.NGOUIInventoryFactory;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OUIReplacer;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchComponentCheckResultImpl;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.CommonAPIUtil;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.nextgen.NextGenPatching;
import oracle.sysman.nextgen.NextGenPatchingFactory;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiReleaseLevels;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiix.OiixLanguage;

/**
 * Single-constant enum used as a singleton; all caches below are static, so every caller shares
 * them for the life of the class.
 */
public enum IOCHelper
{
    INSTANCE;

    /**
     * NextGen check results per patch for apply; a patch is stored only after every component in
     * its results was evaluated.
     */
    private static Map<PatchObject, PatchCheckResults> applyPatchCheckResultsMap = new HashMap<PatchObject, PatchCheckResults>();

    /**
     * Same as the apply cache but for rollback, so one patch can hold different NextGen results
     * for the two directions.
     */
    private static Map<PatchObject, PatchCheckResults> rollbackPatchCheckResultsMap = new HashMap<PatchObject, PatchCheckResults>();

    /**
     * Final per-component analysis per patch for apply; analyzePatchComponents hands out this same
     * map instance on later calls, so changes a caller makes to it are seen by every later caller.
     */
    private static Map<PatchObject, Map<PatchComponent, PatchComponentCheckResult>> applyAnalyzedPatches = new HashMap<PatchObject, Map<PatchComponent, PatchComponentCheckResult>>();

    private static Map<PatchObject, Map<PatchComponent, PatchComponentCheckResult>> rollbackAnalyzedPatches = new HashMap<PatchObject, Map<PatchComponent, PatchComponentCheckResult>>();

    /**
     * This method presents analysis of the components which are part of the
     * passed in patch object.
     *
     * If {@code NextGenPatching} is supported and we are patching to Oracle
     * Homes which require {@code NextGenPatching}, analysis that is done by
     * {@code NextGenPatching} is integrated with IOC.
     *
     * Else if {@code NextGenPatching} is not supported, i.e, we are patching to
     * Oracle Homes which do not require {@code NextGenPatching}, we do
     * component analysis without {@code NextGenPatching}
     *
     * @param patchObject
     *        Information about the patch being analyzed & for which Oracle Home
     *        to analyze.
     *
     * @param rollback
     *        self-explanatory
     *
     * @return Aggregated {@code PatchComponentCheckResult} from both
     *         {@code NextGenPatching} & IOC's service providers if
     *         {@code NextGenPatching} is supported, its main function is to
     *         combine the set of component analyzed by the two parts in the
     *         result.
     *
     *         Just IOC's service providers' facet is returned if
     *         {@code NextGenPatching} is not supported
     *
     * @throws RuntimeException
     *         If passed in Oracle Home is a patchable home to the
     *         {@code NextGenPatching} infrastructure, but it could not be so
     *         determined due to an issue.
     *
     * @throws RuntimeException
     *         If Analysis of Components failed at IOC's level
     */
    public Map<PatchComponent, PatchComponentCheckResult> analyzePatchComponents(PatchObject patchObject, boolean rollback)
    {
        // The rollback flag picks the cache, so an apply analysis is never returned for a rollback
        // request of the same patch or the reverse.
        Map<PatchComponent, PatchComponentCheckResult> result = rollback ? rollbackAnalyzedPatches.get(patchObject) : applyAnalyzedPatches.get(patchObject);

        // Any stored map counts as processed, including an empty one, so a patch with no
        // components is analyzed only once.
        if (result != null)
        {   // already processed
            return result;
        }

        result = new HashMap<PatchComponent, PatchComponentCheckResult>();

        // With NextGen support the NextGen verdict decides first and the inventory check only
        // refines components NextGen wants processed; without it the inventory check decides
        // alone.
        if (OPatchEnv.isNextGenUpgradePatchingSupported())
        {
            // getPatchCheckResults returns null only when support is off, which this branch has
            // ruled out; it throws if NextGen left any component unevaluated.
            PatchCheckResults pcr = getPatchCheckResults(patchObject, rollback);
            Map<PatchInventory.Component, ComponentCheckResult> ccr = pcr.getComponentCheckResults();

            List<PatchComponent> ngProcessComps = new ArrayList<PatchComponent>();
            // Groups patch components by "name_version" so one NextGen component can map to
            // several patch components; for example two components named "a" at version "1.0" both
            // land in the list under "a_1.0".
            Map<String, List<PatchComponent>> lookupMap = new HashMap<String, List<PatchComponent>>();

            // The same key is rebuilt for each component, so a second component with an equal name
            // and version is appended to the existing list instead of replacing it.
            for (PatchComponent pc : patchObject.getPatchComponents())
            {
                // string pattern is : comp name_comp version
                List<PatchComponent> pcs = lookupMap.get(pc.getName() + "_" + pc.getVersion());
                if (pcs == null)
                {
                    pcs = new ArrayList<PatchComponent>();
                    pcs.add(pc);
                    lookupMap.put(pc.getName() + "_" + pc.getVersion(), pcs);
                }
                else
                {
                    pcs.add(pc);
                }
            }

            // Only components NextGen reports are carried over; a patch component with no NextGen
            // entry gets no entry in the result at all.
            for (Map.Entry<PatchInventory.Component, ComponentCheckResult> entry : ccr.entrySet())
            {
                PatchInventory.Component comp = entry.getKey();

                // pcs cannot be null, or something went wrong somewhere ; else don't infuse trash into the map
                List<PatchComponent> pcs = lookupMap.get(comp.getName() + "_" + comp.getVersion());
                ComponentCheckResult cResult = entry.getValue();
                if (pcs != null)
                {
                    // A process verdict is not final here: those components are collected and
                    // checked again against the installed inventory below; every other verdict is
                    // turned into a result directly.
                    if (cResult.getResult().isProcessComponent())
                    {
                        ngProcessComps.addAll(pcs);
                    }
                    else
                    {
                        for (PatchComponent pc : pcs)
                        {
                            result.put(pc, toPatchComponentCheckResult(cResult, pc));
                        }
                    }
                }
            }

            // The inventory check can change a NextGen process verdict into not-found or
            // version-mismatch, and its entries are merged over the ones already placed.
            Map<PatchComponent, PatchComponentCheckResult> furtherProcessedComps = getPatchComponentCheckResults(ngProcessComps);
            result.putAll(furtherProcessedComps);
        }
        else
        {
            // Without NextGen, a patch that returns null components keeps the empty map made
            // above, and that empty map is still cached.
            PatchComponent[] pcs = patchObject.getPatchComponents();
            if (pcs != null)
            {
                List<PatchComponent> pcsAsList = Arrays.asList(pcs);
                result = getPatchComponentCheckResults(pcsAsList);
            }
        }

        // Stored after both branches so that the next call for this patch and direction returns at
        // the cache check without repeating the analysis.
        if (rollback)
        {
            rollbackAnalyzedPatches.put(patchObject, result);
        }
        else
        {
            applyAnalyzedPatches.put(patchObject, result);
        }
        return result;
    }

    /**
     * Analysis results of the required components of the passed in patch
     * object.
     *
     * @param patchObject
     *        Information related to the patch being analyzed
     * @param rollback
     *        self-explanatory
     *
     * @return {@code Map} containing the required patch components and their
     *         analysis
     *
     * @throws RuntimeException
     *         If the state of component analysis is ambiguous or incomplete
     */
    public Map<PatchComponent, PatchComponentCheckResult> analyzeRequiredPatchComponents(PatchObject patchObject, boolean rollback)
    {

        // Goes through the cached analysis, so the inventory and NextGen are consulted at most
        // once per patch and direction; only the filtered copy is new.
        Map<PatchComponent, PatchComponentCheckResult> analyzed = analyzePatchComponents(patchObject, rollback);

        Map<PatchComponent, PatchComponentCheckResult> result = new HashMap<PatchComponent, PatchComponentCheckResult>();

        for (Map.Entry<PatchComponent, PatchComponentCheckResult> entry : analyzed.entrySet())
        {
            if (entry.getKey().isRequired())
            {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;

    }

    /**
     * Keeps the entries whose component is not required, the exact complement of
     * analyzeRequiredPatchComponents, so the two results together cover the full analysis.
     */
    public Map<PatchComponent, PatchComponentCheckResult> analyzeOptionalPatchComponents(PatchObject patchObject, boolean rollback)
    {
        Map<PatchComponent, PatchComponentCheckResult> analyzed = analyzePatchComponents(patchObject, rollback);

        Map<PatchComponent, PatchComponentCheckResult> result = new HashMap<PatchComponent, PatchComponentCheckResult>();

        for (Map.Entry<PatchComponent, PatchComponentCheckResult> entry : analyzed.entrySet())
        {
            if (!entry.getKey().isRequired())
            {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * Looks up the cache for the given direction, otherwise asks NextGen for the Oracle Home in
     * OPatchEnv and caches the answer; returns null when next-gen upgrade patching is not
     * supported, and throws RuntimeException for any failure.
     */
    public PatchCheckResults getPatchCheckResults(PatchObject patchObject, boolean rollback) throws RuntimeException
    {
        if (!OPatchEnv.isNextGenUpgradePatchingSupported())
        {   // no NG for old homes
            return null;
        }

        PatchCheckResults result = null;

        // A cache hit skips the NextGen call and the evaluation check, which already passed when
        // the entry was stored.
        result = rollback ? rollbackPatchCheckResultsMap.get(patchObject) : applyPatchCheckResultsMap.get(patchObject);

        if (result == null)
        {
            try
            {
                // NextGenPatching is built for the Oracle Home directory, resolved through the NIO
                // service wrapper into a File.
                NextGenPatching ngp = NextGenPatchingFactory.getNextGenPatching(WrapperFactory.getNioServiceWrapper()
                                                                                               .getPath(OPatchEnv.getOracleHome())
                                                                                               .toFile());
                // The patch object is first converted to the common API patch form before NextGen
                // can check it.
                result = ngp.getPatchCheckResults(CommonAPIUtil.getInstance().getCommonAPIPatch(patchObject), rollback);

                // if a component which cannot be evaluated is found, ambiguity is the result. Hence, throw exception
                for (ComponentCheckResult comp : result.getComponentCheckResults().values())
                {
                    // One unevaluated component is enough to reject the whole result; this
                    // exception is caught just below and wrapped again, so callers see it as the
                    // cause.
                    if (comp.getResult().isNotEvaluated())
                    {
                        throw new RuntimeException("NextGen couldn't evaluate patch component check");
                    }
                }

                // Caching happens only after the evaluation check passes, so a rejected or failed
                // result is not stored and a later call tries NextGen again.
                if (rollback)
                {
                    rollbackPatchCheckResultsMap.put(patchObject, result);
                }
                else
                {
                    applyPatchCheckResultsMap.put(patchObject, result);
                }
            }
            catch (Exception e)
            {
                // Every checked or unchecked failure from the NextGen call or the check above
                // leaves as a RuntimeException carrying the original as its cause.
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * Copies the NextGen result onto a new per-component result and picks a message key from it;
     * the checks run in order and the first that matches wins, and any result outside the five
     * named categories falls back to OUI-67404 with the component ID and version.
     */
    private PatchComponentCheckResult toPatchComponentCheckResult(ComponentCheckResult cResult, PatchComponent pc)
    {
        PatchComponentCheckResult pcResult = new PatchComponentCheckResultImpl(pc);
        // first do whatever the result says
        pcResult.setResult(cResult.getResult());

        if (pcResult.getResult().isNotEvaluated())
        {
            pcResult.setDetails(OLogger.getString("OUI-67401", //
                                                  new Object[]
                                                    { pc.getID(), pc.getVersion() }));
        }
        else if (pcResult.getResult().isErrNotFound())
        {
            pcResult.setDetails(OLogger.getString("OUI-67402", //
                                                  new Object[]
                                                    { pc.getID(), pc.getVersion() }));
        }
        else if (pcResult.getResult().isIgnoreNotFound())
        {
            pcResult.setDetails(OLogger.getString("OUI-67403", //
                                                  new Object[]
                                                    { pc.getID(), pc.getVersion() }));
        }
        else if (pcResult.getResult().isProcessComponent())
        {
            pcResult.setDetails(OLogger.getString("OUI-67405", //
                                                  new Object[]
                                                    { pc.getID(), pc.getVersion() }));
        }
        else if (pcResult.getResult().isProcessingNotRequired())
        {
            pcResult.setDetails(OLogger.getString("OUI-67406", //
                                                  new Object[]
                                                    { pc.getID(), pc.getVersion() }));
        }
        else
        {
            pcResult.setDetails(OLogger.getString("OUI-67404", //
                                                  new Object[]
                                                    { pc.getID(), pc.getVersion() }));
        }

        return pcResult;
    }

    /**
     * Checks each patch component against the installed inventory: it finds the highest installed
     * version with the same ID that is equal to or later than the patch version and can replace it
     * on this platform, then compares that version with the patch version and, on a match, checks
     * languages or symbol directories. A required component that fails becomes ERR_NOT_FOUND, an
     * optional one IGNORE_NOT_FOUND.
     */
    private Map<PatchComponent, PatchComponentCheckResult> getPatchComponentCheckResults(List<PatchComponent> patchComponents)
    {
        /*
         * last state with respect to component versioning support was ( pulled
         * out from AMRE )
         */
        Map<PatchComponent, PatchComponentCheckResult> result = new HashMap<PatchComponent, PatchComponentCheckResult>();
        // Null or empty input returns an empty map before the inventory is read, so an empty home
        // is not reported for a patch with no components.
        if (patchComponents == null || patchComponents.size() == 0)
        {
            return result;
        }

        // The installed components are read once and reused for every patch component in the loop.
        InstalledComponent[] allComponents = IOC.INSTANCE.getAllInstalledComponents();
        for (PatchComponent pc : patchComponents)
        {
            String compName = pc.getID();
            String searchVersion = pc.getVersion();
            boolean required = pc.isRequired();
            PatchComponentCheckResult pcResult = new PatchComponentCheckResultImpl(pc);

            /*
             * Special check for processing oracle.nextgen.metadata. Otherwise
             * the comp ver check fails since ngmeta is not registered in
             * inventory.
             */
            if (compName.equals("oracle.nextgen.metadata"))
            {
                // This component is marked for processing without any inventory lookup, whatever
                // its version or required flag.
                pcResult.setResult(Result.PROCESS_COMPONENT);
                pcResult.setDetails(OLogger.getString("OUI-67405", //
                                                      new Object[]
                                                        { pc.getID(), pc.getVersion() }));
                result.put(pc, pcResult);
                continue;
            }

            // Reference install ID built from the patch component's name and version on the
            // current platform; installed entries must be able to replace it through canReplace to
            // count as a match.
            OiiiCompInstallID refCid = new OiiiCompInstallID( //
                                                             /* Component Name */compName, /* Component Version of Patch Component */new OiiiVersion(searchVersion), /* Platform List */
                                                             OUIReplacer.Platform.getCurrentPlatformVector(), /* Earliest Compatible Version */new OiiiVersion(
                                                                                                                                                                   "0.0.0.0.0"),
                                                             /* Component Type */1,
                                                             /* InveturesItemFlags Type */2,
                                                             /* Release Levels */
                                                             OiiiReleaseLevels.DefaultReleaseLevel());

            // oVersion holds the highest qualifying installed version seen so far, while
            // comVersion holds the version of the entry being examined.
            OiiiVersion oVersion = null;

            OiiiVersion comVersion = null;

            Vector<Locale> oLang = new Vector<Locale>();

            // An empty inventory stops the whole analysis with an exception, but only once a
            // component other than the metadata one is reached.
            if (allComponents.length == 0)
            {
                // should we throw exception
                throw new RuntimeException("Home has no inventory");
            }

            // Installed entries are matched on exact ID only; version and type are tested in the
            // loop below.
            List<InstalledComponent> filtered = new ArrayList<InstalledComponent>();

            for (InstalledComponent ic : allComponents)
            {
                if (compName.equals(ic.getID()))
                {
                    filtered.add(ic);
                }
            }

            // No installed entry has this ID, so the version search is skipped and only the
            // required flag decides between the two not-found results.
            if (filtered.size() == 0)
            {
                // process according to requirement
                if (pc.isRequired())
                {
                    pcResult.setResult(Result.ERR_NOT_FOUND);
                    pcResult.setDetails(OLogger.getString("OUI-67402", //
                                                          new Object[]
                                                            { pc.getID(), pc.getVersion() }));
                }
                else
                {
                    pcResult.setResult(Result.IGNORE_NOT_FOUND);
                    pcResult.setDetails(OLogger.getString("OUI-67403", //
                                                          new Object[]
                                                            { pc.getID(), pc.getVersion() }));
                }

                result.put(pc, pcResult);
                continue;
            }

            // Several installed entries may share the ID; the loop keeps the latest one that
            // qualifies.
            for (int j = 0; j < filtered.size(); j++)
            {
                OiiiCompInstallID id = null;
                InstalledComponent cie = filtered.get(j);
                if (cie != null)
                {
                    comVersion = null;
                    id = cie.getCompInstallID();
                    oLang = cie.getLanguages();
                    if (id != null)
                    {
                        comVersion = id.getVersion();

                        // Only entries whose component type is 1 or 2 can qualify; entries of
                        // other types are passed over.
                        if (id.getCompType() == 1 || id.getCompType() == 2)
                        {
                            // An entry qualifies when its version equals or is later than the
                            // patch version and it can replace the reference ID on the current
                            // platform; for example with patch version 1.0 and qualifying entries
                            // 1.0 and 1.2, oVersion ends at 1.2 if 1.2 compares later.
                            boolean installedIDEqualOrLater = comVersion.equals(refCid.getVersion())
                                    || comVersion.laterThan(refCid.getVersion());
                            if (installedIDEqualOrLater && id.canReplace(refCid, OUIReplacer.Platform.getCurrentPlatform()))
                            {
                                if (oVersion == null || comVersion.laterThan(oVersion))
                                {
                                    oVersion = comVersion;
                                }
                            }
                        }

                    }
                }// end of if cie not null

                // Store comVersion in tmpCompInstallID
                if (id != null)
                {
                    id.setVersion(comVersion);
                }
            }

            /* if a component version is found, check 
             * if it matches the search version
             */
            if (oVersion != null)
            {
                // Versions are compared as strings, so a qualifying installed version later than
                // the patch version leads to VERSION_MISMATCH rather than processing.
                String foundVersion = oVersion.getVerString();
                if (searchVersion.equals(foundVersion))
                {
                    // Patch languages are parsed from the component's language string; the
                    // language check below runs only when this list is non-empty and the home's
                    // patching model code is 2.
                    Vector<Locale> patchLangs = OiixLanguage.strToVect(pc.getLanguage());

                    boolean isSnowBall = (PatchingModel.returnModelCode(OPatchEnv.getOracleHome()) == 2);

                    if (patchLangs != null && patchLangs.size() != 0 && isSnowBall)
                    {
                        // a match
                        if (oLang.containsAll(patchLangs))
                        {
                            pcResult.setResult(Result.PROCESS_COMPONENT);
                            pcResult.setDetails(OLogger.getString("OUI-67405", //
                                                                  new Object[]
                                                                    { pc.getID(), pc.getVersion() }));
                            result.put(pc, pcResult);
                            continue;
                        }
                        else
                        {
                            // Should we also migrate the code for processing the component based on required/optional 
                            // comp status?(from AMRE)
                            if (required)
                            { // Is this component required?
                                pcResult.setResult(Result.ERR_NOT_FOUND);
                                pcResult.setDetails(OLogger.getString("OUI-67402", //
                                                                      new Object[]
                                                                        { pc.getID(), pc.getVersion() }));
                            }
                            else
                            {
                                pcResult.setResult(Result.IGNORE_NOT_FOUND);
                                pcResult.setDetails(OLogger.getString("OUI-67403", //
                                                                      new Object[]
                                                                        { pc.getID(), pc.getVersion() }));
                            }

                            pcResult.setDetails(new StringBuilder().append("").toString());
                            result.put(pc, pcResult);
                            continue;
                        }
                    }
                    else
                    { // Now check its symbol name
                        // A component without a symbol skips this block and is marked for
                        // processing after it.
                        if (pc.hasSymbol())
                        {
                            boolean symbolExists = false;
                            // Look up the product directories mapped to the symbol in the GDR inventory
                            Set<String> productDirectories = getProductDirectories(pc.getSymbolName());
                            if (productDirectories != null && !productDirectories.isEmpty())
                            {
                                symbolExists = true;
                            }

                            if (!symbolExists)
                            {
                                // Should we also migrate the code for processing the component based on required/optional 
                                // comp status?(from AMRE)
                                if (required)
                                { // Is this component required?
                                    pcResult.setResult(Result.ERR_NOT_FOUND);
                                    pcResult.setDetails(OLogger.getString("OUI-67402", //
                                                                          new Object[]
                                                                            { pc.getID(), pc.getVersion() }));
                                }
                                else
                                {
                                    pcResult.setResult(Result.IGNORE_NOT_FOUND);
                                    pcResult.setDetails(OLogger.getString("OUI-67403", //
                                                                          new Object[]
                                                                            { pc.getID(), pc.getVersion() }));
                                }
                                pcResult.setDetails(new StringBuilder().append("").toString());

                                result.put(pc, pcResult);
                                continue;

                            }
                            else
                            {
                                // symbols exist check if there are product directories or not ; original code from AMRE
                                if (pc.getProductDirectories(OPatchEnv.getOracleHome()) == null || pc.getProductDirectories(OPatchEnv.getOracleHome()).length == 0)
                                {

                                    // Should we also migrate the code for processing the component based on required/optional 
                                    // comp status?(from AMRE)
                                    if (required)
                                    { // Is this component required?
                                        // The symbol resolves in GDR but the component reports no
                                        // product directories for this Oracle Home, so it is
                                        // treated as missing by the same required and optional
                                        // rule.
                                        pcResult.setResult(Result.ERR_NOT_FOUND);
                                        pcResult.setDetails(OLogger.getString("OUI-67402", //
                                                                              new Object[]
                                                                                { pc.getID(), pc.getVersion() }));
                                    }
                                    else
                                    {
                                        pcResult.setResult(Result.IGNORE_NOT_FOUND);
                                        pcResult.setDetails(OLogger.getString("OUI-67403", //
                                                                              new Object[]
                                                                                { pc.getID(), pc.getVersion() }));
                                    }

                                    pcResult.setDetails(new StringBuilder().append("").toString());
                                    result.put(pc, pcResult);
                                    continue;
                                }
                            }
                        }
                    }
                    // Reached only with a matching version and either no symbol at all or a symbol
                    // that both exists and has product directories for this home.
                    pcResult.setResult(Result.PROCESS_COMPONENT);
                    pcResult.setDetails(OLogger.getString("OUI-67405", //
                                                          new Object[]
                                                            { pc.getID(), pc.getVersion() }));
                    result.put(pc, pcResult);
                }
                else
                {
                    // Unlike the other outcomes, this message gets three arguments: the component
                    // ID, the installed version found and the version the patch asked for.
                    pcResult.setResult(Result.VERSION_MISMATCH);
                    pcResult.setDetails(OLogger.getString("OUI-67404", //
                                                          new Object[]
                                                            { pc.getID(), foundVersion, searchVersion }));
                    result.put(pc, pcResult);
                }
            }
            else
            { // if no matching component version found in the inventory
                // No installed entry qualified, for example when every installed entry with this
                // ID is older than the patch version or of another component type.
                if (required)
                { // Is this component required?
                    pcResult.setResult(Result.ERR_NOT_FOUND);
                    pcResult.setDetails(OLogger.getString("OUI-67402", //
                                                          new Object[]
                                                            { pc.getID(), pc.getVersion() }));
                }
                else
                {
                    pcResult.setResult(Result.IGNORE_NOT_FOUND);
                    pcResult.setDetails(OLogger.getString("OUI-67403", //
                                                          new Object[]
                                                            { pc.getID(), pc.getVersion() }));
                }
                result.put(pc, pcResult);
            }
        }

        return result;
    }

    /**
     * Collects the directories that the given symbol maps to across every installed distribution
     * of the Oracle Home's GDR inventory; the result is a set, so a directory mapped by several
     * distributions appears once, and it is empty rather than null when nothing maps.
     */
    private Set<String> getProductDirectories(String symbol) throws RuntimeException
    {

        StringBuffer buff = new StringBuffer("IPMReadServices::getProductDirectories()");
        Set<String> productDirectories = new HashSet<String>();

        OracleHomeInventory gdrInv = null;
        try
        {
            // Failing to open the inventory, list its distributions or read a mapping is logged at
            // debug level and then thrown as a RuntimeException with the cause.
            gdrInv = NGOUIInventoryFactory.getOracleHomeInventory(OPatchEnv.getOracleHome());
        }
        catch (Exception e)
        {
            buff = new StringBuffer("IPMReadServices::getProductDirectories() can't get the GDR inventory.");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString(), e);
        }

        Collection<Distribution> distributions;
        try
        {
            distributions = gdrInv.getInstalledDistributions();
        }
        catch (Exception e)
        {
            buff = new StringBuffer("IPMReadServices::getProductDirectories() failed to get installed distributions.");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString(), e);
        }

        for (final Distribution distribution : distributions)
        {
            DirectoryMap directoryMap = distribution.getDirectoryMap();

            List<Mapping> mappings;
            try
            {
                // Each distribution is asked for mappings of this one symbol only; a failure in
                // any distribution ends the whole lookup instead of skipping that distribution.
                mappings = directoryMap.getMappings(new String[]
                    { symbol });
            }
            catch (Exception e)
            {
                buff = new StringBuffer("IPMReadServices::getProductDirectories() failed to get symbol mappings.");
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString(), e);
            }

            // A null or empty mapping list adds nothing, so the set grows only from distributions
            // that really map the symbol.
            if (mappings != null && !mappings.isEmpty())
            {
                for (final Mapping mapping : mappings)
                {
                    productDirectories.add(mapping.getDirectory());
                }
            }
        }
        return productDirectories;
    }

    /**
     * Builds one IOC patch per patch object, in input order, from its patch ID, the description in
     * its patch inventory, the set of fixed bug IDs and the invocation timestamp, with components
     * described only by name and version.
     */
    public static List<IIOCPatch> convertPatchObjectToIOCPatch(PatchObject[] patchObjectList)
    {
        List<IIOCPatch> iocPatchList = new ArrayList<IIOCPatch>();
        for (PatchObject patchObject : patchObjectList)
        {
            Bug[] bugs = patchObject.getBugsToFix();
            // Bug IDs are gathered in a set, so a bug listed twice in the patch is recorded once;
            // a patch with null bugs gets an empty set.
            Set<String> bugIdFixedSet = new HashSet<String>();
            if (bugs != null)
            {
                for (Bug bug : bugs)
                {
                    bugIdFixedSet.add(bug.getBugID());
                }
            }
            // A patch with null components gets an empty component set rather than none at all.
            Set<IIOCPatchComponent> iocPatchComponentSet = new HashSet<IIOCPatchComponent>();
            PatchComponent[] patchComponents = patchObject.getPatchComponents();
            if (patchComponents != null)
            {
                for (PatchComponent patchComp : patchComponents)
                {
                    iocPatchComponentSet.add( //
                                             new IOCPatchComponent.Builder(patchComp.getName(), //
                                                                           patchComp.getVersion())//
                                                                                                  .build()//
                    );
                }
            }

            // The timestamp comes from OPatchEnv rather than from the patch object, so every IOC
            // patch built in one run can carry the same value.
            final String invokedTS = OPatchEnv.getInvokeTimeStamp();

            iocPatchList.add(new IOCPatch.Builder(patchObject.getPatchID(), //
                                                  patchObject.getPatchInventory().getPatchDescription(), //
                                                  bugIdFixedSet, invokedTS)//
                                                                           .setComponents(iocPatchComponentSet).build());

        }
        return iocPatchList;
    }
}
