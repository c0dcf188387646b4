package oracle.sysman.nextgen.wizard.helpers;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;
import com.oracle.cie.wizard.tasks.Task;
import com.oracle.cie.wizard.tasks.TaskContext;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.util.Set;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.factory.GdrSessionFactory;

/**
 * A product may choose the feature sets to install itself, by a selector class, instead of the
 * install type and FEATURE_SETS: when oraparam.ini says CUSTOM_FEATURESET_SELECTOR=true in its
 * [Oracle] section.
 */
public class CustomSelectorHelper {
  /**
   * What a product's selector class implements (with a public no-argument constructor).
   */
  public interface FeatureSetSelector {
    /** the feature sets to install */
    Set<Reference> selectFeatureSets(InstallerSession session);
  }

  /**
   * Boolean.parseBoolean ignores case, so "TRUE" or " True " (after trim) enables the selector.
   * Any other text disables it, and so does a missing key, which reads as the default "false"
   * given here.
   */
  public static boolean isCustomSelectorEnabled(InstallerSession session) {
    return Boolean.parseBoolean(DefaultOraparamIni.getOraparamProfileString("Oracle", "CUSTOM_FEATURESET_SELECTOR",
        "false").trim());
  }

  /**
   * Selects in the installation session the feature sets the selector class chooses.
   */
  public static void makeCustomSelectorSelection(TaskContext context, String namespace, String selectorClass,
      Task task) throws TaskExecutionException {
    // A blank name is refused before any class loading, so the message names the real cause
    // instead of a class-loading error.
    if (selectorClass == null || selectorClass.trim().isEmpty()) {
      throw new TaskExecutionException(task, "No feature set selector class was given.");
    }
    try {
      // The class must implement FeatureSetSelector and have a no-argument constructor. A missing
      // class, a wrong type (ClassCastException) or a constructor that throws all land in the
      // generic catch below.
      FeatureSetSelector selector = (FeatureSetSelector) Class.forName(selectorClass.trim()).getDeclaredConstructor()
          .newInstance();
      InstallerSession session = GdrSessionFactory.getGdrInstallSession();
      session.setSelectedFeatures(selector.selectFeatureSets(session));
    } catch (NextGenInstallerException e) {
      // This catch must stay before the one for Exception. Session failures keep their own
      // message; everything else, including the selector's runtime exceptions, is wrapped with the
      // class name.
      throw new TaskExecutionException(task, e.getMessage(), e);
    } catch (Exception e) {
      throw new TaskExecutionException(task, "The feature set selector " + selectorClass + " failed: " + e.getMessage(),
          e);
    }
  }
}
