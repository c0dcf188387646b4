package oracle.sysman.nextgen.wizard;

/**
 * Values the installer wizard keeps in its settings and workflow properties.
 */
public class InstallerConstants {
  /**
   * Lowercase, matching Boolean.toString, so the values read back with Boolean.parseBoolean.
   */
  public static final String TRUE = "true";
  public static final String FALSE = "false";

  private InstallerConstants() {
  }
}
