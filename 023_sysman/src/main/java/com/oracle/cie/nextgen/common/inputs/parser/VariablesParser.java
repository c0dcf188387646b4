package com.oracle.cie.nextgen.common.inputs.parser;

import com.oracle.cie.nextgen.common.inputs.dao.variables.VariablesDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads product variables files: each &lt;variables resource="res/messages.properties"&gt;
 * element (the root or below it) is a group of variables whose texts are in that bundle.
 */
public class VariablesParser {
  private static final VariablesParser _instance = new VariablesParser();

  public static VariablesParser getInstance() {
    return _instance;
  }

  /**
   * The groups of the file, with their resource bundles.
   */
  public List<VariablesDao> getResourceDir(File file) throws IOException {
    List<VariablesDao> groups = new ArrayList<VariablesDao>();
    Document doc;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Secure processing limits entity expansion and other resource use of the parse.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      doc = factory.newDocumentBuilder().parse(file);
    } catch (Exception e) {
      throw new IOException("Unable to read the variables file " + file + ": " + e.getMessage(), e);
    }
    // Matches variables elements at any depth, nested ones included, in document order.
    NodeList list = doc.getElementsByTagName("variables");
    for (int i = 0; i < list.getLength(); i++) {
      String resource = ((Element) list.item(i)).getAttribute("resource");
      // getAttribute gives "" when the attribute is missing, so groups without a resource are
      // skipped.
      if (!resource.isEmpty()) {
        groups.add(new VariablesDao(resource));
      }
    }
    return groups;
  }
}
