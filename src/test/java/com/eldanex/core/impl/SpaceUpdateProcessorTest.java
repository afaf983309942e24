/*
 * Runs a space update end to end: UpdateSender builds the message on one TestCore, and
 * SpaceUpdateProcessor consumes it on another. The sender core answers its file, space and
 * contacts calls from an in-memory map of files written under the temp folder. The first entry of
 * sender.sent is the outgoing message, and its elements 2 and 3 are handed to TestCore.message for
 * the receiver. The receiver core records each addFile call, so the tests compare what arrived,
 * and at which path, without any real download.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.TestCore;
import com.eldanex.core.service.IContactsService;
import com.eldanex.core.service.IDownloadService;
import com.eldanex.core.service.IFileService;
import com.eldanex.core.service.ISpaceService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SpaceUpdateProcessorTest {

	@TempDir
	Path dir;

	/** A SENT space with two files, one in a sub folder, as UpdateSender writes it, becomes the receiver's pending files in the same layout. */
	@Test
	void updateWithFilesAsUpdateSenderWritesItReachesTheReceiversFiles() throws Exception {
		// File rows are keyed by file id, and the id equals the relative name. getFile answers
		// files.get(a[1]), so the second argument of getFile is that id.
		Map<String, Map<String, String>> files = new HashMap<>();
		for (String name : new String[] { "share/a.bin", "share/sub/b.txt" }) {
			File f = dir.resolve("out").resolve(name).toFile();
			// mkdirs creates share/sub before the nested file is written. Each row's size is the
			// real length of the written name string.
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), name);
			files.put(name, new HashMap<>(Map.of(ISpace.SPACEID, "s1", IFile.FILEID, name, IFile.FILENAME, name,
					IFile.SIZE, Long.toString(f.length()), IFile.URI, f.getAbsolutePath(), IFile.OWNER, "me")));
		}
		TestCore sender = new TestCore();
		sender.put(IContactsService.class, Map.of("isOnline", a -> true));
		// checkForMissingFiles answers with its second argument unchanged.
		sender.put(IFileService.class, Map.of("getUnsentFiles", a -> new ArrayList<>(files.values()),
				"getFile", a -> files.get(a[1]), "checkForMissingFiles", a -> a[1]));
		// The space is of type SENT with subject share1. The receiver's download path below is
		// built from that subject, not from the id s1.
		sender.put(ISpaceService.class, Map.of("isEnabled", a -> true, "getSpaceById", a -> Map.of(ISpace.SPACEID, "s1",
				ISpace.SUBJECT, "share1", ISpace.DESCRIPTION, "", ISpace.OWNER, "me", ISpace.TYPE,
				Byte.toString(ISpace.SPACE_TYPE_SENT), ISpace.CREATED, "1")));
		// Only the first message the sender recorded is read, and it must be the updates message.
		UpdateSender.pushUpdatesToDevice(sender.service, "bob", "b1");
		String[] update = sender.sent.get(0);
		assertEquals(IMessage.MSG_UPDATES_SENT, update[2]);

		TestCore receiver = new TestCore();
		List<String> received = new ArrayList<>();
		receiver.put(ISpaceService.class, Map.of("isEnabled", a -> true));
		// The download file is in/<a[0]>/<a[2]>. The expected in/share1/share/a.bin shows that
		// a[0] carries the space subject and a[2] the relative name with its folders kept.
		receiver.put(IDownloadService.class, Map.of("getDownloadFileForUser", a -> dir.resolve("in/" + a[0] + "/" + a[2]).toFile()));
		// The recorded entry is name=uri#status, built from addFile's 2nd, 5th and 10th arguments,
		// and the lambda yields true.
		receiver.put(IFileService.class, Map.of("addFile", a -> received.add(a[1] + "=" + a[4] + "#" + a[9]) || true));
		SpaceUpdateProcessor.processUpdates(receiver.service, TestCore.message("me", "d0", update[2], update[3]));

		// The file map is a HashMap, so the order in the update is not fixed. The received entries
		// are sorted before comparing, and both must arrive as pending receive.
		assertEquals(List.of("share/a.bin=" + dir.resolve("in/share1/share/a.bin") + "#" + IFile.FILE_STATUS_PENDING_RECEIVE,
				"share/sub/b.txt=" + dir.resolve("in/share1/share/sub/b.txt") + "#" + IFile.FILE_STATUS_PENDING_RECEIVE),
				received.stream().sorted().toList());
	}

	/** An update of two spaces, the first of them disabled at the receiver: the other space's file still arrives. */
	@Test
	void spaceDisabledAtTheReceiverIsSkippedAndTheNextSpaceOfTheUpdateArrives() throws Exception {
		Map<String, Map<String, String>> files = new HashMap<>();
		for (String space : new String[] { "s1", "s2" }) {
			File f = dir.resolve("out").resolve(space + ".txt").toFile();
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), space);
			files.put(space + ".txt", new HashMap<>(Map.of(ISpace.SPACEID, space, IFile.FILEID, space + ".txt", IFile.FILENAME,
					space + ".txt", IFile.SIZE, Long.toString(f.length()), IFile.URI, f.getAbsolutePath(), IFile.OWNER, "me")));
		}
		TestCore sender = new TestCore();
		sender.put(IContactsService.class, Map.of("isOnline", a -> true));
		sender.put(IFileService.class, Map.of("getUnsentFiles", a -> new ArrayList<>(files.values()),
				"getFile", a -> files.get(a[1]), "checkForMissingFiles", a -> a[1]));
		// getSpaceById copies the asked id into the space and derives the subject share-<id>, so
		// s1 and s2 each become their own space in the update.
		sender.put(ISpaceService.class, Map.of("isEnabled", a -> true, "getSpaceById", a -> Map.of(ISpace.SPACEID, a[0],
				ISpace.SUBJECT, "share-" + a[0], ISpace.DESCRIPTION, "", ISpace.OWNER, "me", ISpace.TYPE,
				Byte.toString(ISpace.SPACE_TYPE_SENT), ISpace.CREATED, "1")));
		UpdateSender.pushUpdatesToDevice(sender.service, "carol", "c1");
		String[] update = sender.sent.get(0);

		TestCore receiver = new TestCore();
		List<String> received = new ArrayList<>();
		AtomicInteger spaces = new AtomicInteger();
		// isEnabled answers false on its first call only, which disables whichever space the
		// processor checks first. The counter also shows how many spaces were checked.
		receiver.put(ISpaceService.class, Map.of("isEnabled", a -> spaces.getAndIncrement() > 0));
		// Files land directly under in/, by their relative name.
		receiver.put(IDownloadService.class, Map.of("getDownloadFileForUser", a -> dir.resolve("in/" + a[2]).toFile()));
		receiver.put(IFileService.class, Map.of("addFile", a -> received.add((String) a[1])));
		SpaceUpdateProcessor.processUpdates(receiver.service, TestCore.message("me", "d0", update[2], update[3]));

		// Two isEnabled calls mean the processor moved on to the second space after skipping the
		// first, and only that space's single file reached addFile.
		assertEquals(2, spaces.get());
		assertEquals(1, received.size(), received.toString());
	}
}
