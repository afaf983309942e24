/*
 * Declares the management of named sync rules, each tied to a destination folder, members and
 * options: rules are added, updated, validated, enabled, processed and deleted, then saved or
 * reloaded from XML. Change detection is split between a file-system check on a named rule's
 * folder and a database check per space, alongside a poll time, data export and import, and a
 * close call.
 */
package com.eldanex.core.service;

import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.base.xml.XMLObject;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ISyncService {
	void initRules();

	void addRule(String name, String destFolder, Collection<Map<String, String>> members, Map<String, String> options) throws Exception;

	void updateRule(String ruleName, String destFolder, Collection<Map<String, String>> requires, Map<String, String> options) throws Exception;

	void processRule(String name, boolean updateTimeStamp);

	/**
	 * A rule can be deleted either from its raw sync and rule maps or by name and destination
	 * folder; only the latter is declared to throw.
	 */
	void deleteRule(Map<String, Object> sync, Map<String, String> rule);

	void deleteRule(String ruleName, String destFolder) throws Exception;

	void reloadRulesXML();

	List<Map<String, Object>> getRules();

	Map<String, Object> getRuleByUID(String uid);

	Rule getRule(String name) throws ProtocolException;

	String getSyncSpaceId(String spaceId, String uid);

	void checkChangesFS(String name, Map<String, String> map, File syncFolder, boolean tryToSyncImmediately);

	void checkChangesDB(String spaceId);

	void pushDeletedFiles(String name);

	void setPollTime(int min) throws Exception;

	int getPollTime();

	void removeMember(Map<String, Object> map, Map<String, String> rule, String userId, String password) throws Exception;

	void removeMember(String userId, String password);

	void exportData() throws Exception;

	void importData() throws Exception;

	void importData(XMLObject threads) throws Exception;

	void deleteInvalidRules();

	void validate(String name, Collection<Map<String, String>> name1, Map<String, String> rule, boolean isNew) throws Exception;

	/**
	 * The deprecated pair works on raw rule maps; the name-based pair below replaces it, and its
	 * setter, unlike the deprecated one, may throw.
	 */
	@Deprecated
	boolean isRuleEnabled(Map<String, Object> sync, Map<String, String> rule);

	@Deprecated
	void setRuleEnabled(Map<String, Object> sync, Map<String, String> rule, boolean enabled);

	boolean isRuleEnabled(String name);

	void setRuleEnabled(String name, boolean enabled) throws Exception;

	void saveRules();

	void setRuleOption(String name, String name2, String value) throws Exception;

	void sync();

	void close();

	List<Rule> getAllRules(String destFolder);
}
