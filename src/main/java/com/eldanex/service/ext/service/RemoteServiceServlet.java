package com.eldanex.service.ext.service;

import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.service.ext.systeminfo.ISystemInfoService;
import com.eldanex.web.shared.service.EldanexServerService;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's side of RemoteService: runs one call of the console of the server this device
 * joined on this device's own LocalService and answers with its result or its failure. The
 * server's login in the h3 header must be the one its access file left in the preferences
 * (SERVER_USERID, SERVER_PASSWORD, SERVER_DEVICEID); any other request is refused before its body
 * is read.
 */
public class RemoteServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		com.eldanex.core.service.IService core = EldanexServerService.getInstance().getCoreService();
		// Before the core has started, every call is answered 503.
		if (core == null) {
			response.sendError(503, "Eldanex core is not ready");
			return;
		}
		Map<String, String> login = new HashMap<>();
		// A missing or unreadable header leaves login empty, so the check below refuses it with
		// 403.
		try {
			login = NetworkService.decryptHeader(request.getHeader("h3"));
		} catch (Exception e) {
		}
		String user = login.get(IUser.USERID), device = login.get(IUser.DEVICEID);
		// All of these must hold: a non-empty user, a password that authenticates as client, and
		// the server's device ID, compared ignoring case.
		if (user == null || user.isEmpty() || device == null
				|| !core.getPrivateCloudService().authenticateAsClient(user, login.get(IUser.PASSWORD))
				|| !device.equalsIgnoreCase(core.getPrivateCloudService().getServerDeviceID())) {
			response.sendError(403, "not the server of this device");
			return;
		}
		boolean ok = false;
		Object result;
		try (ObjectInputStream in = new ObjectInputStream(request.getInputStream())) {
			// The getter must be a public IService method without parameters.
			Method getter = IService.class.getMethod((String) in.readObject());
			Class<?> type = getter.getReturnType();
			// the console's sub-services only, not the core behind them
			if (type.getEnclosingClass() != IService.class && type != ISystemInfoService.class) {
				throw new NoSuchMethodException(getter.getName());
			}
			Method method = type.getMethod((String) in.readObject(), (Class<?>[]) in.readObject());
			result = method.invoke(getter.invoke(EldanexServerService.getInstance().getLocalService(-1)), (Object[]) in.readObject());
			ok = true;
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			result = t instanceof ProtocolException ? ((ProtocolException) t).errorMessage
					: t.getMessage() == null ? t.toString() : t.getMessage();
		} catch (Exception e) {
			// An unknown method, a bad stream or a refused type answers with toString().
			result = e.toString();
		}
		response.setContentType("application/octet-stream");
		// Status stays 200 once the login passed; only the leading flag tells success from
		// failure.
		try (ObjectOutputStream out = new RemoteService.Out(response.getOutputStream())) {
			out.writeBoolean(ok);
			out.writeObject(result);
		}
	}
}
