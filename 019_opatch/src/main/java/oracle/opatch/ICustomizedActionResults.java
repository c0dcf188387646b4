package oracle.opatch;

import java.util.List;

/**
 * Files, relative to the Oracle home, that customized actions added, and files they want removed
 * from the original home.
 */
public interface ICustomizedActionResults
{
    public List<String> getAddedFiles();

    public List<String> getRemoveFiles();
}
