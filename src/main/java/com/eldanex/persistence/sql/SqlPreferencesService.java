package com.eldanex.persistence.sql;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IPreferencesPersistenceService;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.Map;

/**
 * Key/value preferences in ISQL.TABLE_PREFERENCES (columns NAME, VAL).
 */
class SqlPreferencesService extends SqlStore implements IPreferencesPersistenceService
{
	SqlPreferencesService(JdbcDatabaseService db) {
		super(db);
	}

	@Override
	public void deleteAll() {
		exec("DELETE FROM " + ISQL.TABLE_PREFERENCES);
	}

	/** The stored value of key, or defaultValue when none is stored. */
	@Override
	public String getPref(String key, String defaultValue) {
		Map<String, String> row = one("SELECT VAL FROM " + ISQL.TABLE_PREFERENCES + " WHERE NAME = ?", key);
		// one() gives an empty map when no row matches, so a missing VAL key means nothing is
		// stored.
		return row.containsKey("VAL") ? row.get("VAL") : defaultValue;
	}

	@Override
	public IPagedResult getPreferences() {
		// Ordered by NAME so pages follow a fixed order.
		return paged("SELECT * FROM " + ISQL.TABLE_PREFERENCES + " ORDER BY NAME", PAGE_SIZE);
	}

	/** A null value removes the key. */
	@Override
	public void setPref(String key, String value) {
		// The MERGE keyed on NAME replaces an existing value or inserts a new one.
		if (value == null)
			exec("DELETE FROM " + ISQL.TABLE_PREFERENCES + " WHERE NAME = ?", key);
		else
			exec("MERGE INTO " + ISQL.TABLE_PREFERENCES + " (NAME, VAL) KEY (NAME) VALUES (?, ?)", key, value);
	}
}
