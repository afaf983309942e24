package com.eldanex.server.ui;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EncryptionService;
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
import com.eldanex.server.ui.rule.NewRuleView;
import com.eldanex.server.ui.receive.ReceiveListView;
import com.eldanex.server.ui.reports.CompressionLogView;
import com.eldanex.server.ui.reports.TransferLogView;
import com.eldanex.server.ui.rule.RuleListView;
import com.eldanex.server.ui.send.SendForm;
import com.eldanex.server.ui.send.SendListView;
import com.eldanex.server.ui.setup.DirectorySelectionView;
import com.eldanex.server.ui.setup.SetupApp;
import com.eldanex.server.ui.signup.ChangePasswordApp;
import com.eldanex.server.ui.signup.SignupApp;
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
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web UIs in a Vaadin session over the console's services, with the server's core logged in
 * against the sign-in stand-in.
 */
class ConsoleTest {

	static SigninHost signin;
	static File dir;
	static VaadinServletService vaadin;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("console").toFile();
		signin = new SigninHost(0, Map.of("admin@local.test", "secret"));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("eldanex.testMode", "true");
		System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getAbsolutePath());
		EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.getAbsolutePath());
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
		EldanexProperties.setProperty(IPreferences.AUTOCONFIGFW, "false");
		// the outside hosts the core asks (addresses, ports, link codes): this machine
		EldanexProperties.setProperty("EXTERNALIPURL", "http://127.0.0.1:" + port + "/b6/geip");
		EldanexProperties.setProperty("ROUTEPROBEIP", "127.0.0.1");
		EldanexProperties.setProperty("PORTCHECKURL", "http://127.0.0.1:" + port + "/b6/epr");
		EldanexProperties.setProperty("SERVICEURL", "http://127.0.0.1:" + signin.getPort() + "/");
		EldanexProperties.setProperty(INetwork.RELAYDN, "127.0.0.1");
		EldanexProperties.setProperty(INetwork.RELAYPORT, Integer.toString(signin.getPort()));
		// no DNS server answers there, so the mail-domain check refuses no domain
		EldanexProperties.setProperty(MailSender.MAILDNS, "dns://127.0.0.1:" + port);
		EldanexServerService.getInstance().completeSetup(-1, "", "admin@local.test", "secret",
				new File(dir, "data").getAbsolutePath(), new File(dir, "system").getAbsolutePath(), "uitest",
				IEldanex.INSTALL_TYPE.SERVER);
		vaadin = new VaadinServletService(new VaadinServlet(),
				new DefaultDeploymentConfiguration(ConsoleTest.class, new Properties()));
		vaadin.init();
	}

	@AfterAll
	static void stop() throws Exception {
		EldanexServerService.getInstance().logout();
		signin.stop();
	}

	/** Opens the UI in a new session, as its servlet would for a request with these parameters. */
	static <T extends UI> T open(T ui, Map<String, String> params) {
		Lock lock = new ReentrantLock();
		VaadinSession session = new VaadinSession(vaadin) {
			@Override
			public Lock getLockInstance() {
				return lock;
			}
		};
		session.lock();
		VaadinSession.setCurrent(session);
		ui.setSession(session);
		UI.setCurrent(ui);
		VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(ConsoleTest.class.getClassLoader(),
				new Class<?>[] { VaadinRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return params.get(a[0]);
					case "getParameterMap":
						Map<String, String[]> map = new java.util.HashMap<>();
						params.forEach((k, v) -> map.put(k, new String[] { v }));
						return map;
					case "getRemoteAddr":
						return "127.0.0.1";
					case "getService":
						return vaadin;
					default:
						return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
					}
				});
		ui.doInit(request, 1, null);
		return ui;
	}

	/** Every component under the root, depth first. */
	static List<Component> all(Component root) {
		List<Component> list = new ArrayList<>();
		list.add(root);
		if (root instanceof HasComponents) {
			for (Component c : (HasComponents) root) {
				list.addAll(all(c));
			}
		}
		return list;
	}

	static <C extends Component> C find(Component root, Class<C> type, String caption) {
		for (Component c : all(root)) {
			if (type.isInstance(c) && (caption == null || caption.equals(c.getCaption())
					|| (c instanceof Button && caption.equals(((Button) c).getCaption())))) {
				return type.cast(c);
			}
		}
		return null;
	}

	static List<String> notifications(UI ui) {
		List<String> list = new ArrayList<>();
		ui.getExtensions().forEach(e -> {
			if (e instanceof Notification) {
				list.add(((Notification) e).getCaption());
			}
		});
		return list;
	}

	static void signIn(ManageApp app, String user, String password) {
		find(app, TextField.class, "User").setValue(user);
		find(app, PasswordField.class, "Password").setValue(password);
		find(app, Button.class, "SIGN IN").click();
	}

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
		return ((TreeDataProvider<ItemBean>) tree.getDataProvider()).getTreeData().getRootItems().stream()
				.map(ItemBean::getName).collect(Collectors.toList());
	}

	/** A console signed in as the server's own user. */
	static ManageApp console() {
		ManageApp app = open(new ManageApp(), Map.of());
		signIn(app, "admin@local.test", "secret");
		return app;
	}

	static IService service(ManageApp app) {
		return EldanexServerService.getInstance().getLocalService(EldanexServerService.getInstance().getSessionAccountId(app));
	}

	@Test
	@SuppressWarnings("unchecked")
	void sendFormCreatesASentSpaceWhosePickupPageListsItsFiles() throws Exception {
		ManageApp app = console();
		List<Object> events = new ArrayList<>();
		SendForm form = new SendForm(app, service(app), (event, data) -> events.add(event + ":" + data));
		File file = new File(dir, "report.txt");
		Files.writeString(file.toPath(), "figures");
		ItemBean picked = new ItemBean();
		picked.setProperty(ItemBean.PROPS.NAME.name(), file.getName());
		picked.setProperty("DATA", FileService.getFilesInfo("admin@local.test", List.of(file)).get(0));

		find(form, Button.class, "SEND").click();
		assertTrue(events.isEmpty(), "no send without a subject");
		find(form, TextField.class, "Subject").setValue("Quarterly");
		find(form, RemovableRowItems.class, null).addRow(picked);
		find(form, Button.class, "SEND").click();

		assertEquals(List.of("update:Quarterly"), events);
		Map<String, String> sent = service(app).getSpaceService().getSpaceByType("admin@local.test", ISpace.SPACE_TYPE_SENT)
				.stream().filter(m -> "Quarterly".equals(m.get(ISpace.SUBJECT))).findFirst().orElseThrow();

		// the link's short code, from the vendor's service host (the stand-in)
		String code = service(app).getSpaceService().getSpaceOptions(sent.get(ISpace.SPACEID)).get("UID_SHORT");
		assertNotNull(code);
		WebPickupApp pickup = open(new WebPickupApp(), Map.of("code", code));
		Grid<FileBean> files = find(pickup, Grid.class, null);
		assertEquals(List.of("report.txt"), files.getDataCommunicator().fetchItemsWithRange(0, 10).stream()
				.map(FileBean::getFileName).collect(Collectors.toList()));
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
	@SuppressWarnings("unchecked")
	void sendListMakesAShareFromFilesPickedInItsTree() throws Exception {
		ManageApp app = console();
		File folder = permittedFolder(app);
		SendListView sends = new SendListView(app, service(app), (event, data) -> fail("" + data));
		find(sends, Button.class, "ADD").click();
		SendForm form = find(sends, SendForm.class, null);
		Tree<Map<String, String>> tree = find(form, Tree.class, "AVAILABLE FILES");
		List<Map<String, String>> top = children(tree, null);
		assertEquals(List.of(folder.getAbsolutePath()), top.stream().map(m -> m.get(IFile.FILENAME)).collect(Collectors.toList()));
		List<Map<String, String>> entries = children(tree, top.get(0));
		assertEquals(List.of("a.txt", "b.txt", "sub"), entries.stream().map(m -> m.get(IFile.FILENAME)).collect(Collectors.toList()));
		tree.select(entries.get(0));
		tree.select(entries.get(1));
		find(form, Button.class, "ADD").click();
		find(form, TextField.class, "Subject").setValue("Picked");
		find(form, Button.class, "SEND").click();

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
		Tree<Map<String, String>> tree = find(app, Tree.class, "AVAILABLE FILES");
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
		File[] reports = new File(dir, "system/reports").listFiles();
		assertNotNull(reports, "the reports folder was made");
		assertTrue(reports.length == 1 && reports[0].getName().endsWith(".html")
				&& Files.readString(reports[0].toPath()).contains("minutes.txt"), List.of(reports).toString());
	}

	@Test
	void dropPageRefusesAnUnknownCode() {
		WebDropApp drop = open(new WebDropApp(), Map.of("code", "nosuchcode"));
		assertFalse(all(drop).stream().anyMatch(c -> c instanceof DropUploadLayout));
		assertTrue(notifications(drop).stream().anyMatch(n -> n.contains("Invalid code nosuchcode")), notifications(drop).toString());
	}

	@Test
	void newRuleAppearsInTheRuleList() throws Exception {
		ManageApp app = console();
		EldanexServerService.getInstance().getAccountService().addDevice(EldanexServerService.getInstance().getSessionAccountId(app),
				"admin@local.test", "laptop1", new java.util.HashMap<>());
		RuleListView rules = new RuleListView(app, service(app), (event, data) -> fail("" + data));
		find(rules, Button.class, "ADD").click();
		NewRuleView form = find(rules, NewRuleView.class, null);
		find(form, TextField.class, "Name").setValue("Nightly");
		find(form, TextField.class, "Folder").setValue(new File(dir, "data").getAbsolutePath());
		GridView devices = find(form, GridView.class, null);
		devices.select(devices.getDataCommunicator().fetchItemsWithRange(0, 1).get(0));
		find(form, Button.class, "SAVE").click();

		assertEquals(List.of("Nightly"), menu(find(rules, Tree.class, null)));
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
		assertNull(find(setup, DirectorySelectionView.class, null), "the wizard stays on the credentials step");
	}

	/** Types the code that the MFA service keeps for the address (it goes out by mail) into the form's dialog. */
	static void verify(UI ui, String email) {
		TextField code = find(ui, TextField.class, "Verification Code");
		code.setValue(EldanexServerService.getInstance().getCoreService().getPersistenceService().getPreferencesService()
				.getPref("WEB.MFA.CODE." + email, null));
		find(code.getParent(), Button.class, "NEXT").click();
	}

	@Test
	void signupLinkWalksFromTheEmailStepToAccountCreated() throws Exception {
		// users beyond the server's own account stay out of its licence count
		long account = EldanexServerService.getInstance().getAccountService().addAccount("cy@example.test", "Owner_1", Map.of(), Map.of());
		Map<String, String> link = new HashMap<>(Map.of(IUser.USERID, "ann@example.test", IUser.ACCOUNTID, Long.toString(account)));
		SignupApp signup = open(new SignupApp(), Map.of("data", EncryptionService.encryptMap(link, false)));
		find(signup, Button.class, "I ACCEPT").click();
		find(signup, Button.class, "NEXT").click();
		verify(signup, "ann@example.test");
		find(signup, TextField.class, "First Name").setValue("Ann");
		find(signup, TextField.class, "Last Name").setValue("Lee");
		find(signup, PasswordField.class, "Password").setValue("Secret_42");
		find(signup, PasswordField.class, "Confirm Password").setValue("Secret_42");
		find(signup, Button.class, "NEXT").click();

		assertTrue(notifications(signup).contains("Account created"), notifications(signup).toString());
	}

	@Test
	void passwordResetWalksFromTheEmailStepToTheNewPasswordSigningIn() throws Exception {
		EldanexServerService.getInstance().getAccountService().addAccount("bea@example.test", "Old_pass1", Map.of(), Map.of());
		ChangePasswordApp reset = open(new ChangePasswordApp(), Map.of());
		find(reset, TextField.class, "Email").setValue("bea@example.test");
		find(reset, Button.class, "NEXT").click();
		verify(reset, "bea@example.test");
		find(reset, PasswordField.class, "Password").setValue("New_pass2");
		find(reset, PasswordField.class, "Confirm Password").setValue("New_pass2");
		find(reset, Button.class, "NEXT").click();

		ManageApp app = open(new ManageApp(), Map.of());
		signIn(app, "bea@example.test", "New_pass2");
		assertEquals("bea@example.test", EldanexServerService.getInstance().getSessionUserId(app));
	}
}
