/*
 * Exercises the core's space, file, chat, error and preference services over a real SQL
 * persistence, created fresh in a temp folder for every test. setUp opens the database, then
 * builds a proxy IService that hands back the persistence, one of the real services registered in
 * a map, or an empty value from empty(). The map is filled after the first four constructors run,
 * so any lookup they made through the core would get the empty answer, while later calls find the
 * real services. EventService is started once before all tests and closed after them.
 */
package com.eldanex.persistence.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.core.impl.ChatServiceImpl;
import com.eldanex.core.impl.ErrorsServiceDelegate;
import com.eldanex.core.impl.FileServiceImpl;
import com.eldanex.core.impl.PreferencesServiceImpl;
import com.eldanex.core.impl.SpaceServiceImpl;
import com.eldanex.core.service.IService;
import com.eldanex.persistence.sql.service.ISQL;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The core's space, file, chat, error and preference services storing through the SQL
 * persistence. The core is joined through an IService whose other services (user, network,
 * contacts, messaging, usage) answer with empty values: "me"/"meDev" is the local device.
 */
class SqlPersistenceServiceTest
{
	/**
	 * Every test gets its own temp folder and database, so the same space id is reused.
	 */
	private static final String SPACE = "a1b2-c3";
	/**
	 * One day in milliseconds, 86 400 000, used to place logs and errors inside or outside a time
	 * window.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@TempDir
	File dir;

	private SqlPersistenceService persistence;
	private SpaceServiceImpl spaces;
	private FileServiceImpl files;
	private ChatServiceImpl chat;
	private ErrorsServiceDelegate errors;
	private PreferencesServiceImpl prefs;

	@BeforeAll
	static void events() {
		EventService.init(); // as EldanexServiceImpl.initServices does before the services run
	}

	@AfterAll
	static void closeEvents() {
		EventService.close();
	}

	@BeforeEach
	void setUp() throws Exception {
		persistence = new SqlPersistenceService(dir);
		persistence.init("user@example.test", "pw");
		Map<Class<?>, Object> real = new HashMap<Class<?>, Object>();
		// The proxy dispatches by method name first, then by return type: a getter whose return
		// type is a key of real gets that service, and anything else gets empty(). The map is read
		// at call time, so services registered after the proxy was made are still found.
		IService core = (IService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IService.class },
				(p, m, a) -> m.getName().equals("getPersistenceService") ? persistence
						: real.containsKey(m.getReturnType()) ? real.get(m.getReturnType()) : empty(m.getReturnType()));
		spaces = new SpaceServiceImpl(core);
		files = new FileServiceImpl(core);
		errors = new ErrorsServiceDelegate(core);
		prefs = new PreferencesServiceImpl(core);
		real.put(com.eldanex.core.service.ISpaceService.class, spaces);
		real.put(com.eldanex.core.service.IFileService.class, files);
		real.put(com.eldanex.core.service.IErrorsService.class, errors);
		real.put(com.eldanex.core.service.IPreferencesService.class, prefs);
		// ChatServiceImpl is built only after the other four are in real, so any lookup its
		// constructor makes through the core already resolves to them.
		chat = new ChatServiceImpl(core);
		real.put(com.eldanex.core.service.IChatService.class, chat);
	}

	@AfterEach
	void tearDown() {
		// Each test opens its own persistence in setUp, so each one is closed here.
		persistence.close();
	}

	/** Services the test does not exercise: every call answers an empty value of its type. */
	private static Object empty(Class<?> type) {
		// Interfaces from the application's packages get a proxy whose methods recurse into
		// empty() by return type, so nested service calls also get empty values. getSelfID and
		// getSelfDeviceID answer me and meDev, the local user and device.
		if (type.isInterface() && type.getName().startsWith("com.eldanex"))
			return Proxy.newProxyInstance(SqlPersistenceServiceTest.class.getClassLoader(), new Class<?>[] { type },
					(p, m, a) -> m.getName().equals("getSelfID") ? "me"
							: m.getName().equals("getSelfDeviceID") ? "meDev" : empty(m.getReturnType()));
		if (type == String.class)
			return "";
		if (type == Map.class)
			return new HashMap<String, String>();
		if (type == List.class)
			return new ArrayList<Object>();
		if (type == boolean.class)
			return false;
		// A proxy method with a primitive return type must get a boxed value of exactly that type,
		// or unboxing fails: 0 for int, 0L for long, (byte) 0 for byte, 0d for double.
		if (type == int.class || type == long.class || type == double.class || type == byte.class)
			return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == byte.class ? (Object) (byte) 0 : 0d;
		// Any other type, such as Date or an array, gets null.
		return null;
	}

	private void addSyncSpaceWithBob() {
		// addSpace returns true for a new id, and the member added is the peer device that files
		// and messages are queued for.
		assertTrue(spaces.addSpace(null, SPACE, "me", "Docs", "shared", ISpace.SPACE_TYPE_SYNC, 1000L));
		spaces.addMember(SPACE, "bob", "bobDev");
	}

	private void addFile(String id, String path, byte status) {
		// The name is the last path element, a.txt for /data/docs/a.txt. The size is 10, owned by
		// me on meDev.
		assertTrue(files.addFile(SPACE, id, new File(path).getName(), 10, path, 1L, 2L, "me", "meDev", status));
	}

	@Test
	void spaceWithFilesAndMembersIsSentOnceEveryFileIsLogged() {
		addSyncSpaceWithBob();
		assertFalse(spaces.addSpace(null, SPACE, "me", "Again", "", ISpace.SPACE_TYPE_SYNC, 1L), "a space is added once");
		// The refused duplicate left the first subject in place.
		assertEquals("Docs", spaces.getSpaceById(SPACE).get(ISpace.SUBJECT));
		assertTrue(spaces.getSpaceById("missing").isEmpty());
		assertTrue(spaces.isMember(SPACE, "bob", "bobDev"));
		assertEquals(SPACE, spaces.getSpaces("bob", "bobDev").get(0).get(ISpace.SPACEID));
		spaces.updateSpaceOption(SPACE, "SPACE_OPTION_X", "1");
		assertEquals("1", spaces.getSpaceOptions(SPACE).get("SPACE_OPTION_X"));

		addFile("f1", "/data/docs/a.txt", IFile.FILE_STATUS_PENDING_SEND);
		addFile("f2", "/data/docs/b.txt", IFile.FILE_STATUS_PENDING_SEND);
		// The URIID column is a name-based UUID of the path in system separators, so the test
		// derives it the same way to find f1 by its path.
		String uriId = UUID.nameUUIDFromBytes(FileService.separatorsToSystem("/data/docs/a.txt").getBytes()).toString();
		assertEquals("f1", files.getFile(SPACE, IFile.URIID, uriId).get(IFile.FILEID));
		assertEquals(2, files.getUnsentFiles("bob", "bobDev", 10).size());
		assertTrue(files.isPendingSend(SPACE, "f1"));
		// With f1 and f2 still pending, isSendCompleted stays false after this call.
		spaces.addSendCompleted(SPACE, "bob", "bobDev");
		assertFalse(persistence.getSpacesService().isSendCompleted(SPACE, "bob", "bobDev"), "not while files are unsent");

		// Logging a SENT transfer of each file to the peer's device is what clears the files from
		// getUnsentFiles and from the pending count.
		for (String f : new String[] { "f1", "f2" })
			files.addXferLog(SPACE, f, IFile.FILE_STATUS_SENT, "me", "meDev", "127.0.0.1", "bob", "bobDev", "127.0.0.2",
					new Date(), 10, 1, f, "/data/docs/" + f, "Docs", 5);
		assertTrue(files.getUnsentFiles("bob", "bobDev", 10).isEmpty());
		assertEquals(0, files.getPendingCount(SPACE, IFile.FILE_STATUS_PENDING_SEND));
		// Called again once nothing is unsent, the completion now holds.
		spaces.addSendCompleted(SPACE, "bob", "bobDev");
		assertTrue(persistence.getSpacesService().isSendCompleted(SPACE, "bob", "%"), "'default' is asked as any device");

		files.deleteFile(SPACE, "f1");
		assertTrue(files.getFile(SPACE, "f1").isEmpty());
		// One of the two file rows remains, so deleteFile removes f1's row outright.
		assertEquals(1, persistence.getRecordsCount(ISQL.TABLE_SPACE_FILES));
		spaces.deleteMember(SPACE, "bob", "bobDev");
		assertTrue(spaces.getMembers(SPACE).isEmpty());
	}

	@Test
	void pendingReceiveFollowsTheFileStatusAndFilesPageThroughSqlPagedResult() throws Exception {
		addSyncSpaceWithBob();
		// Five files from the peer's device, r0 to r4, are all pending receive.
		for (int i = 0; i < 5; ++i)
			assertTrue(files.addFile(SPACE, "r" + i, "r" + i, 1, "/in/r" + i, 1L, 2L, "bob", "bobDev",
					IFile.FILE_STATUS_PENDING_RECEIVE));
		assertTrue(files.isPendingReceive(SPACE, "r0"));
		// A null space counts across all spaces.
		assertEquals(5, files.getPendingCount(null, IFile.FILE_STATUS_PENDING_RECEIVE));
		// Moving r0 to RECEIVED takes it out of the pending set, leaving 4.
		files.handleFileStatusChanged(SPACE, "r0", "bob", "bobDev", IFile.FILE_STATUS_RECEIVED);
		assertFalse(files.isPendingReceive(SPACE, "r0"));
		assertEquals(4, files.getFilesByStatus(SPACE, true, IFile.FILE_STATUS_PENDING_RECEIVE, 0).getTotal());

		// A page size of 2 over five files gives pages of 2, 2 and 1. getTotal reports all five
		// before any page is read, and a fourth next() throws.
		IPagedResult pages = files.getFiles(SPACE, 2L, null, false);
		assertEquals(5, pages.getTotal());
		List<String> seen = new ArrayList<String>();
		for (int size : new int[] { 2, 2, 1 }) {
			List<?> page = pages.next();
			assertEquals(size, page.size());
			for (Object f : page)
				seen.add(((Map<?, ?>) f).get(IFile.FILEID).toString());
		}
		assertThrows(NoNextPageException.class, pages::next);
		// Pages come back in insertion order, r0 to r4.
		assertEquals(List.of("r0", "r1", "r2", "r3", "r4"), seen);
	}

	@Test
	void xferLogsAreSplitInAndOutAndFilteredByDateAndStatus() throws Exception {
		addSyncSpaceWithBob();
		Date now = new Date();
		// This is now minus 172 800 000 ms, which falls before the one-day window queried below.
		Date twoDaysAgo = new Date(now.getTime() - 2 * DAY);
		// Received logs go to the inbound table and sent ones to the outbound table, giving the 2
		// and 1 rows the record counts check.
		files.addXferLog(SPACE, "f1", IFile.FILE_STATUS_RECEIVED, "bob", "bobDev", "ip", "me", "meDev", "ip", twoDaysAgo, 10, 1,
				"old.txt", "/in/old.txt", "Docs", 10);
		files.addXferLog(SPACE, "f2", IFile.FILE_STATUS_RECEIVED, "bob", "bobDev", "ip", "me", "meDev", "ip", now, 10, 1,
				"new.txt", "/in/new.txt", "Docs", 10);
		files.addXferLog(SPACE, "f3", IFile.FILE_STATUS_SENT, "me", "meDev", "ip", "bob", "bobDev", "ip", now, 10, 1, "out.txt",
				"/out.txt", "Docs", 10);

		assertEquals(2, persistence.getRecordsCount(ISQL.TABLE_SPACE_XFERLOG_IN));
		assertEquals(1, persistence.getRecordsCount(ISQL.TABLE_SPACE_XFERLOG_OUT));
		assertEquals(2, files.getXfersLogsCount(SPACE, IFile.FILE_STATUS_RECEIVED));
		assertEquals(1, files.getXfersLogsCount(SPACE, IFile.FILE_STATUS_SENT));

		Date yesterday = new Date(now.getTime() - DAY);
		// The window runs from yesterday to one millisecond after now, so the log stamped now lies
		// before the end and the two-day-old log before the start.
		List<Map<String, String>> recent = files.getXferLogs(IFile.FILE_STATUS_RECEIVED, SPACE, yesterday, new Date(now.getTime() + 1));
		assertEquals(1, recent.size());
		assertEquals("new.txt", recent.get(0).get(IFile.FILENAME));
		assertEquals("bob", recent.get(0).get(IUser.USERID), "the peer of a received file is its sender");
		// The paged query by peer user, status and CREATED, with no date limits, returns both
		// received logs on the first page.
		assertEquals(2, files.getXferLogs(SPACE, "bob", null, null, null, IFile.FILE_STATUS_RECEIVED, IFile.CREATED, true, 0)
				.next().size());
		assertTrue(files.isAlreadyXfered(SPACE, "f3", "bob", "bobDev", IFile.FILE_STATUS_SENT));
		// isAlreadyXfered also matches on status: f3 was sent, not received.
		assertFalse(files.isAlreadyXfered(SPACE, "f3", "bob", "bobDev", IFile.FILE_STATUS_RECEIVED));

		// Deleting by file id removes only f1's log. Deleting by space alone then removes the
		// rest, including the outbound table.
		files.deleteXferLogs(SPACE, "f1");
		assertEquals(1, files.getXfersLogsCount(SPACE, IFile.FILE_STATUS_RECEIVED));
		files.deleteXferLogs(SPACE);
		assertEquals(0, persistence.getRecordsCount(ISQL.TABLE_SPACE_XFERLOG_OUT));
	}

	private static Map<String, String> message(long id, String user, String device, byte flow, String text) {
		// Builds the map a ChatMessage is made from. The text is put under ISpace.DESCRIPTION, and
		// the test reads it back through IMessage.DESCRIPTION.
		Map<String, String> m = new HashMap<String, String>();
		m.put(ISpace.SPACEID, SPACE);
		m.put(IMessage.MESGID, Long.toString(id));
		m.put(IUser.USERID, user);
		m.put(IUser.DEVICEID, device);
		m.put(ISpace.DESCRIPTION, text);
		m.put(IMessage.FLOW, Byte.toString(flow));
		return m;
	}

	@Test
	void messagesOfAChatSpaceAreStoredReadAndDelivered() throws Exception {
		assertTrue(spaces.addSpace(null, SPACE, "me", "Chat", "", ISpace.SPACE_TYPE_CONVERSATION, 1000L));
		spaces.addMember(SPACE, "bob", "bobDev");
		Map<String, String> in = chat.addMessage(new ChatMessage(message(1, "bob", "bobDev", IMessage.FLOW_IN, "hi")));
		assertEquals("hi", in.get(IMessage.DESCRIPTION));
		chat.addMessage(new ChatMessage(message(2, "me", "meDev", IMessage.FLOW_OUT, "hello")));

		// Only the inbound message counts as unread. The outgoing one from meDev does not.
		assertEquals(1, chat.getUnreadMessagesCount(SPACE));
		chat.setMessageRead(in, IMessage.STATUS_READ_TRUE);
		assertEquals(0, chat.getUnreadMessagesCount(SPACE));
		List<?> page = chat.getMessages(SPACE, "1", true, 10).next();
		assertEquals(1, page.size(), "messages after id 1");
		assertEquals("hello", ((Map<?, ?>) page.get(0)).get(IMessage.DESCRIPTION));

		// The outgoing message stays in this list until setMessageSent names the peer's device.
		List<Map<String, String>> unsent = persistence.getMessageService().getUnsentMessages("bob", "bobDev", 1);
		assertEquals(1, unsent.size(), "the outgoing message waits for bob's device");
		assertFalse(chat.isMessageSent(SPACE, 2));
		chat.setMessageSent(SPACE, 2, "bob", "bobDev");
		assertTrue(chat.isMessageSent(SPACE, 2));
		// Both forms of isMessageSent, for the whole space and for one device, agree once the
		// message is marked.
		assertTrue(chat.isMessageSent(SPACE, 2, "bob", "bobDev"));
		assertTrue(persistence.getMessageService().getUnsentMessages("bob", "bobDev", 1).isEmpty());

		// deleteChat removes the space and its messages together.
		chat.deleteChat(SPACE);
		assertTrue(chat.getChatSpace(SPACE).isEmpty());
		assertTrue(persistence.getMessageService().getMessage(SPACE, 1).isEmpty());
	}

	@Test
	void errorsAreCountedByAgeAndClearedPerFileAndDevicePair() throws Exception {
		long now = System.currentTimeMillis();
		// The first error is three days old, and the other two are current.
		errors.add(SPACE, "f1", "bob", "bobDev", "me", "meDev", "RECEIVE_FAILED", "disk full", now - 3 * DAY);
		errors.add(SPACE, "f1", "bob", "bobDev", "me", "meDev", "RECEIVE_FAILED", "timeout", now);
		errors.add(SPACE, "f2", "bob", "bobDev", "me", "meDev", "SEND_FAILED", "x", now);

		// The window now-DAY to now keeps the two current errors, a window from 0 keeps all three,
		// and a FILEID query finds both errors of f1.
		assertEquals(2, errors.get(now - DAY, now).getTotal(), "last 24 hours, as FileCounter asks");
		assertEquals(3, errors.get(0, now).getTotal());
		assertEquals(2, errors.get("FILEID", "f1").getTotal());

		// The devices are passed in the opposite order from the add calls, meDev first, yet both
		// f1 errors are removed.
		errors.delete(SPACE, "f1", "meDev", "bobDev");
		assertEquals(1, errors.get(0, now).getTotal(), "either device order clears the pair");
		// deleteByKey removes by any column, and removing the SEND_FAILED code leaves no errors.
		errors.deleteByKey("CODE", "SEND_FAILED");
		assertEquals(0, errors.get(0, now).getTotal());
	}

	@Test
	void preferencesAreStoredAndRemoved() throws Exception {
		// An unset key answers the given default.
		assertEquals("dflt", prefs.getPref("HTTPPORT", "dflt"));
		prefs.setPref("HTTPPORT", "1212");
		assertEquals(1212, prefs.getIntegerPref("HTTPPORT", 0));
		// Setting null removes the key, so the default comes back.
		prefs.setPref("HTTPPORT", null);
		assertEquals("dflt", prefs.getPref("HTTPPORT", "dflt"));

		// Closes this persistence, writes K through a second instance on the same folder and
		// account, then reopens the first, so the value can only come from the database file.
		persistence.close();
		SqlPersistenceService other = new SqlPersistenceService(dir);
		other.init("user@example.test", "pw");
		other.getPreferencesService().setPref("K", "v");
		other.close();
		persistence.init("user@example.test", "pw");
		assertEquals("v", prefs.getPref("K", null), "kept in the account's database file");
	}
}
