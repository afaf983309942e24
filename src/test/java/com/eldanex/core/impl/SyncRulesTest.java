/*
 * Tests the singleton SyncRules against a rules file in a temporary system folder. Before each
 * test, SYSTEMPATH is pointed at that folder, the instance is reset and the send-rules file path
 * is taken from DownloadService. After each test, the instance is reset again and the old
 * SYSTEMPATH is put back. Rules are added with one target user and device and a source folder
 * under the temporary folder, and are compared by their SUBJECT values.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.core.TestCore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The sync rules file as the core's SyncRules loads and extends it, in a system folder of its own. */
class SyncRulesTest {

	@TempDir
	Path dir;

	final TestCore core = new TestCore();
	String systemPath;
	File rulesFile;

	@BeforeEach
	void systemFolder() {
		systemPath = EldanexProperties.getProperty(IPreferences.SYSTEMPATH);
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, dir.toString());
		// The reset and the file lookup both come after the path change, so both follow the
		// temporary folder.
		SyncRules.getInstance(core.service).reset();
		rulesFile = DownloadService.getSendRulesFile();
	}

	@AfterEach
	void forget() {
		SyncRules.getInstance(core.service).reset();
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, systemPath);
	}

	void addRule(SyncRules rules, String subject) throws Exception {
		// The options are copied into a HashMap so the map passed to addRule is mutable, unlike
		// Map.of.
		Map<String, String> options = new HashMap<>(Map.of(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, dir.resolve(subject).toString()));
		rules.addRule("me", subject, List.of(Map.of(IUser.USERID, "bob", IUser.DEVICEID, "b1")), options);
	}

	static List<Object> subjects(SyncRules rules) {
		return rules.getRules().stream().map(r -> r.get(ISpace.SUBJECT)).collect(Collectors.toList());
	}

	@Test
	void rulesFileThatFailsToParseGivesTheDefaultRulesAtFirstAndLeavesLoadedRulesOnAReload() throws Exception {
		// An unclosed RULES element cannot parse, and the test expects the added Docs to be the
		// only rule afterwards.
		Files.writeString(rulesFile.toPath(), "<RULES><RULE>");
		SyncRules rules = SyncRules.getInstance(core.service);
		addRule(rules, "Docs");
		assertEquals(List.of("Docs"), subjects(rules));

		Files.writeString(rulesFile.toPath(), "<RULES><RULE>");
		// The same broken content is written again and its time is pushed five seconds later, so
		// the file looks changed. reportMissingFolders is expected to reload it, and Docs must
		// survive.
		rulesFile.setLastModified(rulesFile.lastModified() + 5000);
		rules.reportMissingFolders();
		assertEquals(List.of("Docs"), subjects(rules));
	}

	@Test
	void ruleWithoutOptionsInTheFileLetsANewRuleBeAdded() throws Exception {
		// The file's one rule has a SUBJECT but no options, next to a POLLTIME, and adding Docs
		// must still succeed.
		Files.writeString(rulesFile.toPath(), "<RULES><POLLTIME>10</POLLTIME><RULE><SUBJECT>Old</SUBJECT></RULE></RULES>");
		SyncRules rules = SyncRules.getInstance(core.service);
		addRule(rules, "Docs");
		assertTrue(subjects(rules).contains("Docs"), subjects(rules).toString());
	}
}
