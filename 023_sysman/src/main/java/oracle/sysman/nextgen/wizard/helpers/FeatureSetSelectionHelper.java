package oracle.sysman.nextgen.wizard.helpers;

import com.oracle.cie.common.util.PublishedMessage;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.selection.SelectableFeatureSet;
import com.oracle.cie.wizard.tasks.TaskContext;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.factory.GdrSessionFactory;
import oracle.sysman.nextgen.wizard.operation.OperationException;

/**
 * Binds the feature set selection to the wizard: under the name of each feature set of the
 * distribution the wizard's store holds "true" when it is selected, else "false", so that later
 * steps can run for selected feature sets only (if-key).
 */
public class FeatureSetSelectionHelper {
  private final TaskContext _context;
  private final InstallerSession _session;

  private FeatureSetSelectionHelper(TaskContext context, InstallerSession session) {
    _context = context;
    _session = session;
  }

  public static FeatureSetSelectionHelper getInstance(TaskContext context) throws OperationException {
    try {
      // The instance is bound to the session current at creation and does not pick up a later one.
      return new FeatureSetSelectionHelper(context, GdrSessionFactory.getGdrInstallSession());
    } catch (NextGenInstallerException e) {
      // A missing installation session is reported as published message 64001 of the context's
      // namespace, carrying the session error's text.
      throw new OperationException(PublishedMessage.getPublishedMessage(context.getNamespace(), "64001", e.getMessage()),
          e);
    }
  }

  public void setBindingFlags() {
    for (SelectableFeatureSet fs : _session.getSelectableFeatureSets(false, false)) {
      // Stored as the strings "true" or "false", keyed by feature set name in the context's own
      // namespace; every feature set of the distribution gets a value.
      _context.storeObject(_context.getNamespace(), fs.getName(), Boolean.toString(fs.isSelected()));
    }
  }

  public void resetBindingFlags() {
    for (SelectableFeatureSet fs : _session.getSelectableFeatureSets(false, false)) {
      // After this, every feature set reads "false", so no step bound to a feature set runs until
      // setBindingFlags is called again.
      _context.storeObject(_context.getNamespace(), fs.getName(), Boolean.FALSE.toString());
    }
  }
}
