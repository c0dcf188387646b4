/*
 * Gives each bootstrap property key and file name one enum constant; the string passed to the
 * constructor is stored once and returned unchanged by getValue, so callers never spell the
 * literals themselves.
 */
package com.oracle.glcm.patch.auto.db.utils;

public enum BootstrapConstants {
  
  BOOTSTRAP_PROPERTIES ("bootstrap.properties"),
  OPATCHAUTO_PATCHWORK_PATH ("OPatchauto.PATCHWORK_PATH"),
  GRID_HOME_PATH ("GRID_HOME_PATH"),
  BOOTSTRAP_PATH ("BOOTSTRAP_PATH"),
  ORACLE_BASE ("ORACLE_BASE"),
  COMMAND ("COMMAND"),
  OPATCH_ORACLE_HOME ("OPatch.ORACLE_HOME"),
  PATCHLOC_FILE ("patchloc.txt"),
  BUNDLE_XML ("bundle.xml"),
  PATCHWORK_DIR ("PATCHWORK_DIR"),
  IS_PERL_PATCH ("IS_PERL_PATCH");
  
  private String value;
  
  private BootstrapConstants(String value) {
    this.value = value;
  }
  
  public String getValue() {
    return value;
  }
}
