package oracle.sysman.nextgen;

import oracle.sysman.nextgen.impl.NextGenAutoUpdatesImpl;

/**
 * Hands out the updates of the installation run by this process.
 */
public class NextGenAutoUpdatesFactory {
  private static NextGenAutoUpdates _instance;

  /**
   * Synchronized so concurrent first calls make only one instance, which is then kept for the life
   * of the process.
   */
  public static synchronized NextGenAutoUpdates getNextGenAutoUpdates() {
    if (_instance == null) {
      _instance = new NextGenAutoUpdatesImpl();
    }
    return _instance;
  }
}
