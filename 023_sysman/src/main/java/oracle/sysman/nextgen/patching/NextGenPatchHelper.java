package oracle.sysman.nextgen.patching;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.PatchReference;
import com.oracle.cie.gdr.external.impl.PatchReferenceImpl;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.installation.InstallationSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.nextgen.factory.GdrSessionFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the patches an installation applies. A patch is a folder holding etc/config/inventory.xml
 * (patch_id number, base_bugs/bug number, patch_description, required_components/component
 * internal_name and version, os_platforms/platform id); a folder of patches holds such folders.
 * A patch changes the installer itself (needs a reboot) when it needs a bootstrap component of
 * the distribution being installed.
 */
public class NextGenPatchHelper {
  private static final Logger _logger = Logger.getLogger(NextGenPatchHelper.class.getName());
  private static final String INVENTORY = "etc" + File.separator + "config" + File.separator + "inventory.xml";
  /**
   * Platform id that every installation accepts, alongside the current one.
   */
  private static final int GENERIC_PLATFORM = 2000;
  private static final NextGenPatchHelper _instance = new NextGenPatchHelper();

  public static NextGenPatchHelper getInstance() {
    return _instance;
  }

  /**
   * The patch of the folder; null when the folder holds no readable patch.
   */
  public PatchReference getPatchReference(String location) {
    Element inv = readInventory(location);
    if (inv == null) {
      return null;
    }
    PatchReference ref = new PatchReferenceImpl();
    // Reads the first patch_id element. The result is null when there is none, and "" when the
    // element has no number attribute.
    ref.setPatchID(attribute(inv, "patch_id", "number"));
    // Reads the first bug element anywhere in the inventory, not only under base_bugs.
    ref.setBug(attribute(inv, "bug", "number"));
    NodeList desc = inv.getElementsByTagName("patch_description");
    // Only the first description is used, with surrounding whitespace trimmed.
    ref.setDesciption(desc.getLength() > 0 ? desc.item(0).getTextContent().trim() : null);
    ref.setLocation(new File(location).getAbsolutePath());
    // The last name of the folder, e.g. "p1" for "/patches/p1".
    ref.setFileName(new File(location).getName());
    ref.setComponents(getComponents(inv));
    // Reads the components set just above. A patch with no required components never counts as a
    // bootstrap patch.
    ref.setAppliesForBootstrapComp(needsBootstrapComponent(ref.getComponents()));
    return ref;
  }

  /**
   * The patches of the folder: the folder itself when it is a patch, else its sub-folders that
   * are patches. None for a folder that does not exist.
   */
  public List<PatchReference> getPatchRefs(String location) {
    List<PatchReference> refs = new ArrayList<PatchReference>();
    if (location == null || !new File(location).isDirectory()) {
      return refs;
    }
    // A folder that is itself a patch is taken alone, and its sub-folders are not searched.
    PatchReference self = getPatchReference(location);
    if (self != null) {
      refs.add(self);
      return refs;
    }
    File[] folders = new File(location).listFiles(File::isDirectory);
    // Sorted by path, so the patches come back in the same order whatever order the file system
    // lists them in.
    Arrays.sort(folders);
    // Only one level deep: sub-folders that are not patches are skipped, not searched.
    return getPatchRefs(Arrays.asList(folders));
  }

  /**
   * The session is not used. The result is the same as getPatchRefs(location).
   */
  public List<PatchReference> getPatchRefs(String location, InstallerSession session) {
    return getPatchRefs(location);
  }

  /**
   * Keeps the folders' order. Folders without a readable patch are logged at fine level and left
   * out.
   */
  public List<PatchReference> getPatchRefs(List<File> folders) {
    List<PatchReference> refs = new ArrayList<PatchReference>();
    for (File folder : folders) {
      PatchReference ref = getPatchReference(folder.getPath());
      if (ref != null) {
        refs.add(ref);
      } else {
        _logger.fine("No patch in " + folder);
      }
    }
    return refs;
  }

  /**
   * The components the patch needs; none when it needs none or is no patch.
   */
  public Set<Reference> getRequiredComponentsFromPatch(String location) {
    Element inv = readInventory(location);
    return inv == null ? new LinkedHashSet<Reference>() : getComponents(inv);
  }

  /**
   * True when the patch names no platform, the generic one, this platform, or a platform of the
   * session.
   */
  public boolean isPatchApplicableOnCurrentPlatorm(String location, InstallerSession session) {
    Element inv = readInventory(location);
    if (inv == null) {
      return false;
    }
    Set<Integer> platforms = new LinkedHashSet<Integer>();
    // The generic and current platforms always match. The session's platforms are added to them.
    platforms.add(GENERIC_PLATFORM);
    platforms.add(PlatformInfoHelper.getInstance().getCurrentPlatformId());
    if (session != null) {
      platforms.addAll(session.getServiceHolder().getPlatformService().getPlatforms());
    }
    NodeList list = inv.getElementsByTagName("platform");
    for (int i = 0; i < list.getLength(); i++) {
      String id = ((Element) list.item(i)).getAttribute("id");
      try {
        // Whitespace around an id is ignored. An id that is not a number is logged and skipped
        // rather than failing the check.
        if (platforms.contains(Integer.valueOf(id.trim()))) {
          return true;
        }
      } catch (NumberFormatException e) {
        _logger.warning("The patch in " + location + " names the platform " + id);
      }
    }
    // No platform element at all means every platform. Platforms named with none matching means
    // the patch does not apply.
    return list.getLength() == 0;
  }

  /**
   * The settings saved for a restart of the installer (reboot.properties in the scratch folder);
   * none when there are none.
   */
  public Properties getRebootProperties() {
    Properties props = new Properties();
    // When the scratch property is unset, File takes a null parent as none, so the name is
    // resolved against the working folder.
    File file = new File(System.getProperty("oracle.installer.scratchPath"), "reboot.properties");
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException e) {
        _logger.warning("Unable to read " + file + ": " + e.getMessage());
      }
    }
    return props;
  }

  /**
   * Returns null for no location, no inventory file, or a file that does not parse. Callers treat
   * all three as "no patch".
   */
  private static Element readInventory(String location) {
    if (location == null) {
      return null;
    }
    File file = new File(location, INVENTORY);
    if (!file.isFile()) {
      return null;
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Turns on the JAXP secure-processing feature, which caps entity expansion and other
      // resource use while parsing.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      Document doc = factory.newDocumentBuilder().parse(file);
      return doc.getDocumentElement();
    } catch (Exception e) {
      _logger.warning("Unable to read the patch " + file + ": " + e.getMessage());
      return null;
    }
  }

  private static String attribute(Element inv, String tag, String name) {
    NodeList list = inv.getElementsByTagName(tag);
    // Reads the first element of that tag anywhere in the document. The result is null when there
    // is none, and "" when it lacks the attribute.
    return list.getLength() > 0 ? ((Element) list.item(0)).getAttribute(name) : null;
  }

  private static Set<Reference> getComponents(Element inv) {
    Set<Reference> comps = new LinkedHashSet<Reference>();
    // Only components under the first required_components element count.
    NodeList required = inv.getElementsByTagName("required_components");
    if (required.getLength() > 0) {
      NodeList list = ((Element) required.item(0)).getElementsByTagName("component");
      for (int i = 0; i < list.getLength(); i++) {
        Element c = (Element) list.item(i);
        // The linked set keeps document order and drops repeated pairs, as judged by Reference's
        // equals and hashCode.
        comps.add(new Reference(c.getAttribute("internal_name"), c.getAttribute("version")));
      }
    }
    return comps;
  }

  private static boolean needsBootstrapComponent(java.util.Collection<Reference> comps) {
    if (comps.isEmpty()) {
      return false;
    }
    try {
      // Uses the session being installed. With no session, or no component loader yet, no patch
      // counts as bootstrap.
      InstallerSession session = GdrSessionFactory.getGdrInstallSession();
      if (session instanceof InstallationSession && ((InstallationSession) session).getComponentLoader() != null) {
        for (Component c : ((InstallationSession) session).getComponentLoader().getComponents()) {
          // Name and version must both match. Another version of a bootstrap component does not
          // count.
          if (c.isBootstrap() && comps.contains(new Reference(c.getName(), c.getVersion()))) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      _logger.fine("No installation to tell bootstrap components: " + e.getMessage());
    }
    return false;
  }
}
