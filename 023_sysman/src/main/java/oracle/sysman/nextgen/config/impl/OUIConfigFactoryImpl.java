package oracle.sysman.nextgen.config.impl;

import oracle.sysman.nextgen.config.OUIConfig;

/**
 * Holds the one configuration of the installer run, shared by everything in the process.
 */
public class OUIConfigFactoryImpl {
  /**
   * Created eagerly when the class loads, so getInstance needs no locking.
   */
  private static final OUIConfigFactoryImpl _instance = new OUIConfigFactoryImpl();
  /**
   * One configuration for the process; every caller reads and changes the same object.
   */
  private final OUIConfig _config = new OUIConfig();

  private OUIConfigFactoryImpl() {
  }

  public static OUIConfigFactoryImpl getInstance() {
    return _instance;
  }

  public OUIConfig getOUIConfig() {
    return _config;
  }
}
