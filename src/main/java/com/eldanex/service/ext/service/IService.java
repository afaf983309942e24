package com.eldanex.service.ext.service;

import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.base.util.Space;
import com.eldanex.base.util.TransferBean;
import com.eldanex.service.ext.systeminfo.ISystemInfoService;

import java.io.File;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The web console's view of one device: the services of that device as the UI calls them. The
 * local device's is an adapter over the core (LocalService); another device's runs each call on
 * that device's own LocalService (RemoteService). A failed exchange with a device throws
 * ProtocolException, which the views turn into a connection error; the few calls the views make
 * outside a try throw an unchecked RemoteServiceException instead.
 */
public interface IService {

	/**
	 * LocalService returns the core it wraps.
	 */
	com.eldanex.core.service.IService getCoreService();

	/** The user id of the device this service stands for. */
	String getUserId();

	/**
	 * LocalService always answers true.
	 */
	boolean isRemoteConnected();

	ISpaceService getSpaceService();

	IFileService getFileService();

	ISyncService getSyncService();

	IPreferencesService getPreferencesService();

	IErrorsService getErrorsService();

	IReportService getReportService();

	ICompressionService getCompressionService();

	IContactService getContactService();

	IDiagnosticService getDiagnosticService();

	IScriptJobService getScriptJobService();

	ISecurityService getSecurityService();

	/**
	 * LocalService builds a new instance on each call.
	 */
	ISystemInfoService getSystemInfoService();

	ITransferService getTransferService();

	IUpdateService getUpdateService();

	IPersistenceService getPersistenceService();

	interface ISpaceService {
		/** Spaces of one type owned by the user, newest first. */
		List<Map<String, String>> getSpaceByType(String userId, byte type) throws ProtocolException;

		Map<String, String> getSpaceOptions(String spaceId) throws ProtocolException;

		void updateSpaceOption(String spaceId, String name, String value) throws ProtocolException;

		void deleteSpace(String spaceId) throws ProtocolException;

		/**
		 * Declares no ProtocolException; a failure can only surface as an unchecked exception.
		 */
		List<Map<String, String>> getMembers(String spaceId);

		Space getSpace(String spaceId, boolean includeFileDetails) throws ProtocolException;

		/** The folder the files of a space are downloaded to. */
		File getDownloadSpaceFolder(String owner, String subject, String spaceId) throws ProtocolException;

		/**
		 * Failures of the core come back wrapped as ProtocolException.
		 */
		void addSpace(String parentSpaceId, String spaceId, String owner, String subject, String description,
				List<Map<String, String>> members, List<Map<String, String>> files, Map<String, String> options,
				byte type, long created, boolean broadcast, boolean validate) throws ProtocolException;
	}

	interface IFileService {
		/**
		 * offset picks a page of the paged result; in LocalService an empty or missing page gives
		 * an empty list.
		 */
		List<Map<String, String>> getFilesByStatus(String deviceId, byte status, int offset) throws ProtocolException;

		List<Map<String, String>> getFilesBySpaceId(String spaceId, int offset) throws ProtocolException;

		List<Map<String, String>> getFiles(String spaceId, String parentUri, boolean recursive) throws ProtocolException;
	}

	interface ISyncService {
		/**
		 * LocalService reads a null filter as empty.
		 */
		List<Rule> getRules(String deviceId, String filter) throws ProtocolException;

		Rule getRule(String spaceId) throws ProtocolException;

		/**
		 * LocalService stores sourceFolder into options under
		 * ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, so options must be mutable; otherwise the call
		 * fails with ProtocolException.
		 */
		@SuppressWarnings("rawtypes")
		boolean addNewRule(String owner, String subject, List<Map> devices, String sourceFolder, Map options)
				throws ProtocolException;

		@SuppressWarnings("rawtypes")
		void updateRule(String spaceId, String owner, String subject, Collection<Map<String, String>> devices,
				Map options) throws ProtocolException;

		void deleteRule(String spaceId) throws ProtocolException;

		/**
		 * The one-argument form passes a null ruleUID.
		 */
		void deleteRule(String spaceId, String ruleUID) throws ProtocolException;

		void executeRule(Rule rule) throws ProtocolException;

		/** Clears this device's copy of a sync space (files, logs); the rule stays. */
		void clearSyncSpace(String spaceId) throws ProtocolException;

		int getPollTime();

		/**
		 * Returns false when the core refuses the value, rather than throwing.
		 */
		boolean setPollTime(int minutes);

		/**
		 * null counts as false.
		 */
		void setRealTimeSyncStatus(Boolean realTime) throws ProtocolException;
	}

	interface IPreferencesService {
		/**
		 * An unset or empty preference falls back to the properties file, then to defaultValue.
		 */
		String get(String key, String defaultValue) throws ProtocolException;

		/** The values of the given keys; the map's values are the defaults. */
		Map<String, String> get(Map<String, String> keysWithDefaults) throws ProtocolException;

		void set(String key, String value) throws ProtocolException;

		/**
		 * In LocalService each key is set on its own; a failure part way leaves earlier keys
		 * written.
		 */
		void set(Map<String, String> values) throws ProtocolException;
	}

	interface IErrorsService {
		List<Map<String, String>> get(String spaceId, int offset) throws ProtocolException;

		/** Counts under IErrors.PROPS names. */
		Map<String, String> getStats() throws ProtocolException;

		void delete(String fromDeviceId, String toDeviceId, String spaceId, String fileId, String code)
				throws ProtocolException;
	}

	interface IReportService {
		List<Map<String, String>> getXferLogs(String spaceId, String userId, String deviceId, Date from, Date to,
				byte status, int offset) throws ProtocolException;

		/**
		 * Only the year and month of the date are used.
		 */
		List<Map<String, String>> getMonthlyDataUsage(LocalDate month) throws ProtocolException;

		List<TransferBean> getRecentTransfers() throws ProtocolException;

		/** Pending counts under IFile.COUNTPENDINGRECEIVE and IFile.COUNTPENDINGSEND. */
		Map<String, String> getTransferCounts() throws ProtocolException;

		String getDefaultReportFolder() throws ProtocolException;

		void clearTransferReport();
	}

	interface ICompressionService {
		List<Map<String, String>> getByMonth(int month, int year, String userId, String deviceId, int offset)
				throws ProtocolException;

		double getAmountSaved(int month, int year, String userId, String deviceId) throws ProtocolException;

		long getDataSaved(int month, int year, String userId, String deviceId) throws ProtocolException;

		double getCompressionPercentage(int month, int year, String userId, String deviceId) throws ProtocolException;

		double getTotalSize(int month, int year, String userId, String deviceId) throws ProtocolException;

		double getTotalAmountSpent(int month, int year, String userId, String deviceId) throws ProtocolException;

		double getTotalCompressedSize(int month, int year, String userId, String deviceId) throws ProtocolException;

		double getCostPerMB();

		void setCostPerMB(double costPerMB) throws ProtocolException;
	}

	interface IContactService {
		List<Map<String, String>> getContacts() throws ProtocolException;
	}

	/** Self-checks of a device; a check that cannot run counts as failed. */
	interface IDiagnosticService {
		boolean isServerAvailable();

		boolean isLicensingValid();

		/**
		 * The data directory is always checked; the system directory only when includeSystemFolder
		 * is true.
		 */
		boolean hasWritePermissions(boolean includeSystemFolder);

		boolean checkSendFile();

		boolean checkReceiveFile();

		boolean checkIsPortOpen();
	}

	interface IScriptJobService {
		List<Map<String, String>> getScriptJobTable(int offset) throws ProtocolException;

		List<Map<String, String>> getScriptJobResultsForRule(String spaceId, int offset) throws ProtocolException;
	}

	interface ISecurityService {
		/** The folders a user may browse on this device. */
		Collection<File> getPermittedFolders(String userId) throws ProtocolException;

		/**
		 * Replaces the user's whole list; an empty collection leaves no restriction, so the top
		 * level shows the file system's roots.
		 */
		void setPermittedFolders(String userId, Collection<File> folders) throws ProtocolException;
	}

	interface ITransferService {
		void executeTransfers(boolean now);
	}

	interface IUpdateService {
		String getVersion() throws ProtocolException;

		void update() throws ProtocolException;
	}

	interface IPersistenceService {
		long getSize() throws ProtocolException;

		int getRecordsCount(String table) throws ProtocolException;
	}
}
