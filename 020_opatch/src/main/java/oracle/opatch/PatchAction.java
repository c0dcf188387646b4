package oracle.opatch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/*
 * This is an abstract class describing what a
 * generic patch action is. All specific (i.e. Copy,
 * Jar, Archive, Make, etc.) actions extend from
 * this class.
 */

public abstract class PatchAction
    implements Comparable
{
  /**
   * Both streams in fileCompare are read in chunks of up to this many bytes into BUFF before each
   * chunk is fed to the digest.
   */
  static final int SIZE = 2048;
  static byte[] BUFF = new byte[ SIZE];


  /**
   * Null when built through the no-argument or line-number-only constructor;
   * getOwningComponentDesc handles that case.
   */
  protected PatchComponent owningComp = null;

  /**
   * Starts false and is only set by a subclass; makeNoOp here does nothing, so subclasses that
   * need the flag must set it themselves.
   */
  protected boolean noOp = false;

  protected int lineNumber = 0;
  
  /*
   * this method is to set a flag in a specific action to indicate
   * that such an action should never be executed
   */
  protected void makeNoOp()
  {
      // empty
  }

  /*
   * this public method is to return if the action is a no-op
   */
  public boolean isNoOp()
  {
      return noOp;
  }

  /**
   * "n/a" stays in place whenever setRawActionEntry is skipped because the patch is loaded from
   * the home.
   */
  private String rawActionEntry = "n/a";
  private String hashValue = "";
  private PatchObject patchObject = null;

  public PatchAction()
  {
    // Explicitly marks an action built without component or line number as a no-op.
    this.noOp = true;
  }

  public PatchAction( PatchComponent pc, int lineNumber)
  {
    this.owningComp = pc;
    this.lineNumber = lineNumber;
  }

  public PatchAction( int lineNumber)
  {
    this.lineNumber = lineNumber;
  }

  public String getOwningComponentDesc()
  {
    // With no owning component a fixed placeholder is returned instead of "name, version".
    if (this.owningComp != null)
    {
      String name = this.owningComp.getName();
      String ver = this.owningComp.getVersion();
      StringBuffer buff = new StringBuffer(name);

      buff.append(", ");
      buff.append(ver);
      return buff.toString();
    }

    return "No Owning Component";
  }

  public int getLineNumber()
  {
    return this.lineNumber;
  }

  public boolean isExecutionDelayed()
  {
    return delayActionExecution;
  }

  public void setDelayExecution( boolean in)
  {
    delayActionExecution = in;
  }
  private boolean delayActionExecution = false;

  protected String getRawActionEntry()
  {
    return rawActionEntry;
  }

  /**
   * Default for actions that keep no numbered rollback backup; subclasses override to return a
   * real number.
   */
  protected int getBackupForRollbackFileNumber( String oracleHomePath,
                                                String cookedPatchID)
    throws RuntimeException
  {
    return 0;
  }

  protected String getReversedRawActionEntry()
  {
    // Returns the raw entry converted by XMLConverter, so callers get the form meant for XML
    // output rather than the stored text.
    return XMLConverter.getXMLString( rawActionEntry);
  }

  /**
   * While loading from the home, the stored entry is left as "n/a" and the given entry is dropped.
   */
  protected void setRawActionEntry( String entry)
  {
    // replace the default 'n/a' value, unless loading from the home
    if (OPatchEnv.isLoadPoh())
      return;

    rawActionEntry = entry;
  }

  /**
   * Both flags start true and only ever move to false through the setters; nothing here sets them
   * back.
   */
  protected boolean appliedOK = true;
  protected boolean rollbackOK = true;

  public boolean isAppliedOK()
  {
    return appliedOK;
  }

  public void setApplyFailed()
  {
    appliedOK = false;
  }

  public boolean isRollbackOK()
  {
    return rollbackOK;
  }

  public void setRollbackFailed()
  {
    rollbackOK = false;
  }

  Component component;

  /**
   * Actions sort by the line number they were read from, so ordering follows the source order of
   * the entries.
   */
  public int compareTo( Object obj)
  {
    if (obj instanceof PatchAction)
    {
      PatchAction pa = (PatchAction) obj;
      int itsLineNumber = pa.getLineNumber();
      if (this.lineNumber == itsLineNumber)
        return 0;
      else if (this.lineNumber > itsLineNumber)
        return 1;
      else if (this.lineNumber < itsLineNumber)
        return -1;
    }

    // Anything that is not a PatchAction always compares as smaller-than, so this ordering is only
    // consistent between PatchActions.
    return -1;
  }

  /**
   * Returns true when both streams have the same SHA-256 digest. Each stream is read to its end
   * but not closed here; closing stays with the caller.
   */
  static public boolean fileCompare( InputStream s1, InputStream s2)
    throws IOException
  {
    int len = 0;

    MessageDigest md1 = null;
    MessageDigest md2 = null;

    try
    {
      // SHA-256 is required on every standard Java platform, so this failure path turns the
      // checked exception into a RuntimeException that keeps the original stack trace.
      md1 = MessageDigest.getInstance("SHA-256");
      md2 = MessageDigest.getInstance("SHA-256");
    }
    catch(NoSuchAlgorithmException e)
    {
      StringBuffer msg = new StringBuffer("PatchAction:fileCompare() failed: ");
      msg.append(e.getMessage());

      RuntimeException re = new RuntimeException(msg.toString());
      re.setStackTrace(e.getStackTrace());
      throw re;
    }


    // read returns -1 at end of stream; a 0-length read just adds nothing to the digest.
    while ((len = s1.read(BUFF)) >= 0)
    {
      md1.update( BUFF, 0, len);
    }

    while ((len = s2.read( BUFF)) >= 0)
    {
      md2.update( BUFF, 0, len);
    }


    byte[] b1 = md1.digest();
    byte[] b2 = md2.digest();

    String checkSum1 = getHex( b1);
    String checkSum2 = getHex( b2);

    StringBuffer buff = new StringBuffer("CheckSum of 2 streams are ");
    buff.append( checkSum1);
    buff.append(" and ");
    buff.append( checkSum2);
    buff.append(" and they are ");
    // Compares the raw digests, not the hex strings; the hex forms are built only for the debug
    // log.
    boolean equal = MessageDigest.isEqual( b1, b2);
    buff.append( (equal ? "" : "not ") );
    buff.append("equal");
    OLogger.debug( buff.toString());

    return equal;
  }

  /**
   * Returns null for null input and "" for an empty array. Each byte becomes two uppercase hex
   * digits, high nibble first; for example 0x3F gives "3F" and -1 (0xFF) gives "FF".
   */
  static public String getHex(byte [] raw)
  {
    String HEXES = "0123456789ABCDEF";

    if (raw == null)
    {
      return null;
    }
    final StringBuilder hex = new StringBuilder(2 * raw.length);

    for (int i = 0; i < raw.length; i++)
    {
      final byte b = raw[i];

      // Masking with 0xF0 before the shift keeps sign extension of a negative byte from producing
      // an index above 15.
      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
    }
    return hex.toString();
  }


  public void printVerificationFailure( PatchAction pa,
                                        String src,
                                        String dst)
  {
    // The action name comes from pa, not this, so the message can describe a different action than
    // the one it is called on.
    StringBuffer buff = new StringBuffer("     "
                                         + pa.getActionName() + " failed: ");

    buff.append("failed to update \"");
    buff.append( dst);
    buff.append("\" with updated \"");
    buff.append( src);
    buff.append("\"");

    OLogger.log( OLogger.FINE, buff.toString());
    return;
  }

  public abstract String getChildPath();
  public abstract String getParentFilePath(String oracleHomePath);

  /**
   * Very similar to getChildPath() and getParentFilePath(), but returns an
   * ArrayList of String arrays whose sizes are equal to 2. returned ArrayList is never null and
   * empty if no such file.
   * The first element is childPAth.
   * The second element is its parent.
   * @return a list of files touched.
   */
  public ArrayList getFilesTouched( String oracleHomePath)
  {
    // Element 0 holds the child path and element 1 the parent file path, in the pair format that
    // getFilesTouched documents.
    String[] s = new String[2];
    s[0] = getChildPath();
    s[1] = getParentFilePath( oracleHomePath);

    if (s[0] != "" && s[1] != "")
    {
      ArrayList files = new ArrayList();
      files.add( s);
      return files;
    }

    // A fresh empty list is returned rather than null, so callers can iterate without a null
    // check.
    return new ArrayList();
  }

  /**
   * returns the amount of available space needed
   */
  public long getSpaceNeeded( String patchLocation)
  {
    // Default for actions that need no extra disk space; subclasses override.
    return 0L;
  }
  
  public void setHashValue(String hashValue) {
    this.hashValue = hashValue;
  }
  
  public String getHashValue() {
    return this.hashValue; 
  }

  public abstract String getActionName();
  public abstract String getActionDesc();

  public abstract boolean isNewFile(String childPath, String parentPath,
                                    boolean isRollback);

  /*
   * check if a file on a disk storage exists and is readable
   * @param psCookedPatchIDPath
   * @return Boolean
   */
  public boolean checkPatchStorageExist(String psCookedPatchIDPath) {
    // The path is resolved through the wrapper factory rather than Paths.get, so the NIO service
    // in use decides how it is built.
    Path psCookedPatchIDFile = WrapperFactory.getNioServiceWrapper().getPath(psCookedPatchIDPath);
    
    // Both checks must pass; a file that exists but cannot be read counts as missing.
    if (Files.exists(psCookedPatchIDFile) && Files.isReadable(psCookedPatchIDFile)) {
      return true;
    }
    
    return false;
  }
  
  public void setPatchObject(PatchObject patchObject) {
    this.patchObject = patchObject;
  }
  
  public PatchObject getPatchObject() {
    return this.patchObject;
  }
}
