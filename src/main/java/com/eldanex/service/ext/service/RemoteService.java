package com.eldanex.service.ext.service;

import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.base.util.Space;
import com.eldanex.core.service.EndPoint;
import com.eldanex.service.ext.systeminfo.ISystemInfoService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The web console's service of another device of the account: each call runs on that device's
 * own LocalService. One POST to the device's listener at PATH names the sub-service (its getter
 * here), the method and its arguments, serialized; the server's login goes along in the h3 header,
 * as the peer protocol carries its headers, and RemoteServiceServlet on the device checks it. The
 * device is reached at the address the core has for it, as XferClient reaches it. A failed call
 * throws ProtocolException, which the views show as a connection error. deleteRule and
 * clearSyncSpace stay the core's own requests to a rule's member.
 */
public class RemoteService implements IService {

	/** The path of the device's listener that answers the console's calls. */
	public static final String PATH = "/b6/svc";

	private final com.eldanex.core.service.IService core;
	private final String userId;
	private final String deviceId;

	/**
	 * Kept as given; each call builds a fresh EndPoint from them, so a device's new address is
	 * used without a new RemoteService.
	 */
	public RemoteService(com.eldanex.core.service.IService core, String userId, String deviceId) {
		this.core = core;
		this.userId = userId;
		this.deviceId = deviceId;
	}

	/** Serialization that sends a map or collection that is not Serializable as a copy. */
	static final class Out extends ObjectOutputStream {
		Out(OutputStream out) throws IOException {
			super(out);
			// Without this, replaceObject is never called and a non-Serializable map or collection
			// fails with NotSerializableException.
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(Object obj) {
			// Every object written goes through here, nested ones too, so the copies' own entries
			// are checked again. Anything else that is not Serializable passes on and fails in
			// writeObject.
			if (obj instanceof Serializable) {
				return obj;
			}
			if (obj instanceof Map) {
				return new HashMap<>((Map<?, ?>) obj);
			}
			// Any such Collection arrives as an ArrayList, so the device sees a List even where a
			// Set was passed.
			return obj instanceof Collection ? new ArrayList<>((Collection<?>) obj) : obj;
		}
	}

	/** Runs getter().method(args) on the device and returns its result. */
	private Object call(String getter, Method method, Object[] args) throws ProtocolException {
		try {
			EndPoint device = new EndPoint(core, userId, deviceId);
			Map<String, String> login = new HashMap<>();
			// The login names this server; the device's servlet compares it with the server login
			// kept in its preferences, or answers 403.
			login.put(IUser.USERID, core.getUserService().getSelfID());
			login.put(IUser.PASSWORD, core.getUserService().getSelfPassword());
			login.put(IUser.DEVICEID, core.getNetworkService().getSelfDeviceID());
			// Nothing is put between protocol and IP, so getClientProtocol() carries the scheme
			// with its separator.
			HttpURLConnection c = NetworkService.createHttpConnection(device.getClientProtocol() + device.getClientIP() + ":"
					+ device.getClientPort() + PATH, "POST", login);
			// The write order must match the servlet's reads: getter, method name, parameter
			// types, arguments. Closing here completes the body before the response is read.
			try (ObjectOutputStream out = new Out(c.getOutputStream())) {
				out.writeObject(getter);
				out.writeObject(method.getName());
				// The parameter types pick the overload on the device; args is null for a method
				// without parameters.
				out.writeObject(method.getParameterTypes());
				out.writeObject(args);
			}
			// This includes the servlet's 403 for a refused login and 503 when its core is not up.
			if (c.getResponseCode() != 200) {
				throw new Exception("device " + userId + " answered " + c.getResponseCode() + " " + c.getResponseMessage());
			}
			try (ObjectInputStream in = new ObjectInputStream(c.getInputStream())) {
				// The servlet writes this flag first; false means the next object is the failure's
				// message.
				if (in.readBoolean()) {
					return in.readObject();
				}
				throw new Exception((String) in.readObject());
			}
		} catch (Exception e) {
			// Every failure, from connecting to reading, leaves as ProtocolException; a null
			// message falls back to toString().
			throw new ProtocolException(userId, deviceId, method.getName(),
					e.getMessage() == null ? e.toString() : e.getMessage(), e);
		}
	}

	/** The sub-service of the device that getter of IService returns there. */
	private <T> T remote(Class<T> type, String getter) {
		// Creating the proxy opens no connection; only a method call does.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// toString, equals and hashCode run here on this object and are never sent.
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			try {
				return call(getter, method, args);
			} catch (ProtocolException e) {
				if (Arrays.asList(method.getExceptionTypes()).contains(ProtocolException.class)) {
					throw e;
				}
				// a check that cannot run counts as failed
				if (type == IDiagnosticService.class) {
					return false;
				}
				// A checked exception the method does not declare would reach the caller as
				// UndeclaredThrowableException, so it is wrapped unchecked.
				throw new RemoteServiceException(e);
			}
		}));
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
			// Any failure of the lookup counts as offline.
			return core.getContactsService().isOnline(userId, deviceId);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public ISyncService getSyncService() {
		return sync;
	}

	/**
	 * One proxy kept for this object's life; sync forwards to it.
	 */
	private final ISyncService onDevice = remote(ISyncService.class, "getSyncService");

	/**
	 * Forwards to the device, except deleteRule and clearSyncSpace, which the core carries out.
	 */
	private final ISyncService sync = new ISyncService() {
		@Override
		public List<Rule> getRules(String device, String filter) throws ProtocolException {
			return onDevice.getRules(device, filter);
		}

		@Override
		public Rule getRule(String spaceId) throws ProtocolException {
			return onDevice.getRule(spaceId);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public boolean addNewRule(String owner, String subject, List<Map> devices, String sourceFolder, Map options)
				throws ProtocolException {
			return onDevice.addNewRule(owner, subject, devices, sourceFolder, options);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void updateRule(String spaceId, String owner, String subject, Collection<Map<String, String>> devices,
				Map options) throws ProtocolException {
			onDevice.updateRule(spaceId, owner, subject, devices, options);
		}

		@Override
		public void deleteRule(String spaceId) throws ProtocolException {
			deleteRule(spaceId, null);
		}

		/** Takes the device out of this server's rule; the core pushes the new membership to the devices. */
		@Override
		public void deleteRule(String spaceId, String ruleUID) throws ProtocolException {
			try {
				// Without a ruleUID, the rule is found by the space's "UID" option.
				String uid = ruleUID != null ? ruleUID : core.getSpaceService().getSpaceOption(spaceId, "UID");
				core.getSyncService().removeMember(core.getSyncService().getRuleByUID(uid),
						core.getSpaceService().getSpaceById(spaceId), userId, deviceId);
			} catch (Exception e) {
				throw new ProtocolException(userId, deviceId, "deleteRule", e.getMessage(), e);
			}
		}

		@Override
		public void executeRule(Rule rule) throws ProtocolException {
			onDevice.executeRule(rule);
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
			return onDevice.getPollTime();
		}

		@Override
		public boolean setPollTime(int minutes) {
			return onDevice.setPollTime(minutes);
		}

		@Override
		public void setRealTimeSyncStatus(Boolean realTime) throws ProtocolException {
			onDevice.setRealTimeSyncStatus(realTime);
		}
	};

	@Override
	public ISpaceService getSpaceService() {
		return remote(ISpaceService.class, "getSpaceService");
	}

	@Override
	public IFileService getFileService() {
		return remote(IFileService.class, "getFileService");
	}

	@Override
	public IPreferencesService getPreferencesService() {
		return remote(IPreferencesService.class, "getPreferencesService");
	}

	@Override
	public IErrorsService getErrorsService() {
		return remote(IErrorsService.class, "getErrorsService");
	}

	@Override
	public IReportService getReportService() {
		return remote(IReportService.class, "getReportService");
	}

	@Override
	public ICompressionService getCompressionService() {
		return remote(ICompressionService.class, "getCompressionService");
	}

	@Override
	public IContactService getContactService() {
		return remote(IContactService.class, "getContactService");
	}

	@Override
	public IDiagnosticService getDiagnosticService() {
		return remote(IDiagnosticService.class, "getDiagnosticService");
	}

	@Override
	public IScriptJobService getScriptJobService() {
		return remote(IScriptJobService.class, "getScriptJobService");
	}

	@Override
	public ISecurityService getSecurityService() {
		return remote(ISecurityService.class, "getSecurityService");
	}

	@Override
	public ISystemInfoService getSystemInfoService() {
		return remote(ISystemInfoService.class, "getSystemInfoService");
	}

	@Override
	public ITransferService getTransferService() {
		return remote(ITransferService.class, "getTransferService");
	}

	@Override
	public IUpdateService getUpdateService() {
		return remote(IUpdateService.class, "getUpdateService");
	}

	@Override
	public IPersistenceService getPersistenceService() {
		return remote(IPersistenceService.class, "getPersistenceService");
	}
}
