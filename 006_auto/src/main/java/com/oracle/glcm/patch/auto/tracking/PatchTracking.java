/*
 * Records a patching session's progress in a JSON file under a sessions directory, optionally with
 * an XML copy, so that a later run with the same session id can reload it and resume. The
 * constructor either reads an existing file through Jackson, which maps the JAXB-annotated binding
 * classes, or builds a new document in memory. Callers first use initSessionExecution to append an
 * execution and record options, then initPatchTargets to bind live PatchTarget objects to stored
 * target entries through _targetMap. After that, updateAction records each action's status under
 * its goal and the current execution id. Several mutators end by calling save, which rewrites the
 * whole document, while static helpers generate unused session ids and route status updates to a
 * session's tracker.
 */
package com.oracle.glcm.patch.auto.tracking;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.oracle.cie.common.util.RandomStringGenerator;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.tracking.bindings.ActionType;
import com.oracle.glcm.patch.auto.tracking.bindings.ActionsType;
import com.oracle.glcm.patch.auto.tracking.bindings.ExecutionType;
import com.oracle.glcm.patch.auto.tracking.bindings.ExecutionsType;
import com.oracle.glcm.patch.auto.tracking.bindings.GoalType;
import com.oracle.glcm.patch.auto.tracking.bindings.ObjectFactory;
import com.oracle.glcm.patch.auto.tracking.bindings.OptionType;
import com.oracle.glcm.patch.auto.tracking.bindings.OptionsType;
import com.oracle.glcm.patch.auto.tracking.bindings.PatchTrackingType;
import com.oracle.glcm.patch.auto.tracking.bindings.StatusType;
import com.oracle.glcm.patch.auto.tracking.bindings.TargetType;
import com.oracle.glcm.patch.auto.tracking.bindings.TargetsType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class PatchTracking {

	private static final Logger _log = Logger.getLogger(PatchTracking.class.getName());

	/**
	 * When this system property is set, its value replaces the default session directory (see
	 * getSessionDir).
	 */
	public static final String SESSIONS_DIR_PROPERTY = "opatchauto.tracking.sessions.dir";
	/**
	 * This default is resolved relative to the home passed to getSessionDir.
	 */
	public static final String SESSIONS_DIR = "inventory/opatchauto/sessions";

	/**
	 * Read with Boolean.getBoolean, so only the property value "true", in any case, turns on the
	 * extra XML copy.
	 */
	public static final String PERSIST_XML_PROPERTY = "opatchauto.tracking.persist.xml";

	public static final String SESSION_FILE_EXTENSION_JSON = ".json";
	public static final String SESSION_FILE_EXTENSION_XML = ".xml";

	/**
	 * A classpath resource that lists, one per line, the ids generateSessionId must not return.
	 */
	private static final String EXCLUDED_IDS_RESOURCE = "/resources/opatchauto/excludedids.txt";
	/**
	 * The mapper, writer and exclusion list are created lazily on first use and are shared by all
	 * instances.
	 */
	private static ObjectMapper _objectMapper;
	private static ObjectWriter _objectWriter;
	private static List<String> _excludedIds;

	private PatchTrackingType _patchTracking;
	private File _sessionFile;
	/**
	 * The id of the execution that addExecution appended in this process; it stays 0 until
	 * addExecution runs, and updateAction tags action entries with it.
	 */
	private int _executionId;
	/**
	 * True when the constructor loaded an existing file. In that case updateOptions stores nothing
	 * and initPatchTargets matches stored targets instead of appending new ones.
	 */
	private boolean _isExisting;
	private boolean _persistXml = Boolean.getBoolean(PERSIST_XML_PROPERTY);
	/**
	 * Links each live target to its entry in the document, so updates land on the stored entry; it
	 * is filled by addTarget and populateTargetMap and relies on PatchTarget equality.
	 */
	private Map<PatchTarget, TargetType> _targetMap = new HashMap<PatchTarget, TargetType>();

	/**
	 * Reading in the constructor and writing in save share these settings. The JAXB module makes
	 * the binding classes map by their JAXB annotations, and NON_NULL leaves unset fields out of
	 * the file.
	 */
	private static ObjectMapper getObjectMapper() {
		if (_objectMapper == null) {
			_objectMapper = new ObjectMapper();

			// Use JAXB annotations introspector
			JaxbAnnotationModule jaxbAnnotationModule = new JaxbAnnotationModule();
			_objectMapper.registerModule(jaxbAnnotationModule);

			// Do not include elements that have null values
			_objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		}

		return _objectMapper;
	}

	/**
	 * A pretty-printing writer built from the shared mapper, used by save.
	 */
	private static ObjectWriter getObjectWriter() {
		if (_objectWriter == null) {
			_objectWriter = getObjectMapper().writer(SerializationFeature.INDENT_OUTPUT);
		}

		return _objectWriter;
	}

	/**
	 * Loads the exclusion list once, trimming lines and skipping blank ones. It then draws
	 * four-character strings until one is not excluded and has no session file under the
	 * OPatchAuto home. The number of attempts has no upper bound.
	 */
	public static String generateSessionId() throws PatchTrackingException {
		if (_excludedIds == null) {
			InputStream is = PatchTracking.class.getResourceAsStream(EXCLUDED_IDS_RESOURCE);
			if (is == null) {
				// A missing resource fails id generation; it does not proceed without exclusions.
				throw new PatchTrackingException("68110", EXCLUDED_IDS_RESOURCE);
			}
			_excludedIds = new ArrayList<String>();
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String s;
				while((s = br.readLine()) != null) {
					s = s.trim();
					if (s.length() > 0) {
						_excludedIds.add(s);
					}
				}
			} catch (IOException e) {
				throw new PatchTrackingException("68111", e, EXCLUDED_IDS_RESOURCE);
			}
		}

		String home;
		try {
			home = OPatchAutoHelper.getOPatchAutoHome();
		} catch (OPatchAutoException e) {
			throw new PatchTrackingException(e);
		}

		// Generate a 4 character random id that is not excluded and doesn't already exist as a session file
		String sessionId = null;
		RandomStringGenerator randomStringGenerator = new RandomStringGenerator();

		boolean valid = false;
		while (!valid) {
			sessionId = randomStringGenerator.syncGenerate(4);
			if (!_excludedIds.contains(sessionId)) {
				// The existence check goes through getSessionFile, so it honours the directory
				// property as well.
				File sessionFile = getSessionFile(home, sessionId);
				if (!sessionFile.exists()) {
					valid = true;
				}
			}
		}

		return sessionId;
	}

	/**
	 * This only builds the path; save creates the directories when it first writes.
	 */
	public static File getSessionDir(String home) {
		String patchSessionDir = System.getProperty(PatchTracking.SESSIONS_DIR_PROPERTY);

		// Precedence is:
		// 1) System property passed in via -D
		// 2) Default value SESSIONS_DIR under the given home
		return StringUtil.isNullOrEmpty(patchSessionDir, true) ? new File(home, SESSIONS_DIR) : new File(patchSessionDir);
	}

	/**
	 * For id ABCD the file is ABCD.json, and the optional XML copy appends its extension to the
	 * full name, giving ABCD.json.xml.
	 */
	public static File getSessionFile(String home, String sessionId) {
		return new File(getSessionDir(home), sessionId + SESSION_FILE_EXTENSION_JSON);
	}

	/**
	 * A target with no results map or no entry in it is recorded as incomplete. Only the last
	 * target passes save=true, so a batch of three targets makes two unsaved updates and then one
	 * write. An empty or null set writes nothing.
	 */
	public static void updateActions(PatchAction patchAction, Set<PatchTarget> patchTargets, Map<PatchTarget,PatchActionResult> results) {
		if (patchTargets != null) {
			Iterator<PatchTarget> it = patchTargets.iterator();
			while (it.hasNext()) {
				PatchTarget patchTarget = it.next();
				PatchActionResult result = results != null ? results.get(patchTarget) : null;
				PatchActionStatus status = result != null ? result.getResult() : PatchActionStatus.incomplete;
				PatchTracking.updateAction(patchAction, patchTarget, status, !it.hasNext());
			}
		}
	}

	/**
	 * Records one status and saves at once.
	 */
	public static void updateAction(PatchAction patchAction, PatchTarget patchTarget, PatchActionStatus status) {
		updateAction(patchAction, patchTarget, status, true);
	}

	/**
	 * Finds the tracker through the action's session and uses that session's current goal; if the
	 * action is null or the session has no tracker, nothing happens. A failed save is logged and
	 * not thrown, so callers never see tracking errors from here.
	 */
	private static void updateAction(PatchAction patchAction, PatchTarget patchTarget, PatchActionStatus status, boolean save) {
		if (patchAction != null) {
			if (_log.isLoggable(Level.FINE)) {
				_log.fine("Updating patch tracking action status for action " + patchAction + " target " + patchTarget + " status " + status);
			}
			PatchTracking patchTracking = patchAction.getPatchSession().getPatchTracking();
			if (patchTracking != null) {
				patchTracking.updateAction(patchAction, patchTarget, patchAction.getPatchSession().getCurrentGoal(), status);
				if (save) {
					try {
						patchTracking.save();
					} catch (PatchTrackingException e) {
						_log.log(Level.SEVERE, "Failed to save patch session file.", e);
					}
				}
			}
		}
	}

	/**
	 * The home and host come from OPatchAutoHelper, whose lookup can throw before any validation
	 * runs.
	 */
	public PatchTracking(String sessionId) throws OPatchAutoException {
		this(sessionId, OPatchAutoHelper.getOPatchAutoHome(), OPatchAutoHelper.getOPatchAutoHost(), null);
	}

	public PatchTracking(String sessionId, OPatchAutoCommand command) throws OPatchAutoException {
		this(sessionId, OPatchAutoHelper.getOPatchAutoHome(), OPatchAutoHelper.getOPatchAutoHost(), command);
	}

	/**
	 * The id, home and host must be non-empty. If a session file already exists, its stored values
	 * win and the home, host and command arguments are ignored. Otherwise a new INCOMPLETE
	 * document is built in memory, and nothing is written until save.
	 */
	public PatchTracking(String sessionId, String home, String host, OPatchAutoCommand command) throws PatchTrackingException {
		if (StringUtil.isNullOrEmpty(sessionId, true)) {
			throw new PatchTrackingException("68112");
		}
		if (StringUtil.isNullOrEmpty(home, true)) {
			throw new PatchTrackingException("68113");
		}
		if (StringUtil.isNullOrEmpty(host, true)) {
			throw new PatchTrackingException("68114");
		}

		// Session IDs are always capitalized
		sessionId = sessionId.toUpperCase();

		_sessionFile = PatchTracking.getSessionFile(home, sessionId);
		if (_sessionFile.exists()) {
			if (_log.isLoggable(Level.FINE)) {
				_log.fine("Located existing patch tracking session for " + sessionId + " at " + _sessionFile);
			}
			_isExisting = true;
			try {
				_patchTracking = getObjectMapper().readValue(_sessionFile, PatchTrackingType.class);
			} catch (IOException e) {
				// Unreadable or malformed JSON fails construction, so no tracker is created for
				// that id.
				throw new PatchTrackingException("68115", e, _sessionFile);
			}
		} else {
			_patchTracking = new PatchTrackingType();
			_patchTracking.setSessionId(sessionId);
			_patchTracking.setHome(home);
			_patchTracking.setHost(host);
			_patchTracking.setStatus(StatusType.INCOMPLETE);

			// If the command is passed, store it
			if (command != null) {
				_patchTracking.setCommand(command.name());
			}
		}
	}

	protected PatchTrackingType getPatchTracking() {
		return _patchTracking;
	}

	public String getSessionId() {
		return getPatchTracking().getSessionId();
	}

	public OPatchAutoCommand getCommand() {
		 String command = getPatchTracking().getCommand();
		 // A session stored without a command defaults to apply. An unknown stored name makes
		 // valueOf throw IllegalArgumentException.
		 return !StringUtil.isNullOrEmpty(command, true) ? OPatchAutoCommand.valueOf(command) : OPatchAutoCommand.apply;
	}

	public File getSessionFile() {
		return _sessionFile;
	}

	public int getExecutionId() {
		return _executionId;
	}

	public boolean isExistingSession() {
		return _isExisting;
	}

	/**
	 * addExecution must come first so the new execution id exists before actions are tagged.
	 * Options are stored without saving, so the method writes the file once.
	 */
	public void initSessionExecution(OPatchAutoOptions options) throws PatchTrackingException {
		addExecution();
		updateOptions(options, false);
		save();
	}

	public void updateOptions(OPatchAutoOptions options) throws PatchTrackingException {
		updateOptions(options, true);
	}

	/**
	 * For an existing session, nothing is stored or saved, even when save is true.
	 */
	public void updateOptions(OPatchAutoOptions options, boolean save) throws PatchTrackingException {
		// We don't persist any newly passed in or defaulted options once a session has been initiated
		if (!isExistingSession()) {
			setOptions(options);
			if (save) {
				save();
			}
		}
	}

	/**
	 * Either path ends in a single save, which persists both newly appended targets and any
	 * targets added because they had no stored match.
	 */
	public void initPatchTargets(Set<PatchTarget> patchTargets) throws PatchTrackingException {
		if (isExistingSession()) {
			populateTargetMap(patchTargets);
		} else {
			addTargets(patchTargets);
		}
		save();
	}

	/**
	 * Each call rewrites the whole JSON document. The result of mkdirs is ignored, so a missing
	 * directory shows up as a write failure. If the JSON write fails, the XML copy is not
	 * attempted.
	 */
	public void save() throws PatchTrackingException {
		File sessionFile = getSessionFile();
		if (_log.isLoggable(Level.FINE)) {
			_log.fine("Saving patch tracking session to " + sessionFile);
		}

		// Write to json
		try {
			File parent = sessionFile.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			getObjectWriter().writeValue(sessionFile, getPatchTracking());
		} catch (IOException e) {
			throw new PatchTrackingException("68116", e, getSessionFile());
		}

		// Write to xml if property set
		if (_persistXml) {
			File xmlSessionFile = new File(getSessionFile() + SESSION_FILE_EXTENSION_XML);
			try {
	            // A new JAXBContext is built on every save that writes XML.
	            JAXBContext jaxbContext = JAXBContext.newInstance(PatchTrackingType.class);

	            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
	            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

	            jaxbMarshaller.marshal(new ObjectFactory().createPatchTracking(getPatchTracking()), xmlSessionFile);
			} catch (Exception e) {
				throw new PatchTrackingException("68116", e, xmlSessionFile);
			}
		}
	}

	/**
	 * The new id is one more than the largest stored id, or 1 when there are none. For example,
	 * ids 1 and 3 give 4, and a lone id 1 gives 2. The date is the current local time, and the
	 * document is not saved here.
	 */
	public void addExecution() throws PatchTrackingException {
		PatchTrackingType patchTracking = getPatchTracking();
		ExecutionsType executionsType = patchTracking.getExecutions();
		if (executionsType == null) {
			executionsType = new ExecutionsType();
			patchTracking.setExecutions(executionsType);
		}

		// Calculate _executionId
		List<ExecutionType> executions = executionsType.getExecution();
		_executionId = 1;
		if (!executions.isEmpty()) {
			for (ExecutionType execution : executions) {
				int id = execution.getId();
				if (id > _executionId) {
					_executionId = id;
				}
			}
			_executionId++;
		}

		if (_log.isLoggable(Level.FINE)) {
			_log.fine("Adding new execution with id " + _executionId + " to patch tracking session " + patchTracking.getSessionId());
		}
		ExecutionType execution = new ExecutionType();
		execution.setId(_executionId);
		try {
			execution.setDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
		} catch (DatatypeConfigurationException e) {
			throw new PatchTrackingException("68117", e);
		}

		executions.add(execution);
	}

	/**
	 * Merges each tracked option that has a value into the stored list, overwriting an entry with
	 * the same key or appending a new one. Options that are untracked or have no value leave
	 * earlier entries untouched. Nothing is saved here.
	 */
	public void setOptions(OPatchAutoOptions options) throws PatchTrackingException {
		if (options != null) {
			PatchTrackingType patchTracking = getPatchTracking();
			OptionsType optionsType = patchTracking.getOptions();
			if (optionsType == null) {
				optionsType = new OptionsType();
				patchTracking.setOptions(optionsType);
			}

			List<OptionType> trackingOptions = optionsType.getOption();
			Set<OPatchAutoOption> allOptions = options.getAllOptions();
			if (allOptions != null) {
				for (OPatchAutoOption option : allOptions) {
					try {
						if (option.isTracked() && option.hasValue()) {
							OptionType trackingOption = null;
							for (OptionType optionType : trackingOptions) {
								if (option.getKey().equals(optionType.getKey())) {
									trackingOption = optionType;
									break;
								}
							}
							if (trackingOption == null) {
								trackingOption = new OptionType();
								trackingOption.setKey(option.getKey());
								trackingOptions.add(trackingOption);
							}

							// Password values are masked before being tracked
							String value;
							if (option.isPassword()) {
								value = "";
								char[] password = option.getPasswordValue();
								if (password != null) {
									// Only the length survives: a six-character password is stored
									// as "******", and a null password is stored as an empty
									// string.
									Arrays.fill(password, '*');
									value = new String(password);
								}
							} else {
								value = option.getValue();
							}
							trackingOption.setValue(value);
						}
					} catch (OPatchAutoException e) {
						// The failing option goes into the message parameters.
						throw new PatchTrackingException("68118", e, option);
					}
				}
			}

		}
	}

	/**
	 * Each call appends new entries, even for targets already in the document.
	 */
	public void addTargets(Set<PatchTarget> patchTargets) {
		if (patchTargets != null) {
			for (PatchTarget patchTarget : patchTargets) {
				addTarget(patchTarget);
			}
		}
	}

	/**
	 * The instance location is stored only for support types that report isInstance. The method is
	 * synchronized with updateAction because both change the target list and _targetMap. A null
	 * target is ignored.
	 */
	public synchronized void addTarget(PatchTarget target) {
		if (target != null) {
			PatchTrackingType patchTracking = getPatchTracking();

			TargetType trackingTarget = new TargetType();
			trackingTarget.setType(target.getProductType().getSupportType().name());
			trackingTarget.setHome(target.getHome().getLocation());
			if (target.getProductType().getSupportType().isInstance()) {
				trackingTarget.setInstance(target.getInstance().getLocation());
			}
			trackingTarget.setHost(target.getHost().getHost());
			trackingTarget.setProductType(target.getType());

			TargetsType targetsType = patchTracking.getTargets();
			if (targetsType == null) {
				targetsType = new TargetsType();
				patchTracking.setTargets(targetsType);
			}
			targetsType.getTarget().add(trackingTarget);
			_targetMap.put(target, trackingTarget);
		}
	}

	/**
	 * Matches each live target on support type, home, host, product type and instance, where the
	 * instances must both be null or equal. Matched entries are removed from a copy, so two
	 * identical live targets bind to two distinct stored entries instead of both binding to the
	 * first. Unmatched targets are appended through addTarget.
	 */
	protected void populateTargetMap(Set<PatchTarget> patchTargets) {
		if (patchTargets != null) {
			PatchTrackingType patchTracking = getPatchTracking();

			TargetsType targetsType = patchTracking.getTargets();
			if (targetsType == null) {
				targetsType = new TargetsType();
				patchTracking.setTargets(targetsType);
			}

			// Work on a copy of the list, removing elements from it as they are matched
			List<TargetType> targetTypes = new ArrayList<TargetType>(targetsType.getTarget());
			for (PatchTarget patchTarget : patchTargets) {
				boolean found = false;
				String type = patchTarget.getProductType().getSupportType().name();
				String home = patchTarget.getHome().getLocation();
				String instance = null;
				if (patchTarget.getProductType().getSupportType().isInstance()) {
					instance = patchTarget.getInstance().getLocation();
				}
				String host = patchTarget.getHost().getHost();
				String productType = patchTarget.getType();
				Iterator<TargetType> it = targetTypes.iterator();
				while (it.hasNext()) {
					TargetType targetType = it.next();
					if (			type.equals(targetType.getType())
								&& 	home.equals(targetType.getHome())
								&&	host.equals(targetType.getHost())
								&&	productType.equals(targetType.getProductType())
								&& 	(
										(instance != null && instance.equals(targetType.getInstance()))
									||	(instance == null && targetType.getInstance() == null) // True also if both are null
									)
							) {
						// Restores a stored home clone as a shallow copy of the target's home with
						// the clone location. The cast throws ClassCastException if the target is
						// not a MutablePatchTarget.
						if (!StringUtil.isNullOrEmpty(targetType.getHomeclone())) {
							Home cloneHome = patchTarget.getHome().getShallowCopy();
							cloneHome.setLocation(targetType.getHomeclone());
							((MutablePatchTarget)patchTarget).setHomeClone(cloneHome);
							patchTarget.setUsingHomeClone(targetType.isUsingclone());
						}
						_targetMap.put(patchTarget, targetType);
						it.remove();
						found = true;
						break;
					}
				}
				if (!found) {
					addTarget(patchTarget);
				}
			}
		}
	}

	/**
	 * Adds the target if it is unknown, then copies any home-clone state onto its entry. It finds
	 * or creates the goal by phase-goal name, where the last match wins, and the action by class
	 * name plus current execution id. A null status leaves the entry's status unchanged. This
	 * method does not save.
	 */
	public synchronized void updateAction(PatchAction action, PatchTarget target, Goal goal, PatchActionStatus status) {
		if (action != null && target != null && goal != null) {

			TargetType trackingTarget = _targetMap.get(target);
			if (trackingTarget == null) {
				addTarget(target);
				trackingTarget = _targetMap.get(target);
			}
			if (target.getHomeClone() != null) {
				trackingTarget.setHomeclone(target.getHomeClone().getLocation());
				trackingTarget.setUsingclone(target.isUsingHomeClone());
			}

			GoalType trackingGoal = null;
			ActionsType actionsType = trackingTarget.getActions();
			if (actionsType == null) {
				actionsType = new ActionsType();
				trackingTarget.setActions(actionsType);
			}
			List<GoalType> trackingGoals = actionsType.getGoal();
			for (GoalType tg : trackingGoals) {
				if (goal.getPhaseGoal().equals(tg.getName())) {
					trackingGoal = tg;
				}
			}

			if (trackingGoal == null) {
				trackingGoal = new GoalType();
				trackingGoal.setName(goal.getPhaseGoal());
				trackingGoals.add(trackingGoal);
			}

			ActionType trackingAction = null;
			List<ActionType> trackingActions = trackingGoal.getAction();
			for (ActionType ta : trackingActions) {
				// Keying on the execution id gives each run its own entry, which leaves earlier
				// runs' statuses intact for getPreviousActionExecutionStatus.
				if (action.getClass().getName().equals(ta.getName()) && ta.getExecution() == getExecutionId()) {
					trackingAction = ta;
				}
			}

			if (trackingAction == null) {
				trackingAction = new ActionType();
				trackingAction.setName(action.getClass().getName());
				trackingAction.setExecution(getExecutionId());
				trackingActions.add(trackingAction);
			}

			if (status != null) {
				// The status name is upper-cased, so incomplete maps to INCOMPLETE; a name with no
				// StatusType constant makes valueOf throw.
				trackingAction.setStatus(StatusType.valueOf(status.name().toUpperCase()));
			}

		}
	}

	public void populatePreviousSessionOptionValues(OPatchAutoOptions options) throws PatchTrackingException {
		populatePreviousSessionOptionValues(options, false);
	}

	/**
	 * With keepExistingValues false, every stored non-password value overwrites the option. With
	 * true, a stored value replaces only options that have no value or are using their default.
	 */
	public void populatePreviousSessionOptionValues(OPatchAutoOptions options, boolean keepExistingValues) throws PatchTrackingException {
		PatchTrackingType patchTracking = getPatchTracking();
		OptionsType optionsType = patchTracking.getOptions();
		if (optionsType != null) {
			List<OptionType> trackingOptions = optionsType.getOption();
			for (OptionType optionType : trackingOptions) {
				try {
					OPatchAutoOption option = options.getOption(optionType.getKey());
					if (!option.isPassword()) {
						if (!keepExistingValues || !option.hasValue() || option.isUsingDefault()) {
							option.setValue(optionType.getValue());
						}
					} else {
						// Tracked passwords are masked, so they have to be supplied again
						option.setRequired(true);
					}
				} catch (OPatchAutoException e) {
					throw new PatchTrackingException("68119", e, optionType.getKey());
				}
			}
		}
	}

	/**
	 * Obtains the status of the latest action entry, or incomplete.
	 **/

	public PatchActionStatus getPreviousActionExecutionStatus(PatchAction action, PatchTarget target, Goal goal) {
		// Looks in the first goal whose name matches, and among entries with the action's class
		// name picks the one with the highest execution number. For example, entries from
		// executions 1 and 3 yield the status of 3. A target that is not in _targetMap, for
		// instance before initPatchTargets runs, yields incomplete.
		if (action != null && target != null && goal != null) {
			TargetType trackingTarget = _targetMap.get(target);
			if (trackingTarget != null) {
				ActionsType actionsType = trackingTarget.getActions();
				if (actionsType != null) {
					List<GoalType> trackingGoals = actionsType.getGoal();
					for (GoalType trackingGoal : trackingGoals) {
						if (goal.getPhaseGoal().equals(trackingGoal.getName())) {
							ActionType latestActionEntry = null;
							List<ActionType> trackingActions = trackingGoal.getAction();
							for (ActionType trackingAction : trackingActions) {
								if (action.getClass().getName().equals(trackingAction.getName())) {
									if (latestActionEntry == null || trackingAction.getExecution() > latestActionEntry.getExecution()) {
										latestActionEntry = trackingAction;
									}
								}
							}
							if (latestActionEntry != null) {
								// The stored value must name a PatchActionStatus constant, or
								// valueOf throws IllegalArgumentException.
								return PatchActionStatus.valueOf(latestActionEntry.getStatus().value());
							}
							// The search stops at the first matching goal, even when that goal has
							// no entry for the action.
							break;
						}
					}
				}
			}
		}

		return PatchActionStatus.incomplete;
	}

	/**
	 * Sets the status and saves; a failed save is logged, not thrown.
	 */
	public void updateSessionStatus(StatusType statusType){
		if(_log.isLoggable(Level.FINE)){
			_log.fine("Updating session status into the patch tracking object. Current session status : "+statusType );
		}
		PatchTrackingType patchTrackingType=getPatchTracking();
		patchTrackingType.setStatus(statusType);
		try {
			save();
		} catch (PatchTrackingException e) {
			_log.log(Level.SEVERE, "Failed to save status into patch session file.", e);
		}
	}

	/**
	 * Returns the in-memory value, which may not be saved yet.
	 */
	public StatusType getSessionStatus(){
		return getPatchTracking().getStatus();
	}
}
