/*
 * Checks that the report service turns the file service's transfer-log rows into CSV and HTML
 * files. A TestCore answers getXferLogs with two fixed rows and appends each argument array it
 * receives to the caller's list, so a test can inspect the status, space and start date the report
 * asked for. The second row's name holds a comma and quotes, which exercises CSV quoting.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IUser;
import com.eldanex.core.TestCore;
import com.eldanex.core.service.IFileService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ReportServiceImplTest {

	@TempDir
	Path dir;

	/** Logged transfers as the file service returns them, with the status asked for. */
	private ReportServiceImpl reports(List<Object[]> asked) {
		TestCore core = new TestCore();
		// Each call records its raw argument array: index 0 is the status, 1 the space and 2 the
		// start date, as csvOfLoggedTransfers reads them.
		core.put(IFileService.class, Map.of("getXferLogs", a -> {
			asked.add(a);
			List<Map<String, String>> rows = new ArrayList<>();
			rows.add(row("a.txt", "bob", "b1", "120"));
			rows.add(row("b, \"c\".txt", "ann", "a1", "7"));
			return rows;
		}));
		return new ReportServiceImpl(core.service);
	}

	private static Map<String, String> row(String name, String user, String device, String size) {
		// LinkedHashMap keeps the put order, and the CSV header line is expected in that order:
		// file name, user, device, size.
		Map<String, String> r = new LinkedHashMap<>();
		r.put(IFile.FILENAME, name);
		r.put(IUser.USERID, user);
		r.put(IUser.DEVICEID, device);
		r.put(IFile.SIZE, size);
		return r;
	}

	/** CSV of the logs with quoting; open dates become the whole history. */
	@Test
	void csvOfLoggedTransfers() throws Exception {
		List<Object[]> asked = new ArrayList<>();
		// Both dates are null, and asked.get(0)[2] then shows the start date the file service
		// actually received, new Date(0).
		File f = reports(asked).saveReportAsCSV(dir.toFile(), IFile.FILE_STATUS_SENT, "s1", "%", null, null);

		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(String.join(",", IFile.FILENAME, IUser.USERID, IUser.DEVICEID, IFile.SIZE), lines.get(0));
		assertEquals("a.txt,bob,b1,120", lines.get(1));
		// Quoting example: b, "c".txt contains a comma, so the field is wrapped in quotes and each
		// inner quote is doubled, which gives "b, ""c"".txt".
		assertEquals("\"b, \"\"c\"\".txt\",ann,a1,7", lines.get(2));
		assertEquals(IFile.FILE_STATUS_SENT, asked.get(0)[0]);
		assertEquals("s1", asked.get(0)[1]);
		assertEquals(new Date(0), asked.get(0)[2]);
	}

	/** The 4th argument (a search text or a device id) narrows the rows; the checksum form ends with the digest. */
	@Test
	void htmlWithFilterAndChecksum() throws Exception {
		// a1 matches only the second row's device id, so a.txt must be absent from the page.
		File f = reports(new ArrayList<>()).saveReportAsHTMLWithChecksum(dir.toFile(), IFile.FILE_STATUS_RECEIVED, null, "a1", null, null);

		String html = Files.readString(f.toPath());
		assertTrue(html.contains("<td>b, \"c\".txt</td>"));
		assertFalse(html.contains("a.txt"));
		// (?s) lets .* cross line breaks, so the checksum paragraph may sit anywhere in the page,
		// and only lowercase hex digits are accepted.
		assertTrue(html.matches("(?s).*<p>Checksum: [0-9a-f]+</p>.*"));
	}
}
