package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * The sendRules is an xml file that stores sync settings. This class allows you
 * to create, modify and delete those settings. It also runs the task that sends
 * or syncs files.
 * 
 */
public final class SyncRules {
	/**
	 * A reference to the core service.
	 */
	IService service;
	private XMLObject rulesXml;
	private File rulesFile;
	private long lastLoaded = -1;
	private Object lock = new Object();
	private static AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * The singular instance of our rule.
	 */
	private static SyncRules instance;

	/**
	 * @param service
	 * @return The singular instance of send rules.
	 */
	public static SyncRules getInstance(IService service) {
		// The instance is created on first call only; later calls ignore the service argument and
		// return the existing instance.
		if (instance == null) {
			instance = new SyncRules(service);
		}

		return instance;
	}

	/**
	 * Clears the loaded rules and the singular instance.
	 */
	synchronized final void reset() {
		// Clearing the flag here lets a new instance load rules even if a load was interrupted.
		loading.set(false);
		rulesXml = null;
		instance = null;
	}

	/**
	 * Loads our sync settings and imports sync spaces that have no rule yet.
	 * 
	 * @param service
	 *            The core service.
	 */
	private SyncRules(IService service) {
		@SuppressWarnings("unused")
		Comparator<Map<String, Object>> modifiedTimeComparator = new ModifiedTimeComparator();
		// Rules returned by readAllRules are sorted by subject with this comparator.
		this.comparator = new SubjectComparator();
		this.service = service;
		rulesFile = DownloadService.getSendRulesFile();
		// Rules are loaded before importing spaces, because import looks up existing rules by UID
		// to avoid creating duplicates.
		loadRules();
		importSyncSpaces();
	}

	/**
	 * Initializes from our settings xml file.
	 */
	private synchronized void loadRules() {

		try {
			LogService
					.log("loadXML.location:" + rulesFile.getAbsolutePath() + "\nSTRING>" + IOService.readFileIntoString(rulesFile), Level.FINE);
		} catch (Exception e) {
		}

		// A load already in progress makes this call return at once with the rules as they stand.
		// The flag is static, so it is shared across instances.
		if (loading.get())
			return;

		try {
			loading.set(true);

			// The file is re-read only when its modification time differs from the last load or
			// save, so repeated calls cost little when nothing changed.
			if (lastLoaded != rulesFile.lastModified()) {
				String defaultXML = "<RULES note=\"BE CAREFUL MAKING CHANGES TO THIS FILE!!! READ THE DOCUMENTATION BEFORE YOU DO SO.\"><POLLTIME><![CDATA[10]]></POLLTIME></RULES>";

				try {
					if (rulesFile.exists()) {
						FileInputStream fis = new FileInputStream(rulesFile);
						rulesXml = new XMLObject(fis);
					} else {
						// With no rules file, a minimal document with a poll time of 10 minutes is
						// used; it is written to disk only on the next save.
						rulesXml = new XMLObject(defaultXML);
					}
				} catch (Exception e) {
					LogService.log("rules failed to load:" + rulesFile.getAbsolutePath() + ", lastloaded:" + lastLoaded + ", xml:"
							+ rulesXml + "\nError:" + e.getMessage() + ", e1" + e.getCause(), Level.SEVERE);
					// The first load falls back to the default document; a failed reload keeps the
					// rules already loaded.
					if (rulesXml == null) {
						rulesXml = new XMLObject(defaultXML);
					}
				}
				// Reconciling runs on every reload, so spaces are recreated for rules added to the
				// file by hand.
				reconcileRules();

				// Recording the file time after reconciling means a save made during reconciling
				// is not treated as a new change.
				lastLoaded = rulesFile.lastModified();
			}
		} catch (Exception e) {
			// Any failure leaves lastLoaded unchanged, so the next call tries to load again.
			return;
		} finally {
			loading.set(false);
		}
	}

	/**
	 * Creates db spaces for rules that do not exist in our internal database.
	 * Rules above the licensed count are disabled.
	 */
	private void reconcileRules() {
		try {
			int readRulesAllowed = service.getLicenseService()
					.getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RuleCount.name());
			List<Node> rules = null;

			// Exceeding the licensed count only logs a warning here; the extra rules are disabled
			// in the loop below.
			if ((rules = rulesXml.getNodes("//RULE")).size() > readRulesAllowed) {
				LogService.log("sync.max rules allowed:" + readRulesAllowed + ", rules present:" + rules.size(), Level.WARNING);
			}

			for (Node rule : rules) {
				Map<String, Object> ruleMap = ruleToMap(rulesXml, rule);

				try {

					Map<String, String> options = (Map<String, String>) ruleMap.get("options");

					// The count is reduced once per rule in file order, so the first rules in the
					// file keep their spaces and later ones are disabled. For example, with 2
					// allowed and 3 rules, only the third is disabled.
					if (readRulesAllowed-- > 0) {
						String subject = ruleMap.get(ISpace.SUBJECT).toString();
						String owner = ruleMap.get(ISpace.OWNER).toString();
						// The space id is derived from the rule UID and subject, so renaming a
						// subject yields a different space id.
						String spaceID = service.getSyncService().getSyncSpaceId(options.get("UID"), subject);

						if (service.getSpaceService().getSpaceById(spaceID).isEmpty()) {
							// rule does not exist in database, create a
							// database entry
							Collection<Map<String, String>> devices = null;
							try {

								devices = (Collection<Map<String, String>>) ruleMap.get("device");
							} catch (Exception e) {
							}

							service.getSpaceService().addSpace(
									null,
									service.getSyncService().getSyncSpaceId(options.get("UID"), subject),
									owner,
									subject,
									"Backup/Sync files",
									devices,
									new LinkedList<Map<String, String>>(),
									options,
									ISpace.SPACE_TYPE_SYNC,
									new Date().getTime(), false,false);
							LogService.log("rule db space does not exists.added it. subject: " + subject + ", owner:"
									+ this.service.getUserService().getSelfID() + ", spaceid:"
									+ service.getSyncService().getSyncSpaceId(options.get("UID"), subject) + ", options:"
									+ options + ", devices:" + devices, Level.WARNING);
						}
					} else {
						LogService.log("insufficient license to add rules. allowed:"
								+ service.getLicenseService().getFeatureAllowedInteger(
										ILicense.FEATURES_LICENSE_SYNC.Sync_RuleCount.name()), Level.SEVERE);

						rulesXml.updateValue(rule.getPath(), ISpace.SPACE_OPTION_ENABLED, Boolean.FALSE.toString());
						// Each disabled rule is saved at once, so several rules over the limit
						// cause several writes.
						this.save();
					}
				} catch (Exception e) {
					// A failing rule is logged and skipped, so one bad rule does not stop the rest
					// from being processed.
					LogService.log("failed to process rule:" + ruleMap + ", error:" + e.getMessage(), Level.SEVERE);
				}
			}
		} catch (Exception e) {
			LogService.log("unexpected error processing rules:" + this.rulesXml + ", error:" + e.getMessage(), Level.SEVERE);
		}
	}

	/**
	 * Creates rules for the sync spaces in the database that are owned by this
	 * user, have an existing source folder and have no rule yet.
	 */
	private void importSyncSpaces() {
		// Each sync space is turned back into a rule, which covers a rules file that was lost or
		// reset.
		List<Map<String, String>> spaces = service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC);
		String self = service.getUserService().getSelfID();
		int count = 0;

		for (Map<String, String> space : spaces) {
			try {
				String subject = space.get(ISpace.SUBJECT);
				String owner = space.get(ISpace.OWNER);
				String spaceID = space.get(ISpace.SPACEID);
				Map<String, String> options = service.getSpaceService().getSpaceOptions(spaceID);
				String uid = options.get("UID");
				List<Map<String, String>> members = service.getSpaceService().getMembers(spaceID);
				Map<String, Object> rule = this.getRuleByField("UID", uid);
				File sourceFolder = new File(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));

				if (rule.isEmpty()) {
					// Only spaces owned by this user whose source folder still exists are
					// imported; spaces from other owners stay in the database without a rule.
					if (self.equalsIgnoreCase(owner) && sourceFolder.exists()) {
						this.createRule(owner, subject, members, options);
						count++;
					}
				}
			} catch (Exception e) {
			}
		}

		if (count > 0) {
			// A backup is written before the main file so that the previous content can be
			// recovered.
			saveToFile(DownloadService.getSendRulesBackupFile());
			save();
		}
	}

	/**
	 * Logs and publishes a problem for each sync space, owned by this user or set to two-way sync,
	 * whose source folder no longer exists.
	 */
	final void reportMissingFolders() {
		this.loadRules();
		List<Map<String, String>> spaces = this.service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC);

		for (Map<String, String> space : spaces) {
			try {
				String spaceID = space.get(ISpace.SPACEID);
				Map<String, String> options = this.service.getSpaceService().getSpaceOptions(spaceID);

				boolean scheduleTwoWaySync = false;

				try {
					if (options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY) != null
							&& options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY).equalsIgnoreCase("true")) {
						scheduleTwoWaySync = true;
					}
				} catch (Exception e1) {
				}

				// Spaces owned by someone else are checked only when two-way sync is turned on.
				if (space.get(ISpace.OWNER).equalsIgnoreCase(this.service.getUserService().getSelfID()) || scheduleTwoWaySync) {
					File sourceFolder = new File(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));

					if (!sourceFolder.exists()) {
						String error = "Invalid rule. Source folder is missing: " + sourceFolder.getAbsolutePath()
								+ ". Rule has been deleted.";
						LogService.log(error, Level.WARNING);
						EventService.publish(IEvent.EVENT.PROBLEM, error);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Saves the current rule settings to disk.
	 */
	final public void save() {
		saveToFile(this.rulesFile);
		// Recording the new file time stops loadRules from re-reading the file this instance just
		// wrote.
		this.lastLoaded = rulesFile.lastModified();
	}

	private void saveToFile(File file) {

		synchronized (this.lock) {

			try {

				// The content is checked before the stream opens and truncates the file, so missing
				// or empty rules data leaves the file on disk as it was.
				String s = null;
				if ((s = rulesXml.toString()) == null || s.isEmpty()) {
					throw (new Exception("Invalid rules data:" + file.getAbsolutePath()));
				}
				try (FileOutputStream fos = new FileOutputStream(file)) {
					IOService.writeStringToFile(s, file);
				}
			} catch (Exception e) {
				LogService.log("error saving rules files. error:" + e.getMessage(), Level.SEVERE);
			}
		}

	}

	/**
	 * <p>
	 * Sets the amount of time that the system goes to sleep before checking
	 * again for files to send or sync.
	 * </p>
	 * 
	 * @param minutes
	 *            The time in minutes.
	 * @throws Exception
	 *             If number of minutes is invalid.
	 */
	final public void setPollTime(int minutes) throws Exception {
		// The backup is taken before validating minutes, so even a rejected value refreshes the
		// backup.
		this.saveToFile(DownloadService.getSendRulesBackupFile());

		if (minutes <= 0) {
			throw new Exception("Enter number greater than 0");
		}

		synchronized (lock) {
			this.rulesXml.updateValue("", ISpace.SPACE_OPTION_SYNC_POLLTIME, Integer.toString(minutes));
		}

		this.save();
		// The scheduler is given the new interval right after saving, so the new poll time applies
		// without a restart.
		scheduleSync(minutes);
	}

	/**
	 * Reads the sync interval.
	 * 
	 * @return The amount of time to sleep before checking again for files to
	 *         send or sync.
	 */
	private int readPollTime() {
		int pollTime = 0;

		try {
			// A missing or non-numeric poll time falls back to 10 minutes, the same value as the
			// default document.
			pollTime = Integer.parseInt(rulesXml.getNodeText("/" + ISpace.SPACE_OPTION_SYNC_POLLTIME));
		} catch (Exception e) {
			pollTime = 10;
		}

		return pollTime;
	}

	/**
	 * @return The sync interval.
	 */
	final int getPollTime() {
		return readPollTime();
	}

	/**
	 * Checks if a sync rule is valid.
	 * 
	 * @param subject
	 *            The rule subject/name.
	 * @param devices
	 *            The devices or members of the rule.
	 * @param options
	 *            The options for the rule.
	 * @param isNewRule
	 *            Flag to tell us if this is a new or existing rule.
	 * @throws ServiceException
	 *             The error to show to the user.
	 */
	final void validateRule(String subject, Collection<Map<String, String>> devices, Map<String, String> options, boolean isNewRule)
			throws ServiceException {
		if (subject == null || subject.isEmpty()) {
			LogService.log("rule has invalid subject:" + subject + ", devices:" + devices + ", options:" + options, Level.SEVERE);
			throw new ServiceException("Rule has invalid 'Subject'.");
		}

		if (options == null || options.isEmpty()) {
			throw new ServiceException("Rule has no options set.");
		}

		// Both options together would conflict, so a rule may have only one of them set to true.
		if (options.containsKey(ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT)
				&& Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT))
				&& options.containsKey(ISpace.SPACE_OPTION_SYNC_SYNCDELETES)
				&& Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES))) {
			throw new ServiceException("Cannot set both 'Delete after sending' and 'Sync deletions'.");
		}

		// Writing the subject into a scratch document checks that it can be stored as XML before
		// the real file is touched.
		try {
			XMLObject object = new XMLObject();
			object.createNode("", "a");
			object.addValue("/a", "data", subject);
		} catch (Exception e) {
			throw new ServiceException("Rule has invalid 'Subject'.");
		}

		String sourceFolder = null;

		if ((sourceFolder = options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)) == null || sourceFolder.isEmpty()) {
			throw new ServiceException("Rule is missing folder");
		}

		File src = new File(sourceFolder);

		try {
			// The source folder is created if it is missing, so the existence check below normally
			// passes.
			src.mkdirs();
		} catch (Exception e) {
		}

		if (isNewRule && !src.exists()) {
			LogService.log(">> rule has invalid source folder:" + subject + ", folder:" + src.getAbsolutePath(), Level.SEVERE);
		}

		// The duplicate folder check applies only to new rules, so updating a rule does not clash
		// with its own entry.
		if (isNewRule) {
			this.checkDuplicateFolder(options);
		}

		if (devices == null || devices.isEmpty()) {
			LogService.log("rule has no devices:" + subject + ", options:" + options, Level.SEVERE);
			throw new ServiceException("Rule has no devices.");
		}

		// Every device needs both a user id and a device id; either one missing rejects the whole
		// rule.
		for (Map<String, String> member : devices) {
			if (member.get(IUser.USERID) == null || member.get(IUser.USERID).isEmpty()) {
				LogService.log("rule has invalid userid. subject:" + subject + ", devices:" + devices + ", options:" + options, Level.SEVERE);
				throw new ServiceException("Rule has invalid userid.");
			}

			if (member.get(IUser.DEVICEID) == null || member.get(IUser.DEVICEID).isEmpty()) {
				LogService.log("rule has invalid deviceid. subject:" + subject + ", devices:" + devices + ", options:" + options, Level.SEVERE);
				throw new ServiceException("Rule has invalid deviceid.");
			}
		}
	}

	/**
	 * Checks if there are similar rules for the folder.
	 * 
	 * @param options
	 * @throws ServiceException
	 */
	private void checkDuplicateFolder(Map<String, String> options) throws ServiceException {
		String folder = options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
		List<Map<String, Object>> rules = this.readAllRules();

		for (Map<String, Object> rule : rules) {
			if (rule.containsKey("options")) {
				@SuppressWarnings("unchecked")
				Map<String, String> ruleOptions = (Map<String, String>) Map.class.cast(rule.get("options"));

				if (ruleOptions.containsKey(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)
						&& ruleOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).toString().equalsIgnoreCase(folder)) {
					throw new ServiceException("Two rules cannot have the same source folder. Exisiting rule: "
							+ rule.get(ISpace.SUBJECT) + ". Folder: " + folder + ".");
				}
			} else {
				LogService.log("Invalid rule with no options. Rule:" + rule, Level.SEVERE);
				// A rule without options cannot be matched by folder. deleteRule finds a rule by the
				// UID in its options, so only a rule map that holds a UID is removed while checking.
				if (rule.get("UID") != null) {
					this.deleteRule(rule.get("UID").toString());
				}
			}
		}
	}

	/**
	 * Adds a new rule to the settings and creates its space.
	 * 
	 * @param owner
	 *            The owner of the rule.
	 * @param subject
	 *            The name or subject of the rule.
	 * @param devices
	 *            The devices or members of this rule.
	 * @param options
	 *            The options (source folder, destination folder, etc) for this
	 *            rule.
	 * @throws Exception
	 */
	private void createRule(String owner, String subject, Collection<Map<String, String>> devices, Map<String, String> options)
			throws Exception {

		synchronized (lock) {
			Node existingRule = rulesXml.getNode("//RULE[" + ISpace.SPACE_OPTION_SYNC_OPTIONS + "/UID='" + options.get("UID") + "']");

			// The UID is derived from the source folder, so a second rule for the same folder is
			// caught here.
			if (existingRule != null) {
				throw new Exception(
						"Rule already exists or folder is already used in another rule: " + subject + "\n" + "Source folder:"
								+ options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER) + "\nDestination folder:"
								+ options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
			}

			// A new rule always starts enabled, both in its options and on the rule node.
			options.put(ISpace.SPACE_OPTION_ENABLED, Boolean.TRUE.toString());
			this.validateRule(subject, devices, options, true);
			Node rule = rulesXml.createNode("", "RULE");
			if (rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES) == null) {
				rulesXml.createNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);
			}

			if (rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS) == null) {
				rulesXml.createNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
			}

			rulesXml.addValue(rule.getPath(), ISpace.SUBJECT, subject.trim());
			rulesXml.addValue(rule.getPath(), ISpace.OWNER, owner.trim());
			rulesXml.addValue(rule.getPath(), ISpace.SPACE_OPTION_ENABLED, Boolean.TRUE.toString());

			long now = System.currentTimeMillis();
			rulesXml.updateValue(rule.getPath(), ISpace.MODIFIED, String.valueOf(now));
			rulesXml.updateValue(rule.getPath(), ISpace.CREATED, String.valueOf(now));

			int max = service.getLicenseService().getFeatureAllowedInteger(
					ILicense.FEATURES_LICENSE_SYNC.Sync_RecipientCount.name());
			Node devicesNode = rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);

			// The local device is skipped, and only as many devices as the recipient licence
			// allows are stored in the file; every device is still passed to addSpace.
			for (Map<String, String> device : devices) {
				if ((device.get(IUser.USERID).equalsIgnoreCase(service.getUserService().getSelfID())
						&& device.get(IUser.DEVICEID).equalsIgnoreCase(service.getNetworkService().getSelfDeviceID()))) {
					continue;
				}

				if (max <= 0) {
					break;
				}

				String contact = device.get(IUser.USERID);
				String did = device.get(IUser.DEVICEID);

				if (contact != null && contact.length() > 0 && did != null && did.length() > 0) {
					String deviceNodePath = rule.getPath() + "/DEVICES/DEVICE[" + IUser.USERID + "='" + contact + "']["
							+ IUser.DEVICEID + "='" + did + "']";

					Node deviceNode = rulesXml.getNode(deviceNodePath);

					if (deviceNode == null) {
						deviceNode = rulesXml.createNode(devicesNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICE);
					}

					rulesXml.updateValue(deviceNode.getPath(), IUser.USERID, contact);
					rulesXml.updateValue(deviceNode.getPath(), IUser.DEVICEID, did);

				}

				// The licence count is reduced for each non-local device, even one with an empty
				// id that is not written.
				max--;
			}

			// store options
			Node optionsNode = rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);

			for (String name : options.keySet()) {
				rulesXml.addValue(optionsNode.getPath(), name, options.get(name));
			}

			String spaceID = service.getSyncService().getSyncSpaceId(options.get("UID"), subject);

			service.getSpaceService().addSpace(null, spaceID, owner, subject, options.get(ISpace.DESCRIPTION), devices,
					new LinkedList<Map<String, String>>(), options, ISpace.SPACE_TYPE_SYNC, now, false,false);

			// The space id is written to the rule node last, after the database space exists.
			rulesXml.updateValue(rule.getPath(), ISpace.SPACEID, spaceID);
		}
	}

	/**
	 * Saves a new rule to file.
	 * 
	 * @param owner
	 *            The owner of the rule.
	 * @param subject
	 *            The name or subject of the rule.
	 * @param devices
	 *            The devices or members of this rule.
	 * @param options
	 *            The options (source folder, destination folder, etc) for this
	 *            rule.
	 * @throws Exception
	 */
	final void addRule(String owner, String subject, Collection<Map<String, String>> devices, Map<String, String> options)
			throws Exception {
		if (!options.containsKey("UID")) {
			// The UID is a name-based UUID of the source folder path, so the same folder always
			// gives the same UID.
			options.put("UID", UUID.nameUUIDFromBytes(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).getBytes()).toString());
		}

		// A backup is taken before the change, and the file is saved only if creating the rule
		// succeeds.
		this.saveToFile(DownloadService.getSendRulesBackupFile());
		this.createRule(owner, subject, devices, options);
		this.save();
	}

	/**
	 * Updates a rule that has been modified.
	 * 
	 * @param subject
	 *            The description or subject of the rule.
	 * @param devices
	 *            The devices or recipients for this rule.
	 * @param options
	 *            The options for this rule, including its 'UID'.
	 * @throws Exception
	 */
	final void updateRule(String owner, String subject, Collection<Map<String, String>> devices, Map<String, String> options)
			throws Exception {
		synchronized (lock) {
			Node rule = rulesXml.getNode("//RULE[" + ISpace.SPACE_OPTION_SYNC_OPTIONS + "/UID='" + options.get("UID") + "']");

			if (rule == null) {
				LogService.log("rule does not exists. subject: " + subject + ", owner:" + owner + " options:" + options, Level.WARNING);
				return;
			}

			// Validation runs before anything changes, so an invalid update leaves the rule as it
			// was.
			this.validateRule(subject, devices, options, false);
			this.saveToFile(DownloadService.getSendRulesBackupFile());

			String spaceID = service.getSyncService().getSyncSpaceId(options.get("UID"), subject);

			// The old options node is removed and rebuilt, so options left out of the map are
			// dropped from the file.
			rulesXml.remove(rule.getPath() + "/" + ISpace.SPACE_OPTION_SYNC_OPTIONS);

			if (rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES) == null) {
				rulesXml.createNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);
			}

			if (rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS) == null) {
				rulesXml.createNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
			}

			long now = System.currentTimeMillis();
			rulesXml.updateValue(rule.getPath(), "MODIFIED", String.valueOf(now));

			// delete members that are no longer in the list
			List<Map<String, String>> members = service.getSpaceService().getMembers(spaceID);

			for (Map<String, String> member : members) {
				try {
					boolean delete = true;

					for (Map<String, String> device : devices) {
						if (device.get(IUser.USERID).equalsIgnoreCase(member.get(IUser.USERID))
								&& device.get(IUser.DEVICEID).equalsIgnoreCase(member.get(IUser.DEVICEID))) {
							delete = false;
							break;
						}
					}

					// A member not in the new device list is removed from the space, its pending
					// files and the rule file.
					if (delete) {
						service.getSpaceService().deleteMember(spaceID, member.get(IUser.USERID), member.get(IUser.DEVICEID));
						service.getFilesService().deletePending(spaceID, member.get(IUser.USERID), member.get(IUser.DEVICEID));
						String deviceNodePath = rule.getPath() + "/DEVICES/DEVICE[" + IUser.USERID + "='"
								+ member.get(IUser.USERID) + "'][" + IUser.DEVICEID + "='" + member.get(IUser.DEVICEID) + "']";

						rulesXml.remove(deviceNodePath);

					}
				} catch (Exception e) {
					LogService.log("error updating rule:" + subject + ", members:" + devices + ", error:" + e.getMessage(), Level.WARNING);
				}
			}

			// Members are read again so the comparison uses the list after removals.
			members = service.getSpaceService().getMembers(spaceID);
			// add devices: a device is queued once for every current member
			// it does not match, or once when there are no members
			Collection<Map<String, String>> devicesToAdd = new LinkedList<Map<String, String>>();

			for (Map<String, String> device : devices) {
				if (members != null && !members.isEmpty()) {

					for (Map<String, String> member : members) {
						if (device.get(IUser.USERID).equalsIgnoreCase(member.get(IUser.USERID))
								&& device.get(IUser.DEVICEID).equalsIgnoreCase(member.get(IUser.DEVICEID))) {
							continue;
						}

						// A device can be queued once per member it does not match, so it may
						// appear more than once; adding it again to the file overwrites the same
						// node.
						devicesToAdd.add(device);
					}

					continue;
				}

				devicesToAdd.add(device);
			}

			Node devicesNode = rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);

			for (Map<String, String> device : devicesToAdd) {

				if (device.get(IUser.USERID).equalsIgnoreCase(service.getUserService().getSelfID())
						&& device.get(IUser.DEVICEID).equalsIgnoreCase(service.getNetworkService().getSelfDeviceID())) {
					continue;
				}

				String contact = device.get(IUser.USERID);
				String did = device.get(IUser.DEVICEID);

				if (contact != null && contact.length() > 0 && did != null && did.length() > 0) {
					String deviceNodePath = rule.getPath() + "/DEVICES/DEVICE[" + IUser.USERID + "='" + contact + "']["
							+ IUser.DEVICEID + "='" + did + "']";

					Node deviceNode = rulesXml.getNode(deviceNodePath);

					if (deviceNode == null) {
						deviceNode = rulesXml.createNode(devicesNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICE);
					}

					rulesXml.updateValue(deviceNode.getPath(), IUser.USERID, contact);
					rulesXml.updateValue(deviceNode.getPath(), IUser.DEVICEID, did);

					// add to db
					service.getSpaceService().addMember(spaceID, contact, did);
					service.getContactsService().addMyContact(contact, did);
				}
			}

			// store options
			Node optionsNode = rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);

			for (String name : options.keySet()) {
				rulesXml.addValue(optionsNode.getPath(), name, options.get(name));

				// update options in db
				service.getSpaceService().updateSpaceOption(spaceID, name, options.get(name));
			}

			save();

			service.getSpaceService().updateSpaceTimeStamp(spaceID);
		}
	}

	/**
	 * Delete a rule with a specific UID.
	 * 
	 * @param ruleId
	 *            The Universal ID of the rule.
	 */
	final void deleteRule(String ruleId) {

		// The backup is taken before anything is removed, so it holds the rule being deleted.
		this.saveToFile(DownloadService.getSendRulesBackupFile());

		Node rule = rulesXml.getNode("//RULE[" + ISpace.SPACE_OPTION_SYNC_OPTIONS + "/UID='" + ruleId + "']");

		if (rule != null) {
			try {
				Map<String, Object> ruleMap = ruleToMap(rulesXml, rule);
				String subject = ruleMap.get(ISpace.SUBJECT).toString();
				Map<String, String> options = (Map<String, String>) ruleMap.get("options");

				// A failure to delete the space is ignored and the rule is still removed from the
				// file.
				service.getSpaceService().deleteSpace(service.getSyncService().getSyncSpaceId(options.get("UID"), subject));
			} catch (Exception e) {

			}

			synchronized (lock) {
				rulesXml.remove(rule.getPath());
			}
			save();
		}
	}

	/**
	 * Comparator to sort our rules based on subject field.
	 */
	private Comparator<Map<String, Object>> comparator;

	/**
	 * Reads all the sync rules from the settings file.
	 * 
	 * @return The collection of rules.
	 */
	private List<Map<String, Object>> readAllRules() {
		// The lock is held across the whole loop so rules cannot change while they are converted.
		long t1 = System.currentTimeMillis();
		List<Map<String, Object>> allRules = new LinkedList<Map<String, Object>>();

		try {
			Map<String, Object> rule = null;

			synchronized (this.lock) {
				List<Node> rules = rulesXml.getNodes("//RULE");
				Map<String, String> options = null;
				Collection<Map<String, String>> devices = null;
				String spaceID = null;
				boolean save = false;

				for (Node r : rules) {
					try {
						rule = ruleToMap(rulesXml, r);

						try {
							// fix default devices

							for (Map<String, String> device : devices = (Collection<Map<String, String>>) rule.get("device")) {
								try {
									// A device whose id is missing or "default" is replaced by the
									// user's default device id from contacts, once one is known.
									if (device.get(IUser.DEVICEID) == null || device.get(IUser.DEVICEID).isEmpty()
											|| device.get(IUser.DEVICEID).equalsIgnoreCase("default")) {

										Map<String, String> contact = service.getContactsService().getDeviceDefaultByUserID(
												device.get(IUser.USERID));

										if (contact != null) {
											String did = contact.get(IUser.DEVICEID);

											if (did != null && !did.isEmpty() && !did.equalsIgnoreCase("default")) {
												rulesXml.updateValue(
														rulesXml.getNode(r.getPath(), "//" + ISpace.SPACE_OPTION_SYNC_DEVICE + "["
																+ IUser.USERID + "='" + device.get(IUser.USERID) + "'][" + IUser.DEVICEID + "='default']")
																.getPath(), IUser.DEVICEID, did);
												save = true;
											}
										}
									}
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
						}

						try {
							options = (Map<String, String>) rule.get("options");
							// The space id is always derived from UID and subject, replacing any
							// SPACEID stored on the node.
							spaceID = service.getSyncService().getSyncSpaceId(options.get("UID"), rule.get(ISpace.SUBJECT).toString());
							rule.put(ISpace.SPACEID, spaceID);
						} catch (Exception e) {
						}

						if (!rule.isEmpty()) {
							allRules.add(rule);
						}
					} catch (Exception e) {
						LogService.log("problem with rule" + r.toString() + ", err:" + e.getMessage(), Level.SEVERE);
					}
				}

				// The file is saved once after all default devices are resolved, not once per
				// device.
				if (save) {
					this.save();
				}
			}

			// Sorting happens outside the lock because it only touches the new list.
			Collections.sort(allRules, this.comparator);
		} catch (Exception e) {
			LogService.log("failed to get rules. error:, rules:" + this.rulesXml.toString(), Level.SEVERE);
		}

		long t2 = System.currentTimeMillis();
		return allRules;

	}

	/**
	 * Converts a rule to a map.
	 * 
	 * @param node
	 *            The rule node.
	 * @return The rule as a hashmap.
	 */
	final Map<String, Object> ruleToMap(XMLObject xml, Node node) {
		Map<String, String> properties = null;
		Map<String, Object> rule = new HashMap<String, Object>();

		try {
			String valueString = null;

			properties = node.getProperties();

			if ((valueString = properties.get(ISpace.SUBJECT)) != null && !valueString.isEmpty()) {
				rule.put(ISpace.SUBJECT, valueString);
			}

			if ((valueString = properties.get(ISpace.OWNER)) != null && !valueString.isEmpty()) {
				rule.put(ISpace.OWNER, valueString);
			} else {
				// A rule with no owner is treated as owned by this user.
				rule.put(ISpace.OWNER, service.getUserService().getSelfID());
			}

			if ((valueString = properties.get("MODIFIED")) != null && !valueString.isEmpty()) {
				rule.put("MODIFIED", valueString);
			}

			if ((valueString = properties.get(ISpace.SPACEID)) != null && !valueString.isEmpty()) {
				rule.put(ISpace.SPACEID, valueString);
			}

			List<Node> rules = xml.getNodes(node.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES + "/" + ISpace.SPACE_OPTION_SYNC_DEVICE);

			Collection<Map<String, String>> nodes = new LinkedList<Map<String, String>>();

			for (Node deviceNode : rules) {
				Map<String, String> nodeMap = deviceNode.getProperties();
				nodeMap.put(IUser.FNAME, this.service.getContactsService().getFirstName(nodeMap.get(IUser.USERID)));
				nodes.add(nodeMap);
			}

			if (!nodes.isEmpty()) {
				rule.put("device", nodes);
			}

			Map<String, String> options = null;
			// A rule without an options node or with empty options has no "options" entry, which
			// callers treat as invalid.
			if (!(options = xml.getNode(node.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS).getProperties()).isEmpty()) {
				rule.put("options", options);
			}
		} catch (Exception e) {
		}
		return rule;
	}

	/**
	 * Gets all the sync rules in the settings file.
	 * 
	 * @return The collection of rules.
	 */
	final List<Map<String, Object>> getRules() {
		return readAllRules();
	}

	/**
	 * Gets a single rule by performing an xpath on the rule element.
	 * 
	 * @param path
	 *            The path to the node that is the rule or has the rule.
	 * @return The rule as a map.
	 */
	private Map<String, Object> getRuleByPath(String path) {
		return ruleToMap(rulesXml, rulesXml.getNode(path));
	}

	/**
	 * Gets a rule by matching the field with a value. Use this method to get a
	 * specific rule where the tag matches a specified value.
	 * 
	 * @param field
	 *            The field/tag to look for.
	 * @param value
	 *            The value to match for.
	 * @return The rule that matched.
	 */
	final Map<String, Object> getRuleByField(String field, String value) {
		// The value is placed inside quotes in the XPath, so a value holding a single quote breaks
		// the query.
		return getRuleByPath("//RULE[" + ISpace.SPACE_OPTION_SYNC_OPTIONS + "/" + field + "='" + value + "']");
	}

	/**
	 * <p>
	 * Timer task that runs the sync rules.
	 * </p>
	 */
	final class SyncTask extends TimerTask {
		private SyncRules owner;

		private SyncTask() {
			this.owner = SyncRules.this;
		}

		@Override
		public void run() {
			// Each run is skipped while transfers are not allowed; a failed run is swallowed so
			// the timer keeps running.
			if (owner.service.allowTransfers()) {
				try {
					this.owner.runSync();
				} catch (Throwable e) {
					//
				}
			}
		}
	}

	/**
	 * Schedules the task that processes the rules every given number of
	 * minutes.
	 * 
	 */
	final void scheduleSync(int minutes) {
		if (EldanexProperties.getBooleanProperty(IPreferences.STARTSENDRULESWORK, true)) {
			Calendar runAt = Calendar.getInstance();
			// The first run happens two minutes from now, then repeats every given number of
			// minutes.
			runAt.add(Calendar.MINUTE, 2);

			SchedulerService.getInstance().scheduleWork("Rule Processor", new SyncTask(), runAt, minutes, TimeUnit.MINUTES);
			LogService.log("sync scheduler set to run every " + minutes + " minutes.", Level.WARNING);
		} else {
			LogService.log("!sendrules service not started", Level.WARNING);
		}
	}

	/**
	 * Schedules a sync for every rule that is not manual.
	 * 
	 */
	final void runSync() {
		// Without a Sync licence nothing is scheduled, and the failure is logged on each run.
		if (!service.getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Sync.name())) {
			service.getLicenseService().logNoLicenseError(ILicense.APPS_LICENSE.Sync.name());
			return;
		}

		long t1 = System.currentTimeMillis();

		try {
			Map<String, String> options = null;

			for (Map<String, Object> rule : this.readAllRules()) {

				try {
					boolean manual = false;

					try {
						options = (Map<String, String>) rule.get("options");

						if (options.containsKey(ISpace.SPACE_OPTION_SYNC_MANUAL)) {
							manual = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_MANUAL).toString());
						}
					} catch (Exception e) {
					}

					// Manual rules are skipped here and sync only when asked to.
					if (manual) {
						LogService.log("Ignoring manual rule:" + rule.get(ISpace.SUBJECT), Level.WARNING);
						continue;
					}

					options = (Map<String, String>) rule.get("options");
					String spaceID = service.getSyncService().getSyncSpaceId(options.get("UID"), rule.get(ISpace.SUBJECT).toString());

					RuleSyncScheduler.getInstance(this.service).scheduleSync(spaceID, false);
				} catch (Exception e) {
					LogService.log("failed to process rule:" + rule + ", err:" + e.getMessage(), Level.SEVERE);
				}
			}
		} catch (Exception e1) {
		}

		long t2 = System.currentTimeMillis();
	}

	final void setRuleOption(String uid, String option, String value) {
		Map<String, String> options = null;
		Node rule = rulesXml.getNode("//RULE[" + ISpace.SPACE_OPTION_SYNC_OPTIONS + "/UID='" + uid + "']");

		Map<String, Object> ruleMap = this.ruleToMap(rulesXml, rule);
		options = (Map<String, String>) ruleMap.get("options");
		Node optionsNode = rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
		// Only the file in memory changes; nothing is saved, so the caller must save for the
		// change to last.
		rulesXml.updateValue(optionsNode.getPath(), option, value);
	}

	/**
	 * Enables or disables a rule.
	 * 
	 * @param uid
	 *            The universal id of the rule.
	 * @param enable
	 *            A boolean to enable or disable the rule
	 */
	final void setRuleEnabled(String uid, boolean enable) {
		synchronized (lock) {
			Node rule = rulesXml.getNode("//RULE[" + ISpace.SPACE_OPTION_SYNC_OPTIONS + "/UID='" + uid + "']");

			if (rule != null) {
				this.saveToFile(DownloadService.getSendRulesBackupFile());
				rulesXml.updateValue(rule.getPath(), ISpace.SPACE_OPTION_ENABLED, Boolean.toString(enable));
				Node optionsNode = rulesXml.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
				// Enabled is set on both the rule node and its options so either place reads the
				// same state.
				rulesXml.updateValue(optionsNode.getPath(), ISpace.SPACE_OPTION_ENABLED, Boolean.toString(enable));
				this.save();
			}
		}
	}

	/**
	 * Applies the enable/disable option of a rule to it's delegate spaceService.
	 * 
	 * @param rule
	 *            The map that contains rule settings.
	 * @param enable
	 *            Flag to know if to enable/disable the delegate service.
	 */
	@Deprecated
	final void applyEnabled(Map<String, Object> rule, Map<String, String> options, boolean enable) {
		String spaceID = null;
		if (rule != null) {
			Map<?, ?> options2 = (Map<?, ?>) rule.get("options");
			String uid = options2.get("UID").toString();
			Node node = rulesXml.getNode("//RULE[" + ISpace.SPACE_OPTION_SYNC_OPTIONS + "/UID='" + uid + "']");

			if (node != null) {
				this.saveToFile(DownloadService.getSendRulesBackupFile());

				try {
					Map<String, Object> ruleMap = this.ruleToMap(rulesXml, node);
					String subject = ruleMap.get(ISpace.SUBJECT).toString();
					options = (Map<String, String>) ruleMap.get("options");
					spaceID = service.getSyncService().getSyncSpaceId(options.get("UID"), subject);
				} catch (Exception e) {
				}

				synchronized (this.lock) {
					rulesXml.updateValue(node.getPath(), ISpace.SPACE_OPTION_ENABLED, Boolean.toString(enable));
				}

				this.save();
			}
		} else {
			spaceID = options.get(ISpace.SPACEID);
		}

		if (spaceID != null) {
			service.getSpaceService().setEnabled(spaceID, enable);
		}
	}

	/**
	 * Checks if a rule is enabled. Without a rule, the space of the options
	 * is checked.
	 * 
	 * @param rule
	 *            The map that we get from the settings file.
	 * @return True if rule is enabled. False otherwise.
	 */
	@Deprecated
	final boolean isEnabled2(Map<String, Object> rule, Map<String, String> options) {
		boolean enabled = true;

		try {
			if (rule != null) {
				String uid = ((Map<?, ?>) rule.get("options")).get("UID").toString();
				Node node = rulesXml.getNode("//RULE[" + ISpace.SPACE_OPTION_SYNC_OPTIONS + "/UID='" + uid + "']");

				if (node != null) {
					// When the rule has no enabled node, the exception is swallowed and the rule
					// counts as enabled.
					enabled = Boolean.parseBoolean((rulesXml.getNode(node.getPath(), ISpace.SPACE_OPTION_ENABLED)).getTextContent());
				}
			} else {
				enabled = service.getSpaceService().isEnabled(options.get(ISpace.SPACEID));
			}
		} catch (Exception e) {
		}
		return enabled;
	}

}
