package com.oracle.glcm.patch.auto.report;

import java.util.HashMap;
import java.util.Map;

/**
 * The reporting handlers the product supports registered, by report type (the -type of the report
 * command).
 */
public class OPatchAutoReportingManager
{
  private static OPatchAutoReportingManager _instance;

  private final Map<String, OPatchAutoReportingHandler> _handlers = new HashMap<String, OPatchAutoReportingHandler>();

  /**
   * Created on first use; the lock keeps concurrent callers to one instance.
   */
  public static synchronized OPatchAutoReportingManager getInstance()
  {
    if (_instance == null)
    {
      _instance = new OPatchAutoReportingManager();
    }
    return _instance;
  }

  public synchronized void setReportingHandler(String reportingType, OPatchAutoReportingHandler handler)
  {
    // A later handler for the same type replaces the earlier one.
    _handlers.put(reportingType, handler);
  }

  /** The handler registered for the type, or null. */
  public synchronized OPatchAutoReportingHandler getReportingHandler(String reportingType)
  {
    return _handlers.get(reportingType);
  }
}
