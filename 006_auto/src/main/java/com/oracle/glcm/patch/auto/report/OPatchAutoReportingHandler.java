package com.oracle.glcm.patch.auto.report;

/**
 * What a product support adds to a report of one type: for the patches report, whether an
 * installed patch of a home carries SQL of the product.
 */
public interface OPatchAutoReportingHandler
{
  /**
   * An exception thrown here fails that home's report target.
   */
  boolean isSqlPatch(String homeLocation, String patchId) throws Exception;
}
