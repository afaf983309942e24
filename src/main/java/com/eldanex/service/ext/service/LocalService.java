/*
 * Adapts this device's core service to the web console's IService. Each getter returns one of the
 * anonymous service objects held in final fields, and each of those forwards to the matching core
 * service; the system-info getter is the exception, building a new object on every call. Calls
 * declared to fail route core exceptions through failed() into a ProtocolException naming this
 * user, this device and the call, while the rest let core exceptions pass unchanged. Paged core
 * results are read through rows(), which turns a missing result or page into an empty list. The
 * constructor also starts the shared TransfersService if it is not running yet.
 */
package com.eldanex.service.ext.service;

import com.eldanex.autoupdater.AutoUpdaterService;
import com.eldanex.base.impl.FileUtils;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.TransfersService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.base.util.Space;
import com.eldanex.base.util.TransferBean;
import com.eldanex.service.ext.systeminfo.ISystemInfoService;
import com.eldanex.service.ext.systeminfo.SystemInfoService;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The web console's service of this device: each call goes to the core's service that does the
 * job. Failures come back as ProtocolException, as they would from another device.
 */
public class LocalService implements IService {

	/** The device preference that turns real-time (folder watch) sync on. */
	static final String REALTIME_SYNC = "REALTIME_SYNC";
	/**
	 * Prefix of the persistence preference key holding a user's permitted folders; user "u1" is
	 * stored under "PERMITTEDFOLDERS.u1".
	 */
	private static final String PERMITTEDFOLDERS = "PERMITTEDFOLDERS.";

	/**
	 * The device's core service. Every nested service object reads it, and it is assigned before
	 * any of them can be called.
	 */
	private final com.eldanex.core.service.IService core;

	public LocalService(com.eldanex.core.service.IService core) {
		this.core = core;
		// The recent transfers of the dashboard are those the tracker saw since it started.
		TransfersService transfers = TransfersService.getInstance();
		// Locking on the class makes the check and the start one step, so two instances built at
		// the same time cannot both start the tracker. init runs before start.
		synchronized (TransfersService.class) {
			if (!transfers.isStarted()) {
				transfers.init(100);
				transfers.start();
			}
		}
	}

	private ProtocolException failed(String topic, Exception e) {
		// Falls back to toString when the exception has no message; a bare NullPointerException,
		// for example, yields "java.lang.NullPointerException".
		return new ProtocolException(getUserId(), core.getNetworkService().getSelfDeviceID(), topic,
				e.getMessage() == null ? e.toString() : e.getMessage(), e);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> rows(IPagedResult result, int offset) {
		// A null paged result or a null page both become an empty list, so callers can iterate
		// without null checks.
		if (result == null) {
			return new LinkedList<>();
		}
		List<Map<String, String>> rows = result.get(offset);
		return rows == null ? new LinkedList<>() : rows;
	}

	@Override
	public com.eldanex.core.service.IService getCoreService() {
		return core;
	}

	@Override
	public String getUserId() {
		return core.getUserService().getSelfID();
	}

	@Override
	public boolean isRemoteConnected() {
		// The local device is always reachable, so this is constant.
		return true;
	}

	@Override
	public ISpaceService getSpaceService() {
		return space;
	}

	@Override
	public IFileService getFileService() {
		return files;
	}

	@Override
	public ISyncService getSyncService() {
		return sync;
	}

	@Override
	public IPreferencesService getPreferencesService() {
		return preferences;
	}

	@Override
	public IErrorsService getErrorsService() {
		return errors;
	}

	@Override
	public IReportService getReportService() {
		return report;
	}

	@Override
	public ICompressionService getCompressionService() {
		return compression;
	}

	@Override
	public IContactService getContactService() {
		return contacts;
	}

	@Override
	public IDiagnosticService getDiagnosticService() {
		return diagnostic;
	}

	@Override
	public IScriptJobService getScriptJobService() {
		return scriptJobs;
	}

	@Override
	public ISecurityService getSecurityService() {
		return security;
	}

	@Override
	public ISystemInfoService getSystemInfoService() {
		// A new object over the core's log file on each call, unlike the other getters, which
		// return shared fields.
		return new SystemInfoService(core.getLogFile());
	}

	@Override
	public ITransferService getTransferService() {
		return transfers;
	}

	@Override
	public IUpdateService getUpdateService() {
		return update;
	}

	@Override
	public IPersistenceService getPersistenceService() {
		return persistence;
	}

	private final ISpaceService space = new ISpaceService() {
		@Override
		public List<Map<String, String>> getSpaceByType(String userId, byte type) {
			return core.getSpaceService().getSpaces(userId, type);
		}

		@Override
		public Map<String, String> getSpaceOptions(String spaceId) {
			return core.getSpaceService().getSpaceOptions(spaceId);
		}

		@Override
		public void updateSpaceOption(String spaceId, String name, String value) {
			core.getSpaceService().updateSpaceOption(spaceId, name, value);
		}

		@Override
		public void deleteSpace(String spaceId) {
			core.getSpaceService().deleteSpace(spaceId);
		}

		@Override
		public List<Map<String, String>> getMembers(String spaceId) {
			return core.getSpaceService().getMembers(spaceId);
		}

		@Override
		public Space getSpace(String spaceId, boolean includeFileDetails) {
			return core.getSpaceService().getSpace(spaceId, includeFileDetails);
		}

		@Override
		public File getDownloadSpaceFolder(String owner, String subject, String spaceId) {
			return core.getDownloadService().getDownloadSpaceFolder(owner, subject, spaceId);
		}

		@Override
		public void addSpace(String parentSpaceId, String spaceId, String owner, String subject, String description,
				List<Map<String, String>> members, List<Map<String, String>> files, Map<String, String> options,
				byte type, long created, boolean broadcast, boolean validate) throws ProtocolException {
			try {
				core.getSpaceService().addSpace(parentSpaceId, spaceId, owner, subject, description, members, files,
						options, type, created, broadcast, validate);
			} catch (Exception e) {
				// The only space call that wraps core failures; the other space calls let core
				// exceptions pass through unchanged.
				throw failed("addSpace", e);
			}
		}
	};

	private final IFileService files = new IFileService() {
		/** The pending views hand in the space of the rule or transfer they show, or null for all. */
		@Override
		public List<Map<String, String>> getFilesByStatus(String spaceId, byte status, int offset) throws ProtocolException {
			try {
				// The core is asked from position 0 and the requested page is then picked by
				// rows(), so offset selects a page of the result and is not passed to the core.
				return rows(core.getFilesService().getFilesByStatus(spaceId, false, status, 0), offset);
			} catch (Exception e) {
				throw failed("getFilesByStatus", e);
			}
		}

		@Override
		public List<Map<String, String>> getFilesBySpaceId(String spaceId, int offset) {
			// Not wrapped in a try, so a core exception here propagates unchanged.
			return rows(core.getFilesService().getFiles(spaceId, 0L, null, true), offset);
		}

		/**
		 * This device's folders as the file trees browse them: at the top ("") the folders the user
		 * may browse, or the file system's roots where none are set; below, the entries of the
		 * folder at parentUri, when it lies within those folders. Entries that can't be read are
		 * left out.
		 */
		@Override
		public List<Map<String, String>> getFiles(String userId, String parentUri, boolean recursive)
				throws ProtocolException {
			// A null or empty parentUri means the top level.
			boolean top = parentUri == null || parentUri.isEmpty();
			Collection<File> permitted = security.getPermittedFolders(userId);
			// Containment is enforced only when the user has permitted folders. With /data
			// permitted, /etc returns nothing while /data/in is listed; with none permitted, any
			// folder may be listed.
			if (!top && !permitted.isEmpty() && !within(new File(parentUri), permitted)) {
				return new LinkedList<>();
			}
			// At the top, the entries are the permitted folders themselves, in stored order; the
			// file system's roots are added only when that list is empty.
			Collection<File> items = top ? permitted : new ArrayList<>();
			// listFiles returns null for a path that is not a directory or cannot be read, which
			// leaves the list empty.
			File[] listed = top ? (items.isEmpty() ? File.listRoots() : null) : new File(parentUri).listFiles();
			if (listed != null) {
				// File ordering compares paths, so entries come out sorted by name.
				Arrays.sort(listed);
				items.addAll(Arrays.asList(listed));
			}
			List<Map<String, String>> entries = new LinkedList<>();
			for (File item : items) {
				try {
					// Top-level entries get their absolute path as the second argument; entries
					// below get "".
					entries.add(FileUtils.describeFileWithType(userId, top ? item.getAbsolutePath() : "", item));
				} catch (Exception e) {
					// not readable: not offered
				}
			}
			return entries;
		}
	};

	private final ISyncService sync = new ISyncService() {
		@Override
		public List<Rule> getRules(String deviceId, String filter) {
			// The device id is ignored, and a null filter is passed on as "".
			return core.getSyncService().getAllRules(filter == null ? "" : filter);
		}

		@Override
		public Rule getRule(String spaceId) throws ProtocolException {
			try {
				return core.getSyncService().getRule(spaceId);
			} catch (Exception e) {
				throw failed("getRule", e);
			}
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean addNewRule(String owner, String subject, List<Map> devices, String sourceFolder, Map options)
				throws ProtocolException {
			try {
				// The source folder travels in the options map under
				// SPACE_OPTION_SYNC_SOURCEFOLDER, so the caller's map is changed by this call.
				options.put(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, sourceFolder);
				core.getSyncService().addRule(owner, subject, (Collection) devices, options);
				// True is returned whenever the core does not throw; a core failure is thrown as a
				// ProtocolException, never returned as false.
				return true;
			} catch (Exception e) {
				throw failed("addRule", e);
			}
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void updateRule(String spaceId, String owner, String subject, Collection<Map<String, String>> devices,
				Map options) throws ProtocolException {
			try {
				core.getSyncService().updateRule(owner, subject, devices, options);
			} catch (Exception e) {
				throw failed("updateRule", e);
			}
		}

		@Override
		public void deleteRule(String spaceId) throws ProtocolException {
			// A null rule UID is passed to the core.
			deleteRule(spaceId, null);
		}

		@Override
		public void deleteRule(String spaceId, String ruleUID) throws ProtocolException {
			try {
				core.getSyncService().deleteRule(spaceId, ruleUID);
			} catch (Exception e) {
				throw failed("deleteRule", e);
			}
		}

		@Override
		public void executeRule(Rule rule) {
			// Only the rule's space id is passed on.
			core.getSyncService().processRule(rule.getSpaceID(), true);
		}

		@Override
		public void clearSyncSpace(String spaceId) {
			// Goes to the core's space service, not its sync service.
			core.getSpaceService().clearSpace(spaceId);
		}

		@Override
		public int getPollTime() {
			return core.getSyncService().getPollTime();
		}

		@Override
		public boolean setPollTime(int minutes) {
			// Failure is logged and reported as false instead of thrown.
			try {
				core.getSyncService().setPollTime(minutes);
				return true;
			} catch (Exception e) {
				LogService.log("poll time not set: " + e.getMessage(), Level.WARNING);
				return false;
			}
		}

		@Override
		public void setRealTimeSyncStatus(Boolean realTime) {
			// Stored as "true" or "false"; null counts as false.
			core.getPreferencesService().setPref(REALTIME_SYNC, Boolean.toString(Boolean.TRUE.equals(realTime)));
		}
	};

	/** The device's preferences; a key never set there falls back to its setting in the properties file. */
	private final IPreferencesService preferences = new IPreferencesService() {
		@Override
		public String get(String key, String defaultValue) {
			// An empty stored value counts as unset. For example, a stored "" with "5" in the
			// properties file gives "5"; when both are missing, defaultValue is returned.
			String v = core.getPreferencesService().getPref(key, null);
			if (v == null || v.isEmpty()) {
				v = EldanexProperties.getProperty(key);
			}
			return v == null || v.isEmpty() ? defaultValue : v;
		}

		@Override
		public Map<String, String> get(Map<String, String> keysWithDefaults) {
			Map<String, String> values = new HashMap<>();
			// Each key goes through the single-key lookup, so the same fallback order applies to
			// every key.
			for (Map.Entry<String, String> e : keysWithDefaults.entrySet()) {
				values.put(e.getKey(), get(e.getKey(), e.getValue()));
			}
			return values;
		}

		@Override
		public void set(String key, String value) {
			core.getPreferencesService().setPref(key, value);
		}

		@Override
		public void set(Map<String, String> values) {
			for (Map.Entry<String, String> e : values.entrySet()) {
				set(e.getKey(), e.getValue());
			}
		}
	};

	private final IErrorsService errors = new IErrorsService() {
		@Override
		public List<Map<String, String>> get(String spaceId, int offset) throws ProtocolException {
			try {
				// The SPACEID field name is passed only when a space is given; with a null spaceId
				// both arguments are null.
				return rows(core.getErrorsService().get(spaceId == null ? null : ISpace.SPACEID, spaceId), offset);
			} catch (Exception e) {
				throw failed("errors", e);
			}
		}

		/** The counts the core's file counter keeps up to date. */
		@Override
		public Map<String, String> getStats() {
			Map<String, String> stats = new HashMap<>();
			for (IErrors.PROPS p : new IErrors.PROPS[] { IErrors.PROPS.ERRORS_LAST24HOURS, IErrors.PROPS.ERRORS_LAST7DAYS,
					IErrors.PROPS.ERRORS_TOTAL }) {
				// A counter that has never been stored reads as "0".
				stats.put(p.name(), core.getPreferencesService().getPref(p.name(), "0"));
			}
			return stats;
		}

		@Override
		public void delete(String fromDeviceId, String toDeviceId, String spaceId, String fileId, String code) {
			// The core takes its arguments in a different order (space, file, from, to), and code
			// is not passed on.
			core.getErrorsService().delete(spaceId, fileId, fromDeviceId, toDeviceId);
		}
	};

	private final IReportService report = new IReportService() {
		@Override
		public List<Map<String, String>> getXferLogs(String spaceId, String userId, String deviceId, Date from, Date to,
				byte status, int offset) throws ProtocolException {
			try {
				// The core is asked from position 0 and rows() picks the page given by offset.
				return rows(core.getFilesService().getXferLogs(spaceId, userId, deviceId, from, to, status, null, false, 0),
						offset);
			} catch (Exception e) {
				throw failed("getXferLogs", e);
			}
		}

		@Override
		public List<Map<String, String>> getMonthlyDataUsage(LocalDate month) {
			Calendar c = Calendar.getInstance();
			// clear() zeroes the time fields and set() takes a zero-based month, so March becomes
			// index 2, day 1 at midnight.
			c.clear();
			c.set(month.getYear(), month.getMonthValue() - 1, 1);
			return core.getFilesService().getMonthlyDataUsage(c);
		}

		@Override
		public List<TransferBean> getRecentTransfers() {
			// Copied into a new list so the caller does not hold the tracker's own collection.
			return new ArrayList<>(TransfersService.getInstance().getReverse());
		}

		/** The pending counts the core's file counter keeps up to date. */
		@Override
		public Map<String, String> getTransferCounts() {
			Map<String, String> counts = new HashMap<>();
			// A count that has never been stored reads as "0".
			counts.put(IFile.COUNTPENDINGRECEIVE, core.getPreferencesService().getPref(IFile.COUNTPENDINGRECEIVE, "0"));
			counts.put(IFile.COUNTPENDINGSEND, core.getPreferencesService().getPref(IFile.COUNTPENDINGSEND, "0"));
			return counts;
		}

		@Override
		public String getDefaultReportFolder() {
			return core.getReportService().getDefaultReportFolder().getAbsolutePath();
		}

		@Override
		public void clearTransferReport() {
			TransfersService.getInstance().clear();
		}
	};

	/** The core's records are kept per space and device: the view's device picks them, across spaces. */
	private final ICompressionService compression = new ICompressionService() {
		@Override
		public List<Map<String, String>> getByMonth(int month, int year, String userId, String deviceId, int offset) {
			// userId is not forwarded; null goes to the core in its place.
			return rows(core.getCompressionSavingsService().getByMonth(month, year, null, deviceId), offset);
		}

		@Override
		public double getAmountSaved(int month, int year, String userId, String deviceId) {
			return core.getCompressionSavingsService().getAmountSaved(month, year, null, deviceId);
		}

		@Override
		public long getDataSaved(int month, int year, String userId, String deviceId) {
			return core.getCompressionSavingsService().getDataSaved(month, year, null, deviceId);
		}

		@Override
		public double getCompressionPercentage(int month, int year, String userId, String deviceId) {
			return core.getCompressionSavingsService().getCompressionPercentage(month, year, null, deviceId);
		}

		@Override
		public double getTotalSize(int month, int year, String userId, String deviceId) {
			return core.getCompressionSavingsService().getTotalSize(month, year, null, deviceId);
		}

		@Override
		public double getTotalAmountSpent(int month, int year, String userId, String deviceId) {
			return core.getCompressionSavingsService().getTotalAmountSpend(month, year, null, deviceId);
		}

		@Override
		public double getTotalCompressedSize(int month, int year, String userId, String deviceId) {
			return core.getCompressionSavingsService().getTotalCompressedSize(month, year, null, deviceId);
		}

		@Override
		public double getCostPerMB() {
			return core.getCompressionSavingsService().getCostPerMB();
		}

		@Override
		public void setCostPerMB(double costPerMB) {
			core.getCompressionSavingsService().setCostPerMB(costPerMB);
		}
	};

	private final IContactService contacts = new IContactService() {
		@Override
		public List<Map<String, String>> getContacts() {
			return core.getContactsService().getDevices(true);
		}
	};

	private final IDiagnosticService diagnostic = new IDiagnosticService() {
		/** Whether the vendor's sign-in host accepts this server's credentials. */
		@Override
		public boolean isServerAvailable() {
			try {
				// Any exception from the sign-in, not only a refusal, reports the server as
				// unavailable.
				core.getUserService().authenticateUser();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public boolean isLicensingValid() {
			// A null or empty licence list counts as invalid.
			List<?> licences = core.getLicenseService().getLicenses();
			return licences != null && !licences.isEmpty();
		}

		@Override
		public boolean hasWritePermissions(boolean includeSystemFolder) {
			// The data folder is always checked; the system folder only when asked. Both must pass
			// for true.
			return canWrite(DownloadService.getDataDir())
					&& (!includeSystemFolder || canWrite(DownloadService.getSystemDirectory()));
		}

		/** The checks the core makes before it sends: transfers allowed and a file sharing licence. */
		@Override
		public boolean checkSendFile() {
			// The checks short-circuit in order, so later checks are skipped once one fails.
			return core.allowTransfers() && core.getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.FileSharing.name())
					&& core.getLicenseService().checkCanSend(1);
		}

		/** The checks the core makes before it receives: transfers allowed and data left. */
		@Override
		public boolean checkReceiveFile() {
			// Remaining data must be above zero; exactly zero fails.
			return core.allowTransfers() && core.getLicenseService().getLicenseRemainingData() > 0;
		}

		@Override
		public boolean checkIsPortOpen() {
			// Only the PEER_HTTP_EXT peer type counts as an open port.
			return core.getNetworkService().getSelfPeerType() == INetwork.PEER_HTTP_EXT;
		}
	};

	private static boolean within(File f, Collection<File> folders) {
		try {
			for (File d : folders) {
				// Canonical paths resolve ".." and links first. Path.startsWith compares whole
				// name elements, so /data2 is not inside /data.
				if (f.getCanonicalFile().toPath().startsWith(d.getCanonicalFile().toPath())) {
					return true;
				}
			}
		} catch (Exception e) {
			// not resolvable: not permitted
		}
		// An empty folder list, or a path that cannot be resolved, gives false.
		return false;
	}

	private static boolean canWrite(File dir) {
		try {
			if (dir == null || !dir.isDirectory()) {
				return false;
			}
			// Writability is proven by creating a real temporary file; the result is whether it
			// could also be deleted.
			File probe = File.createTempFile("write", ".tmp", dir);
			return probe.delete();
		} catch (Exception e) {
			return false;
		}
	}

	/** Script jobs (a script run after a rule's sync) have no store in the core: there are none to list. */
	private final IScriptJobService scriptJobs = new IScriptJobService() {
		@Override
		public List<Map<String, String>> getScriptJobTable(int offset) {
			// Always empty, whatever the offset.
			return new LinkedList<>();
		}

		@Override
		public List<Map<String, String>> getScriptJobResultsForRule(String spaceId, int offset) {
			// Always empty, whatever the space or offset.
			return new LinkedList<>();
		}
	};

	/**
	 * The folders each user may browse on this device, kept in the preferences table of the
	 * persistence layer (a list can be longer than the core's preferences service keeps).
	 */
	private final ISecurityService security = new ISecurityService() {
		@Override
		public Collection<File> getPermittedFolders(String userId) {
			Collection<File> folders = new ArrayList<>();
			// Stored as newline-separated paths, so "/a\n/b\n" yields /a and /b. Empty lines are
			// skipped, and a missing entry gives an empty collection, which getFiles treats as no
			// restriction.
			String v = core.getPersistenceService().getPreferencesService().getPref(PERMITTEDFOLDERS + userId, "");
			if (v != null) {
				for (String path : v.split("\n")) {
					if (!path.isEmpty()) {
						folders.add(new File(path));
					}
				}
			}
			return folders;
		}

		@Override
		public void setPermittedFolders(String userId, Collection<File> folders) {
			StringBuilder b = new StringBuilder();
			for (File f : folders) {
				// Each path ends with a newline, matching the split in getPermittedFolders; an
				// empty collection stores "", which clears the restriction.
				b.append(f.getAbsolutePath()).append('\n');
			}
			core.getPersistenceService().getPreferencesService().setPref(PERMITTEDFOLDERS + userId, b.toString());
		}
	};

	private final ITransferService transfers = new ITransferService() {
		/** Sends what is pending: the core's sync pass over the rules and spaces. */
		@Override
		public void executeTransfers(boolean now) {
			// The now flag does not change the call.
			core.getSyncService().sync();
		}
	};

	private final IUpdateService update = new IUpdateService() {
		@Override
		public String getVersion() {
			// The build number of this device is reported as its version.
			return core.getUserService().getSelfBuildNumber();
		}

		@Override
		public void update() throws ProtocolException {
			try {
				// The updater is fetched for this core on each call; any failure is thrown as a
				// ProtocolException.
				AutoUpdaterService.getInstance(core).update();
			} catch (Exception e) {
				throw failed("update", e);
			}
		}
	};

	private final IPersistenceService persistence = new IPersistenceService() {
		@Override
		public long getSize() {
			return core.getPersistenceService().getSize();
		}

		@Override
		public int getRecordsCount(String table) {
			return core.getPersistenceService().getRecordsCount(table);
		}
	};
}
