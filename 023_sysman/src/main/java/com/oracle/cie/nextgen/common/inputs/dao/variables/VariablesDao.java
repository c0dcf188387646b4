package com.oracle.cie.nextgen.common.inputs.dao.variables;

/**
 * A group of product variables of a variables file, and the resource bundle (a .properties path
 * relative to the file) that holds their texts.
 */
public class VariablesDao {
  /**
   * The path is relative to the variables file and is not resolved here.
   */
  private final String _resource;

  public VariablesDao(String resource) {
    _resource = resource;
  }

  public String getResource() {
    return _resource;
  }
}
