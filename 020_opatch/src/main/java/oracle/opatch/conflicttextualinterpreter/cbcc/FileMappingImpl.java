/*
 * Holds the file entries of one patch in insertion order and answers lookups by a linear scan,
 * taking the first entry whose path matches. A name matches either as written in the mapping or as
 * the absolute path built under the current Oracle home.
 */
package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.OPatchEnv;

/**
 * File mapping read from a patch; files are matched by their path under the Oracle home or by the
 * path relative to it.
 */
public class FileMappingImpl implements FileMapping
{
    private List<FileInfo> files = new ArrayList<FileInfo>();

    public FileMappingImpl()
    {
    }

    public void addFile(String path, String checkSum, List<String> bugs)
    {
        files.add(new FileInfo(path, checkSum, bugs));
    }

    public List<FileInfo> getFiles()
    {
        return files;
    }

    /**
     * Converts '/' to the platform separator, drops one leading separator and prefixes the Oracle
     * home: on Unix with home /u01/oh, /lib/a.so becomes /u01/oh/lib/a.so.
     */
    public String getAbsPathFile(FileInfo file)
    {
        String path = file.getPath().replace('/', File.separatorChar);
        if (path.startsWith(File.separator))
            path = path.substring(1);
        return OPatchEnv.getOracleHome() + File.separator + path;
    }

    private FileInfo find(String filename)
    {
        for (FileInfo info : files)
        {
            if (filename.equals(getAbsPathFile(info)) || filename.equals(info.getPath()))
                return info;
        }
        return null;
    }

    public boolean hasFile(String filename)
    {
        return find(filename) != null;
    }

    public String getChecksum(String filename)
    {
        FileInfo info = find(filename);
        return info == null ? null : info.getCheckSum();
    }

    public List<String> getBugs(String filename)
    {
        FileInfo info = find(filename);
        // A missing file gives a new empty list; a found one gives the entry's own list.
        return info == null ? new ArrayList<String>() : info.getBugs();
    }

    /**
     * Returns the paths as stored in the mapping, not absolute ones.
     */
    public Set<String> getUnresolvedSymbolFiles(String bug)
    {
        Set<String> res = new HashSet<String>();
        for (FileInfo info : files)
        {
            if (info.getBugs().contains(bug))
                res.add(info.getPath());
        }
        return res;
    }

    public boolean hasSameFileSet(String bug, Set<String> fileSet) throws CbccException
    {
        Set<String> own = getUnresolvedSymbolFiles(bug);
        if (own.isEmpty())
            throw new CbccException("Bug " + bug + " is not in the file mapping.");
        // fileSet must use the same path form as the mapping; for a bug fixed in a and b, the set
        // {a} gives false.
        return own.equals(fileSet);
    }

    public String print()
    {
        StringBuffer buf = new StringBuffer();
        for (FileInfo info : files)
            buf.append(info.getPath()).append(" ").append(info.getCheckSum()).append(" ").append(info.getBugs()).append("\n");
        return buf.toString();
    }
}
