/*
 * Runs VaadinApp8 subclasses through init inside a hand-built Vaadin session and checks which view
 * ends up as the UI's content. open builds a real servlet service, gives the session a lock that
 * stays held, sets session and UI as current, and passes a proxy request that answers only the
 * parameter map and the remote address. App records each hook call in order, so a test can check
 * that the container is built before load runs. find walks the component tree to reach the login
 * form's fields, and clear resets the thread-local current values after each test.
 */
package com.eldanex.vaadin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VaadinApp8Test {

	/** An app whose container is a fixed layout; it accepts the password "secret" only. */
	static final class App extends VaadinApp8 {
		private static final long serialVersionUID = 1L;
		/**
		 * Both tests compare getContent with this exact instance to tell the app view apart from
		 * the login form.
		 */
		final VerticalLayout container = new VerticalLayout(new Label("app"));
		final List<String> calls = new ArrayList<>();

		App(boolean loginRequired) {
			super("test", "eldanex-r", "Test", "b-test", loginRequired);
		}

		@Override
		public AbstractComponentContainer getAppContainer() {
			// Records the request's "code" parameter as read at this moment, which shows that
			// parameters are already available when the container is built.
			calls.add("container code=" + getParamFirstValue("code"));
			return container;
		}

		@Override
		public void load() {
			// Logs whether the container is already the content, so the expected "load shows true"
			// proves the content is set before load is called.
			calls.add("load shows " + (getContent() == container));
		}

		@Override
		public void closeApp() {
		}

		@Override
		protected void authenticate(String userId, String password) throws Exception {
			if (!"secret".equals(password))
				throw new Exception("Wrong password");
		}

		@Override
		public void onLoginFormLoaded(AbstractLayout loginLayout) {
			calls.add("login form");
		}
	}

	/** Starts the app in a fresh session for a request with these parameters. */
	static App open(App app, Map<String, String> params) throws Exception {
		VaadinServletService service = new VaadinServletService(new VaadinServlet(),
				new DefaultDeploymentConfiguration(VaadinApp8Test.class, new Properties()));
		service.init();
		Lock lock = new ReentrantLock();
		// Supplies the lock that session.lock() below takes; the session then stays locked, so all
		// of init runs under the session lock.
		VaadinSession session = new VaadinSession(service) {
			private static final long serialVersionUID = 1L;

			@Override
			public Lock getLockInstance() {
				return lock;
			}
		};
		session.lock();
		VaadinSession.setCurrent(session);
		app.setSession(session);
		UI.setCurrent(app);
		// The request is a dynamic proxy where only getParameterMap and getRemoteAddr return data;
		// every other method gives false, 0 or null according to its return type. Each parameter
		// becomes a one-element array, for example "code" to {"abc12"}.
		VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(VaadinApp8Test.class.getClassLoader(),
				new Class<?>[] {VaadinRequest.class}, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameterMap":
						Map<String, String[]> map = new java.util.HashMap<>();
						params.forEach((k, v) -> map.put(k, new String[] {v}));
						return map;
					case "getRemoteAddr":
						return "127.0.0.1";
					default:
						return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
					}
				});
		app.init(request);
		return app;
	}

	/**
	 * Depth-first search that returns the first component of the given type, or null if none
	 * matches; containers are entered by iterating HasComponents.
	 */
	static <T> T find(Component root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof HasComponents)
			for (Component c : (HasComponents) root) {
				T found = find(c, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Clears the thread-local current UI and session so one test's app cannot leak into the next.
	 */
	@AfterEach
	void clear() {
		UI.setCurrent(null);
		VaadinSession.setCurrent(null);
	}

	@Test
	void showsTheAppContainerAfterLoad() throws Exception {
		App app = open(new App(false), Map.of("code", "abc12"));

		assertSame(app.container, app.getContent());
		assertEquals(List.of("container code=abc12", "load shows true"), app.calls);
		assertEquals("127.0.0.1", app.getUserIPAddress());
		assertNotNull(app.getVisitorID());
		assertNull(app.getCurrentUser());
	}

	@Test
	void aRequiredLoginShowsTheAppOnlyOnceAuthenticateAccepts() throws Exception {
		// With login required, init shows the login form instead of the app, so getAppContainer
		// and load have not run yet.
		App app = open(new App(true), Map.of());
		assertEquals(List.of("login form"), app.calls);

		find(app.getContent(), TextField.class).setValue("ann@example.test");
		PasswordField password = find(app.getContent(), PasswordField.class);
		password.setValue("wrong");
		find(app.getContent(), Button.class).click();
		assertNotSame(app.container, app.getContent(), "a refused login keeps the form");
		assertNull(app.getCurrentUser());

		password.setValue("secret");
		find(app.getContent(), Button.class).click();
		// Once authenticate returns without throwing, the app container becomes the content and
		// the current user carries the email typed into the form.
		assertSame(app.container, app.getContent());
		assertEquals("ann@example.test", app.getCurrentUser().getEmail());
	}
}
