/*
 * Declares choosing the better of several patches being applied, and comparing an installed patch
 * with one being applied into a Result.
 */
package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchprereq.ICheckPatchPrereqEngine.Result;

public interface ISelectBetterPatchEngine
{
    public OneOffEntry selectBetterPatchAmongPatches(OneOffEntry[] pIs) throws Throwable;
    public Result selectBetterPatchAgainstOh(OneOffEntry poh, OneOffEntry pi, HashMap<Result, ArrayList<OneOffEntry>> res);
}
