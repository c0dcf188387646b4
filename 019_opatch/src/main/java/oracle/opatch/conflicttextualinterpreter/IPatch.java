/*
 * Declares the patch view that conflict resolution works on: bug and file sets, ID collections for
 * overlay and prerequisite links in both directions, sub-patches, and activity, subset and removal
 * flags. LocalConflictResolution reads relation targets through isInOh and getPatchId and changes
 * a patch's state through the setters below.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.opatch.OneOffEntry;

public interface IPatch
{
	public Set<String> getBugs();
	public Set<String> getFiles();

	public Collection<String> getOverlaysID();
	public Collection<String> getPrereqsID();
	public Collection<String> getBeingOverlaysID();
	public Collection<String> getBeingPrereqsID();

	public Collection<IPatch> getSubPatches();
	public boolean isInOh();
	public boolean isPoh();

	public Collection<IPatch> getActiveSubPatches();
	public boolean isComposite();

	public void addSubPatch(IPatch patch);
	public void addActiveSubPatch(IPatch patch);

	/**
	 * LocalConflictResolution calls this when a whole-subset patch is not set for automatic
	 * rollback.
	 */
	public void setInActive();

	public void addOverlay(String overlayID);

	public void addPrereq(String prereqID);
	public void addBeingPrereq(String prereqID);
	public void addBeingOverlay(String overlayID);

	public boolean isActive();

	public Date getAppliedDate();

	public List<IPatch> getOverlayList();
	public void addOverlay(IPatch overlay);
	public String getDescription();
	public boolean isTopLevelPSU();
	public String getPatchId();
	public String getUPI();
	public String getTripletId();
	public OneOffEntry getOneOffEntry();
	public IPatch getParent();

	public boolean isSubSetOfBigPi();
	public void setSubSetOfBigPi(boolean val);
	public boolean isSubSetOfBigPoh();
	public void setSubSetOfBigPoh(boolean val);
	public Set<String> getOverridingUPIs();
	public void setECPB(boolean val);
	public boolean isECPB();
	/**
	 * LocalConflictResolution calls this after setInActive when a conflicting patch outside the
	 * home is among the overlay IDs.
	 */
	public void setActive();
	
	/**
	 * Set to true by LocalConflictResolution when auto-rollback is on in the environment or in the
	 * patch's one-off entry.
	 */
	void setRemoveInactiveSubset(boolean removeInactiveSubset);
	boolean removeInactiveSubset();

	/**
	 * Called when a whole-subset relation points to a patch already in the home.
	 */
	void setInactiveAlready();
	boolean isInactiveAlready();
}
