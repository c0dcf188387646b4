/*
 * Dispatches the util subcommands to static methods of oracle.opatch.opatchutil.OUSession, found
 * by reflection by matching the method name to the lower-cased option. process first refuses
 * engineered-system patch locations. It then either checks patch storage write permission or locks
 * the home and loads its inventory through getRWServices, and only after that invokes the matching
 * method, or defaultOption, with the Oracle home path. isUtilOptionValid runs the same name lookup
 * to accept or reject an option and adds a check for options unsupported on CAS homes.
 * UpdateSession also uses getRWServices to reach a locked, loaded inventory service for a home.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;

public class UtilSession extends OPatchSession implements Help {
  protected UtilSession(String name, boolean readOnly) {
    super(name, readOnly);
  }

  public static IIPMRWServices getRWServices(String oracleHomePath)
      throws Throwable {

    // A null or empty home path is refused before any lock is taken.
    if (oracleHomePath == null || oracleHomePath.equals("")) {
      throw new NullPointerException(
          "UtilSession::getReadServices() got a null oracleHomePath");
    }

    IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
    try {
      // The shared service is relocked when it holds no lock or holds one on a different home, so
      // after this call it is locked on oracleHomePath. A lock already held on the same home is
      // reused.
      if (!rwServices.isLocked()
          || !rwServices.getOracleHomePath().equals(oracleHomePath)) {
        rwServices.lock(oracleHomePath);
      }
      if (!rwServices.isInventoryLoaded()) {
        rwServices.loadInventory(oracleHomePath);
      }
      // Checked again after loading, so a load that returns without filling the inventory still
      // fails the call.
      if (!rwServices.isInventoryLoaded()) {
        throw new NullPointerException("Inventory could not be created");
      }
    } catch (Throwable t) {
      throw t;
    }

    return rwServices;
  }

  public boolean helpPresent() {
    return true;
  }

  public void displayHelp() {
    StringBuffer helpM = new StringBuffer("\n");

    String utilOption = OPatchEnv.getUtilOption();
    String helpFile = "";
    String fmwHelpFile = "";
    // The help file name is relative, so getResourceAsStream resolves it against this class's
    // package. Example: option "LsInventory" looks for opatchutil/lsinventory_help.txt and then
    // for opatchfafmw/lsinventory_help.txt, while an empty option uses opatchutil/util_help.txt.
    helpFile = "opatchutil/util_help.txt";

    if (!utilOption.equals("")) {
      helpFile = "opatchutil/" + utilOption.toLowerCase() + "_help.txt";
      fmwHelpFile = "opatchfafmw/" + utilOption.toLowerCase() + "_help.txt";
    }

    try {
      InputStream is = getClass().getResourceAsStream(helpFile);

      if (is == null) {
        is = getClass().getResourceAsStream(fmwHelpFile);
      }
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String thisLine;
      while ((thisLine = br.readLine()) != null) {
        // Lines starting with a slash are dropped from the displayed help.
        if (thisLine.startsWith("/")) {
          continue;
        }
        helpM.append(thisLine);
        helpM.append("\n");
      }

      br.close();
      OLogger.println(helpM.toString());
    } catch (Exception e) {
      // Any failure, including both resources being absent (the null stream makes the
      // InputStreamReader constructor throw), is reported with message OUI-67108 naming both
      // paths. It is then rethrown carrying the cause's stack trace.
      String msg =
          OLogger.getString("OUI-67108",
              new Object[] { helpFile + " or " + fmwHelpFile });
      OLogger.println(msg);
      RuntimeException rt = new RuntimeException(msg, e);
      rt.setStackTrace(e.getStackTrace());
      throw rt;
    }
  }

  private boolean checkIsSupportedOption(String option) {
    boolean isSupported = true;
    String[] optionsUnSupported =
        new String[] { "applysql", "checkminimumopatchversion",
            "checkcomponents", "verify", "napply", "nrollback" };
    // Matching is exact and case-sensitive; any of the six names makes the option unsupported.
    for (int i = 0; i < optionsUnSupported.length; i++) {
      if (option.compareTo(optionsUnSupported[i]) == 0) {
        isSupported = false;
      }
    }
    return isSupported;
  }

  protected void process(String oracleHomePath, String utilOption)
      throws RuntimeException, Error {

    Class utilClass;
    Method[] methods;
    Method defaultMethod;
    Object obj = null;
    Object[] args;
    StringBuffer buff = new StringBuffer("UtilSession::process() ");
    buff.append(oracleHomePath);
    OLogger.debug(buff);

    String patchLoc = OUSession.getPatchLocation();
    boolean isEsysPatch = false;
    if (patchLoc != null) {
      isEsysPatch = OPatchSessionHelper.checkIsEsysPatch(patchLoc);
    }
    // Engineered-system patches are rejected before any inventory work, with exit code 21.
    if (isEsysPatch) {
      OPatchEnv.setOpatchExitCode(21);
      throw new RuntimeException(
          OLogger.getString("OUI-68011"));
    }

    // Skip Central Inventory check
    // For srvm util calls and napply/nrollback call for CAS enabled Home
    boolean skipInit = true;
    // skipInit stays true only when the home supports CAS and the option is napply or nrollback.
    // Example: nrollback on a CAS home skips the inventory and needs only patch storage write
    // access. lsinventory on the same home, or nrollback on a non-CAS home, takes the inventory
    // branch.
    if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
      skipInit = false;
    } else if ((!utilOption.equals("napply") && !utilOption.equals("nrollback"))) {
      skipInit = false;
    }

    if (skipInit) {
      if (!OPatchEnv.getPatchStorageWritePermission()) {
        throw new RuntimeException(OLogger.getString("OUI-68060",
            new Object[] { oracleHomePath }));
      }
    } else {
      try {
        // For srvm util calls no lock is taken and no inventory is loaded.
        if (!OPatchEnv.isSrvmUtil()) {
          getRWServices(oracleHomePath);
          buff = new StringBuffer("Generic Inventory object is loaded ");
          buff.append("properly for home ");
          buff.append(oracleHomePath);
          OLogger.debug(buff);
        }
      } catch (SecurityException e) {
        // A SecurityException passes through unchanged. Any other failure is logged as OUI-67064
        // and rethrown as a RuntimeException that keeps the original stack trace.
        throw e;
      } catch (Throwable t) {
        OLogger.error("OUI-67064", new Object[] { oracleHomePath });
        RuntimeException re = new RuntimeException(t.getMessage(), t);
        re.setStackTrace(t.getStackTrace());
        throw re;
      }
    }
    try {
      String className = "oracle.opatch.opatchutil." + "OUSession";
      String functionName = utilOption.toLowerCase();

      buff = new StringBuffer(" Checking on class ");
      buff.append(className);
      OLogger.debug(buff);
      utilClass = Class.forName(className);

      buff = new StringBuffer(" Get list of methods implemented by ");
      buff.append("the class ");
      buff.append(className);
      OLogger.debug(buff);

      // getMethods returns public methods only, inherited ones included, so an option can reach
      // only public methods.
      methods = utilClass.getMethods();
      String defaultMethodName = "defaultOption";

      Class[] parameterTypes = new Class[1];
      String stringTypeName = "java.lang.String";

      buff = new StringBuffer(" Get a class of type ");
      buff.append(stringTypeName);
      OLogger.debug(buff);
      parameterTypes[0] = Class.forName(stringTypeName);

      buff = new StringBuffer(" Get the default method of ");
      buff.append("the class ");
      buff.append(className);
      OLogger.debug(buff);

      // Looked up before the search, so a missing defaultOption(String) fails with
      // NoSuchMethodException even when the option matches.
      defaultMethod = utilClass.getMethod(defaultMethodName, parameterTypes);
      Method method;
      args = new Object[1];
      args[0] = oracleHomePath;

      boolean invoked = false;
      String methodName;

      buff = new StringBuffer(" Begin searching for method ");
      buff.append(utilOption);
      OLogger.debug(buff);

      // The first public method whose name equals the lower-cased option is invoked and ends the
      // loop. obj is null, so the target has to be static. An option matching no name falls
      // through to defaultOption, with the same single home-path argument.
      for (int i = 0; i < methods.length && !invoked; i++) {
        method = methods[i];
        methodName = method.getName();

        if (methodName.equals(functionName)) {
          // A name match alone is not enough: OUSession.checkMethod must also accept the name, or
          // the call fails.
          if (!OUSession.checkMethod(functionName)) {
            throw new RuntimeException(
                "OPatch UtilSession does not support the method \""
                    + functionName + "\".");
          }

          // napply and nrollback are invoked without announcing them
          if (!methodName.equals("napply") && !methodName.equals("nrollback")) {
            OLogger.println("Invoking utility " + "\"" + methodName + "\"");
          }

          // cleanup is recorded in OPatchEnv before the method runs.
          if (methodName.equals("cleanup")) {
            OPatchEnv.setCleanupCmdLine(true);
          }

          method.invoke(obj, args);
          invoked = true;
        }
      }

      if (!invoked) {
        defaultMethod.invoke(obj, args);
      }
    } catch (ClassNotFoundException e) {
      RuntimeException rt = new RuntimeException(e);
      rt.setStackTrace(e.getStackTrace());
      throw rt;
    } catch (java.lang.reflect.InvocationTargetException e) {
      // Exceptions from the invoked method arrive wrapped. These four types are rethrown as they
      // are, and any other is rewrapped in a RuntimeException that keeps its message and stack
      // trace.
      Throwable t = e.getTargetException();
      if (t instanceof ExitOPatchException) {
        throw (ExitOPatchException) t;
      } else if (t instanceof OnlinePatchException) {
        throw (OnlinePatchException) t;
      } else if (t instanceof SymbolFailureException) {
        throw (SymbolFailureException) t;
      } else if (t instanceof PatchValidationException) {
        throw (PatchValidationException) t;
      } else if (t != null) {
        buff = new StringBuffer();
        buff.append(((Throwable) t).getMessage());

        RuntimeException re = new RuntimeException(buff.toString(), t);
        re.setStackTrace(((Throwable) t).getStackTrace());
        throw re;
      } else {
        RuntimeException re =
            new RuntimeException("Unknown exception occured.", t);
        re.setStackTrace(e.getStackTrace());
        throw re;
      }
    } catch (IllegalAccessException e) {
      RuntimeException rt = new RuntimeException(e);
      rt.setStackTrace(e.getStackTrace());
      throw rt;
    } catch (NoSuchMethodException e) {
      RuntimeException rt = new RuntimeException(e);
      rt.setStackTrace(e.getStackTrace());
      throw rt;
    }
  }

  public static OneOffEntry[] getAutoRollbackList() {
    return OPatchUtilHelper.getAutoRollbackOneOffsIfNotRead();
  }

  public static boolean isUtilOptionValid(String utilOption) {

    Class utilClass;
    Method[] methods;
    StringBuffer buff;
    try {
      String className = "oracle.opatch.opatchutil." + "OUSession";
      // A null option throws NullPointerException here, and only ClassNotFoundException is turned
      // into false. Unlike process, there is no checkMethod call and no defaultOption fallback, so
      // an option with no matching public method is invalid.
      String functionName = utilOption.toLowerCase();

      buff = new StringBuffer(" Checking on class ");
      buff.append(className);
      OLogger.debug(buff);
      utilClass = Class.forName(className);

      buff = new StringBuffer(" Get list of methods implemented by ");
      buff.append("the class ");
      buff.append(className);
      OLogger.debug(buff);

      methods = utilClass.getMethods();

      Class[] parameterTypes = new Class[1];
      String stringTypeName = "java.lang.String";

      buff = new StringBuffer(" Get a class of type ");
      buff.append(stringTypeName);
      OLogger.debug(buff);
      parameterTypes[0] = Class.forName(stringTypeName);

      buff = new StringBuffer(" Get the default method of ");
      buff.append("the class ");
      buff.append(className);
      OLogger.debug(buff);

      Method method;
      String methodName;

      buff = new StringBuffer(" Begin searching for method ");
      buff.append(utilOption);
      OLogger.debug(buff);

      for (int i = 0; i < methods.length; i++) {
        method = methods[i];
        methodName = method.getName();

        if (methodName.equals(functionName)) {
          OLogger.debug(new StringBuffer("Found utility " + "\"" + methodName
              + "\""));
          boolean isCASEnabled =
              OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS);
          boolean unsupported =
              Arrays.asList(OPatchEnv.UTIL_CAS_UNSUPPORTED).contains(
                  functionName);
          OLogger.printlnOnLog("Option unsupported:" + unsupported
              + " and isCASEnabled :" + isCASEnabled);
          // On a CAS home, an option listed in OPatchEnv.UTIL_CAS_UNSUPPORTED is rejected with a
          // message. Otherwise the first name match makes the option valid.
          if (isCASEnabled && unsupported) {
            OLogger.println("Given Util option is not supported for "
                + "CAS based homes:" + functionName);
            OLogger.println("Unsupported Options are :"
                + Arrays.toString(OPatchEnv.UTIL_CAS_UNSUPPORTED));
            return false;
          }
          return true;
        }
      }
      return false;
    } catch (ClassNotFoundException e) {
      return false;
    }

  }
}
