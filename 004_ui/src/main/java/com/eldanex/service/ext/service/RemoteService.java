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
 * The web console's service of another device, through the requests the core makes to a device.
 * The core has requests for what a sync rule's owner tells a member device: clear its copy of a
 * space (ClearSpaceProtocol, via clearSpaceForMember) and leave a rule (removeMember, which pushes
 * the new membership). It has no request that reads another device's spaces, files, settings or
 * reports: those calls throw ProtocolException, which the views show as a connection error.
 */
public class RemoteService implements IService {

	private final com.eldanex.core.service.IService core;
	private final String userId;
	private final String deviceId;

	public RemoteService(com.eldanex.core.service.IService core, String userId, String deviceId) {
		this.core = core;
		this.userId = userId;
		this.deviceId = deviceId;
	}

	private ProtocolException unsupported(String topic) {
		return new ProtocolException(userId, deviceId, topic, "The server has no request for " + topic + " on device "
				+ userId, null);
	}

	@Override
	public com.eldanex.core.service.IService getCoreService() {
		return core;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	/** Whether the core sees the device online. */
	@Override
	public boolean isRemoteConnected() {
		try {
			return core.getContactsService().isOnline(userId, deviceId);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public ISyncService getSyncService() {
		return sync;
	}

	private final ISyncService sync = new ISyncService() {
		@Override
		public List<Rule> getRules(String device, String filter) throws ProtocolException {
			throw unsupported("getRules");
		}

		@Override
		public Rule getRule(String spaceId) throws ProtocolException {
			throw unsupported("getRule");
		}

		@Override
		@SuppressWarnings("rawtypes")
		public boolean addNewRule(String owner, String subject, List<Map> devices, String sourceFolder, Map options)
				throws ProtocolException {
			throw unsupported("addNewRule");
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void updateRule(String spaceId, String owner, String subject, Collection<Map<String, String>> devices,
				Map options) throws ProtocolException {
			throw unsupported("updateRule");
		}

		@Override
		public void deleteRule(String spaceId) throws ProtocolException {
			deleteRule(spaceId, null);
		}

		/** Takes the device out of this server's rule; the core pushes the new membership to the devices. */
		@Override
		public void deleteRule(String spaceId, String ruleUID) throws ProtocolException {
			try {
				String uid = ruleUID != null ? ruleUID : core.getSpaceService().getSpaceOption(spaceId, "UID");
				core.getSyncService().removeMember(core.getSyncService().getRuleByUID(uid),
						core.getSpaceService().getSpaceById(spaceId), userId, deviceId);
			} catch (Exception e) {
				throw new ProtocolException(userId, deviceId, "deleteRule", e.getMessage(), e);
			}
		}

		@Override
		public void executeRule(Rule rule) throws ProtocolException {
			throw unsupported("executeRule");
		}

		/** The core tells the device to clear its copy of the space (ClearSpaceProtocol). */
		@Override
		public void clearSyncSpace(String spaceId) throws ProtocolException {
			try {
				core.getSpaceService().clearSpaceForMember(spaceId, userId, deviceId);
			} catch (Exception e) {
				throw new ProtocolException(userId, deviceId, "clearSyncSpace", e.getMessage(), e);
			}
		}

		@Override
		public int getPollTime() {
			throw new RemoteServiceException(unsupported("getPollTime"));
		}

		@Override
		public boolean setPollTime(int minutes) {
			throw new RemoteServiceException(unsupported("setPollTime"));
		}

		@Override
		public void setRealTimeSyncStatus(Boolean realTime) throws ProtocolException {
			throw unsupported("setRealTimeSyncStatus");
		}
	};

	@Override
	public ISpaceService getSpaceService() {
		return new ISpaceService() {
			@Override
			public List<Map<String, String>> getSpaceByType(String user, byte type) throws ProtocolException {
				throw unsupported("getSpaceByType");
			}

			@Override
			public Map<String, String> getSpaceOptions(String spaceId) throws ProtocolException {
				throw unsupported("getSpaceOptions");
			}

			@Override
			public void updateSpaceOption(String spaceId, String name, String value) throws ProtocolException {
				throw unsupported("updateSpaceOption");
			}

			@Override
			public void deleteSpace(String spaceId) throws ProtocolException {
				throw unsupported("deleteSpace");
			}

			@Override
			public List<Map<String, String>> getMembers(String spaceId) {
				throw new RemoteServiceException(unsupported("getMembers"));
			}

			@Override
			public Space getSpace(String spaceId, boolean includeFileDetails) throws ProtocolException {
				throw unsupported("getSpace");
			}

			@Override
			public File getDownloadSpaceFolder(String owner, String subject, String spaceId) throws ProtocolException {
				throw unsupported("getDownloadSpaceFolder");
			}

			@Override
			public void addSpace(String parentSpaceId, String spaceId, String owner, String subject, String description,
					List<Map<String, String>> members, List<Map<String, String>> files, Map<String, String> options,
					byte type, long created, boolean broadcast, boolean validate) throws ProtocolException {
				throw unsupported("addSpace");
			}
		};
	}

	@Override
	public IFileService getFileService() {
		return new IFileService() {
			@Override
			public List<Map<String, String>> getFilesByStatus(String device, byte status, int offset) throws ProtocolException {
				throw unsupported("getFilesByStatus");
			}

			@Override
			public List<Map<String, String>> getFilesBySpaceId(String spaceId, int offset) throws ProtocolException {
				throw unsupported("getFilesBySpaceId");
			}

			@Override
			public List<Map<String, String>> getFiles(String spaceId, String parentUri, boolean recursive)
					throws ProtocolException {
				throw unsupported("getFiles");
			}
		};
	}

	@Override
	public IPreferencesService getPreferencesService() {
		return new IPreferencesService() {
			@Override
			public String get(String key, String defaultValue) throws ProtocolException {
				throw unsupported("preferences");
			}

			@Override
			public Map<String, String> get(Map<String, String> keysWithDefaults) throws ProtocolException {
				throw unsupported("preferences");
			}

			@Override
			public void set(String key, String value) throws ProtocolException {
				throw unsupported("preferences");
			}

			@Override
			public void set(Map<String, String> values) throws ProtocolException {
				throw unsupported("preferences");
			}
		};
	}

	@Override
	public IErrorsService getErrorsService() {
		return new IErrorsService() {
			@Override
			public List<Map<String, String>> get(String spaceId, int offset) throws ProtocolException {
				throw unsupported("errors");
			}

			@Override
			public Map<String, String> getStats() throws ProtocolException {
				throw unsupported("errors");
			}

			@Override
			public void delete(String fromDeviceId, String toDeviceId, String spaceId, String fileId, String code)
					throws ProtocolException {
				throw unsupported("errors");
			}
		};
	}

	@Override
	public IReportService getReportService() {
		return new IReportService() {
			@Override
			public List<Map<String, String>> getXferLogs(String spaceId, String user, String device, Date from, Date to,
					byte status, int offset) throws ProtocolException {
				throw unsupported("reports");
			}

			@Override
			public List<Map<String, String>> getMonthlyDataUsage(LocalDate month) throws ProtocolException {
				throw unsupported("reports");
			}

			@Override
			public List<TransferBean> getRecentTransfers() throws ProtocolException {
				throw unsupported("reports");
			}

			@Override
			public Map<String, String> getTransferCounts() throws ProtocolException {
				throw unsupported("reports");
			}

			@Override
			public String getDefaultReportFolder() throws ProtocolException {
				throw unsupported("reports");
			}

			@Override
			public void clearTransferReport() {
				throw new RemoteServiceException(unsupported("reports"));
			}
		};
	}

	@Override
	public ICompressionService getCompressionService() {
		return new ICompressionService() {
			@Override
			public List<Map<String, String>> getByMonth(int month, int year, String user, String device, int offset)
					throws ProtocolException {
				throw unsupported("compression");
			}

			@Override
			public double getAmountSaved(int month, int year, String user, String device) throws ProtocolException {
				throw unsupported("compression");
			}

			@Override
			public long getDataSaved(int month, int year, String user, String device) throws ProtocolException {
				throw unsupported("compression");
			}

			@Override
			public double getCompressionPercentage(int month, int year, String user, String device) throws ProtocolException {
				throw unsupported("compression");
			}

			@Override
			public double getTotalSize(int month, int year, String user, String device) throws ProtocolException {
				throw unsupported("compression");
			}

			@Override
			public double getTotalAmountSpent(int month, int year, String user, String device) throws ProtocolException {
				throw unsupported("compression");
			}

			@Override
			public double getTotalCompressedSize(int month, int year, String user, String device) throws ProtocolException {
				throw unsupported("compression");
			}

			@Override
			public double getCostPerMB() {
				throw new RemoteServiceException(unsupported("compression"));
			}

			@Override
			public void setCostPerMB(double costPerMB) throws ProtocolException {
				throw unsupported("compression");
			}
		};
	}

	@Override
	public IContactService getContactService() {
		return () -> {
			throw unsupported("contacts");
		};
	}

	/** Checks of another device cannot run from here: each counts as failed. */
	@Override
	public IDiagnosticService getDiagnosticService() {
		return new IDiagnosticService() {
			@Override
			public boolean isServerAvailable() {
				return false;
			}

			@Override
			public boolean isLicensingValid() {
				return false;
			}

			@Override
			public boolean hasWritePermissions(boolean includeSystemFolder) {
				return false;
			}

			@Override
			public boolean checkSendFile() {
				return false;
			}

			@Override
			public boolean checkReceiveFile() {
				return false;
			}

			@Override
			public boolean checkIsPortOpen() {
				return false;
			}
		};
	}

	@Override
	public IScriptJobService getScriptJobService() {
		return new IScriptJobService() {
			@Override
			public List<Map<String, String>> getScriptJobTable(int offset) throws ProtocolException {
				throw unsupported("scriptJobs");
			}

			@Override
			public List<Map<String, String>> getScriptJobResultsForRule(String spaceId, int offset) throws ProtocolException {
				throw unsupported("scriptJobs");
			}
		};
	}

	@Override
	public ISecurityService getSecurityService() {
		return new ISecurityService() {
			@Override
			public Collection<File> getPermittedFolders(String user) throws ProtocolException {
				throw unsupported("permittedFolders");
			}

			@Override
			public void setPermittedFolders(String user, Collection<File> folders) throws ProtocolException {
				throw unsupported("permittedFolders");
			}
		};
	}

	@Override
	public ISystemInfoService getSystemInfoService() {
		return new ISystemInfoService() {
			@Override
			public Map<String, String> getCpuStats() throws ProtocolException {
				throw unsupported("systemInfo");
			}

			@Override
			public List<Map<String, String>> getDrives() throws ProtocolException {
				throw unsupported("systemInfo");
			}

			@Override
			public Map<String, String> getLog(String device, int lines) throws ProtocolException {
				throw unsupported("log");
			}
		};
	}

	@Override
	public ITransferService getTransferService() {
		return now -> {
			throw new RemoteServiceException(unsupported("executeTransfers"));
		};
	}

	@Override
	public IUpdateService getUpdateService() {
		return new IUpdateService() {
			@Override
			public String getVersion() throws ProtocolException {
				throw unsupported("version");
			}

			@Override
			public void update() throws ProtocolException {
				throw unsupported("update");
			}
		};
	}

	@Override
	public IPersistenceService getPersistenceService() {
		return new IPersistenceService() {
			@Override
			public long getSize() throws ProtocolException {
				throw unsupported("persistence");
			}

			@Override
			public int getRecordsCount(String table) throws ProtocolException {
				throw unsupported("persistence");
			}
		};
	}
}
