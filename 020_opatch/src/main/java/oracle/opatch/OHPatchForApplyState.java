/*
 * Builds the summary for the step that patches the Oracle Home during apply by counting the
 * actions the first patch will run. The constructor hands fixed settings and a description to
 * OPatchState. getStateAssociatedMessage walks each included component of that patch and reads its
 * immediate actions. It counts each applied-OK action by kind and joins the non-zero counts into
 * one message that ends in a period.
 */
package oracle.opatch;

import java.util.HashMap;
import java.util.Map;

import oracle.opatch.opatchactions.StringSubsAction;
import oracle.opatch.opatchlogger.OLogger;

class OHPatchForApplyState extends OPatchState
{
    public OHPatchForApplyState()
    {
        super(10, 
              102,
              114,
              "Patch Oracle Home for apply", 
              OLogger.INFO,
              false);
    }
    
    /**
     * Only patchObject[0] is read, so the array must hold at least one element; an empty array
     * raises ArrayIndexOutOfBoundsException.
     */
    @Override
    protected String getStateAssociatedMessage(String oracleHome, PatchObject[] patchObject)
    {
        StringBuffer buff = new StringBuffer("");
        
        int copyFileNumber = 0;
        int makeFileNumber = 0;
        int stringSubsFileNumber = 0;
        // Keyed by archive name, so its size is the number of distinct libraries, while
        // archiveFileNumber counts every object action; two object actions into one library give
        // size 1 and count 2.
        Map archiveObjectMap = new HashMap();
        int archiveFileNumber = 0;
        // Jar and delete-jar maps work the same way: repeated jar names collapse to one key, but
        // their counters still count every action.
        Map jarObjectMap = new HashMap();
        Map deleteJarObjectMap = new HashMap();
        int jarFileNumber = 0;
        int deleteJarFileNumber = 0;
        
        
    
        patchObject[0].getPatchLocation();
        patchObject[0].getPatchID();

        PatchComponent[] includedComponents = patchObject[0].getIncludedPatchComponents();
       
        PatchAction applicablePatchActions[] = new PatchAction[0];

        int includedLen = includedComponents.length;
   
        for (int i=0; i < includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            
            // The array is replaced for each component; totals across components live only in the
            // counters and maps.
            applicablePatchActions = patchObject[0].getImmediatePatchActionsToExecuteForComponent(pc);
            
            for (int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];
                                
                if (p instanceof Applicable)
                {
                    Applicable ap = (Applicable) p ;
                
                    // Only actions that implement Applicable and report isAppliedOK add to the
                    // message; all others are left out of it.
                    boolean actionApplicable = p.isAppliedOK();
                    
                
                    if (actionApplicable)
                    {
                        // The else-if chain puts each action under the first kind it matches, so
                        // one action is counted at most once.
                        if (p instanceof CopyAction)
                        {
                            copyFileNumber++;                                                    
                        }
                        else if (p instanceof JarAction)
                        {
                            jarObjectMap.put(((JarAction) p).getJarName(), p);
                            jarFileNumber++;                        
                        }
                        else if (p instanceof DeleteJarAction)
                        {
                             deleteJarObjectMap.put(((DeleteJarAction) p).getJarName(), p);
                             deleteJarFileNumber++;  
                        }
                        else if (p instanceof ArchiveAction)
                        {
                            archiveObjectMap.put(((ArchiveAction) p).getArchiveName(), p);
                            archiveFileNumber++;                         
                        }
                        else if (p instanceof MakeAction)
                        {
                            makeFileNumber++;                         
                        }
                        else if (p instanceof StringSubsAction)
                        {
                            stringSubsFileNumber++;                         
                        }
                        
                    }
                }
            }
        }
        
        // A part gets the ";\n" separator only when a later part among archive, jar, delete-jar
        // and relink is non-zero. For example, 3 copies and 2 object actions into one library give
        // "Copy 3 file(s) to Oracle Home;\nArchive 1 library file(s) with 2 Object file(s)."
        if (copyFileNumber != 0)
        {
            buff.append("Copy " + copyFileNumber + " file(s) to Oracle Home");
            if ((archiveFileNumber + jarFileNumber + deleteJarFileNumber + 
                    makeFileNumber) != 0) buff.append(";\n");            
        }
        if (archiveFileNumber != 0)
        {
            buff.append("Archive " + archiveObjectMap.size() + " library file(s) with " + archiveFileNumber
                    + " Object file(s)");
            if ((jarFileNumber + deleteJarFileNumber + makeFileNumber) != 0) buff.append(";\n");            
        }
        if (jarFileNumber != 0)
        {
            buff.append("Archive " + jarObjectMap.size() + " jar file(s) with " + jarFileNumber + " class file(s)");
            if ((deleteJarFileNumber + makeFileNumber) != 0) buff.append(";\n");            
        }
        if (deleteJarFileNumber != 0)
        {
            buff.append("Archive " + deleteJarObjectMap.size() + " delete jar file(s) with " + deleteJarFileNumber
                    + " class file(s)");
            if (makeFileNumber != 0) buff.append(";\n");
        } 
        if (makeFileNumber != 0)
        {
            buff.append("Do " + makeFileNumber + " relink(s)");
        }
        if (stringSubsFileNumber != 0)
        {
            buff.append("Do " + stringSubsFileNumber + " string substitution(s)");
        }
        // The period is always appended, so the result is just "." when no action was counted.
        buff.append(".");
        
        return buff.toString();
    }
    
}
