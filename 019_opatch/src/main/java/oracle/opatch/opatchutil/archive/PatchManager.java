/*
 * Plain holder for one patch storage directory being archived: its patch id and paths, the zip's
 * name and location, the directory size and checksums, the archive timestamp and whether it was
 * unarchived. Every value except the unarchived flag is kept as a string. Nothing here checks or
 * derives the values; callers fill them in through the setters.
 */
package oracle.opatch.opatchutil.archive;

/**
 * A patch storage directory being archived: where it is, where its zip goes, and its size,
 * checksums and state.
 */
public class PatchManager
{
    private String patchId;
    private String patchArchiveName;
    private String patchArchivePath;
    private String patchPath;
    private String patchDirName;
    private String patchDirSize;
    private String patchDirHashValue;
    private String checksum;
    private String archived_timestamp;
    /**
     * A new entry starts as not unarchived until a caller sets otherwise.
     */
    private boolean unarchived = false;

    public String getPatchId() { return patchId; }
    public void setPatchId(String patchId) { this.patchId = patchId; }
    public String getPatchArchiveName() { return patchArchiveName; }
    public void setPatchArchiveName(String name) { this.patchArchiveName = name; }
    public String getPatchArchivePath() { return patchArchivePath; }
    public void setPatchArchivePath(String path) { this.patchArchivePath = path; }
    public String getPatchPath() { return patchPath; }
    public void setPatchPath(String patchPath) { this.patchPath = patchPath; }
    public String getPatchDirName() { return patchDirName; }
    public void setPatchDirName(String patchDirName) { this.patchDirName = patchDirName; }
    public String getPatchDirSize() { return patchDirSize; }
    public void setPatchDirSize(String patchDirSize) { this.patchDirSize = patchDirSize; }
    public String getPatchDirHashValue() { return patchDirHashValue; }
    public void setPatchDirHashValue(String hash) { this.patchDirHashValue = hash; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public String getArchived_timestamp() { return archived_timestamp; }
    public void setArchived_timestamp(String ts) { this.archived_timestamp = ts; }
    public boolean isUnarchived() { return unarchived; }
    public void setUnarchived(boolean unarchived) { this.unarchived = unarchived; }

    /**
     * One-line summary for logs; the archive location is the path and the name joined with '/', so
     * path /x and name p.zip give /x/p.zip. Fields that were never set print as null.
     */
    public String getDetails()
    {
        return "patch id: " + patchId + ", patch dir: " + patchPath + ", size: " + patchDirSize
            + ", archive: " + patchArchivePath + "/" + patchArchiveName + ", dir checksum: " + patchDirHashValue;
    }
}
