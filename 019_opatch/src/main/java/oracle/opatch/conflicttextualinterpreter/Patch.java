/*
 * Holds one patch's data for the conflict map: its OneOffEntry, which supplies the ID, UPI,
 * triplet ID, composite flag, description and applied date, plus mutable sets of bugs, files,
 * overlay and prereq IDs, sub-patches and state flags that callers fill in. addSubPatch links a
 * child back to its parent, and getParent returns that parent for composites that are not
 * top-level PSUs. equals and hashCode use only the triplet ID and the in-OH flag, so the same
 * patch inside and outside the home gives two distinct keys. compareTo orders patches by bug
 * count, then by numeric UPI.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.OneOffEntry;

/**
 * A patch (single or composite) in the conflict map.
 */
public final class Patch implements IPatch, Comparable {

  private boolean isInOH = false;
  private boolean isPoh  = false;
  /**
   * Patches start active; only setInActive and setActive change this flag.
   */
  private boolean isActive = true;
  private boolean isInActiveAlready =false;
  private boolean isSubSetOfBigPoh = false;
  private boolean isSubSetOfBigPi = false;
  private boolean isECPB = false;
  private boolean removeInactiveSubset = false;
  private OneOffEntry   ooe = null;
  private HashSet<String> bugs  = new HashSet<String>();
  private HashSet<String> files = new HashSet<String>();

  private HashSet<String> overlays = new HashSet<String>();
  private HashSet<String> prereqs  = new HashSet<String>();
  private HashSet<String> beingOverlays = new HashSet<String>();
  private HashSet<String> beingPrereqs = new HashSet<String>();

  private ArrayList<IPatch>     subPatches = new ArrayList<IPatch>();
  private ArrayList<IPatch> activeSubPatches = new ArrayList<IPatch>();
  private IPatch parent = null;
  private List<IPatch> overlayList = new ArrayList<IPatch>();

  public Patch(final OneOffEntry ooe, final boolean isInOH){
    this.ooe = ooe;
    this.isInOH = isInOH;
  }

  /**
   * Ascending by number of bugs, with ties broken by UPI parsed as an int; 3 bugs against 5 gives
   * -2. A non-Patch argument throws ClassCastException, and a non-numeric UPI throws
   * NumberFormatException.
   */
  public int compareTo(final Object o){
    int thisBugSize = bugs.size();
    int thatBugSize = ((Patch)o).bugs.size();
    if(thisBugSize != thatBugSize){
      return thisBugSize - thatBugSize;
    }
    else{
      int thisupi = Integer.parseInt(this.getUPI());
      int thatupi = Integer.parseInt(((Patch)o).getUPI());
      return thisupi - thatupi;
    }
  }

  /**
   * Returns the live set, not a copy; retainAll or removeAll on it changes this patch.
   */
  public Set<String> getBugs(){
    return bugs;
  }

  public Set<String> getFiles(){
    return files;
  }

  public Collection<String> getOverlaysID(){
    return overlays;
  }

  public Collection<String> getPrereqsID(){
    return prereqs;
  }

  public Collection<String> getBeingOverlaysID(){
    return beingOverlays;
  }

  public Collection<String> getBeingPrereqsID(){
    return beingPrereqs;
  }

  public Collection<IPatch> getSubPatches(){
    return subPatches;
  }

  public boolean isInOh(){
    return isInOH;
  }

  public boolean isPoh(){
    return isPoh;
  }

  public void    setPoh(boolean flag){
    isPoh = flag;
  }

  public Date getAppliedDate(){
    return ooe.getAppliedDate();
  }

  public List<IPatch> getOverlayList() {
	    return overlayList;
  }

  public String getDescription() {
	  return ooe.getPatchDesc();
  }

  public void addOverlay(IPatch overlaypatch) {
	  overlayList.add(overlaypatch);
  }

  public Collection<IPatch> getActiveSubPatches(){
    return activeSubPatches;
  }
  
  public boolean isComposite(){
    return ooe.getIsComposite();
  }

  public void addFile(String file){
    files.add(file);
  }

  public void addBug(String bug){
    bugs.add(bug);
  }

  /**
   * The cast requires a Patch; it sets the child's parent so that getParent can resolve upward.
   */
  public void addSubPatch(IPatch patch){
    this.subPatches.add(patch);
    ((Patch)patch).setParent(this);
  }

  public void addActiveSubPatch(IPatch patch){
    this.activeSubPatches.add(patch);
  }
  
  public void setInActive(){
    this.isActive = false;
  }
  public void setActive(){
    this.isActive = true;
  }
  public void addOverlay(String patchId){
    overlays.add(patchId);
  }

  public void addPrereq(String patchId){
    prereqs.add(patchId);
  }

  public void addBeingPrereq(String patchId){
    beingPrereqs.add(patchId);
  }

  public void addBeingOverlay(String patchId){
    beingOverlays.add(patchId);
  }

  public boolean isActive(){
    return this.isActive;
  }
  
  /**
   * A composite counts as a top-level PSU when its constituent-active field equals its own ID.
   */
  public boolean isTopLevelPSU(){
    boolean isAPSU = isComposite() ;
    isAPSU = isAPSU && ooe.getConstituentActiveField().equals(ooe.getID());
    return isAPSU;
  }

  public String getPatchId(){
    return ooe.getID();
  }

  public String getUPI(){
    return ooe.getPSENumber();
  }

  public String getTripletId(){
    return ooe.getTripletID();
  }
  
  public OneOffEntry getOneOffEntry(){
    return ooe;
  }

  /**
   * Agrees with equals, since both depend only on the triplet ID and isInOH: an in-OH patch gives
   * 31*17 + tripletHash, any other gives 31*1 + tripletHash, and a null triplet ID hashes as 0.
   */
  public int hashCode(){
    final int prime = 31;
    int result = 1;
    result = isInOH ? 17 : result;
    result = 31*result + ((ooe.getTripletID() == null) ? 0 : ooe.getTripletID().hashCode());
    return result;
  }

  public boolean equals(final Object obj){
    if(this == obj){
      return true;
    }
    if(obj == null){
      return false;
    }
    if(getClass() != obj.getClass()){
      return false;
    }
    final Patch other = (Patch)obj;
    // A null triplet ID on this patch makes this line throw NullPointerException.
    if(!(ooe.getTripletID().equals(other.getOneOffEntry().getTripletID()))){
      return false;
    }

    if(isInOH != other.isInOH){
      return false;
    }
    return true;
  }

  private void setParent(IPatch patch){
    this.parent = patch;
  }

  /**
   * Single patches and top-level PSUs return themselves; other composites return the parent set by
   * addSubPatch, or null if none was set.
   */
  public IPatch getParent(){
    if(!isComposite() || isTopLevelPSU()){
      return this;
    } else {
      return this.parent;
    }
  }

  public boolean isSubSetOfBigPi(){
  	return this.isSubSetOfBigPi;
  }

  public void setSubSetOfBigPi(boolean isSubSetOfBigPi){
    this.isSubSetOfBigPi = isSubSetOfBigPi;
  }
  
  public boolean isSubSetOfBigPoh(){
  	return this.isSubSetOfBigPoh;
  }

  public void setSubSetOfBigPoh(boolean isSubSetOfBigPoh){
    this.isSubSetOfBigPoh = isSubSetOfBigPoh;
  }
  
  public Set<String> getOverridingUPIs(){
    return ooe.getOverridingUPIs();
  }
  
  public void setECPB(boolean isECPB){
    this.isECPB = isECPB;
  }
  
  public boolean isECPB(){
    return this.isECPB;
  }

  
  public void setRemoveInactiveSubset(boolean removeInactiveSubset) {
      this.removeInactiveSubset = removeInactiveSubset;
  }
  
  public boolean removeInactiveSubset() {
      return this.removeInactiveSubset;
  }
  
  @Override
  public void setInactiveAlready() {
      this.isInActiveAlready = true;
  }
  
  @Override
  public boolean isInactiveAlready() {
      return this.isInActiveAlready;
  }

}
