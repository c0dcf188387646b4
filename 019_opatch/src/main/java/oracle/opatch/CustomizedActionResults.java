/*
 * Keeps the two file lists it is built with and returns those same list objects, so later changes
 * to them by either side are seen by both.
 */
package oracle.opatch;

import java.util.List;

public class CustomizedActionResults implements ICustomizedActionResults
{
    private List<String> addedFiles;

    private List<String> removeFiles;

    public CustomizedActionResults(List<String> addedFiles, List<String> removeFiles)
    {
        this.addedFiles = addedFiles;
        this.removeFiles = removeFiles;
    }

    public List<String> getAddedFiles()
    {
        return addedFiles;
    }

    public List<String> getRemoveFiles()
    {
        return removeFiles;
    }
}
