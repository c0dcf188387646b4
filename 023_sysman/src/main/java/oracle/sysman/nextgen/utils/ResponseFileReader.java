/*
 * Loads the file named by the inputs as Java properties and copies each entry, trimmed, into the
 * shared inputs. It must run after the command line is parsed, since both the file name and the
 * values that win come from the inputs.
 */
package oracle.sysman.nextgen.utils;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the response file given with -responseFile: NAME=VALUE lines (properties form) that set
 * the variables the command line did not set.
 */
public class ResponseFileReader {
  public static void readResponseFile() throws InputHandlerException {
    Inputs inputs = InputHandler.getInputs();
    String file = inputs.getStringValue("oracle.installer.responseFile");
    // Without a response file nothing is read and the inputs stay as they are.
    if (file == null) {
      return;
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    } catch (IOException e) {
      throw new InputHandlerException("Cannot read the response file " + file, e);
    }
    for (String name : props.stringPropertyNames()) {
      // A name that already has a value keeps it: ORACLE_HOME=/a on the command line with /b in
      // the file leaves /a.
      if (inputs.getStringValue(name) == null) {
        inputs.setVariable(name, props.getProperty(name).trim());
      }
    }
  }
}
