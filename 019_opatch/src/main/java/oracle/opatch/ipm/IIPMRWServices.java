/*
 * Declares the read-write services on top of the read-only contract it extends, with operations
 * that take a PatchObject, a list of OneOffEntry items or a patch id, plus lock and
 * inventory-saving calls.
 */
package oracle.opatch.ipm;

import java.util.List;

import oracle.opatch.OPatchException;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;

public interface IIPMRWServices extends IIPMReadServices
{
	void lockWithoutCreatingPS(String lockType) throws RuntimeException;

	void verify(List<OneOffEntry> patches) throws OPatchException;

	/**
	 * Names NullPointerException and IllegalAccessException next to the broad Exception, so these
	 * two failures are visible in the signature.
	 */
	void add(PatchObject patch) throws NullPointerException, IllegalAccessException, Exception;

	void savePatch(PatchObject patch) throws Throwable;

	void remove(PatchObject patch) throws NullPointerException, IllegalAccessException, Exception;

	void deletePatch(String patchId, PatchObject patch) throws Throwable;

	void upgradeVersion(String fromVersion, String toVersion) throws Throwable;

	void saveInstallInventory() throws Exception;

	void processPatches(PatchObject[] patches, boolean isApply) throws Exception;

	void savePatchesToInventory() throws Exception;

	boolean isLockedAsRW();

	void closeHomeOpResetLock() throws Throwable;
}
