/*
 * Declares the read-side contract for an Oracle home inventory, covering locking and release,
 * loading or reloading, queries on installed patches, components and home locations, and analysis
 * of a patch's components. Most methods declare only the unchecked RuntimeException, so callers
 * are not forced to catch anything. IIPMRWServices extends this contract with its write
 * operations.
 */
package oracle.opatch.ipm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.OPatchSDK;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchInventory;
import oracle.opatch.PatchObject;
import oracle.opatch.UpdateComponent;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;

public interface IIPMReadServices
{
	/**
	 * The lock kind is given as a free String, so the accepted values are not fixed by this
	 * signature.
	 */
	void lock(String lockType) throws RuntimeException;

	void release();

	void destroy();

	void reloadInventory() throws RuntimeException;

	boolean isInInventory(OneOffEntry patch);

	/**
	 * Both overloads of haveComponents are deprecated; this one takes UpdateComponent items and
	 * returns nothing.
	 */
	@Deprecated
	void haveComponents(UpdateComponent[] components);

	/**
	 * The other deprecated overload takes PatchComponent items and returns a PatchComponent array.
	 */
	@Deprecated
	PatchComponent[] haveComponents(PatchComponent[] components);

	OneOffEntry[] getInstalledPatches() throws RuntimeException;

	OneOffEntry[] getAllInstalledPatches() throws RuntimeException;

	OneOffEntry[] getInactivePatches() throws RuntimeException;

	InstalledComponent[] getNextGenInstalledDistributions();

	InstalledComponent[] getNextGenInstalledComponents();

	InstalledComponent[] getInstalledComponents() throws RuntimeException;

	InstalledComponent[] getTopLevelInstalledComponents() throws RuntimeException;

	boolean isOracleHomeInfoExist() throws RuntimeException;

	boolean isCRSHome() throws RuntimeException;

	String getOracleHomeName() throws RuntimeException;

	String getLocalNode() throws RuntimeException;

	Integer getARUID() throws RuntimeException;

	String getARUIDDescription() throws RuntimeException;

	String getLocation() throws RuntimeException;

	String getAdditionalOracleHomeProperty(String propertyName) throws RuntimeException;

	boolean isCRSHomePresent() throws RuntimeException;

	String findCRSHomeLocation() throws RuntimeException;

	String findCRSHomeName() throws RuntimeException;

	String findGridHomeLocation() throws RuntimeException;

	boolean isGridHome(String homeLocation) throws RuntimeException;

	boolean isDesiredHome() throws RuntimeException;

	Vector getHomes() throws RuntimeException;

	String getGUID(String homeLocation) throws RuntimeException;

	OPatchSDK.OracleHome[] getOracleHomes() throws RuntimeException;

	String getOracleHomePath() throws RuntimeException;

	String getXMLInvLocation(String homeLocation) throws RuntimeException;

	OneOffEntry getLatestTranslationPatch(String patchId, String language) throws RuntimeException;

	/**
	 * A lookup takes both the patch id and its unique patch id, so two entries that share an id
	 * can be told apart.
	 */
	OneOffEntry getPatchFromInv(String patchId, String uniquePatchId) throws RuntimeException;

	void populatePatchInventoryAndComps(String homeLocation, String invLocation, PatchInventory inventory, LinkedList components) throws RuntimeException;

	boolean isLocked();

	boolean isInventoryLoaded();

	void loadInventory(String homeLocation) throws RuntimeException;

	OneOffEntry[] getInactivePSUTrain() throws RuntimeException;

	OneOffEntry[] getInstalledPatchesIncludeInactive() throws RuntimeException;

	/**
	 * Maps each PatchComponent of the patch to its check result; strict is passed through to the
	 * implementation.
	 */
	Map<PatchComponent, PatchComponentCheckResult> analyzePatchComponents(PatchObject patch, boolean strict);

	Map<PatchComponent, PatchComponentCheckResult> analyzeRequiredPatchComponents(PatchObject patch, boolean strict);

	Map<PatchComponent, PatchComponentCheckResult> analyzeOptionalPatchComponents(PatchObject patch, boolean strict);

	/**
	 * The list overload nests the per-patch maps under each PatchObject, giving one component map
	 * per patch.
	 */
	Map<PatchObject, Map<PatchComponent, PatchComponentCheckResult>> analyzePatchComponents(List<PatchObject> patches, boolean strict);

	HomeOperationsExt getHomeOperations();

	/**
	 * Paired with getHomeOperations, so the HomeOperationsExt in use can be swapped after
	 * construction.
	 */
	void setHomeOperations(HomeOperationsExt homeOperations);

	/**
	 * Relations are keyed by IPatch, with one NPatchRelations value per patch.
	 */
	HashMap<IPatch, NPatchRelations> getRelationsMap() throws RuntimeException;
}
