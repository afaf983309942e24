package com.eldanex.server.ui;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.mail.MailSender;
import com.eldanex.stubs.signin.SigninHost;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.devices.AddDeviceDialog;
import com.eldanex.server.ui.devices.DevicesPanel;
import com.eldanex.server.ui.rule.NewRuleView;
import com.eldanex.server.ui.receive.ReceiveListView;
import com.eldanex.server.ui.reports.CompressionLogView;
import com.eldanex.server.ui.reports.ErrorLogView;
import com.eldanex.server.ui.reports.TransferLogView;
import com.eldanex.server.ui.rule.RuleListView;
import com.eldanex.server.ui.send.SendForm;
import com.eldanex.server.ui.send.SendListView;
import com.eldanex.server.ui.permissions.ReportsPermissionsLayout;
import com.eldanex.server.ui.permissions.UserDevicesView;
import com.eldanex.server.ui.permissions.UserManagementView;
import com.eldanex.server.ui.send.SendDetailView;
import com.eldanex.server.ui.setup.DirectorySelectionView;
import com.eldanex.server.ui.signup.SignupApp;
import com.eldanex.server.ui.setup.SetupApp;
import com.eldanex.server.ui.signup.ChangePasswordApp;
import com.eldanex.server.ui.util.DropUploadLayout;
import com.eldanex.server.ui.util.FileBean;
import com.eldanex.server.ui.web.WebDropApp;
import com.eldanex.server.ui.web.WebPickupApp;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.RemovableRowItems;
import com.vaadin.data.provider.HierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web UIs in a Vaadin session over the console's services, with the server's core logged in
 * against the sign-in stand-in.
 */
class ConsoleTest {

	/**
	 * Answers on its own port, read back through getPort(); the mailbox folder given to it is
	 * where lastMail looks for delivered mail.
	 */
	static SigninHost signin;
	/**
	 * Temporary root for the install dir, prefs, mailbox, data and system folders and the files
	 * the tests write; stop() leaves it in place.
	 */
	static File dir;
	/**
	 * A port found free by opening and closing a ServerSocket on port 0. It is used as the
	 * server's HTTP port, in the expected pickup and signup links, and as the DNS address for the
	 * mail-domain check.
	 */
	static int port;
	/**
	 * Backs every session that open() creates; it is built and initialised once, in start().
	 */
	static VaadinServletService vaadin;

	/**
	 * Runs once before all tests. Every property is set before completeSetup is called, so the
	 * setup runs with them in place, and the Vaadin service is ready before any test calls open().
	 */
	@BeforeAll
	static void start() throws Exception {
		// A fresh temp folder per run keeps one run's data, prefs and mail apart from the next
		// run's.
		dir = Files.createTempDirectory("console").toFile();
		// Port 0 lets the host take any free port; the map holds the one account that start() and
		// the tests sign in with.
		signin = new SigninHost(0, new File(dir, "mailbox"), Map.of("admin@local.test", "secret"));
		// Try-with-resources closes the socket at once, so the port is only known to be free at
		// that moment, not reserved for the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("eldanex.testMode", "true");
		// Keeps the run's Java preferences under dir instead of the user's own preferences root.
		System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getAbsolutePath());
		EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.getAbsolutePath());
		// The same port appears in the expected pickup link and in the signup link pattern checked
		// below.
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
		EldanexProperties.setProperty(IPreferences.AUTOCONFIGFW, "false");
		// the outside hosts the core asks (addresses, ports, link codes): this machine
		EldanexProperties.setProperty("EXTERNALIPURL", "http://127.0.0.1:" + signin.getPort() + "/geip");
		EldanexProperties.setProperty("ROUTEPROBEIP", "127.0.0.1");
		EldanexProperties.setProperty("PORTCHECKURL", "http://127.0.0.1:" + signin.getPort() + "/epr");
		EldanexProperties.setProperty("SERVICEURL", "http://127.0.0.1:" + signin.getPort() + "/");
		EldanexProperties.setProperty(INetwork.RELAYDN, "127.0.0.1");
		EldanexProperties.setProperty(INetwork.RELAYIP, "127.0.0.1");
		// Relay name, address and port all name the local host, so mail the server sends lands in
		// dir/mailbox, where lastMail and code() read it.
		EldanexProperties.setProperty(INetwork.RELAYPORT, Integer.toString(signin.getPort()));
		// no DNS server answers there, so the mail-domain check refuses no domain
		EldanexProperties.setProperty(MailSender.MAILDNS, "dns://127.0.0.1:" + port);
		EldanexServerService.getInstance().completeSetup(-1, "", "admin@local.test", "secret",
				new File(dir, "data").getAbsolutePath(), new File(dir, "system").getAbsolutePath(), "uitest",
				IEldanex.INSTALL_TYPE.SERVER);
		// The servlet is never deployed and the deployment properties are empty; the service only
		// backs sessions made by open().
		vaadin = new VaadinServletService(new VaadinServlet(),
				new DefaultDeploymentConfiguration(ConsoleTest.class, new Properties()));
		// Initialised before the first test, so sessions can be built on it.
		vaadin.init();
	}

	/**
	 * Runs once after all tests: it ends the core's sign-in made by completeSetup, then stops the
	 * host the core talked to.
	 */
	@AfterAll
	static void stop() throws Exception {
		EldanexServerService.getInstance().logout();
		signin.stop();
	}

	/** The HTTP session of the sessions that open() makes; none unless a test sets one. */
	static WrappedSession wrapped;

	/** Opens the UI in a new session, as its servlet would for a request with these parameters. */
	static <T extends UI> T open(T ui, Map<String, String> params) {
		// Each session gets its own lock. getLockInstance returns it, so session.lock() and
		// Vaadin's lock checks use the same object.
		Lock lock = new ReentrantLock();
		// Captured now, so setting wrapped later does not reach sessions that already exist.
		WrappedSession httpSession = wrapped;
		// Anonymous subclass, since there is no servlet request behind it; getSession returns
		// whatever wrapped held, which is null unless a test set it.
		VaadinSession session = new VaadinSession(vaadin) {
			@Override
			public Lock getLockInstance() {
				return lock;
			}

			@Override
			public WrappedSession getSession() {
				return httpSession;
			}
		};
		// Locked and made current before the UI is attached, because Vaadin expects the session
		// lock to be held while components change. The lock is never released, so the rest of the
		// test runs under it.
		session.lock();
		VaadinSession.setCurrent(session);
		ui.setSession(session);
		// Makes UI.getCurrent() inside the UI and its views return this UI.
		UI.setCurrent(ui);
		// A dynamic proxy answers the request methods the UIs read. params is looked up on each
		// call, so a key that is absent gives null.
		VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(ConsoleTest.class.getClassLoader(),
				new Class<?>[] { VaadinRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return params.get(a[0]);
					case "getParameterMap":
						Map<String, String[]> map = new java.util.HashMap<>();
						// Each parameter becomes a one-element array, the shape of a servlet
						// parameter map; code=abc gives {code=[abc]}.
						params.forEach((k, v) -> map.put(k, new String[] { v }));
						return map;
					case "getRemoteAddr":
						return "127.0.0.1";
					case "getService":
						return vaadin;
					default:
						// Any other method gets false if it returns boolean, 0 if it returns int,
						// and null otherwise.
						return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
					}
				});
		// Runs the UI's init with this request, which builds its first screen. Every UI gets id 1,
		// which does not clash because each has its own session.
		ui.doInit(request, 1, null);
		return ui;
	}

	/** Every component under the root, depth first. */
	static List<Component> all(Component root) {
		// Recursive, with the root first and then each child's subtree in the container's
		// iteration order. For a layout holding A (with child A1) and B, the list is layout, A,
		// A1, B.
		List<Component> list = new ArrayList<>();
		list.add(root);
		if (root instanceof HasComponents) {
			for (Component c : (HasComponents) root) {
				list.addAll(all(c));
			}
		}
		return list;
	}

	/**
	 * Returns the first match in all()'s depth-first order, or null. A null caption matches any
	 * component of the type, so find(x, Grid.class, null) gives the first grid found.
	 */
	static <C extends Component> C find(Component root, Class<C> type, String caption) {
		for (Component c : all(root)) {
			if (type.isInstance(c) && (caption == null || caption.equals(c.getCaption())
					|| (c instanceof Button && caption.equals(((Button) c).getCaption())))) {
				return type.cast(c);
			}
		}
		// Returning null rather than throwing lets tests assert that a screen is gone, as with the
		// SIGN IN button after signing in.
		return null;
	}

	/**
	 * Shown notifications are attached to the UI as extensions; their captions are collected in
	 * extension order.
	 */
	static List<String> notifications(UI ui) {
		List<String> list = new ArrayList<>();
		ui.getExtensions().forEach(e -> {
			if (e instanceof Notification) {
				list.add(((Notification) e).getCaption());
			}
		});
		return list;
	}

	/**
	 * Fills the login form by caption and presses SIGN IN without checking the outcome, so callers
	 * assert what follows.
	 */
	static void signIn(ManageApp app, String user, String password) {
		find(app, TextField.class, "User").setValue(user);
		find(app, PasswordField.class, "Password").setValue(password);
		find(app, Button.class, "SIGN IN").click();
	}

	/**
	 * With the wrong password the form stays and the session has no account (-1). With the right
	 * one the form goes, the session names the user, and DASHBOARD is the only root menu item.
	 */
	@Test
	void consoleRefusesAWrongPasswordThenSignsInAndShowsTheDashboard() {
		ManageApp app = open(new ManageApp(), Map.of());
		signIn(app, "admin@local.test", "wrong");
		assertNotNull(find(app, Button.class, "SIGN IN"), "still on the login form");
		assertEquals(-1, EldanexServerService.getInstance().getSessionAccountId(app));

		signIn(app, "admin@local.test", "secret");
		assertNull(find(app, Button.class, "SIGN IN"));
		assertEquals("admin@local.test", EldanexServerService.getInstance().getSessionUserId(app));
		assertTrue(all(app).stream().anyMatch(c -> c instanceof com.eldanex.server.ui.dashboard.Dashboard),
				"the dashboard is shown");
		// the sign-in stand-in grants no licence, so no licensed screen is offered
		assertEquals(List.of("DASHBOARD"), menu(find(app, Tree.class, null)));
	}

	@SuppressWarnings("unchecked")
	static List<String> menu(Tree<?> tree) {
		// Reads the root items of a tree backed by a TreeDataProvider of ItemBean and returns
		// their names in order; a tree with any other provider makes the cast fail.
		return ((TreeDataProvider<ItemBean>) tree.getDataProvider()).getTreeData().getRootItems().stream()
				.map(ItemBean::getName).collect(Collectors.toList());
	}

	/** A console signed in as the server's own user. */
	static ManageApp console() {
		// Each call opens a new UI and session and signs in again, so no two tests share a
		// console. With MFA on, the console it returns waits at the code prompt.
		ManageApp app = open(new ManageApp(), Map.of());
		signIn(app, "admin@local.test", "secret");
		return app;
	}

	static IService service(ManageApp app) {
		// Looks the local service up by the session's account id, so it needs an app that has
		// already signed in.
		return EldanexServerService.getInstance().getLocalService(EldanexServerService.getInstance().getSessionAccountId(app));
	}

	@Test
	@SuppressWarnings("unchecked")
	void sendFormCreatesASentSpaceWhosePickupPageListsItsFiles() throws Exception {
		ManageApp app = console();
		List<Object> events = new ArrayList<>();
		// The listener records each event as event:data, so the test can check that a single
		// update event carrying the subject was fired.
		SendForm form = new SendForm(app, service(app), (event, data) -> events.add(event + ":" + data));
		File file = new File(dir, "report.txt");
		Files.writeString(file.toPath(), "figures");
		ItemBean picked = new ItemBean();
		picked.setProperty(ItemBean.PROPS.NAME.name(), file.getName());
		// The file's info from FileService becomes the row's DATA property, next to its name.
		picked.setProperty("DATA", FileService.getFilesInfo("admin@local.test", List.of(file)).get(0));

		// This first SEND has no subject and no row, and it must fire nothing.
		find(form, Button.class, "SEND").click();
		assertTrue(events.isEmpty(), "no send without a subject");
		find(form, TextField.class, "Subject").setValue("Quarterly");
		find(form, RemovableRowItems.class, null).addRow(picked);
		find(form, Button.class, "SEND").click();

		assertEquals(List.of("update:Quarterly"), events);
		// Finds the new space among the user's sent spaces by its subject; orElseThrow fails the
		// test if none matches.
		Map<String, String> sent = service(app).getSpaceService().getSpaceByType("admin@local.test", ISpace.SPACE_TYPE_SENT)
				.stream().filter(m -> "Quarterly".equals(m.get(ISpace.SUBJECT))).findFirst().orElseThrow();

		// the link's short code, from the vendor's service host (the stand-in)
		String code = service(app).getSpaceService().getSpaceOptions(sent.get(ISpace.SPACEID)).get("UID_SHORT");
		assertNotNull(code);
		// the link the send's summary shows: this machine's address
		SendDetailView detail = new SendDetailView(app, service(app), sent, (e, d) -> { }, (e, d) -> { });
		assertEquals("http://127.0.0.1:" + port + "/apps/receive?code=" + code, find(detail, TextField.class, "Link").getValue());
		// Opening the pickup UI with code=... does what following the link would do; its grid must
		// list the one attached file.
		WebPickupApp pickup = open(new WebPickupApp(), Map.of("code", code));
		Grid<FileBean> files = find(pickup, Grid.class, null);
		assertEquals(List.of("report.txt"), files.getDataCommunicator().fetchItemsWithRange(0, 10).stream()
				.map(FileBean::getFileName).collect(Collectors.toList()));

		// a whitelist in the send's options lets only the addresses it lists open the page, till its box is unticked
		find(detail, CheckBox.class, "Set whitelisted IPs").setValue(true);
		find(detail, TextField.class, "Whitelist (comma separated)").setValue("127.0.0.10, 10.0.0.1");
		find(detail, Button.class, "SAVE").click();
		assertNull(find(open(new WebPickupApp(), Map.of("code", code)), Grid.class, null));
		find(detail, CheckBox.class, "Set whitelisted IPs").setValue(false);
		find(detail, Button.class, "SAVE").click();
		assertNotNull(find(open(new WebPickupApp(), Map.of("code", code)), Grid.class, null));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> children(Tree<?> tree, Map<String, String> parent) {
		return ((HierarchicalDataProvider<Map<String, String>, Object>) tree.getDataProvider())
				.fetchChildren(new HierarchicalQuery<>(null, parent)).collect(Collectors.toList());
	}

	/** A folder the user may browse, holding a.txt, b.txt and the folder sub. */
	static File permittedFolder(ManageApp app) throws Exception {
		File folder = new File(dir, "outbox");
		new File(folder, "sub").mkdirs();
		Files.writeString(new File(folder, "a.txt").toPath(), "a");
		Files.writeString(new File(folder, "b.txt").toPath(), "b");
		service(app).getSecurityService().setPermittedFolders("admin@local.test", List.of(folder));
		return folder;
	}

	@Test
	void fileTreeListsNoFolderOutsideThePermittedFolders() throws Exception {
		ManageApp app = console();
		File folder = permittedFolder(app);
		IService.IFileService files = service(app).getFileService();
		assertEquals(3, files.getFiles("admin@local.test", folder.getAbsolutePath(), false).size());
		assertEquals(List.of(), files.getFiles("admin@local.test", dir.getAbsolutePath(), false));
	}

	@Test
	@SuppressWarnings("unchecked")
	void sendListMakesAShareFromFilesPickedInItsTree() throws Exception {
		ManageApp app = console();
		File folder = permittedFolder(app);
		// The listener fails the test if the view fires any event.
		SendListView sends = new SendListView(app, service(app), (event, data) -> fail("" + data));
		find(sends, Button.class, "ADD").click();
		SendForm form = find(sends, SendForm.class, null);
		Tree<Map<String, String>> tree = find(form, Tree.class, "AVAILABLE FILES");
		// The root level holds the permitted folders, here only outbox by absolute path.
		List<Map<String, String>> top = children(tree, null);
		assertEquals(List.of(folder.getAbsolutePath()), top.stream().map(m -> m.get(IFile.FILENAME)).collect(Collectors.toList()));
		List<Map<String, String>> entries = children(tree, top.get(0));
		// The entries come back in this order: a.txt, b.txt, then sub; the receive test below
		// relies on it.
		assertEquals(List.of("a.txt", "b.txt", "sub"), entries.stream().map(m -> m.get(IFile.FILENAME)).collect(Collectors.toList()));
		tree.select(entries.get(0));
		tree.select(entries.get(1));
		// The form's ADD takes the two selected files before the subject is set and SEND is
		// pressed.
		find(form, Button.class, "ADD").click();
		find(form, TextField.class, "Subject").setValue("Picked");
		find(form, Button.class, "SEND").click();

		// Success is judged by the notification and by the new subject appearing among the list's
		// tree roots.
		assertTrue(notifications(app).contains("Send created"), notifications(app).toString());
		assertTrue(menu(find(sends, Tree.class, null)).contains("Picked"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void receiveFolderPickerListsASubFolder() throws Exception {
		ManageApp app = console();
		File folder = permittedFolder(app);
		ReceiveListView receives = new ReceiveListView(app, service(app), (event, data) -> fail("" + data));
		find(receives, Button.class, "ADD").click();
		find(receives, Button.class, "SELECT FOLDER").click();
		// The picker opens in a window, so it is searched from the UI rather than from the list
		// view.
		Tree<Map<String, String>> tree = find(app, Tree.class, "AVAILABLE FILES");
		// Index 2 is sub, after a.txt and b.txt.
		Map<String, String> sub = children(tree, children(tree, null).get(0)).get(2);
		tree.select(sub);
		find(app, Button.class, "SELECT").click();
		assertEquals(new File(folder, "sub").getAbsolutePath(), find(receives, FolderSelector.class, null).getFolder());
	}

	@Test
	void compressionRecordMadeByTheCoreShowsForItsDevice() {
		ManageApp app = console();
		com.eldanex.core.service.IService core = service(app).getCoreService();
		core.getCompressionSavingsService().add("space1", "/data/big.log", 1000, 400, 5, "admin@local.test",
				core.getNetworkService().getSelfDeviceID(), "laptop1", "dev2", IFile.FILE_STATUS_SENT);
		CompressionLogView view = new CompressionLogView(app, service(app), (event, data) -> fail("" + data));
		assertEquals(List.of("/data/big.log"), find(view, GridView.class, null).getDataCommunicator()
				.fetchItemsWithRange(0, 10).stream().map(m -> m.get(IFile.URI)).collect(Collectors.toList()));
	}

	@Test
	void transferLogOfASpaceListsItsEntryAndGeneratesAReportInTheReportsFolder() throws Exception {
		ManageApp app = console();
		com.eldanex.core.service.IService core = service(app).getCoreService();
		String self = core.getNetworkService().getSelfDeviceID();
		core.getFilesService().addXferLog("space2", "f1", IFile.FILE_STATUS_SENT, "laptop1", "dev2", "", "admin@local.test",
				self, "", new java.util.Date(), 10, 0, "minutes.txt", "/data/minutes.txt", "Board", 10);
		TransferLogView log = new TransferLogView(app, service(app), "space2", (event, data) -> fail("" + data), "Sent", false, false);
		assertEquals(List.of("minutes.txt"), find(log, GridView.class, null).getDataCommunicator().fetchItemsWithRange(0, 10)
				.stream().map(m -> m.get("FILE")).collect(Collectors.toList()));

		find(log, Button.class, "GENERATE REPORT").click();
		// listFiles returns null when the reports folder was never made, hence the null check
		// before the length is read.
		File[] reports = new File(dir, "system/reports").listFiles();
		assertNotNull(reports, "the reports folder was made");
		// The file listing is printed if the check fails.
		assertTrue(reports.length == 1 && reports[0].getName().endsWith(".html")
				&& Files.readString(reports[0].toPath()).contains("minutes.txt"), List.of(reports).toString());
	}

	@Test
	void markAllAsResolvedClearsTheErrorsOfEveryPage() throws Exception {
		ManageApp app = console();
		com.eldanex.core.service.IService core = service(app).getCoreService();
		for (int i = 0; i < 150; i++) {
			core.getErrorsService().add("space3", "f" + i, "admin@local.test", core.getNetworkService().getSelfDeviceID(),
					"admin@local.test", "laptop1", "FILE_NOT_FOUND", "/data/f" + i, System.currentTimeMillis());
		}
		ErrorLogView errors = new ErrorLogView(service(app), (event, data) -> fail("" + data));
		find(errors, Button.class, "MARK ALL AS RESOLVED").click();
		assertEquals(List.of(), service(app).getErrorsService().get(null, 0));
	}

	@Test
	void dropPageRefusesAnUnknownCode() {
		WebDropApp drop = open(new WebDropApp(), Map.of("code", "nosuchcode"));
		assertFalse(all(drop).stream().anyMatch(c -> c instanceof DropUploadLayout));
		assertTrue(notifications(drop).stream().anyMatch(n -> n.contains("Invalid code nosuchcode")), notifications(drop).toString());
	}

	/** A new rule is listed; EXECUTE indexes its folder's two files (one in a sub folder), too new for the scheduled pass. */
	@Test
	void newRuleAppearsInTheRuleList() throws Exception {
		// A device named laptop1 is added first, so the rule form's device grid has a row to pick.
		ManageApp app = console();
		EldanexServerService.getInstance().getAccountService().addDevice(EldanexServerService.getInstance().getSessionAccountId(app),
				"admin@local.test", "laptop1", new java.util.HashMap<>());
		File folder = new File(dir, "nightly");
		new File(folder, "sub").mkdirs();
		Files.writeString(new File(folder, "one.txt").toPath(), "one");
		Files.writeString(new File(folder, "sub/two.txt").toPath(), "two");
		RuleListView rules = new RuleListView(app, service(app), (event, data) -> fail("" + data));
		find(rules, Button.class, "ADD").click();
		NewRuleView form = find(rules, NewRuleView.class, null);
		find(form, TextField.class, "Name").setValue("Nightly");
		find(form, TextField.class, "Folder").setValue(folder.getAbsolutePath());
		GridView devices = find(form, GridView.class, null);
		// Picks the first device row the grid offers.
		devices.select(devices.getDataCommunicator().fetchItemsWithRange(0, 1).get(0));
		find(form, Button.class, "SAVE").click();

		assertEquals(List.of("Nightly"), menu(find(rules, Tree.class, null)));
		com.eldanex.core.service.IService core = EldanexServerService.getInstance().getCoreService();
		String spaceId = core.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC).stream()
				.filter(m -> "Nightly".equals(m.get(ISpace.SUBJECT))).findFirst().orElseThrow().get(ISpace.SPACEID);
		// pressed again while the rule's scheduled pass still holds its place in the queue
		for (int i = 0; i < 60 && !"2".equals(core.getSpaceService().getSpaceOption(spaceId, IFile.FILESCOUNT)); i++) {
			find(rules, Button.class, "EXECUTE").click();
			Thread.sleep(500);
		}
		// Two files: one.txt and sub/two.txt, so the file in the sub folder is counted too.
		assertEquals("2", core.getSpaceService().getSpaceOption(spaceId, IFile.FILESCOUNT));
	}

	@Test
	@SuppressWarnings("unchecked")
	void setupWizardRefusesASelfManagedServerWithoutItsLicence() {
		SetupApp setup = open(new SetupApp(), Map.of());
		find(setup, RadioButtonGroup.class, null).setSelectedItem("Self Managed Server");
		find(setup, Button.class, "NEXT").click();
		find(setup, TextField.class, "Login Id").setValue("admin@local.test");
		find(setup, PasswordField.class, "Password").setValue("secret");
		find(setup, Button.class, "NEXT").click();

		assertTrue(notifications(setup).stream().anyMatch(n -> n.startsWith("Self Managed license is not available")),
				notifications(setup).toString());
		// The wizard has not moved on to the directory step.
		assertNull(find(setup, DirectorySelectionView.class, null), "the wizard stays on the credentials step");
	}

	/** The newest mail the relay stand-in delivered, which must be to this user. */
	static String lastMail(String to) throws Exception {
		File[] mails = new File(dir, "mailbox").listFiles();
		Arrays.sort(mails);
		String mail = Files.readString(mails[mails.length - 1].toPath());
		// A newest mail that went to someone else fails the test, and the whole mail is shown as
		// the message.
		assertTrue(mail.contains("To: " + to + "\n"), mail);
		return mail;
	}

	/**
	 * Takes the first six digits that follow "code is "; "Your code is 123456." gives 123456. The
	 * test fails if there is none.
	 */
	static String code(String mail) {
		Matcher m = Pattern.compile("code is (\\d{6})").matcher(mail);
		assertTrue(m.find(), mail);
		return m.group(1);
	}

	/**
	 * Treats the last window in getWindows' iteration as the one just opened; it throws if no
	 * window is open.
	 */
	static Window lastWindow(UI ui) {
		List<Window> windows = new ArrayList<>(ui.getWindows());
		return windows.get(windows.size() - 1);
	}

	/** Picks an item of the console's right menu (ACCOUNT, USERS, PASSWORD, ...). */
	static void rightMenu(ManageApp app, String caption) {
		MenuBar.MenuItem item = find(app, MenuBar.class, null).getItems().get(0).getChildren().stream()
				.filter(i -> caption.equals(i.getText())).findFirst().orElseThrow();
		item.getCommand().menuSelected(item);
	}

	/**
	 * Opens USERS, then the add dialog on top of it, enters the address and confirms. The user
	 * list stays open and is returned for the caller.
	 */
	static UserManagementView addUser(ManageApp app, String email) {
		rightMenu(app, "USERS");
		UserManagementView users = find(lastWindow(app), UserManagementView.class, null);
		find(users, Button.class, "ADD").click();
		find(lastWindow(app), TextField.class, "Email: ").setValue(email);
		find(lastWindow(app), Button.class, "ADD").click();
		return users;
	}

	@Test
	void withMfaOnTheCodeMailedThroughTheRelayOpensTheConsole() throws Exception {
		long account = EldanexServerService.getInstance().getRootAccountId();
		// MFA is switched on for the root account and switched back off in finally, because the
		// other tests sign in without a code.
		EldanexServerService.getInstance().getMFAService().setMFAEnabled(account, true);
		try {
			ManageApp app = console();
			// console() stops at the code prompt, and the code comes from the newest mail to the
			// admin.
			find(app, TextField.class, "Code").setValue(code(lastMail("admin@local.test")));
			find(app, Button.class, "SUBMIT").click();
			assertEquals(List.of("DASHBOARD"), menu(find(app, Tree.class, null)));

			// a wrong code may be tried again, till the fifth wrong one ends the sign-in
			List<String> ended = new ArrayList<>();
			// A proxy HTTP session records the name of each method called on it and returns null.
			// Consoles opened from here on get this session.
			wrapped = (WrappedSession) Proxy.newProxyInstance(ConsoleTest.class.getClassLoader(),
					new Class<?>[] { WrappedSession.class }, (p, m, a) -> {
						ended.add(m.getName());
						return null;
					});
			ManageApp guessing = console();
			// A code that cannot match: 000000, or 111111 when 000000 is the real code.
			String wrong = code(lastMail("admin@local.test")).equals("000000") ? "111111" : "000000";
			for (int i = 0; i < 5; i++) {
				// Checked before each try, so the first four wrong codes must end nothing.
				assertEquals(List.of(), ended);
				find(guessing, TextField.class, "Code").setValue(wrong);
				find(guessing, Button.class, "SUBMIT").click();
			}
			// The fifth wrong code invalidates the HTTP session, and nothing else is called on it.
			assertEquals(List.of("invalidate"), ended);
		} finally {
			// Cleared so that later tests again get sessions with no HTTP session.
			wrapped = null;
			EldanexServerService.getInstance().getMFAService().setMFAEnabled(account, false);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void addedUserShowsItsEmailKeepsItsPermissionsAndCanBeRemoved() throws Exception {
		ManageApp app = console();
		UserManagementView users = addUser(app, "ann@local.test");
		GridView grid = find(users, GridView.class, null);
		// Grid rows are maps, and the new user is found by its user id.
		Map<String, Object> ann = grid.getDataCommunicator().fetchItemsWithRange(0, 10).stream()
				.filter(u -> "ann@local.test".equals(u.get(IUser.USERID))).findFirst().orElseThrow();
		assertEquals("ann@local.test", ann.get(IUser.EMAIL));

		grid.select(ann);
		find(users, Button.class, "PERMISSIONS").click();
		GridView reports = find(find(lastWindow(app), ReportsPermissionsLayout.class, null), GridView.class, null);
		// The first report row is granted and saved, and the dialog is closed. Reopening
		// PERMISSIONS must show that row, and only it, selected.
		Map<String, Object> report = reports.getDataCommunicator().fetchItemsWithRange(0, 1).get(0);
		reports.select(report);
		find(find(lastWindow(app), ReportsPermissionsLayout.class, null), Button.class, "SAVE").click();
		lastWindow(app).close();
		find(users, Button.class, "PERMISSIONS").click();
		assertEquals(java.util.Set.of(report),
				find(find(lastWindow(app), ReportsPermissionsLayout.class, null), GridView.class, null).getSelectedItems());
		lastWindow(app).close();

		// REMOVE in the view opens a confirmation window, and its REMOVE confirms.
		find(users, Button.class, "REMOVE").click();
		find(lastWindow(app), Button.class, "REMOVE").click();
		assertTrue(grid.getDataCommunicator().fetchItemsWithRange(0, 10).stream().noneMatch(u -> u.get(IUser.USERID).equals("ann@local.test")));
	}

	@Test
	void devicesPickedForAUserJoinTheDevicesItMayAlreadyUse() throws Exception {
		ManageApp app = console();
		long account = EldanexServerService.getInstance().getSessionAccountId(app);
		for (String device : new String[] { "desk-a", "desk-b" }) {
			// Two devices are registered on the account, so the picker has both to offer.
			EldanexServerService.getInstance().getAccountService().addDevice(account, "admin@local.test", device, Map.of());
		}
		try {
			UserDevicesView view = new UserDevicesView(app, service(app), "cy@local.test");
			for (String device : new String[] { "desk-a", "desk-b" }) {
				find(view, Button.class, "ADD").click();
				GridView picker = find(lastWindow(app), GridView.class, null);
				// Device rows carry their name under IUser.USERID. Each pick is made in a fresh
				// picker window, which is closed after the pick.
				picker.select(picker.getDataCommunicator().fetchItemsWithRange(0, 50).stream()
						.filter(d -> device.equals(d.get(IUser.USERID))).findFirst().orElseThrow());
				lastWindow(app).close();
			}
			// Both picks are kept, in order, so the second pick adds to the first instead of
			// replacing it.
			assertEquals(List.of("desk-a", "desk-b"),
					EldanexServerService.getInstance().getPermissionsService().getAllowedDevices(account, "cy@local.test"));
		} finally {
			// more devices than the licence allows would hold the other tests' consoles at the excess-device prompt
			EldanexServerService.getInstance().getAccountService().deleteDevice(account, "desk-a");
			EldanexServerService.getInstance().getAccountService().deleteDevice(account, "desk-b");
		}
	}

	@Test
	void closingTheAddDeviceDialogStopsTheWaitForTheDevice() throws Exception {
		ManageApp app = console();
		try {
			find(new DevicesPanel(app, service(app)), Button.class, "ADD DEVICE").click();
			AddDeviceDialog dialog = (AddDeviceDialog) lastWindow(app);
			find(dialog, TextField.class, null).setValue("laptop9");
			find(dialog, Button.class, "CONFIRM").click();
			// While the dialog waits for the device the UI polls every 3000 ms; after the dialog
			// closes, polling is -1, which Vaadin treats as off.
			assertEquals(3000, app.getPollInterval(), "the browser polls while the dialog waits");
			dialog.close();
			assertEquals(-1, app.getPollInterval());
		} finally {
			// Removes laptop9 from the account whatever the test's outcome.
			EldanexServerService.getInstance().getAccountService().deleteDevice(
					EldanexServerService.getInstance().getSessionAccountId(app), "laptop9");
		}
	}

	@Test
	void invitedUserSignsUpThroughTheMailedLinkAndSignsIn() throws Exception {
		addUser(console(), "bob@local.test");
		// The invitation mail carries a signup link on this machine's port. Its data parameter is
		// URL-decoded here because open() hands parameters to the UI unchanged.
		Matcher link = Pattern.compile("http://127\\.0\\.0\\.1:" + port + "/b6/signup\\?data=(\\S+)").matcher(lastMail("bob@local.test"));
		assertTrue(link.find());
		SignupApp signup = open(new SignupApp(), Map.of("data", URLDecoder.decode(link.group(1), StandardCharsets.UTF_8)));
		find(signup, Button.class, "I ACCEPT").click();
		assertEquals("bob@local.test", find(signup, TextField.class, "Email").getValue());
		find(signup, Button.class, "NEXT").click();
		// The verification code is in a newer mail to bob, sent after NEXT.
		find(signup, TextField.class, "Verification Code").setValue(code(lastMail("bob@local.test")));
		find(lastWindow(signup), Button.class, "NEXT").click();
		find(signup, TextField.class, "First Name").setValue("Bob");
		find(signup, TextField.class, "Last Name").setValue("Stone");
		find(signup, PasswordField.class, "Password").setValue("Bob_pass1");
		find(signup, PasswordField.class, "Confirm Password").setValue("Bob_pass1");
		// the form's own NEXT, still there after it replaced its content
		find(find(signup, com.eldanex.server.ui.signup.SignupForm.class, null), Button.class, "NEXT").click();
		assertTrue(notifications(signup).contains("Account created"), notifications(signup).toString());

		ManageApp bob = open(new ManageApp(), Map.of());
		// Bob signs in with the password chosen at signup, and the login form goes away.
		signIn(bob, "bob@local.test", "Bob_pass1");
		assertNull(find(bob, Button.class, "SIGN IN"));
	}

	@Test
	void mistypedVerificationCodeMayBeTriedAgainButTheFifthWrongOneEndsTheCode() throws Exception {
		ManageApp app = console();
		// PASSWORD opens a window whose NEXT mails a code to the signed-in user.
		rightMenu(app, "PASSWORD");
		find(lastWindow(app), Button.class, "NEXT").click();
		String wrong = code(lastMail("admin@local.test")).equals("000000") ? "111111" : "000000";
		for (int i = 0; i < 5; i++) {
			find(app, TextField.class, "Verification Code").setValue(wrong);
			find(lastWindow(app), Button.class, "NEXT").click();
		}
		// After five wrong codes the code field is gone, and the user is told to request a new
		// code.
		assertNull(find(app, TextField.class, "Verification Code"));
		assertTrue(notifications(app).contains("Code did not match! Please request a new code."), notifications(app).toString());

		// NEXT requests a new code. One wrong try is still allowed, and the newly mailed code then
		// leads to the password fields.
		find(lastWindow(app), Button.class, "NEXT").click();
		find(app, TextField.class, "Verification Code").setValue(wrong);
		find(lastWindow(app), Button.class, "NEXT").click();
		find(app, TextField.class, "Verification Code").setValue(code(lastMail("admin@local.test")));
		find(lastWindow(app), Button.class, "NEXT").click();
		assertNotNull(find(app, PasswordField.class, "Password"));
	}

	@Test
	void ownersPasswordChangeKeepsTheOwnerActive() throws Exception {
		try {
			ManageApp app = console();
			rightMenu(app, "PASSWORD");
			find(lastWindow(app), Button.class, "NEXT").click();
			find(app, TextField.class, "Verification Code").setValue(code(lastMail("admin@local.test")));
			find(lastWindow(app), Button.class, "NEXT").click();
			find(app, PasswordField.class, "Password").setValue("N3w_secret");
			find(app, PasswordField.class, "Confirm Password").setValue("N3w_secret");
			find(lastWindow(app), Button.class, "NEXT").click();
			assertTrue(notifications(app).contains("Password changed"), notifications(app).toString());

			// A new console signs in with the new password. Starting another change must mail a
			// code again rather than report the account as not activated.
			ManageApp again = open(new ManageApp(), Map.of());
			signIn(again, "admin@local.test", "N3w_secret");
			rightMenu(again, "PASSWORD");
			find(lastWindow(again), Button.class, "NEXT").click();
			assertFalse(notifications(again).contains("Account is not activated"), notifications(again).toString());
			assertNotNull(find(again, TextField.class, "Verification Code"));
		} finally {
			// Sets the password back to secret, which start(), console() and the other tests sign
			// in with.
			EldanexServerService.getInstance().getAccountService().changePassword("admin@local.test", "secret");
		}
	}
}
