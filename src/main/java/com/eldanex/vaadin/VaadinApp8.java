package com.eldanex.vaadin;

import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FileResource;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import javax.servlet.http.Cookie;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The base of the web applications. On init it records the request (parameters, cookies, the visitor's IP and a
 * visitor-id cookie) and sets the theme, title and style; then, when a login is required and nobody has signed in
 * in this session, it shows a login form whose submit calls authenticate(user, password); otherwise (and after a
 * successful login) it shows getAppContainer() and calls load().
 */
public abstract class VaadinApp8 extends UI implements IWebApp {

	private static final long serialVersionUID = 1L;

	/** The session attribute holding the signed-in user's login name. */
	private static final String SESSION_USER = "eldanex.vaadin.user";

	private static final String VISITOR_COOKIE = "eldanex-visitor";

	private final String theme;
	private final String title;
	private final String styleName;
	private final boolean loginRequired;

	private final Map<String, String[]> params = new HashMap<>();
	private final Map<String, String> cookies = new HashMap<>();
	private String ipAddress;
	private String visitorId;
	private Window spinner;

	public VaadinApp8(String appId, String theme, String title, String styleName, boolean loginRequired) {
		this.theme = theme;
		this.title = title;
		this.styleName = styleName;
		this.loginRequired = loginRequired;
	}

	/** The component tree of the application, shown once the user may see it. */
	public abstract AbstractComponentContainer getAppContainer();

	/** Called after the app container is shown. */
	public abstract void load();

	/** Called when the application is closed (logout or session end). */
	public abstract void closeApp();

	/** Checks a login; throws with a message for the user when it is refused. */
	protected abstract void authenticate(String userId, String password) throws Exception;

	/** Lets the application add to the login form once it is built. */
	public abstract void onLoginFormLoaded(AbstractLayout loginLayout);

	@Override
	protected void init(VaadinRequest request) {
		// The request is read first so that getParamFirstValue, getUserIPAddress and getVisitorID
		// already answer when load() runs.
		readRequest(request);
		// A null or empty theme keeps the current one, and setTheme runs only when the theme
		// differs from the active one.
		if (theme != null && !theme.isEmpty() && !theme.equals(getTheme()))
			setTheme(theme);
		if (title != null)
			getPage().setTitle(title);
		if (styleName != null && !styleName.isEmpty())
			addStyleName(styleName);

		// The sign-in lives in the VaadinSession, so a new UI in a signed-in session goes straight
		// to the app.
		if (loginRequired && getSessionUser() == null)
			showLoginForm();
		else
			showApp();
	}

	private void readRequest(VaadinRequest request) {
		if (request != null) {
			params.putAll(request.getParameterMap());
			ipAddress = request.getRemoteAddr();
			if (request.getCookies() != null)
				for (Cookie c : request.getCookies())
					cookies.put(c.getName(), c.getValue());
		}
		// Page-address parameters are read after the request's, and putIfAbsent keeps the
		// request's value when both have the same name.
		readLocationQuery();
		visitorId = cookies.get(VISITOR_COOKIE);
		// A visit without the cookie gets a random id, written back as a cookie so later visits
		// from that browser keep it.
		if (visitorId == null || visitorId.isEmpty()) {
			visitorId = UUID.randomUUID().toString();
			setCookie(VISITOR_COOKIE, visitorId);
		}
	}

	/** Parameters of the page's own address, for those the init request does not carry. */
	private void readLocationQuery() {
		try {
			URI location = getPage().getLocation();
			String query = location == null ? null : location.getRawQuery();
			if (query == null)
				return;
			// "a=1&b" gives a -> ["1"] and b -> [""]. A name repeated in the address keeps only
			// its first value.
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.putIfAbsent(name, new String[] {value});
			}
		} catch (RuntimeException e) {
			// no page address: only the request's own parameters count
		}
	}

	/** Shows the application: its container, then load(). */
	protected void showApp() {
		setContent(getAppContainer());
		load();
	}

	/** Shows the login form. */
	protected void showLoginForm() {
		VerticalLayout form = new VerticalLayout();
		form.setWidth("360px");
		form.addStyleName("b-login");
		TextField user = new TextField("User");
		user.setWidth("100%");
		PasswordField password = new PasswordField("Password");
		password.setWidth("100%");
		Label error = new Label();
		error.addStyleName(ValoTheme.LABEL_FAILURE);
		error.setVisible(false);
		Button signIn = new Button("SIGN IN");
		signIn.addStyleName(ValoTheme.BUTTON_PRIMARY);
		signIn.setClickShortcut(ShortcutAction.KeyCode.ENTER);
		// The user name is trimmed and the password is passed as typed. Enter submits the form.
		signIn.addClickListener(e -> login(user.getValue().trim(), password.getValue(), error));
		form.addComponents(user, password, signIn, error);

		VerticalLayout page = new VerticalLayout(form);
		page.setSizeFull();
		page.setComponentAlignment(form, Alignment.MIDDLE_CENTER);
		// The hook runs before the page becomes the content, so anything it adds is there on the
		// first render.
		onLoginFormLoaded(form);
		setContent(page);
		user.focus();
	}

	private void login(String user, String password, Label error) {
		try {
			authenticate(user, password);
		} catch (Exception ex) {
			// An exception without a message shows a fixed text. The form stays up for another
			// attempt.
			error.setValue(ex.getMessage() == null ? "Sign in failed" : ex.getMessage());
			error.setVisible(true);
			return;
		}
		// The user is stored only after authenticate returns, so a refused login never marks the
		// session as signed in.
		VaadinSession session = getSession();
		if (session != null)
			session.setAttribute(SESSION_USER, user);
		showApp();
	}

	private String getSessionUser() {
		// Falls back to the thread's current session when this UI has none yet.
		VaadinSession session = getSession() != null ? getSession() : VaadinSession.getCurrent();
		Object user = session == null ? null : session.getAttribute(SESSION_USER);
		return user == null ? null : user.toString();
	}

	@Override
	public UI getApplication() {
		return this;
	}

	@Override
	public String getParamFirstValue(String name) {
		String[] values = params.get(name);
		// A missing name or an empty array gives null. Only the first of several values is
		// returned.
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String getUserIPAddress() {
		return ipAddress;
	}

	@Override
	public String getVisitorID() {
		return visitorId;
	}

	@Override
	public boolean hasHTML5DnD() {
		WebBrowser browser = getPage() == null ? null : getPage().getWebBrowser();
		if (browser == null || browser.isTouchDevice())
			return false;
		// Touch devices always get false. IE counts only from major version 10.
		return browser.isChrome() || browser.isFirefox() || browser.isSafari() || browser.isEdge() || browser.isOpera()
				|| (browser.isIE() && browser.getBrowserMajorVersion() >= 10);
	}

	@Override
	public void openPage(String url, String target) {
		getPage().open(url, target);
	}

	/** Sends a server file to the browser in a new window. */
	@Override
	@SuppressWarnings("deprecation")
	public void openFile(File file) {
		getPage().open(new FileResource(file), "_blank", false);
	}

	@Override
	public void setCookie(String name, String value) {
		cookies.put(name, value);
		// Outside a request there is no response, so the value then lives only in this UI's cookie
		// map.
		VaadinResponse response = VaadinService.getCurrentResponse();
		if (response == null)
			return;
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		// 60 * 60 * 24 * 365 = 31,536,000 seconds, one year. Path "/" sends the cookie for every
		// path of the host.
		cookie.setMaxAge(60 * 60 * 24 * 365);
		response.addCookie(cookie);
	}

	@Override
	public void logout(String redirectPath) {
		try {
			// closeApp may run again from detach when the closed session detaches this UI.
			closeApp();
		} catch (RuntimeException e) {
			// an application without close handling
		}
		Page page = getPage();
		if (page != null && redirectPath != null)
			page.setLocation(redirectPath);
		VaadinSession session = getSession();
		if (session != null) {
			// The user attribute is cleared before the close, so getSessionUser finds no user in
			// this session afterwards.
			session.setAttribute(SESSION_USER, null);
			session.close();
		}
	}

	/** The UI leaves its session (session end, or closed after logout): the application closes. */
	@Override
	public void detach() {
		try {
			closeApp();
		} catch (RuntimeException e) {
			// an application without close handling
		}
		super.detach();
	}

	@Override
	public void showSpinner() {
		// Each UI has one spinner window, built on first use and reused. The contains check keeps
		// it from being added twice.
		if (spinner == null) {
			ProgressBar bar = new ProgressBar();
			bar.setIndeterminate(true);
			spinner = new Window(null, bar);
			spinner.setModal(true);
			spinner.setClosable(false);
			spinner.setResizable(false);
			spinner.setDraggable(false);
			spinner.addStyleName("b-spinner");
			spinner.center();
		}
		if (!getWindows().contains(spinner))
			addWindow(spinner);
	}

	@Override
	public void hideSpinner() {
		if (spinner != null && getWindows().contains(spinner))
			removeWindow(spinner);
	}

	@Override
	public ICurrentUser getCurrentUser() {
		String user = getSessionUser();
		// Null when nobody is signed in in this session.
		return user == null ? null : () -> user;
	}
}
