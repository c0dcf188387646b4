/*
 * Adapts the classic installer API session to a NextGen installer. prepareForInstallOperations
 * reads ORACLE_HOME, FROM_LOCATION and INSTALL_TYPE from the session context. It then picks or
 * builds an InstallerSession and an Installer for that install type, seeds component session
 * variables and runs the wizard operations. The wizard steps come from getIterElements (inventory
 * and source-access steps) and getIterElementsForInstall (the inner install operation and the exit
 * step). The inner operation calls startInstall, the state-change steps and completeInstall,
 * copies product variable files, then runs post-install steps, including an optional patch phase.
 * The _installer and _gdrSession fields are shared by all of these, so several accessors depend on
 * prepareForInstallOperations having run first.
 */
package oracle.sysman.oii.oiic;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.installation.DistributionInstallationSession;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariablesDao;
import com.oracle.cie.nextgen.common.inputs.parser.VariablesParser;
import com.oracle.cie.nextgen.common.utils.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenAutoUpdatesFactory;
import oracle.sysman.nextgen.config.InstallType;
import oracle.sysman.nextgen.config.impl.OUIConfigFactoryImpl;
import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;
import oracle.sysman.oii.oiif.oiifb.OiifbCondWizOperation;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiif.oiifb.OiifbLinearIterator;
import oracle.sysman.oii.oiif.oiifb.OiifbWizOperation;
import oracle.sysman.oii.oiif.oiifw.OiifwInstExitWCDE;
import oracle.sysman.oii.oiif.oiifw.OiifwInvLocWCCE;
import oracle.sysman.oii.oiif.oiifw.OiifwInvLocationUnixGroupWCDE;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiStageCompInvEntry;
import oracle.sysman.oii.oiii.OiiiStageInventory;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiis.OiisVarSettingException;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixInstallUtil;
import oracle.sysman.oii.oiix.OiixNextGenUtil;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oii.oiix.OiixResourceBundle;

public class OiicNextGenInstallAPISession extends OiicInstallAPISession {
	private final static Logger _logger = Logger
			.getLogger(OiicNextGenInstallAPISession.class.getName());

	/**
	 * Assigned only in prepareForInstallOperations; until then getTotalRequiredSpace,
	 * getSelectedComponents and the inner install operation would dereference null, while
	 * getTotalComps guards against it.
	 */
	private Installer _installer;
	/**
	 * May arrive null from the constructor; prepareForInstallOperations then builds one that fits
	 * the install type. getPatchAttachmentInfo and the patch phase read it later.
	 */
	private InstallerSession _gdrSession;

	public OiicNextGenInstallAPISession(InstallerSession gdrSession)
			throws OiifbEndIterateException {
		super();

		_gdrSession = gdrSession;

	}

	@Override
	public void initialize() {
		super.initialize();

	}

	/**
	 * prepareForInstallOperations(): validates the required session variables,
	 * creates the NextGen installer for the install type and runs the session
	 * operation
	 */
	public void prepareForInstallOperations() throws OiicInstallAPIException,
			OiicIllegalStateException {

		// All three values must be non-empty. They are checked in this order and the first missing
		// one raises OiicIllegalStateException before any installer is built.
		String oh = OiixNextGenUtil.getValue(getSessionContext(), "ORACLE_HOME");
		String src = OiixNextGenUtil.getValue(getSessionContext(), "FROM_LOCATION");
		String installType = OiixNextGenUtil.getValue(getSessionContext(), "INSTALL_TYPE");

		if (StringUtil.isNullOrEmpty(oh, true)) {
			throw new OiicIllegalStateException("Required parameter was not set: ORACLE_HOME");
		}

		if (StringUtil.isNullOrEmpty(src, true)) {
			throw new OiicIllegalStateException("Required parameter was not set: FROM_LOCATION");
		}

		if (StringUtil.isNullOrEmpty(installType, true)) {
			throw new OiicIllegalStateException("Required parameter was not set: INSTALL_TYPE");
		}

		try {
			// The full session variable map is passed to whichever installer factory the install
			// type selects.
			Map<String, String> variableMap = OiixNextGenUtil.getVariablesMap(getSessionContext()
					.getAllVariables());

			// The distribution branch is taken when INSTALL_TYPE matches Distribution ignoring
			// case, or when isDistributionInstallType accepts it. For example, "complete" goes
			// there even with no session yet, whereas a custom type name matches only when a
			// supplied session lists it.
			if (!installType.equalsIgnoreCase(InstallType.Distribution.name()) && !isDistributionInstallType(installType, _gdrSession)) {
				if (installType.equalsIgnoreCase(InstallType.FeatureSet.name())) {

					// A FeatureSet install with no supplied session uses a component-archive
					// installation session, the same kind the ComponentArchive branch creates.
					if (null == _gdrSession) {

						_gdrSession = OiixNextGenUtil
								.getComponentArchiveInstallationSession(OUIConfigFactoryImpl
										.getInstance().getOUIConfig());
					}

					_installer = OiixNextGenUtil.getFeatureSetInstaller(_gdrSession, variableMap);
				} else if (installType.equalsIgnoreCase(InstallType.ComponentArchive.name())) {

					if (null == _gdrSession) {

						_gdrSession = OiixNextGenUtil
								.getComponentArchiveInstallationSession(OUIConfigFactoryImpl
										.getInstance().getOUIConfig());
					}

					_installer = OiixNextGenUtil
							.getComponentArchiveInstaller(_gdrSession, variableMap);
				} else if (installType.equalsIgnoreCase(InstallType.FeatureArchive.name())) {

					if (null == _gdrSession) {

						_gdrSession = OiixNextGenUtil
								.getFeatureArchiveInstallationSession(OUIConfigFactoryImpl
										.getInstance().getOUIConfig());
					}

					_installer = OiixNextGenUtil.getFeatureArchiveInstaller(_gdrSession,
							variableMap);
				} else {
					// This throw sits inside the try, so the catch below wraps it into
					// OiicInstallAPIException rather than letting OiicIllegalStateException
					// escape.
					throw new OiicIllegalStateException("Encountered unknown value for INSTALL_TYPE: " + installType);
				}

			} else { // distribution install type

				if (null == _gdrSession) {

					// A distribution session is built from the source location and the Oracle home
					// given as files.
					_gdrSession = InstallerConfig.getInstallerSession(new File(src), new File(oh));

				}

				_installer = OiixNextGenUtil.getInstaller(_gdrSession, variableMap);
			}

			// Publishes the installer's components into session variables so later wizard steps
			// can read them.
			OiixNextGenUtil.initCompSessionVariables(_installer.getComponents(), this);
		} catch (Exception e) {
			_logger.finest(StringUtil.getStackTrace(e));
			_logger.warning(e.getMessage());
			throw new OiicInstallAPIException(e);
		}

		try {
			// Runs forward only after _installer exists, because the iteration elements built
			// below pass _installer along.
			doOperation(false);
		} catch (OiifbEndIterateException e) {
			_logger.finest(StringUtil.getStackTrace(e));
			_logger.warning(e.getMessage());
			throw new OiicInstallAPIException(e);
		}
	}

	public long getTotalRequiredSpace() {
		return _installer.getRequiredSpace();
	}

	/**
	 * The three inventory steps are added only when the skipInventoryUpdate option is off. The
	 * source-access step, which receives the installer, is always added last.
	 */
	public Vector<OiifbWizOperation> getIterElements() {

		Vector<OiifbWizOperation> iterEls = new Vector<OiifbWizOperation>();

		// Don't add these elements if the
		// "oracle.installer.skipInventoryUpdate" option is set
		if ((OiixInstallUtil.isOptionSet("oracle.installer.skipInventoryUpdate")) == false) {

			OiifwInvLocWCCE invLoc = new OiifwInvLocWCCE(m_sessionContext, UNIX_GRP_IND,
					INV_SETUP_IND);

			iterEls.addElement( invLoc);// UNIX GROUP

			OiifwInvLocationUnixGroupWCDE invLocUnixGrp = new OiifwInvLocationUnixGroupWCDE(
					m_sessionContext, INV_SETUP_IND);
			iterEls.addElement(invLocUnixGrp);

			OiicInvSetupWCCE setupInv = new OiicInvSetupWCCE(m_sessionContext, SH_LOC_IND);

			iterEls.addElement( setupInv);

		}

		OiicNextGenSourceAccessSetupWCCE setupAccess = new OiicNextGenSourceAccessSetupWCCE(_installer,
				m_sessionContext, PICK_SELMTHD_IND);

		iterEls.addElement( setupAccess);

		return iterEls;

	}

	/**
	 * The install phase holds two steps in order: the selection-install operation with fixed next
	 * index 1, then the exit step.
	 */
	protected Vector<OiifbWizOperation> getIterElementsForInstall() {
		Vector<OiifbWizOperation> iterEls = new Vector<OiifbWizOperation>();

		OiicNextGenAPISelCompsInstall m_selCompsInstall = new OiicNextGenAPISelCompsInstall(
				this, 1);

		_logger.info("Adding iterator " + m_selCompsInstall.getClass().getName());
		iterEls.addElement(m_selCompsInstall);

		OiifwInstExitWCDE instExit = new OiifwInstExitWCDE(m_sessionContext);

		_logger.info("Adding iterator " + instExit.getClass().getName());

		iterEls.addElement(instExit);

		return iterEls;

	}

	/**
	 * @return the _installer
	 */
	public Installer getNextGenInstaller() {
		return _installer;
	}

	public Set<Component> getSelectedComponents() {
		return _installer.getSelectedComponents();
	}

	/**
	 * getTotalComps returns total number of components to be installed This
	 * number can be used in the iterator to calculate percentage of completion
	 * 
	 * @return int: Total no of components
	 **/

	public int getTotalComps() {

		// Returns 0 instead of failing when called before an installer exists, so progress
		// percentages can be computed safely early on.
		if (null != _installer) {
			return _installer.getSelectedComponents().size();
		} else {
			return 0;
		}
	}

	public OiiiCompInstallID[] getSelTopLevelCompIDs() {
		return m_sessionPlan.getSelectedComps();
	}

	public void setupTopLevelList(boolean platSpecific) throws java.io.IOException {

		// validateComps may throw IOException, in which case nothing below runs. Every valid
		// component becomes selected, and the first one drives the language defaults.
		m_availTopLevelIDs = validateComps(platSpecific);
		OiiiCompInstallID[] chosenIDs = getCompIDValueForToplevel();
		OiiiCompInstallID chosenID = null;
		if (chosenIDs != null && chosenIDs.length > 0) {
			chosenID = chosenIDs[0];
		}

		// Languages are resolved before the selection is stored. With no components, chosenID
		// stays null and is passed on as is.
		setLanguage(chosenID);

		// Set to the default values.
		m_sessionPlan.setSelectedComps(chosenIDs);

	}

	/**
	 * COMPONENT_LANGUAGES is set only if not already advised. SELECTED_LANGUAGES gets defaults for
	 * chosenID only if not advised. The advice flag is then raised only in API or silent mode.
	 * Setting errors in both blocks are ignored.
	 */
	public void setLanguage(OiiiCompInstallID chosenID) {
		OiisVariable oLang = m_sessionContext.getVariable("SELECTED_LANGUAGES");
		OiisVariable oLangResp = m_sessionContext.getVariable("COMPONENT_LANGUAGES");

		try {
			if (!oLangResp.getAdvice()) {
				oLangResp.setVariable();
			}
		} catch (OiisVarSettingException vse) {

		} catch (OiifbCancelException ce) {

		} catch (OiifbEndIterateException ee) {

		}

		if (!oLang.getAdvice()) {
			try {
				String[] strList = getDefaultLanguageSelection(chosenID);
				oLang.setValue(strList, true);
				oLang.setAdvice(isAPIMode() || isSilentMode());

			} catch (OiisVarSettingException vse) {

			} catch (OiifbCancelException ce) {

			}
		}
		// Optionally add the default locale to the selected languages
		boolean bAddDefLocale = Boolean
				.getBoolean("oracle.installer.defaultifyLanguages");
		_logger.info("DefaultifyLanguages : Value of " + "oracle.installer.defaultifyLanguages : "
				+ bAddDefLocale);
		if (bAddDefLocale) {
			setDefaultLocale(oLang, chosenID);
		}
	}

	/**
	 * Collects every stage component for the current platform. A null or empty set raises
	 * S_INVALID_STAGE. m_bFailedForStgVersionChk is set true up front and reset to false only when
	 * a component's stage predates the installer version, which then raises OUI-5005. Otherwise
	 * the IDs come back in stage order.
	 */
	public Vector<OiiiCompInstallID> validateComps(boolean checkPlat) throws java.io.IOException {
		OiiiStageInventory stageInv = getStageInventory();

		Vector<OiiiStageCompInvEntry> comps = stageInv.getAllCompsSet(0,
				OiixPlatform.getCurrentPlatform(), checkPlat);
		if (comps != null && comps.size() >= 1) {
			m_bFailedForStgVersionChk = true;
			Vector<OiiiCompInstallID> retVal = new Vector<OiiiCompInstallID>();
			OiiiVersion installerVersion = OiicInstVersion
					.getCompatibleInstallerVersion();
			for (OiiiStageCompInvEntry comp : comps) {

				if (comp.isStageVersionPreX(installerVersion.getVerString())) {
					Object[] msgArr = { installerVersion.getVerString() };
					String errString = OiixResourceBundle.getString(
							"oracle.sysman.oii.oiir.OiirRuntimeRes", "OUI-5005", msgArr);
					m_bFailedForStgVersionChk = false;
					throw new java.io.IOException(errString);
				}
				retVal.add(comp.getCompInstallID());
			}
			return retVal;
		}
		Object[] msgArr = { OiixPlatform.getPlatformName(OiixPlatform.getCurrentPlatform()) };
		String errString = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes",
				"S_INVALID_STAGE", msgArr);
		throw new java.io.IOException(errString);
	}

	/**
	 * Copies m_availTopLevelIDs into an array in iteration order, returning null rather than an
	 * empty array when there are none.
	 */
	public OiiiCompInstallID[] getCompIDValueForToplevel() {
		Vector<OiiiCompInstallID> vSelComps = new Vector<OiiiCompInstallID>();
		Iterator iter = m_availTopLevelIDs.iterator();

		OiiiCompInstallID id;
		while (iter.hasNext()) {
			id = (OiiiCompInstallID) iter.next();
			vSelComps.add(id);
		}
		int nSize = vSelComps.size();
		if (nSize > 0) {
			OiiiCompInstallID[] ids = new OiiiCompInstallID[nSize];
			vSelComps.copyInto(ids);
			return (ids);
		} else {
			return (null);
		}
	}

	/**
	 * The class is non-static, so it reads the enclosing session's _installer and _gdrSession
	 * directly.
	 */
	class OiicNextGenAPISelCompsInstall implements OiifbCondWizOperation {
		private OiicInstallSession m_instSession = null;

		private OiifbLinearIterator m_stateChangeIter = null;

		private OiifbLinearIterator m_postInstallIter = null;

		private int m_nextInd = -1;

		/**
		 * Constructor: Initializes field.
		 * 
		 * @param instSession
		 *            Instance of install session
		 * @param nextInd
		 *            Next index in iterator
		 */
		public OiicNextGenAPISelCompsInstall(OiicInstallSession instSession, int nextInd) {
			super();
			m_instSession = instSession;
			m_nextInd = nextInd;
		}

		/**
		 * returns the install session.
		 * 
		 * @return The session object
		 */
		public OiicInstallSession getInstSession() {
			return m_instSession;
		}

		/**
		 * initialize(): initializes state transition list & persistent iterator
		 * list
		 * 
		 * @exception OiifbEndIterateException
		 *                Thrown when no more iteration steps
		 */
		public void initialize() throws OiifbEndIterateException {
			// Both iterators must exist before doOperation, which fills and runs them.
			m_stateChangeIter = new OiifbLinearIterator(true);
			m_postInstallIter = new OiifbLinearIterator(true);
		}

		/**
		 * doOperation(): Installs all the selected components, runs the state
		 * change operations and then the post-install operations
		 * 
		 * @param back
		 *            Do operation forward
		 * @return int: Translated next index
		 * @exception OiifbEndIterateException
		 *                Thrown when no more iteration steps
		 */
		public int doOperation(boolean back) throws OiifbEndIterateException {
			// Going back has no effect and returns index 0.
			if (back) {// nothing to do when going back
				return (0);
			}
			try {
				_logger.info("Starting NextGen installation");

				// The order matters: installation starts, state-change steps run and their
				// iterator is disposed, end messages are saved, the install is completed, product
				// variables are copied and finally post-install steps run.
				_installer.startInstall();

				if(OiicPullSession.isSilentMode()) {
					// The cast assumes silent mode always uses the silent interface manager.
					// Variable details are logged only when the showVariables system property is
					// true.
					final OiicSilentInterfaceManager osim = (OiicSilentInterfaceManager) OiicSessionInterfaceManager
					.getInterfaceManager();
					
					 if (Boolean.getBoolean("oracle.installer.showVariables")) {
						osim.logVarDetails();
					}
				}
				
				addStateChangeEls(m_instSession, m_stateChangeIter);

				// iterate through the state change iterator
				m_stateChangeIter.iterate(back);
				// Dispose the iterator here
				m_stateChangeIter.dispose();

				getInstSession().saveEndOfInstallMessages();
				
				_installer.completeInstall();

				copyProductVariables();

				_logger.info("NextGen installation completes");

				addPostInstallEls(m_postInstallIter);

				// run the post-install operations
				return m_postInstallIter.iterate(back);

			} catch (GdrException e) {
				// Only GdrException is converted here; OiifbEndIterateException from the copy step
				// passes through unchanged.
				throw new OiifbEndIterateException(e);
			}
		}
		
		/**
		 * The file list comes from the variables.xml.location system property. Each listed file
		 * that parses into at least one variables group is copied into <home>/inventory/variables
		 * with mode 0640, unless it already has that path. Matching properties files are copied
		 * next to it.
		 */
		private void copyProductVariables() throws OiifbEndIterateException {

			String variableXmls = System.getProperty("variables.xml.location");

			String[] files = Util.getStringArray(variableXmls);

			  try {

			if (!Util.isEmpty(files)) {

				String targetDir = new File(new File(_installer.getHomeDir(), "inventory"), "variables").getAbsolutePath();

				for (String source : files) {
					source = source.trim();
					File sourceFile = new File(source);

					List<VariablesDao> variablesGroup = VariablesParser.getInstance()
							.getResourceDir(sourceFile);

					if (null != variablesGroup && variablesGroup.size() > 0) {

						File f = new File(targetDir, sourceFile.getName());

						String destination = f.getAbsolutePath();
						if (!Util.equals(source, destination)) {
							_logger.info("Copying product variable XML from " + source + " to : " + destination);
							OiixFileOps.copyFile(source, destination, true, true, false, true,
									"0640", null, null, null, false);
						}

						for (VariablesDao variables : variablesGroup) {

							File baseProp = new File(sourceFile.getParentFile(), variables.getResource());

							// The base name is lowercased and cut at the last dot. For a resource
							// "msg/Text.xml" it becomes "text", so "text.properties" and
							// "Text_fr.properties" in msg both match. A name without a dot makes
							// substring throw, and the catch below turns that into
							// OiifbEndIterateException.
							final String baseName = baseProp.getName().toLowerCase().substring(0, baseProp.getName().lastIndexOf('.'));

							FilenameFilter props = new FilenameFilter() {
								public boolean accept(File dir, String name) {
									return (name.toLowerCase().endsWith(".properties") && name.toLowerCase().startsWith(baseName));
								}
							};

							baseProp = new File(baseProp.getParent());

							String[] resources = baseProp.list(props);

							if (resources != null && resources.length > 0) {
								// The resources folder sits beside the copied XML, inside the
								// inventory variables directory.
								File resDir = new File(f.getParent(), "resources");
								if (!resDir.exists()) {
									resDir.mkdir();
								}
								for (String r : resources) {
									OiixFileOps.copyFile(baseProp.getCanonicalPath() + File.separator + r,
											resDir.getAbsolutePath() + File.separator + r, true, true, false,
											true, "0640", null, null, null, false);
								}

							}

						}

					}

				}

			}
		}
		catch(Exception e){
			_logger.info("Unable to copy product variables");
			throw new OiifbEndIterateException(e);
		}
		
	}

		/**
		 * Root script steps always come first. The patch step is added in install mode when
		 * auto-updates exist, and also whenever that check throws, so an unknown answer still
		 * schedules patching.
		 */
		private void addPostInstallEls(OiifbLinearIterator iter) {

			addRootScriptOps(iter);

			boolean addAutoUpdatesPhase = false;

			try {

				if (m_instSession.isInstallMode() && NextGenAutoUpdatesFactory.getNextGenAutoUpdates().hasAutoUpdates(_gdrSession)) {
					addAutoUpdatesPhase = true;
				} else {
					_logger.info("No patches to be applied, skipping Auto Updates and Patch Attachment Install phase.");
				}
			} catch (Exception e) {
				addAutoUpdatesPhase = true;
				_logger.info(e.getLocalizedMessage());
				_logger.info("Could no determine if there are patches to be applied, adding Auto Updates and Patch Attachment Install phase.");
			}

			if (addAutoUpdatesPhase) {
				final OiicNextGenApplyPatchWCCE patchInstallPhase = new OiicNextGenApplyPatchWCCE(
						m_instSession, _gdrSession);
				iter.addElement(patchInstallPhase);
			}

		}

		/**
		 * dispose()
		 */
		public void dispose() {
			// Only the state-change iterator is released here; the post-install iterator is left
			// as is.
			if (m_stateChangeIter != null) {
				m_stateChangeIter.dispose();
				m_stateChangeIter = null;
			}
			m_instSession = null;
		}

		/**
		 * finalize()
		 */
		public void finalize() throws Throwable {
			super.finalize();
			dispose();
		}

		/**
		 * getName(): Returns the name of this operation
		 * 
		 * @return String: Name of the operation
		 */
		public String getName() {
			return getClass().getName();
		}

		/**
		 * getNext(): Returns fixed next index
		 * 
		 * @return int: Fixed next index
		 */
		public int getNext() {
			return m_nextInd;
		}

	}

	public void setSessionSummary(OiicSummaryInformation summaryInfo) {
		m_oSummaryInfo = summaryInfo;
	}
	
	/**
	 * "Complete" matches ignoring case. Otherwise the trimmed type is compared against each name
	 * the session lists. A null session or an empty list yields false.
	 */
	private static boolean isDistributionInstallType(String installType, InstallerSession session) {
		
		if("Complete".equalsIgnoreCase(installType)){
			return true;
		}else{
			if(session!=null){
				Set<com.oracle.cie.gdr.external.InstallType> installTypes = session.getInstallTypes();
			
				if(Util.isEmpty(installTypes)) {
					return false;
				}
				
				for(com.oracle.cie.gdr.external.InstallType type : installTypes){
					if(Util.equals(type.getName(), installType.trim(), true)){
						return true;
					}
				}
		}
		}
		return false;
		
	}

	public PatchAttachmentInfo getPatchAttachmentInfo(){

		String installType = OiixNextGenUtil.getValue(getSessionContext(), "INSTALL_TYPE");

		// Non-distribution types return null. On the distribution path, the session is cast to
		// DistributionInstallationSession.
		if(!installType.equalsIgnoreCase(InstallType.Distribution.name()) && !isDistributionInstallType(installType, _gdrSession)){
			return null; // not a distribution install
		}		

		return ((DistributionInstallationSession) _gdrSession).getPatchAttachmentInfo();
	}

	public String getInstallType() {
		// Returns the session's install type as a string, or null when it has none; it requires a
		// non-null _gdrSession.
		return _gdrSession.getInstallType() == null ? null : _gdrSession.getInstallType().toString();
	}

}
