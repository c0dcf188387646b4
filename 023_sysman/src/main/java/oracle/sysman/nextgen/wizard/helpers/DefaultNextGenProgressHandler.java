/*
 * Implements the installer's progress listener by logging. Status text goes to both the log and
 * the console, percentages add up in one counter per instance, and phase starts and ends are
 * logged at fine level only.
 */
package oracle.sysman.nextgen.wizard.helpers;

import java.util.logging.Logger;

import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;

/**
 * Reports the progress of a silent operation on the console and in the log.
 */
public class DefaultNextGenProgressHandler implements OiifrProgressActionListener {
  private static final Logger _logger = Logger.getLogger(DefaultNextGenProgressHandler.class.getName());
  private int _percent;

  public void setStatus(String status) {
    _logger.info(status);
    OiiolTextLogger.writeMessageToConsole(status);
  }

  public void addPercentage(int percent) {
    // The sum is capped, so at 90 adding 20 gives 100, not 110.
    _percent = Math.min(100, _percent + percent);
    _logger.info("Progress " + _percent + "%");
  }

  public void onStartPhase(int phase) {
    _logger.fine("Starting phase " + phase);
  }

  public void onDonePhase(int phase) {
    _logger.fine("Finished phase " + phase);
  }
}
