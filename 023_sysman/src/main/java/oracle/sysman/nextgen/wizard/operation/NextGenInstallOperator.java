package oracle.sysman.nextgen.wizard.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.sysman.nextgen.wizard.helpers.DefaultNextGenProgressHandler;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;

/**
 * Follows an installation run without a user interface: reports its progress and collects the
 * warnings of its phases, which are shown as they come and can be listed at the end.
 */
public class NextGenInstallOperator extends DefaultNextGenProgressHandler {
  private static final Logger _logger = Logger.getLogger(NextGenInstallOperator.class.getName());
  private final List<String> _warnings = new ArrayList<String>();

  public void addWarningMessage(String message) {
    // Kept in arrival order.
    _warnings.add(message);
    _logger.warning(message);
    // The console line gets a "WARNING: " prefix; the log marks it by its level instead.
    OiiolTextLogger.writeMessageToConsole("WARNING: " + message);
  }

  public List<String> getWarningMessages() {
    // The live list is returned, so a caller's changes alter what later callers see.
    return _warnings;
  }
}
