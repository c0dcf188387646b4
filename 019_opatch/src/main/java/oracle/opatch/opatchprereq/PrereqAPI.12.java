package oracle.opatch.opatchprereq;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.MakeAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchObject;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rules;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * Static entry points that check patches for conflicts among themselves and with the patches
 * installed in an Oracle home.
 */
public class PrereqAPI
{

	/**
	 * Checks the given patches for conflicts against the patches installed
	 * in the Oracle home.
	 * 
	 * @param oracleHomePath
	 *            Oracle Home path
	 * 
	 * @param piOneOffs
	 *            Array of OneOffEntry to check conflict.
	 * 
	 * @return The ConflictOutput object
	 * 
	 */
	public static ConflictOutput checkConflictAgainstOH(
			String oracleHomePath,
			OneOffEntry[] piOneOffs)
	{
		CheckConflictAdapter adapter = new CheckConflictAdapter();

		OneOffEntry[] pohOneOffs = null;

		try
		{
			// If the installed list cannot be read, no check runs and the result is NOT_EXECUTED.
			pohOneOffs = getInstalledOneOff(oracleHomePath);
			if (pohOneOffs.length != 0)
			{
				StringBuffer oBuf = new StringBuffer(
						"\nList of patches in the OH :\n");
				int ohLen = pohOneOffs.length;
				for (int i = 0; i < ohLen; i++)
				{
					oBuf.append(pohOneOffs[i].getID());
					if (i != ohLen - 1)
					{
						oBuf.append(", ");
					}
				}

				OLogger.debug(oBuf);
			}
		}
		catch (Throwable t)
		{
			ConflictOutput neResObj = new ConflictOutput();
			neResObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
			StringBuffer buff = new StringBuffer("Throwable Occured: "
					+ t.getMessage());
			buff
				.append("\nThe throwable is converted into Exception and stored in Result Object.");
			OLogger.printlnOnLog(buff.toString());

			// The throwable is wrapped as an Exception carrying its message and stack trace so it
			// can be stored as a result detail.
			Exception e = new Exception(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			neResObj.addDetail(e);
			return neResObj;
		}
		ConflictMatrixOutput resObj = new ConflictMatrixOutput(
				piOneOffs.length,
				piOneOffs.length);
		resObj = adapter.checkConflictAgainstOHWithDetail(
				oracleHomePath,
				piOneOffs,
				pohOneOffs);

		// Runs after the adapter check so it works on the adapter's result.
		checkConflictZOPMessage(resObj, adapter);

		return resObj;

	}

	/**
	 * Compares every incoming patch pairwise with the installed and previously accepted patches,
	 * sorting each into candidates, conflicting, dropped or retained.
	 */
	public static ConflictOutput checkConflictAgainstOH_backup(
			String oracleHomePath,
			OneOffEntry[] oneOffEntry)
	{
		StringBuffer buff = new StringBuffer("PrereqAPI::checkConflictAgainstOH()");
		OLogger.debug(buff);
		OneOffEntry newElement = null;
		OneOffEntry[] OHOneOffs = null;
		ConflictOutput resObj = new ConflictOutput();
		try
		{
			OHOneOffs = getInstalledOneOff(oracleHomePath);
			if (OHOneOffs.length != 0)
			{
				StringBuffer oBuf = new StringBuffer(
						"\nList of patches in the OH :\n");
				int ohLen = OHOneOffs.length;
				for (int i = 0; i < ohLen; i++)
				{
					oBuf.append(OHOneOffs[i].getID());
					if (i != ohLen - 1)
					{
						oBuf.append(", ");
					}
				}

				OLogger.debug(oBuf);
			}
		}
		catch (Throwable t)
		{
			resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
			buff = new StringBuffer("Throwable Occured: " + t.getMessage());
			buff
				.append("\nThe throwable is converted into Exception and stored in Result Object.");
			OLogger.printlnOnLog(buff.toString());

			Exception e = new Exception(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			resObj.addDetail(e);
			return resObj;
		}

		if (oneOffEntry.length != 0)
		{
			StringBuffer tBuf = new StringBuffer(
					"\nList of patches on which the InterConflict prereq runs are :\n");
			int oLen = oneOffEntry.length;
			for (int i = 0; i < oLen; i++)
			{
				tBuf.append(oneOffEntry[i].getID());
				if (i != oLen - 1)
				{
					tBuf.append(", ");
				}
			}

			OLogger.debug(tBuf);

		}

		// Installed patches; entries still here at the end are subtracted from the candidates.
		PrereqSet patchesInOH = new PrereqSet(OHOneOffs);

		PrereqSet[] conflictsList = new PrereqSet[oneOffEntry.length];
		//defines the final conflicting patches between themself

		PrereqSet candidates = new PrereqSet(OHOneOffs);
		//final set of patches which neither conflict with each other, nor
		// with the OH

		candidates = candidates.add(new PrereqSet(oneOffEntry));
		//initial candidates

		PrereqSet conflicting = new PrereqSet();
		//final conflicting patches but there are no information about whether
		// supersets patches have conflicts or not

		PrereqSet dropped = new PrereqSet();
		//patches dropped because another patch covers them

		PrereqSet retained = new PrereqSet();
		//installed patches that are superseded or in conflict

		int entryCount = oneOffEntry.length;
		String[] filesThatConflict = null;
		String[] bugsThatSuperset = null;
		String[] bugsThatConflict = null;
		String[] bugsThatSubset = null;

		OneOffEntry[] ckList = null;
		boolean newElemNotNeeded = false;

		ConflictHandler conflictHandler = new ConflictHandler(
				true,
				true,
				true,
				true);
		// Superset-to-subset links gathered in the loop, resolved with the conflict lists once all
		// entries are processed.
		HashMap super_sub = new HashMap(); //superset-subset relationship
		HashMap indexList = new HashMap();

		// Order matters: each incoming entry is compared with the candidates as they stand after
		// the earlier entries, which may already have removed subsets or been accepted.
		for (int j = 0; j < entryCount; j++)
		{
			newElement = oneOffEntry[j];
			newElemNotNeeded = false;
			conflictsList[j] = new PrereqSet();
			// Check for each patch in candidates for duplicates
			OneOffEntry[] oldCandidates = candidates.getAllElements();

			for (int i = 0; i < oldCandidates.length; i++)
			{

				// Candidates already hold every incoming entry, so this reference comparison skips
				// the entry itself; it is not an equality test.
				if (oldCandidates[i] != newElement)
				{
					// Fresh one-element arrays for each pair, since the handler is given one old
					// candidate at a time.
					ckList = new OneOffEntry[1];
					filesThatConflict = new String[1];
					bugsThatSuperset = new String[1];
					bugsThatConflict = new String[1];
					bugsThatSubset = new String[1];

					ckList[0] = oldCandidates[i];
					 
					String[] bugsToFix = newElement.getBugIDsFixed();

					/*
					 * Algo: -Check if the new element is superset of old
					 * elements. If yes, remove all elements which are subsets
					 * -Check if the new element is subset of old elements
					 * -Check for bug conflicts -If no bug conflict, check for
					 * generic conflict
					 */

					try
					{

						// Superset is tested first; when it matches, the subset and conflict
						// checks are skipped for this pair.
						if (conflictHandler.isBugSuperset(ckList, bugsToFix,
								bugsThatSuperset))
						{
							// A file mismatch is only logged; the entry is still treated as a
							// superset of the old one.
							if (!conflictHandler.isFileSuperset(ckList[0],
									newElement.getPatchActions()))
							{
								OLogger.debug(OLogger.getString("OUI-67644", new Object[]{newElement.getID(),ckList[0].getID()}));
							}

							//remove the subset one from candidates
							OneOffEntry subSetElement = oldCandidates[i];

							candidates.delete(subSetElement);

							//Add it to retained if it is installed in the OH
							if (patchesInOH.contains(subSetElement))
							{
								retained.add(subSetElement);
							}

							//Check if it is present in conflicting and if
							// present, delete it from there and add the
							// superset
							if (conflicting.contains(subSetElement))
							{
								// The conflict recorded for the subset passes to the patch that
								// supersedes it.
								conflicting.delete(subSetElement);
								conflicting.add(newElement);
							}

							//Add the entry in the superset-subset
							// relationship
							updateSuperSubRelationship(
									super_sub,
									newElement,
									subSetElement);

							//add it to deleted
							if (patchesInOH.contains(subSetElement) &&
								subSetElement.getTripletID().equals(newElement.getTripletID()))
							{
								// An installed subset with the same triplet ID leaves the
								// installed set instead of being reported as dropped.
								patchesInOH.delete(subSetElement);
							}
							else
							{
								dropped.add(subSetElement);
							}

							OLogger
								.printlnOnLog("Patch "
									+ newElement.getID()
									+ " is superset of "
									+ oldCandidates[i].getID());

						}
						else
						{ //check for subset
							if (conflictHandler.isBugSubset(ckList, bugsToFix,
									bugsThatSubset))
							{
								dropped.add(newElement);
								// Keeps this entry out of candidates at the end of the pass; the
								// loop still compares it with the remaining old candidates.
								newElemNotNeeded = true;

								//the entry is deleted from candidates, which
								// discards the patch from any conflict
								// relationship
								candidates.delete(newElement);

								if (conflicting.contains(newElement))
								{
									conflicting.delete(newElement);

									if (conflicting
										.contains(oldCandidates[i]) == false)
									{
										conflicting.add(oldCandidates[i]);
									}
								}

								//Add the entry in the superset-subset
								// relationship
								updateSuperSubRelationship(
										super_sub,
										oldCandidates[i],
										newElement);

								//add it to deleted
								if (patchesInOH.contains(newElement) &&
									newElement.getID().equals(oldCandidates[i].getID()))
								{
									// Unlike the superset branch, this match uses the plain ID,
									// not the triplet ID.
									patchesInOH.delete(newElement);
								}
								else
								{
									dropped.add(newElement);
								}

								OLogger
									.printlnOnLog("Patch "
										+ newElement.getID()
										+ " is subset of "
										+ oldCandidates[i].getID());

							}
							else
							{ //bug conflict	
								if (conflictHandler.isBugConflict(ckList,
										bugsToFix, bugsThatConflict))
								{
									if (Rules.shouldErrorOnConflict(
											newElement,
											oldCandidates[i],
											oracleHomePath)
											&& !CompositePatchObject.canIgnoreConflictWithOneOff(
													oracleHomePath,
													newElement,
													oneOffEntry,
													oldCandidates[i]))
									{
										PrereqSet oneOffEntrySet = new PrereqSet(
												oneOffEntry);
										// Both branches add the same two patches; only their
										// insertion order in conflicting differs.
										if (oneOffEntrySet
											.contains(newElement) &&
											oneOffEntrySet
												.contains(oldCandidates[i])
											&& !candidates.contains(newElement))
										{
											conflicting.add(newElement);
											conflicting.add(oldCandidates[i]);
										}
										else
										{
											conflicting.add(oldCandidates[i]);
											conflicting.add(newElement);
										}
										if (patchesInOH
											.contains(oldCandidates[i]))
										{
											retained.add(oldCandidates[i]);
										}
										// Each incoming patch keeps its own conflict list, indexed
										// by its position in oneOffEntry.
										conflictsList[j].add(oldCandidates[i]);
										if (indexList.size() > i &&
											indexList.size() != 0)
										{
											// Only accepted incoming entries have an index, so an
											// installed patch gives null and only the new entry's
											// list is updated.
											Integer index = (Integer) (indexList
												.get(oldCandidates[i]));
											if (index != null)
											{
												conflictsList[index
													.intValue()]
													.add(newElement);
											}
										}

										OLogger
											.printlnOnLog("Patch "
												+ newElement.getID()
												+ " has Bug Conflict with "
												+ oldCandidates[i].getID());

									}
									else
									{
										OLogger
											.printlnOnLog("Bug Conflict ignored between Patches \""
												+ newElement.getID()
												+ "\" and \""
												+ oldCandidates[i].getID()
												+ "\"");
									}
								}
								else if (conflictHandler.isGenericConflict(
										oracleHomePath,
										ckList,
										newElement.getPatchActions(),
										filesThatConflict))
								{
									if (Rules.shouldErrorOnConflict(
											newElement,
											oldCandidates[i],
											oracleHomePath)
											&& !CompositePatchObject.canIgnoreConflictWithOneOff(
													oracleHomePath,
													newElement,
													oneOffEntry,
													oldCandidates[i]))
									{
										PrereqSet oneOffEntrySet = new PrereqSet(
												oneOffEntry);
										if (oneOffEntrySet
											.contains(newElement) &&
											oneOffEntrySet
												.contains(oldCandidates[i])
											&& !conflicting
												.contains(newElement))
										{

											conflicting.add(newElement);
											conflicting.add(oldCandidates[i]);
										}
										else
										{
											conflicting.add(oldCandidates[i]);
											conflicting.add(newElement);
										}
										if (patchesInOH
											.contains(oldCandidates[i]))
										{
											retained.add(oldCandidates[i]);
										}
										conflictsList[j].add(oldCandidates[i]);
										if (indexList.size() > i &&
											indexList.size() != 0)
										{
											Integer index = (Integer) (indexList
												.get(oldCandidates[i]));
											if (index != null)
											{
												conflictsList[index
													.intValue()]
													.add(newElement);
											}
										}

										OLogger
											.printlnOnLog("Patch "
												+ newElement.getID()
												+ " has Generic Conflict with "
												+ oldCandidates[i].getID());

									}
									else
									{
										OLogger
											.printlnOnLog("Generic Conflict ignored between Patches \""
												+ newElement.getID()
												+ "\" and \""
												+ oldCandidates[i].getID()
												+ "\"");
									}

								}

							}
						}
					}
					catch (BugSupersetException e)
					{

						// Any exception from the handler ends the whole check as NOT_EXECUTED and
						// returns the partial result with the exception attached.
						resObj.addDetail(e);
						resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
						OLogger.printlnOnLog("BugSupersetException occurred : "
								+ e.getMessage());
						return resObj;
					}
					catch (BugSubsetException e)
					{

						resObj.addDetail(e);
						resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
						OLogger.printlnOnLog("BugSubsetException occurred : "
								+ e.getMessage());
						return resObj;

					}
					catch (BugConflictException e)
					{

						resObj.addDetail(e);
						resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
						OLogger.printlnOnLog("BugConflictException occurred : "
								+ e.getMessage());
						return resObj;

					}
					catch (GenericConflictException e)
					{

						resObj.addDetail(e);
						resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
						OLogger
							.printlnOnLog("GenericConflictException occurred : "
								+ e.getMessage());
						return resObj;

					}
				}
			}

			if (newElemNotNeeded == false)
			{
				candidates.add(newElement);
				// Records the entry's position so later conflicts with it can be added to its
				// conflict list.
				indexList.put(newElement, new Integer(j));
				OLogger.printlnOnLog("Patch " + newElement.getID()
						+ " is not subset of any other patch processed till now");
			}
		}

		// A single entry left in conflicting has no partner in the set, so it goes back to
		// candidates.
		if (conflicting.size() == 1)
		{
			candidates.add(conflicting.getElement(0));
			conflicting.delete(0);

		}

		updateConflictRelationships(
				super_sub,
				oneOffEntry,
				OHOneOffs,
				conflictsList,
				conflicting);

		// Installed patches are removed first, then conflicting ones, leaving only the incoming
		// patches to report as applicable.
		PrereqSet tmp = candidates.delete(patchesInOH);
		resObj.update(tmp.delete(conflicting), conflicting, dropped, retained);
		resObj = processOverLay(
				oneOffEntry,
				resObj,
				conflictsList,
				oracleHomePath);

		// The result is set here only for a prereq session; any patches left to merge fail the
		// check.
		if (OPatchEnv.getSessionType().equals("prereq"))
		{
			OneOffEntry[] cList = resObj.getListOfPatchesToBeMerged();
			if (cList != null && cList.length != 0)
			{
				resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
			}
			else
			{
				//if result== NOT_EXECUTED, it has been set to
				// NOT_EXECUTED previously already
				if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED)
					resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
			}
		}

		return resObj;
	}

	/**
	 * Returns the non-make actions of components the analysis marks for processing; any failure
	 * yields an empty array.
	 */
	public static PatchAction[] getAllValidPatchActions(
			String oracleHomePath,
			PatchObject patchObject)
	{

		StringBuffer buff = new StringBuffer("PrereqAPI::getAllValid");
		PatchAction[] patchActions = new PatchAction[0];
		try
		{
			IIPMReadServices readServices = PrereqSession
				.getReadServices(oracleHomePath);

			List<PatchAction> patchActionsList = new ArrayList<PatchAction>();

			//filter out only patchactions from valid PatchComponent
			Map<PatchComponent, PatchComponentCheckResult> analyzed = readServices
				.analyzePatchComponents(patchObject, OPatchEnv.isNRollback());

			for (PatchComponent pc : patchObject.getPatchComponents())
			{
				// A component missing from the analysis fails here and, through the catch, gives
				// an empty array.
				PatchComponentCheckResult pcCheckResult = analyzed.get(pc);

				if (pcCheckResult.getResult().isProcessComponent())
				{
					for (PatchAction pa : pc.getAllActions())
					{
						// Make actions are not considered for comparison
						if (!(pa instanceof MakeAction))
						{
							patchActionsList.add(pa);
						}
					}
				}
			}

			int len = patchActionsList.size();
			PatchAction[] presentActions = new PatchAction[len];
			patchActionsList.toArray(presentActions);
			// Assigned only once the list is complete, so a failure never returns a partial list.
			patchActions = presentActions;

			buff = new StringBuffer("  Use PatchActions belong to above ");
			buff.append("PatchComponent for file-conflict check.");
			OLogger.debug(buff);
		}
		catch (Throwable t)
		{
			buff = new StringBuffer("  Not able to get patch object. ");
			buff
				.append("Return all PatchActions for all components: "
					+ t.getMessage());
			OLogger.debug(buff);
		}

		return patchActions;
	}

	/**
	 * Builds the patch object for the single entry and returns the non-make actions of its
	 * processed components; any failure yields an empty array.
	 */
	public static PatchAction[] getPatchActionsForPresentComponents(
			String oracleHomePath,
			String sessionName,
			OneOffEntry oneOffEntry)
	{

		StringBuffer buff = new StringBuffer(
				"getPatchActionsForPresentComponents(): ");
		buff.append("return PatchAction[] for present components.");
		OLogger.debug(buff);
		PatchAction[] result = new PatchAction[0];

		try
		{
			IIPMReadServices readServices = PrereqSession
				.getReadServices(oracleHomePath);

			OneOffEntry[] tmpEntries = new OneOffEntry[1];
			tmpEntries[0] = oneOffEntry;
			PatchObject[] pos = OPatchUtilHelper.getPatchesToApply(
					oracleHomePath,
					tmpEntries,
					sessionName);
			// Only the first patch object is used, since one entry was passed in.
			PatchObject patchObjectToApply = pos[0];

			List<PatchAction> patchActionsList = new ArrayList<PatchAction>();

			//filter out only patchactions from valid PatchComponent
			Map<PatchComponent, PatchComponentCheckResult> analyzedPC = readServices
				.analyzePatchComponents(
					patchObjectToApply,
					OPatchEnv.isNRollback());

			Iterator<Map.Entry<PatchComponent, PatchComponentCheckResult>> it = analyzedPC
				.entrySet()
				.iterator();
			for (; it.hasNext();)
			{
				Map.Entry<PatchComponent, PatchComponentCheckResult> entry = it
					.next();

				if (entry.getValue().getResult().isProcessComponent())
				{
					PatchComponent pc = entry.getKey();
					for (PatchAction pa : pc.getAllActions())
					{
						// Make actions are not considered for comparison
						if (!(pa instanceof MakeAction))
						{
							patchActionsList.add(pa);
						}
					}
				}
				else
				{ //the component is not processed: return no actions
					// if CUP is supported or the version mismatches

					if (OPatchEnv.isCUPSupported()
							|| entry.getValue().getResult().isVersionMismatch())
					{
						// One skipped component under CUP support or with a version mismatch
						// discards all gathered actions and returns none.
						return result;
					}

				}
			}

			buff = new StringBuffer("  Use PatchActions belong to above ");
			buff.append("PatchComponent for file-conflict check.");
			OLogger.debug(buff);

			return patchActionsList.toArray(new PatchAction[patchActionsList
				.size()]);

		}
		catch (Throwable t)
		{
			buff = new StringBuffer("  Not able to get patch object. ");
			buff
				.append("Return all PatchActions for all components: "
					+ t.getMessage());
			OLogger.debug(buff);
			return result;
		}
	}

	/**
	 * @param   oracleHomePath
	 *              OracleHome path
	 * @param   sessionName
	 *              session name
	 * @param   piOneOffs
	 *              pi to be applied
	 * @return
	 *  Return ConflictOutput object with conflicting patches.
	 */
	public static ConflictOutput checkConflictAgainstOHSkipMissingComps(
			String oracleHomePath,
			String sessionName,
			OneOffEntry[] piOneOffs)
	{

		// Same installed-patch load as checkConflictAgainstOH; the comparison itself is done by
		// the adapter.
		CheckConflictAdapter adapter = new CheckConflictAdapter();

		OneOffEntry[] pohOneOffs = null;
		ConflictOutput resObj = new ConflictOutput();

		try
		{
			pohOneOffs = getInstalledOneOff(oracleHomePath);
			if (pohOneOffs.length != 0)
			{
				StringBuffer oBuf = new StringBuffer(
						"\nList of patches in the OH :\n");
				int ohLen = pohOneOffs.length;
				for (int i = 0; i < ohLen; i++)
				{
					oBuf.append(pohOneOffs[i].getID());
					if (i != ohLen - 1)
					{
						oBuf.append(", ");
					}
				}

				OLogger.debug(oBuf);
			}
		}
		catch (Throwable t)
		{
			// The locally built result is returned only on this failure path; otherwise the
			// adapter's result replaces it.
			resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
			StringBuffer buff = new StringBuffer("Throwable Occured: "
					+ t.getMessage());
			buff
				.append("\nThe throwable is converted into Exception and stored in Result Object.");
			OLogger.printlnOnLog(buff.toString());

			Exception e = new Exception(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			resObj.addDetail(e);
			return resObj;
		}

		resObj = adapter.checkConflictAgainstOHSkipMissingComps(
				oracleHomePath,
				piOneOffs,
				pohOneOffs);

		return resObj;
	}
}
