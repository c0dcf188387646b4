package oracle.opatch;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Prints the installed one-off patches of an Oracle home, either as one semicolon-separated line
 * per patch or as blocks of key:value metadata lines.
 */
public class LsPatchesPrinter
{
  /**
   * This method prints the ID and description of all the one off patches
   * along with bugs fixed in those one off patches if the third parameter 
   * is true.  
   * Information is printed as semicolon-separated values, one patch per line:
   * ID;Description;Bugs Fixed
   * ...
   *
   * @param oh              oracleHome path
   * @param oneOffs         array of OneOffEntry objects
   * @param showBugs        show bugs fixed information for each patch
   * @throws NotFoundException
   */
  @SuppressWarnings("unchecked")
  protected static void printBasicInfoForPatches(String oh, OneOffEntry[] oneOffs,
                                                 boolean showBugs)
      throws NotFoundException
  {
    StringBuffer buff = new StringBuffer(
                          "LsPatchesPrinter::printInstalledPatches() call");
    OLogger.debug(buff);

    //throw NFE
    if (oneOffs == null)
    {
      buff = new StringBuffer("Array of OneOffEntry is null");
      OLogger.debug(buff);
      throw new NotFoundException(buff.toString());
    }

    // Sorting happens in place, so the caller's array is reordered too; the order of the printed
    // lines follows this sort.
    Arrays.sort(oneOffs);

    if (oneOffs.length == 0)
    {
      //OUI-67095=There are currently no installed patches in the Oracle Home
      //Remove the last period (.) and append the Oracle_Home
      String noPatchesMsg = OLogger.getString("OUI-67095");
      // The trailing period of the catalogue text is dropped so the home path can be quoted before
      // a new final period. The text is assumed to be non-empty.
      noPatchesMsg = noPatchesMsg.substring(0,noPatchesMsg.length()-1);
      noPatchesMsg = noPatchesMsg + " \"" + oh + "\".";
       
      // An empty array is not an error here: a message is printed and nothing else is. The
      // metadata printer throws instead.
      OLogger.println(noPatchesMsg);
      return;
    }

    // consolidate the bugs information into the root patch
    // of each composite patch bundle.
    HashMap cumulativeBugs = new HashMap();
    // First pass: the bug IDs of every composite sub-patch are merged into one sorted set, keyed
    // by the ID of its active constituent (the root). This has to finish before the printing pass,
    // because the root may sort ahead of its sub-patches.
    for (int i = 0; i < oneOffs.length; i++)
    {
      OneOffEntry entry = oneOffs[i];
      if (entry.getIsComposite())
      {
        String activeConsituentID =
          CompositePatchObject.getActiveConstituent(oh, entry.getID());
        // The root's own bugs are left out here and added only when the root is printed.
        if (!entry.getID().equals(activeConsituentID))
        {
          TreeSet cumulative = (TreeSet)cumulativeBugs.get(activeConsituentID);
          if (cumulative == null)
          {
            cumulative = new TreeSet();
            cumulativeBugs.put(activeConsituentID, cumulative);
          }
          cumulative.addAll(Arrays.asList(entry.getBugIDsFixed()));
          cumulativeBugs.put(activeConsituentID, cumulative);
        }
      }
    }

    for (int i = 0; i < oneOffs.length; i++)
    {
      OneOffEntry entry = oneOffs[i];
      // Composite sub-patches get no line of their own. Only plain patches and composite roots are
      // printed.
      if (!entry.getIsComposite() ||
          (entry.getID().equals(CompositePatchObject.getActiveConstituent(
                          oh, entry.getID()))))
      {
        buff = new StringBuffer();
        buff.append(entry.getID() );
        buff.append(";");
        // An empty or null description still leaves the separator, so the column count stays
        // fixed, for example "123;;".
        if ((entry.getPatchDesc() != null) && (!entry.getPatchDesc().equals("")))
        {
          buff.append(entry.getPatchDesc() );
        }
        if (showBugs)
        {
          buff.append(";");
          String[] bugs = entry.getBugIDsFixed();
          if(entry.getIsComposite())
          {
              TreeSet cumulatives = 
                              (TreeSet)cumulativeBugs.get(entry.getID());
              if (cumulatives != null)
              {
                // This merges into the stored set itself, so the root's list holds every bug of
                // the bundle, sorted and without duplicates.
                cumulatives.addAll(Arrays.asList(bugs));
                bugs = new String[cumulatives.size()];
                cumulatives.toArray(bugs);
              }
          }
          // The bugs are joined with commas and no trailing comma. An empty bug array leaves the
          // line ending in ";".
          for (int j = 0; j < bugs.length; j++)
          {
            String bugId = bugs[j];
            if (j != (bugs.length-1))
            {
              buff.append(bugId + ",");
            }
            else
            {
             buff.append(bugId);
            }
          }
        }
        OLogger.println(buff.toString());
      }
    }
  }

  /**
   * This method prints all the metadata information of the one off patches
   * installed in an Oracle Home. Metadata is printed in the following format:
   *
   * patch_id:<1234567>
   * unique_patch_id:<NXB7>
   *
   * ...
   *
   * @param oh            Oracle home path
   * @param oneOffs       array of OneOffEntry objects
   * @param required      only display required metadata information
   * @throws NotFoundException
   *
   */
  protected static void printMetadataForPatches(String oh,
                                                OneOffEntry[] oneOffs,
                                                boolean required)
    throws NotFoundException
  {
    // Prints one block of metadata per patch, with a blank line between blocks. With required set,
    // only patch_id, the required components and the prerequisite and platform lists are printed.
    StringBuffer buff = new StringBuffer("LsPatchesPrinter::" +
      "printMetadataforPatches() call");
    OLogger.debug(buff);
    String compositeXMLPath = null;
    if (oneOffs == null)
    {
      buff = new StringBuffer("Array of OneOffEntry is null");
      OLogger.debug(buff);
      throw new NotFoundException(buff.toString());
    }
    if (oneOffs.length == 0)
    {
      //OUI-67095=There are currently no installed patches in the Oracle Home
      //Remove the last period (.) and append the Oracle_Home
      String noOneOff = OLogger.getString("OUI-67095");
      noOneOff = noOneOff.substring(0,noOneOff.length()-1);
      noOneOff = noOneOff + " \"" + oh + "\".";

      // Unlike printBasicInfoForPatches, an empty patch list is reported as NotFoundException.
      throw new NotFoundException(noOneOff);
    }

    HashMap subPatchMap = new HashMap();
    ArrayList compositeOrder = new ArrayList();

    // collect the sub-patch IDs of each composite patch bundle
    // under its root patch.
    for (int i = 0; i < oneOffs.length; i++)
    {
      OneOffEntry entry = oneOffs[i];
      if (entry.getIsComposite())
      {
        // Here the root ID comes from the entry itself rather than from CompositePatchObject, as
        // in the basic printer.
        String activeConstituentID = entry.getActiveConstituent();
        if (!entry.getID().equals(activeConstituentID))
        {
          ArrayList subPatches = (ArrayList)subPatchMap.get(
                                   activeConstituentID);
          if (subPatches == null)
          {
            subPatches= new ArrayList();
            subPatchMap.put(activeConstituentID, subPatches);
          }
          subPatches.add(entry.getID());
          subPatchMap.put(activeConstituentID, subPatches);
        }
        else
        {
          // we are only initializing compositeXMLPath for the root patch entry
          compositeXMLPath = OPatchEnv.getCompositeXMLPath();
          if(compositeXMLPath.equals(""))
          {
            compositeXMLPath =
              CompositePatchObject.getCompositeFilePathFromOH(oh,
                                                              entry.getID());
          }
          if (Files.exists(
              WrapperFactory.getNioServiceWrapper().getPath(compositeXMLPath)))
          {
            // If several composite roots are present, each overwrites compositeOrder, so only the
            // last root with an existing file decides the order.
            compositeOrder =
              CompositePatchObject.getCompositesOrder(entry.getID(),  compositeXMLPath);
          }
        }
      }
    }

    // printing oneOffs in the original order. Composite root patches must be printed
    // in the order present in the composite.xml
    OneOffEntry[] sortedOneOffs = new OneOffEntry[oneOffs.length];

    // if the current patch is composite patch and it exists in
    // compositeXML, rearrange current oneffs to sorted oneOffs.
    // if the current patch is composite patch but compositeXML is empty
    // or current patch is not a composite.
    if(compositeOrder.size() > 0)
    {
      // have to loop through with the index of the ordered oneOff
      // and find if the current entry is at the right place(composite) 
      // if it is, copy it and advance the index of the ordered. Otherwise,
      // put the oneoff at the mirrored position from the end
      int compositeIndex = 0;
      // An entry whose ID is currently the last element of compositeOrder is placed at the next
      // free front slot, and that ID is then removed. Every other entry goes to the mirrored slot
      // from the end. Example: with 4 entries, the entry at index 1 lands in slot 2.
      for(int index = 0; index < oneOffs.length; index++)
      {
        int compositeLen = compositeOrder.size();
        String currentID = oneOffs[index].getID();
        // indexOf returns -1 for IDs missing from the order, so with compositeLen 0 the test would
        // match every entry; the size check above guards this.
        if ((compositeOrder.indexOf(currentID) == compositeLen-1))
        {
          sortedOneOffs[compositeIndex] = oneOffs[index];
          compositeIndex++;
          compositeOrder.remove(currentID);
        }
        else
        {
          sortedOneOffs[oneOffs.length-index-1] = oneOffs[index];
        }
      }
    }
    else
    {
      // Without a composite order, the sorted input array is printed as it is.
      sortedOneOffs = oneOffs;
    }

    for (int i = 0; i < sortedOneOffs.length; i++)
    {
      String patchID;

      OneOffEntry entry = sortedOneOffs[i];
      buff = new StringBuffer();
      patchID = "patch_id:" +  entry.getID();
      buff.append(patchID + "\n");
      if (!required)
      {
          String uid = entry.getPSENumber() ;
          String createDate = entry.getCreationDate();
          Date appliedDate = entry.getAppliedDate(); 
          String patchDesc = entry.getPatchDesc();
          String bundleDesc = entry.getBundleDesc();

          if(entry.getIsComposite())
          {
              String activeID = entry.getActiveConstituent();
              if(entry.getID().equals(activeID))
              {
                  ArrayList subPatches = (ArrayList)subPatchMap.get(activeID);
                  if(subPatches != null)
                  {
                      // The list is built with a leading comma, which is then stripped; for
                      // example "1,2" is built as ",1,2".
                      String subPatchString = "";
                      for (int z = 0; z < subPatches.size(); z++)
                      {
                          subPatchString = subPatchString +  "," +
                                           subPatches.get(z);
                      }
                      if(subPatchString.startsWith(","))
                          subPatchString = subPatchString.substring(1);
                      buff.append("sub-patches:" + subPatchString +
                                  "\n");
                  }
              }
          }

          if( (uid != null) && (!uid.equals("")))
          {
            buff.append("unique_patch_id:" + uid +  "\n");
          }
          // date_of_patch is always printed, even when the creation date is null.
          buff.append("date_of_patch:" + createDate +  "\n");

          if(appliedDate != null)
          {
            // The English locale keeps month and zone names stable whatever the default locale is,
            // for example "5 Mar 2020, 14:02:11 hrs UTC".
            SimpleDateFormat format =
            new SimpleDateFormat("d MMM yyyy, HH:mm:ss 'hrs' zz",
            Locale.ENGLISH);
            String appliedDateString = format.format(appliedDate);
            buff.append("applied_date:" + appliedDateString +  "\n");
          }
          if( (patchDesc != null) && (!patchDesc.equals("")))
          {
            buff.append("patch_description:" + patchDesc +  "\n");
          }
          if( (bundleDesc != null) && (!bundleDesc.equals("")))
          {
            buff.append("bundle_description:" + bundleDesc +  "\n");
          }
      }

      // independently filter component list if only required
      // information is requested
      PatchComponent[] allComps = entry.getAllComponents();
      ArrayList reqComps = new ArrayList();
      if (required)
      {
        // In required mode the component array is narrowed first, so the "component:" header shows
        // only when at least one required component is left.
        for (int j = 0; j < allComps.length; j++)
        {
          PatchComponent comp = allComps[j];
          boolean reqOpt = comp.isRequired();
          if (reqOpt)
          {
            reqComps.add(comp);
          }
        }

        // reassign allComps array
        allComps = new PatchComponent[reqComps.size()];
        reqComps.toArray(allComps);
      }

      if (allComps.length > 0)
      {
        buff.append("component:");
      }
      boolean   firstComp = false;
      for (int j = 0; j < allComps.length; j++)
      {
        PatchComponent comp = allComps[j];
        String         id = comp.getID();
        String         version = comp.getVersion();
        boolean        reqOpt = comp.isRequired();
        //comp is optional and only required part is requested
        if (required && !reqOpt)
        {
          continue;
        }
        // firstComp means at least one component has been written; it controls the "; " separator.
        if (firstComp)
        {
          buff.append("; ");
        }
        firstComp = true;
        buff.append(id + ",");
        buff.append(version  + ",");
        buff.append((reqOpt ? "required" : "optional"));
      }

      if (allComps.length > 0)
      {
        buff.append("\n");
      }

      Platform[] supPlatforms = entry.getSupportedPlatforms();

      // Each list below prints its key only when it is non-empty. Its items are joined by "; " and
      // the line ends after the last one, so empty lists add no line.
      if (supPlatforms.length > 0)
      {
        buff.append("platform:");
      }

      for (int j = 0; j < supPlatforms.length; j++)
      {
        Platform platform = supPlatforms[j];
        String   desc = platform.getDesc();
        String   id = platform.getID();

        buff.append(id + ",");
        buff.append(desc);

        if (j != (supPlatforms.length - 1))
        {
          buff.append("; ");
        }
        else
        {
          buff.append("\n");
        }
      }

      String[] exes = entry.getExecutables();

      if (exes.length > 0)
      {
        buff.append("executable:");
      }

      for (int j = 0; j < exes.length; j++)
      {
        buff.append(exes[j]);

        if (j != (exes.length - 1))
        {
          buff.append("; ");
        }
        else
        {
          buff.append("\n");
        }
      }

      String[] prePID = entry.getPrereqPatchIDs();

      if (prePID.length > 0)
      {
        buff.append("prereq_oneoffs:");
      }

      for (int j = 0; j < prePID.length; j++)
      {
        String prereqPatchId = prePID[j];

        buff.append(prereqPatchId);

        if (j != (prePID.length - 1))
        {
          buff.append("; ");
        }
        else
        {
          buff.append("\n");
        }
      }

      String[] coreq = entry.getCoreqPatchIDs();

      if (coreq.length > 0)
      {
        buff.append("coreq_oneoffs:");
      }

      for (int j = 0; j < coreq.length; j++)
      {
        buff.append(coreq[j]);

        if (j != (coreq.length - 1))
        {
          buff.append("; ");
        }
        else
        {
          buff.append("\n");
        }
      }

      // deal with opatch wls prereq
      WLSPatch [] wlsPrereq = entry.getWlsPrereqPatchIDs();

      if(wlsPrereq.length > 0) {
        buff.append("wls_prereq_oneoffs:");
      }

      for(int j=0;j<wlsPrereq.length;j++) {

        WLSPatch  wlsp=wlsPrereq[j];
        buff.append(wlsp.getPatchID());

        if( j != (wlsPrereq.length -1)) {
          buff.append("; ");
        } else {
          buff.append("\n");
        }
      }

      if (!required)
      {
        boolean instanceShutdown = entry.isInstanceShutdown();
        boolean isRolling = entry.isRolling();
        boolean isAuto = entry.isAuto();

        String shutdownMsg = entry.getInstanceShutdownMessage();
        String[] overlays = entry.getOverLayPatchIDs();
        String patchType = entry.getPatchType();

        buff.append("instance_shutdown:" + instanceShutdown + "\n");

        if( (shutdownMsg != null) && (!shutdownMsg.equals("")))
        {
          buff.append("instance_shutdown_message:" + shutdownMsg + "\n");
        }

        buff.append("online_rac_installable:" + isRolling +  "\n");

        if (overlays.length > 0)
        {
          buff.append("overlay_oneoffs:");
        }

        for (int j = 0; j < overlays.length; j++)
        {
          buff.append(overlays[j]);

          if (j != (overlays.length - 1))
          {
            buff.append("; ");
          }
          else
          {
            buff.append("\n");
          }
        }

        if( (patchType != null) && (!patchType.equals("")))
        {
          buff.append("patch_type:" + patchType + "\n");
        }

        String productFamily = entry.getProductFamily();

        if ((productFamily != null) && (!productFamily.equals("")))
        {
          buff.append("product_family:" + productFamily + "\n");
        }

        buff.append("auto:" + isAuto + "\n");

        Bug[] bugs = entry.getBugsFixed();

        for (int j = 0; j < bugs.length; j++)
        {
          Bug bug = bugs[j];
          buff.append("bug:" + bug.getBugID() + ", ");
          buff.append(bug.getDesc() + "\n");
        }
      }

      OLogger.println(buff.toString());

      // A blank line separates blocks, with none after the last.
      if (i != (sortedOneOffs.length - 1))
      {
        OLogger.println("");
      }
    }
  }

}
