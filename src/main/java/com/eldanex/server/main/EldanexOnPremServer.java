package com.eldanex.server.main;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Collections;
import com.eldanex.core.impl.EldanexHttpServer;
import com.eldanex.core.service.IService;
import com.eldanex.service.ext.service.RemoteService;
import com.eldanex.service.ext.service.RemoteServiceServlet;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.webdav.service.IWebdav;
import com.eldanex.webdav.service.WebdavServlet;

import com.vaadin.annotations.Widgetset;
import com.vaadin.server.VaadinServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The on-premises server: one listener on HTTPPORT (default 1212) that serves the peer protocol
 * (any "/b..." path, routed by EldanexHttpServer.dispatch) and the web UIs, and the core login
 * through EldanexServerService when the setup is complete.
 */
public class EldanexOnPremServer {

	// path, UI class; a UI class that is not on the classpath is skipped
	private static final String[][] UIS = {
		{ "/b6/manage/*", "com.eldanex.server.ui.ManageApp" },
		{ "/apps/send/*", "com.eldanex.server.ui.web.WebDropApp" },
		{ "/apps/receive/*", "com.eldanex.server.ui.web.WebPickupApp" },
		{ "/b6/setup/*", "com.eldanex.server.ui.setup.SetupApp" },
		{ "/b6/signup/*", "com.eldanex.server.ui.signup.SignupApp" },
		{ "/b6/reset-password/*", "com.eldanex.server.ui.signup.ChangePasswordApp" },
		{ "/b6/webdav/*", "com.eldanex.server.ui.webdav.WebdavApp" } };

	private static Server server;

	/**
	 * Starts the listener and, when the setup is complete, the core login in the background.
	 * Returns at once; failures are logged.
	 */
	public static synchronized void start(String[] args) {
		try {
			LogService.setLogger(DownloadService.getSystemDirectory(), "eldanex", IEldanex.defaultLevel);
		} catch (Throwable t) {
			System.err.println("EXPN. logger not set: " + t);
		}
		try {
			final EldanexServerService serverService = EldanexServerService.getInstance();
			startListener(EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212));
			if (EldanexProperties.getBooleanProperty("ISSETUPCOMPLETED", false)) {
				Thread login = new Thread("B.server.login") {
					@Override
					public void run() {
						try {
							serverService.login();
						} catch (Throwable e) {
							LogService.log("EXPN. core login failed: " + e.getMessage(), Level.SEVERE);
						}
					}
				};
				login.start();
			} else {
				LogService.log("setup is not complete; open http://localhost:"
						+ EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212) + "/b6/setup", Level.WARNING);
			}
		} catch (Throwable t) {
			LogService.log("EXPN. server start failed: " + t, Level.SEVERE);
		}
	}

	private static void startListener(int port) throws Exception {
		if (server != null) {
			return;
		}
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setPort(port);
		// as the core's own socket server: 65 s, for long polls
		connector.setIdleTimeout(65000);
		s.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		for (String[] ui : UIS) {
			try {
				Class<?> uiClass = Class.forName(ui[1]);
				ServletHolder holder = new ServletHolder(ui[1], VaadinServlet.class);
				holder.setInitParameter("UI", ui[1]);
				if (!uiClass.isAnnotationPresent(Widgetset.class)) {
					holder.setInitParameter("widgetset", "AppWidgetset");
				}
				context.addServlet(holder, ui[0]);
			} catch (Throwable t) {
				LogService.log("web UI " + ui[1] + " not found, " + ui[0] + " is not served", Level.WARNING);
			}
		}
		context.addServlet(new ServletHolder("vaadin-static", VaadinServlet.class), "/VAADIN/*");
		// the WebDAV shares, at the links WebdavService.getLink gives
		context.addServlet(new ServletHolder("webdav", WebdavServlet.class), IWebdav.CONTEXT + "/*");
		// the calls of the console of the server this device joined
		context.addServlet(new ServletHolder("remote-service", new RemoteServiceServlet()), RemoteService.PATH);
		// every other path: the peer protocol
		context.addServlet(new ServletHolder("peer", new PeerServlet()), "/");
		s.setHandler(context);

		EldanexHttpServer.setHosted(true);
		try {
			s.start();
		} catch (Exception e) {
			EldanexHttpServer.setHosted(false);
			throw e;
		}
		server = s;
		LogService.log("server listening on port " + connector.getLocalPort(), Level.WARNING);
	}

	/** Logs the core out and stops the listener. */
	public static synchronized void stop() {
		try {
			EldanexServerService.getInstance().logout();
		} catch (Throwable t) {
			LogService.log("EXPN. logout failed: " + t, Level.SEVERE);
		}
		try {
			if (server != null) {
				server.stop();
			}
		} catch (Throwable t) {
			LogService.log("EXPN. server stop failed: " + t, Level.SEVERE);
		}
		server = null;
		EldanexHttpServer.setHosted(false);
	}

	/**
	 * Headless start of a server install: args[0] is read as "k=v,k=v" and taken into the
	 * settings, the defaults are those of the desktop start (without forcing DESKTOP), then the
	 * server runs until the process ends.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> props = new HashMap<>();
		if (args != null && args.length > 0) {
			props = Collections.paramsToMap(args[0], ",", "=");
		}
		String currPath = new File("").getAbsolutePath();
		if (!props.containsKey(IPreferences.INSTALLDIR)) {
			EldanexProperties.setProperty(IPreferences.INSTALLDIR, currPath);
		}
		// keys given here are set before load(), so they win over the stored ones
		EldanexProperties.loadFromArgs(props);
		EldanexProperties.load();

		String userHomePath;
		try {
			userHomePath = new File(System.getProperty("user.home")).getAbsolutePath();
		} catch (Exception e) {
			userHomePath = currPath;
		}
		if (!EldanexProperties.hasProperty(IPreferences.SYSTEMPATH)) {
			EldanexProperties.setProperty(IPreferences.SYSTEMPATH, new File(userHomePath, "Eldanex").getAbsolutePath());
		}
		if (!EldanexProperties.hasProperty(IPreferences.DOWNLOADPATH)) {
			EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, new File(userHomePath, "Desktop/Eldanex").getAbsolutePath());
		}
		if (!EldanexProperties.hasProperty(INetwork.HTTPPORT)) {
			EldanexProperties.setProperty(INetwork.HTTPPORT, "1212");
		}

		start(args);
		Server s = server;
		if (s == null) {
			System.err.println("server did not start, see the log in " + EldanexProperties.getProperty(IPreferences.SYSTEMPATH));
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(EldanexOnPremServer::stop));
		s.join();
	}

	/** Serves the peer protocol with the core service that EldanexHttpServer.startServer handed over. */
	static final class PeerServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			IService service = EldanexHttpServer.getHostedService();
			if (service == null) {
				response.sendError(503, "Eldanex core is not ready");
				return;
			}
			ServletResponse resp = null;
			try {
				resp = new ServletResponse(response);
				// false: a relay stream (rfx/sfx) that the transfer has already closed
				if (EldanexHttpServer.dispatch(service, new ServletRequest(request), resp)) {
					resp.flush();
				}
			} catch (Throwable e) {
				LogService.log(">> Error processing request:" + request.getRequestURI() + ", IP:" + request.getRemoteAddr() + ":" + e.getMessage(), Level.SEVERE);
				if (!response.isCommitted()) {
					response.setStatus(500);
				}
			}
		}
	}

	/** A servlet request as the peer protocol's HttpRequest; headers are read as the socket server reads them. */
	static final class ServletRequest extends HttpRequest {
		ServletRequest(HttpServletRequest r) throws IOException {
			super(r.getMethod(), r.getRequestURI(), r.getQueryString(), r.getProtocol(), headers(r), r.getInputStream());
			setRemoteAddress(r.getRemoteAddr());
		}

		private static Map<String, String> headers(HttpServletRequest r) {
			Map<String, String> headers = new HashMap<>();
			for (Enumeration<String> names = r.getHeaderNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				String value = r.getHeader(name).trim();
				if (name.equalsIgnoreCase("h3") || name.equalsIgnoreCase("nlw")) {
					try {
						headers.putAll(NetworkService.decryptHeader(value));
					} catch (Exception e) {
					}
				} else if (!(name.equalsIgnoreCase("h1") || name.equalsIgnoreCase("h2") || name.equalsIgnoreCase("h4")
						|| name.equalsIgnoreCase("h5") || name.equalsIgnoreCase("pqz") || name.equalsIgnoreCase("bxt"))) {
					headers.put(name, value);
				}
			}
			return headers;
		}
	}

	/** A servlet response as the peer protocol's HttpResponse; the container frames the body. */
	static final class ServletResponse extends HttpResponse {
		private final HttpServletResponse response;

		ServletResponse(HttpServletResponse response) throws Exception {
			super(response.getOutputStream());
			this.response = response;
		}

		@Override
		public void writeHeaders() throws Exception {
			response.setStatus(Integer.parseInt(getStatus() == null ? "200" : getStatus()));
			Map<String, String> h = getHeaders();
			for (String name : h.keySet()) {
				if (name.equalsIgnoreCase("Content-Length")) {
					response.setContentLengthLong(Long.parseLong(h.get(name)));
				} else if (!name.equalsIgnoreCase("Transfer-Encoding")) {
					response.setHeader(name, h.get(name));
				}
			}
			os.flush();
			h.clear();
		}

		@Override
		public void print(String s) throws Exception {
			write(s.getBytes());
		}

		@Override
		public void write(byte[] b) throws Exception {
			os.write(b);
			flush();
		}
	}
}
