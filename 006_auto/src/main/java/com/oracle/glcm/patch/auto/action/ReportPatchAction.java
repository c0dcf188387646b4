/*
 * Reporting happens in two goals that share state through the OPatchAuto object store. In the init
 * goal, execute reads the installed patches of one home into a HomePatches value, kept as three
 * parallel lists. postExecute then adds that value as a Home under its Host in one HomePatchLevel
 * stored under REPORT_KEY. In the finalize goal, postExecute marshals that report and clears the
 * key, so every init target must have finished before the report is written.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.report.OPatchAutoReportingHandler;
import com.oracle.glcm.patch.auto.report.OPatchAutoReportingManager;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAuto;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.report.bindings.Home;
import com.oracle.glcm.patch.auto.report.bindings.HomePatchLevel;
import com.oracle.glcm.patch.auto.report.bindings.Host;
import com.oracle.glcm.patch.auto.report.bindings.Patch;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.glcm.opatch.common.helpers.PatchHelper;

import org.w3c.dom.NodeList;

/**
 * The report command of the default product support (-type patches): in the init goal each home
 * target gives the patches installed in it (PatchHelper.getPatchesInOH, with sql_patch of their
 * inventory), gathered by host into a HomePatchLevel of this OPatchAuto version (here, also for
 * targets on other hosts); after the first target of the finalize goal it is written as XML to
 * the -output file, or to the console.
 */
public class ReportPatchAction extends CommonPatchAction
{
  /**
   * Store key of the HomePatchLevel built up across targets; writeReport sets it back to null once
   * the report is written.
   */
  private static final String REPORT_KEY = "report.home.patch.level";

  public ReportPatchAction()
  {
    super(InitPhase.Goal.init, FinalizePhase.Goal.finalize);
  }

  public Set<String> getSupportedProductTypes()
  {
    return Collections.singleton(ProductSupportManager.DEFAULT_PRODUCT_SUPPORT_TYPE);
  }

  @Override
  public String getDisplayName()
  {
    return OPatchAutoHelper.getLocalizedString("ReportPatchAction.display.name");
  }

  @Override
  public String getDescription()
  {
    return OPatchAutoHelper.getLocalizedString("ReportPatchAction.description");
  }

  public PatchActionResult execute(PatchTarget target)
  {
    PatchActionResult result = new PatchActionResult();
    try
    {
      // In the finalize goal, execute returns an empty success result, and only postExecute acts.
      if (getCurrentGoal() == InitPhase.Goal.init)
      {
        HomePatches data = new HomePatches();
        String location = target.getHome().getLocation();
        for (oracle.glcm.opatch.common.api.Patch patch : PatchHelper.getPatchesInOH(location))
        {
          // A patch id that is not numeric throws NumberFormatException here; the catch below then
          // turns the whole target into a failed result.
          data._ids.add(Integer.valueOf(patch.getPatchId()));
          // An empty UPI is recorded as 0. Each of the three lists gets one entry per patch, so
          // index i describes the same patch in all of them.
          data._upis.add(patch.getPatchUpi().isEmpty() ? 0 : Integer.valueOf(patch.getPatchUpi()));
          // A handler registered for the "patches" report type takes precedence; without one, the
          // inventory.xml in the patch's folder under the oneoffs directory is read.
          OPatchAutoReportingHandler handler = OPatchAutoReportingManager.getInstance().getReportingHandler("patches");
          data._sql.add(handler != null ? handler.isSqlPatch(location, patch.getPatchId())
            : isSqlPatch(new File(PatchHelper.getOneoffsDirectoryPath(location), patch.getPatchId())));
        }
        result.setResultData(data);
      }
    }
    catch (Exception e)
    {
      // The result carries the exception in place of any patches gathered so far.
      result = new PatchActionResult(e);
    }
    return result;
  }

  @Override
  public void postExecute(PatchTarget target, PatchActionResult result) throws OPatchAutoException
  {
    // here, not in execute: a target on another host runs execute there, postExecute here
    if (getCurrentGoal() == FinalizePhase.Goal.finalize)
    {
      try
      {
        writeReport();
      }
      catch (Exception e)
      {
        throw new OPatchAutoException(e);
      }
      return;
    }
    // A null result, or one without HomePatches data, leaves the report unchanged.
    HomePatches data = result != null ? result.getTypedResultData(HomePatches.class) : null;
    if (data == null)
    {
      return;
    }
    IObjectStore store = ObjectStoreManager.getObjectStore(OPatchAuto.OPATCH_AUTO_NAMESPACE);
    HomePatchLevel report = (HomePatchLevel) store.retrieveObject(REPORT_KEY);
    // Only the first target creates and stores the report; later targets add to the object
    // retrieved here without storing it again.
    if (report == null)
    {
      report = new HomePatchLevel();
      report.setVersion(OPatchAutoHelper.getInstance().getOPatchAutoVersion());
      store.storeObject(REPORT_KEY, report);
    }
    Host host = null;
    // Host names are compared case-sensitively, and the loop does not break, so with duplicate
    // names the last match is used.
    for (Host h : report.getHost())
    {
      if (h.getName().equals(target.getHost().getHost()))
      {
        host = h;
      }
    }
    if (host == null)
    {
      host = new Host();
      host.setName(target.getHost().getHost());
      report.getHost().add(host);
    }
    // A new Home is added for every target, even when a Home with the same path is already listed
    // under the host.
    Home home = new Home();
    home.setPath(target.getHome().getLocation());
    home.setType(target.getType());
    // For example, ids [123, 456], UPIs [0, 789] and SQL flags [false, true] give two Patch
    // entries in that order.
    for (int i = 0; i < data._ids.size(); i++)
    {
      Patch patch = new Patch();
      patch.setId(data._ids.get(i));
      patch.setUniquePatchId(data._upis.get(i));
      patch.setIsSqlpatch(data._sql.get(i));
      home.getPatch().add(patch);
    }
    host.getHomes().add(home);
  }

  /**
   * Writes the gathered report, once: it is taken from the object store.
   */
  private void writeReport() throws Exception
  {
    IObjectStore store = ObjectStoreManager.getObjectStore(OPatchAuto.OPATCH_AUTO_NAMESPACE);
    HomePatchLevel report = (HomePatchLevel) store.retrieveObject(REPORT_KEY);
    if (report == null)
    {
      return;
    }
    // Clearing the key makes later finalize targets find null and return, so the report is written
    // only once.
    store.storeObject(REPORT_KEY, null);
    Marshaller marshaller = JAXBContext.newInstance(HomePatchLevel.class).createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    // The report is wrapped in an element named HomePatchLevel with no namespace, so that it can
    // be marshalled as the document root.
    JAXBElement<HomePatchLevel> root = new JAXBElement<HomePatchLevel>(new QName("HomePatchLevel"), HomePatchLevel.class, report);
    String output = getPatchSession().getOptions().getOption(OPatchAutoOptions.REPORTING_OUTPUT_LOCATION_KEY).getValue();
    // A missing option value or "console" prints the XML; any other value is used as a file path,
    // and only its absolute path is reported.
    if (output == null || "console".equals(output))
    {
      StringWriter writer = new StringWriter();
      marshaller.marshal(root, writer);
      Reporting.report(writer.toString());
    }
    else
    {
      File file = new File(output);
      marshaller.marshal(root, file);
      Reporting.report(OPatchAutoHelper.getLocalizedString("ReportPatchAction.report.written", file.getAbsolutePath()));
    }
  }

  /** Whether the patch's inventory marks it as a SQL patch (a sql_patch element not "false"). */
  private static boolean isSqlPatch(File patchDir) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    NodeList sql = factory.newDocumentBuilder().parse(new File(patchDir, "etc/config/inventory.xml")).getElementsByTagName("sql_patch");
    // Only the first sql_patch element is read. "true" gives true, " FALSE " gives false, and an
    // absent element gives false, but any other text, even empty, counts as true. A missing
    // inventory file throws, and execute turns that into a failed result.
    return sql.getLength() > 0 && !"false".equalsIgnoreCase(sql.item(0).getTextContent().trim());
  }

  /**
   * The patches of a home, as the init goal hands them back.
   */
  private static class HomePatches implements PatchActionResultData
  {
    private final List<Integer> _ids = new ArrayList<Integer>();
    private final List<Integer> _upis = new ArrayList<Integer>();
    private final List<Boolean> _sql = new ArrayList<Boolean>();
  }
}
