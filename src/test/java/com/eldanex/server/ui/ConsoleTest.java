package com.eldanex.server.ui;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.stubs.signin.SigninHost;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.rule.NewRuleView;
import com.eldanex.server.ui.rule.RuleListView;
import com.eldanex.server.ui.send.SendForm;
import com.eldanex.server.ui.setup.DirectorySelectionView;
import com.eldanex.server.ui.setup.SetupApp;
import com.eldanex.server.ui.util.DropUploadLayout;
import com.eldanex.server.ui.util.FileBean;
import com.eldanex.server.ui.web.WebDropApp;
import com.eldanex.server.ui.web.WebPickupApp;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.RemovableRowItems;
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

	@Test
	void dropPageRefusesAnUnknownCode() {
		WebDropApp drop = open(new WebDropApp(), Map.of("code", "nosuchcode"));
		assertFalse(all(drop).stream().anyMatch(c -> c instanceof DropUploadLayout));
		assertTrue(notifications(drop).stream().anyMatch(n -> n.contains("Invalid code nosuchcode")), notifications(drop).toString());
	}

	/** A new rule is listed; EXECUTE indexes its folder's two files (one in a sub folder), too new for the scheduled pass. */
	@Test
	void newRuleAppearsInTheRuleList() throws Exception {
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
		assertNull(find(setup, DirectorySelectionView.class, null), "the wizard stays on the credentials step");
	}
}
