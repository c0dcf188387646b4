package oracle.opatch.opatchprereq;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OneOffEntry;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiip.osd.win32.OiipwWin32NativeCalls;

public class PrereqAPI {
    static String fuserLoc = "";

    /**
     * Read once when the class loads and used here only in log text. The skip itself is decided by
     * OPatchEnv.isOPATCH_NO_FUSER().
     */
    private static String opatchNoFuser = System
            .getenv("OPATCH_NO_FUSER");

    /**
     * Starts from the four lists already in cOutput, resolves the conflicts caused by overlays and
     * by duplicate patch versions, and writes the updated lists back into cOutput.
     */
    protected static ConflictOutput processOverLay(
            OneOffEntry[] oneOffEntry,
            ConflictOutput cOutput,
            PrereqSet[] conflictingOneOffs,
            String oracleHomePath
    ){
      //common to all conflicting oneoffs, and hence kept in the upperscope temporarily
      PrereqSet mergeList         = new PrereqSet(cOutput.getListOfPatchesToBeMerged());
      PrereqSet autoRollbackList  = new PrereqSet(cOutput.getListOfPatchesThatNeedToBeRollback());
      PrereqSet notNeededList     = new PrereqSet(cOutput.getListOfPatchesNotNeeded());
      PrereqSet canGoNowList      = new PrereqSet(cOutput.getListOfPatchesThatCanGoNow());
      PrereqSet cleanUpList       = new PrereqSet();
      OneOffEntry originalPi[]    = null;
      OneOffEntry OHOneOffs[]     = null;

      printList(oneOffEntry);

      for(PrereqSet p : conflictingOneOffs){
        p.print("Before ProcessOverlay,Conflicting List is");
      }

      mergeList.print("INPUT:mergeList");
      autoRollbackList.print("INPUT:autorollbackList");
      notNeededList.print("INPUT:notneededList");
      canGoNowList.print("INPUT:cangonowList");

      // Membership in this set separates patches being applied from patches that are only
      // installed.
      PrereqSet oneOffEntrySet= new PrereqSet(oneOffEntry);

      for(int cIter = 0; cIter < conflictingOneOffs.length; cIter++){

        PrereqSet conflictingList = conflictingOneOffs[cIter];

        originalPi = OPatchEnv.getPi();
        try{
          OHOneOffs   = getInstalledOneOff(oracleHomePath);
        }catch (Throwable e){
          OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
          RuntimeException re = new RuntimeException( e.getMessage() );
          re.setStackTrace( e.getStackTrace() );
        }

        // Overlay IDs are matched only against composite patches. The installed inventory is
        // searched only while no match has been found in the first source.
        if(originalPi != null){
          boolean isInPi = false;
          // Conflict lists are paired with oneOffEntry by index, so conflictingOneOffs must not be
          // longer than oneOffEntry.
          String overlayPsu[] = oneOffEntry[cIter].getOverLayPatchIDs();
          for(int ovIter = 0; ovIter < overlayPsu.length; ovIter++){
            for(int cIter1= 0; cIter1 < originalPi.length; cIter1++){
              if(overlayPsu[ovIter].equals(originalPi[cIter1].getID()) && originalPi[cIter1].getIsComposite()){
                conflictingList.add(originalPi[cIter1]);
                isInPi = true;
              }
            }
            if(!isInPi){
              for (int ohIter = 0; ohIter < OHOneOffs.length ; ohIter++){
                if(overlayPsu[ovIter].equals(OHOneOffs[ohIter].getID()) && OHOneOffs[ohIter].getIsComposite()){
                  conflictingList.add(OHOneOffs[ohIter]);
                }
              }
            }
          }
        }else{
          boolean isInPi = false;
          String overlayPsu[] = oneOffEntry[cIter].getOverLayPatchIDs();
          for(int ovIter = 0; ovIter < overlayPsu.length; ovIter++){
            for(int cIter1 = 0; cIter1 < oneOffEntry.length; cIter1++){
              if(overlayPsu[ovIter].equals(oneOffEntry[cIter1].getID()) && oneOffEntry[cIter1].getIsComposite()){
                conflictingList.add(oneOffEntry[cIter1]);
                isInPi = true;
              }
            }
            if(!isInPi){
              for (int ohIter = 0; ohIter < OHOneOffs.length ; ohIter++){
                if(overlayPsu[ovIter].equals(OHOneOffs[ohIter].getID()) && OHOneOffs[ohIter].getIsComposite()){
                  conflictingList.add(OHOneOffs[ohIter]);
                }
              }
            }
          }
        }
        int size = conflictingList.size();

        for(int i = 0; i < size; i++){
          OneOffEntry p = conflictingList.getElement(i);

          if ( p.getIsComposite() ){
             // A composite in the conflict list stands in for its constituents, so any constituent
             // also listed is dropped. Only entries other than the composite itself (j != i) are
             // collected.
             String listOfPsu[] = CompositePatchObject.getConstituentList(p.getCompositeFileLocation());
             List<Integer> toDeleteList = new ArrayList<Integer>();
             for(int s = 0; s < listOfPsu.length; s++){
               for(int j = 0; j < size; j++){
                if(j != i && listOfPsu[s].equals(conflictingList.getElement(j).getID())){
                    toDeleteList.add(j);
                  }
               }
             }
            int array[] = new int[toDeleteList.size()];
            for(int  ii = 0; ii < toDeleteList.size(); ii++){
              array[ii] = toDeleteList.get(ii);
            }
            Arrays.sort(array);
            // Indices are deleted from highest to lowest so each deletion leaves the lower indices
            // still pending valid. For example, a composite at 0 with constituents at 2 and 4
            // deletes 4 then 2, and size drops from 5 to 3.
            for(int l = array.length - 1; l >= 0; l--){
                conflictingList.delete(array[l]);
            }
            size -= array.length;
          }
        }

        String[] allOverlaysOfPi = oneOffEntry[cIter].getTotalOverLayPatchIDs(oracleHomePath, oneOffEntry);

        //delete any of the conflicting ones that are a part of the overlay list
        for(int oIter = 0; oIter < size; oIter++){ //count of conflicting oneoffs can change after deleting them
          OneOffEntry p = conflictingList.getElement(oIter);

          // an overlay present in the conflict list that is also being applied
          if(p.isOverlay(oneOffEntry[cIter].getPatchID()) && oneOffEntrySet.contains(p)){
              conflictingList.delete(p);
              // Step the index back after a delete so the element shifted into this slot is still
              // checked.
              oIter--;
              size--;
          } else {
            for(int aov=0; aov <allOverlaysOfPi.length; aov++) {
              if(p.getID().equals(allOverlaysOfPi[aov])){
                conflictingList.delete(p);
                oIter--;
                size--;
              }
            }
          }
        }

        //there might be a conflict, different version of same patch(different patch location)
        for(int eIter = 0; eIter < size; eIter++){ //the count of conflicting oneoffs might change after delete. careful!

          OneOffEntry p = conflictingList.getElement(eIter);
          //if PIVersion matches
          if(p.getPatchID().equals(oneOffEntry[cIter].getPatchID())){
            //p is older, so p is the one to be cleaned up
            if(compareDate(p.getCreationDate(), oneOffEntry[cIter].getCreationDate()) < 0){
              // a patch that is also being applied goes to notNeededList rather than AutoRollbackList
              if (oneOffEntrySet.contains(p)) {
                notNeededList.add(p);
              } else {
                autoRollbackList.add(p);
              }

              //p is removed from all conflict lists later through the cleanup list
              cleanUpList.add(p);

              conflictingList.delete(p);

              eIter--;
              size--;
            //if not, then the one being processed from list, is the one thats to cleanup(i.e oneoffEntry[cIter] )
            }else{
              // The entry being applied is not newer, so it is not needed. Setting size to 0 ends
              // the scan of this conflict list.
              notNeededList.add(oneOffEntry[cIter]);
              //no point in processing this further. so clear up the remaining conflicting oneoffs
              size = 0;

              cleanUpList.add(oneOffEntry[cIter]);
            }

          }

      }//conflictingList

    }//conflictingOneoffs

    //clean up oneoff entry across all conflict lists
    for(int t = 0; t < cleanUpList.size(); t++){
      OneOffEntry cleanElem = cleanUpList.getElement(t);

      for(int i = 0; i < conflictingOneOffs.length; i++){
        conflictingOneOffs[i].size();

        if(conflictingOneOffs[i].contains(cleanElem)){
          conflictingOneOffs[i].delete(cleanElem);
        }

      }
    }

      for(int mIter = 0; mIter < mergeList.size(); mIter++){
        OneOffEntry mergeElem = mergeList.getElement(mIter);
        //if the oneoff is already installed, also in the list of mergeList
        if(oneOffEntrySet.contains(mergeElem)){

          for(int i=0; i<oneOffEntrySet.size(); i++){
            //a oneoff with no remaining conflicts can go now
            if(mergeElem.getID().equals(oneOffEntry[i].getID()) && conflictingOneOffs[i].size() == 0){
              mergeList.delete(mergeElem);
              mIter--;
              if(!notNeededList.contains(mergeElem)){
                canGoNowList.add(mergeElem);
              }
              break;
            }
          }
        }else{
          //can be in autorollback, merge
          //already processed the cleanup list
          //note that cleanup list contains oneoffs between themselves and processoverlay ones
          boolean isContain = false;

          for(int i = 0; i < conflictingOneOffs.length; i++){
            if(conflictingOneOffs[i].contains(mergeElem)){
              isContain = true;
              break;
            }
          }
          // This merge element is not being applied and no longer conflicts with anything. It is
          // dropped from the merge and auto-rollback lists if it is composite or was not cleaned
          // up.
          if(!isContain){
            if(mergeElem.getIsComposite() || cleanUpList.contains(mergeElem) == false){
              autoRollbackList.delete(mergeElem);
              mergeList.delete(mergeElem);
              mIter--;
            }
          }

        }
      }//mergeList

      //strip the overlays among the autorollback list alone and not among the conflict list
      //do not clean up the mergeList
      for(OneOffEntry pIn : oneOffEntry) {
        String[] overlay = pIn.getOverLayPatchIDs();
        autoRollbackList.delete(overlay);
      }

      //if all the merge/auroallback/dont needs are empty, then passed
      if(mergeList.size() == 0 && notNeededList.size() == 0 && autoRollbackList.size() == 0){
        cOutput.setResult(PrereqResult.ExecuteStatus.PASSED);
      }

      cOutput.setListOfPatchesNotNeeded(notNeededList.getAllElements());
      cOutput.setListOfPatchesThatNeedToBeRollback(autoRollbackList.getAllElements());
      cOutput.setListOfPatchesToBeMerged(mergeList.getAllElements());
      cOutput.setListOfPatchesThatCanGoNow(canGoNowList.getAllElements());

      for(PrereqSet p : conflictingOneOffs){
        p.print("After ProcessOverLay,conflicting list is");
      }

      mergeList.print("OUTPUT:mergeList");
      autoRollbackList.print("OUTPUT:autorollbackList");
      notNeededList.print("OUTPUT:notneededList");
      canGoNowList.print("OUTPUT:cangonowList");

      return cOutput;
    }

    private static long compareDate(String s1, String s2) {

      SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss 'hrs'");
      StringTokenizer tokenizer1 = new StringTokenizer(s1, " ");
      StringTokenizer tokenizer2 = new StringTokenizer(s2, " ");
      StringBuffer  timebuff1 = new StringBuffer(tokenizer1.nextToken());
      StringBuffer  timebuff2 = new StringBuffer(tokenizer2.nextToken());
      String z1 = "";
      String z2 = "";

      try {
        timebuff1.append(" ");
        timebuff1.append(tokenizer1.nextToken()); //Date
        timebuff1.append(" ");
        timebuff1.append(tokenizer1.nextToken()); //Month
        timebuff1.append(" ");
        timebuff1.append(tokenizer1.nextToken()); //Year
        timebuff1.append(" ");
        timebuff1.append(tokenizer1.nextToken()); //Timestamp

        // Tokens are taken positionally. The first five space-separated tokens form the text
        // parsed with the "dd MMM yyyy, HH:mm:ss 'hrs'" pattern, and the sixth is the time zone
        // ID. A missing token is logged and leaves the rest unfilled.
        z1 = tokenizer1.nextToken(); //TimeZone

        timebuff2.append(" ");
        timebuff2.append(tokenizer2.nextToken());
        timebuff2.append(" ");
        timebuff2.append(tokenizer2.nextToken());
        timebuff2.append(" ");
        timebuff2.append(tokenizer2.nextToken());
        timebuff2.append(" ");
        timebuff2.append(tokenizer2.nextToken());

        z2 = tokenizer2.nextToken();
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }

      long l1 = 0, l2 = 0;

      try {
        // One formatter is shared, so the zone must be set again right before each parse.
        df.setTimeZone(TimeZone.getTimeZone(z1));
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }

      try {
        l1 = df.parse(timebuff1.toString()).getTime();
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }

      try {
        df.setTimeZone(TimeZone.getTimeZone(z2));
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }

      try {
        l2 = df.parse(timebuff2.toString()).getTime();
      } catch (Exception e) {
        OLogger.printStackTrace( e );
      }
      // The result is the millisecond difference, negative when s1 is earlier. A parse failure is
      // only logged and leaves that side at 0. An unrecognised zone ID makes TimeZone fall back to
      // GMT.
      return (l1 - l2);
    }

    private static boolean checkPath(String path){
      // Null, empty or non-existent paths give false.
      if (path == null || path.length() == 0){
        return false;
      }
      Path fp = WrapperFactory.getNioServiceWrapper().getPath(path);
      if (! Files.exists(fp))
      {
        return false;
      }
      return true;
    }


    // return "" when the fuser is skipped.
    private static String[] getFilePID(String filePath, boolean isOpatch){

        String pid[] = {""};

        OLogger.debug("INFO PrereAPI->getFilePID() : OPATCH_NO_FUSER is set to : " + opatchNoFuser);
        OLogger.debug("INFO PrereAPI->getFilePID() : fuser File to be checked :" + filePath);

        //skip fuser execution if OPATCH_NO_FUSER is set
        if (OPatchEnv.isOPATCH_NO_FUSER()){
            OLogger.printlnOnLog("INFO PrereAPI->getFilePID() : Skip fuser execution as OPATCH_NO_FUSER is set to : " +opatchNoFuser);
            OLogger.debug("INFO PrereAPI->getFilePID() : Skip fuser execution as OPATCH_NO_FUSER is set to : " +opatchNoFuser);
            return pid;
        }  else if(OPS.INSTANCE
                .getSupportServices()
                .isSupport(Feature.CAS)) {
          StringBuffer buff = new StringBuffer("Env is casrepo enabled, skipping getFilePID & skipped fuser");
          OLogger.printlnOnLog(buff.toString());
          return pid;
        }

        List<String> pidlist = new ArrayList<String>();
        Path fp = WrapperFactory.getNioServiceWrapper().getPath(filePath);
        // A missing file also returns the single empty string.
        if (! Files.exists(fp))
        {
          StringBuffer tmpSb = new StringBuffer("File does not exist:");
          tmpSb.append(" ");
          tmpSb.append(filePath);
          OLogger.verbose(OPatchSession.PREREQ, tmpSb);
        }else if(OPatchEnv.isWindows()){
          try{
              pidlist.add(getProcessExecWin(filePath));
              pid = pidlist.toArray(new String[0]);
          }catch( Exception e ) {
              RuntimeException re = new RuntimeException( e.getMessage() );
              re.setStackTrace( e.getStackTrace() );
              throw re;
          }
        }else{
          String fuserLoc = getFuserLocation();

          // Outside Windows, a missing fuser is fatal rather than a skip.
          if(fuserLoc == null || fuserLoc.equals("")){
            StringBuffer tmpSb = new StringBuffer("fuser could not be located:");
            tmpSb.append(" ");
            tmpSb.append(fuserLoc);
            OLogger.verbose(OPatchSession.PREREQ, tmpSb);
            RuntimeException re = new RuntimeException( tmpSb.toString() );
            throw re;
          }else{
            String systemCommand[] = new String[1];
            //for opatch, fuser is run with the -c option
            StringBuffer commSb = new StringBuffer(fuserLoc);
            // For opatch, fuser gets -c and its output is parsed into pids. Otherwise the whole
            // trimmed output is returned as one element.
            if(isOpatch){
              commSb.append(" ");
              commSb.append("-c ");
            }else{
              commSb.append(" ");
            }
            commSb.append(filePath);
            systemCommand[ 0 ] = commSb.toString();

            // fuser runs in the directory that contains the file.
            String runDir = fp.getParent().toString();
            SystemCall.ExecReturn ret = SystemCall.runtimeExec(systemCommand, null, runDir);
            String nMsg = ret.getNormalMessage();
            String eMsg = ret.getErrorMessage();
            // A failure is only logged. The standard output is still parsed below.
            if (ret.isOK() == false && eMsg.isEmpty() == false) {
              StringBuffer tmpSb = new StringBuffer("Failed to execute the command.");
              tmpSb.append("\n");
              tmpSb.append(ret.getErrorMessage());
              OLogger.verbose(OPatchSession.PREREQ, tmpSb);
            }


            if(!isOpatch){
              pidlist.add(nMsg.trim());
            }else{
              //collect the numeric tokens of the fuser output as pids
              String[] words = nMsg.split("\\s+");
              // Output of a single word yields no pids. Only tokens that start with a digit are
              // taken.
              if(words != null && words.length>1){
                Pattern pDigit = Pattern.compile("^\\d+");
                Matcher mDigit;
                for(String s:words){
                  mDigit = pDigit.matcher(s);
                  if(mDigit.find()){
                    // Only digits and parenthesis characters survive, so a token such as 1234c
                    // becomes 1234.
                    pidlist.add(s.replaceAll("[^(0-9)]", ""));
                  }
                }
              }
            }
            pid = pidlist.toArray(new String[0]);
          }
        }
        return pid;

      }

      private static String[] getActiveFiles(String [][]files) throws RuntimeException{

        String [] result = new String [0];
        ArrayList tmpAl = new ArrayList();

        // Only Windows is checked. On other platforms the result is always an empty array.
        if (OPatchEnv.isWindows()){
          for( int i = 0; i < files.length; i++){
            // Each row must have at least two columns. Column 1 holds the path.
            String parentFile = files[i][1];
            String [] nestedFiles = parentFile.split(":");
            // Splitting "C:\a\b.dll:Zone.Identifier" gives three parts, and the first two rejoined
            // give "C:\a\b.dll". The in-use check still receives the full original name.
            if (nestedFiles.length > 2){
              /* To handle C:\xxx:Zone.Identifier, we take the portion till the second ":" */
              parentFile = nestedFiles[0] + ":" + nestedFiles[1];
            }
            Path fp = WrapperFactory.getNioServiceWrapper().getPath(parentFile);
            if (!Files.exists(fp))
            {
              StringBuffer buff = new StringBuffer("\nSkipping the check on \"");
              buff.append(files[i][1]);
              buff.append("\" as the file does not exitst.");
              OLogger.debug(buff);
            } else if (Files.isDirectory(fp)){
              StringBuffer buff = new StringBuffer("\nSkipping the check on \"");
              buff.append(files[i][1]);
              buff.append("\" as it is a directory.");
              OLogger.debug(buff);
            } else {
              try{
                boolean fileIsActive = OiipwWin32NativeCalls.isFileInUse(files[i][1]);

                if (fileIsActive){
                    tmpAl.add(files[i][1]);
                }
              }catch( Exception e ) {
                // Rethrown unchecked with the original stack trace, which aborts the remaining
                // files.
                RuntimeException re = new RuntimeException( e.getMessage() );
                re.setStackTrace( e.getStackTrace() );
                throw re;
              }
            }
          }
        }

        if(tmpAl.size()>0){
          result = new String [tmpAl.size()];
          tmpAl.toArray(result);
        }
        return result;
      }


}
