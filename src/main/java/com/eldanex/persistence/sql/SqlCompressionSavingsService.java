/*
 * Records one row per compressed transfer and answers monthly totals, percentages and costs from
 * those rows. Every read builds its filter through where, which appends placeholders to the SQL
 * and fills a parameter list in the same order, and the caller then passes that list as the bound
 * values. Sizes are summed in SQL by sum; the percentage, saved bytes and money figures are
 * derived from two such sums. Money figures multiply megabytes by the cost per MB read back from
 * the preferences service.
 */
package com.eldanex.persistence.sql;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.service.ICompressionSavingsService;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Compression results per transferred file in ISQL.TABLE_COMPRESSION_SAVINGS. The core records
 * add(spaceId, filePath, size, compressedSize, compression, from, fromDeviceId, to, toDeviceId,
 * status) and reads totals as (month, year, spaceId, deviceId), month 1 to 12; a null spaceId or
 * deviceId matches all. The cost per MB is kept as a preference.
 */
class SqlCompressionSavingsService extends SqlStore implements ICompressionSavingsService
{
	static final String PREF_COSTPERMB = "COMPRESSION_COSTPERMB";
	/**
	 * Bytes per megabyte, used to turn summed byte counts into MB before applying the cost.
	 */
	private static final double MB = 1024d * 1024d;
	private final SqlPreferencesService preferences;

	SqlCompressionSavingsService(JdbcDatabaseService db, SqlPreferencesService preferences) {
		super(db);
		this.preferences = preferences;
	}

	@Override
	public void add(String spaceId, String filePath, long size, long compressedSize, int compression, String from,
			String fromDeviceId, String to, String toDeviceId, Byte status) {
		// Calendar.MONTH counts from 0, so adding 1 stores months 1 to 12, matching the month the
		// readers pass.
		Calendar now = Calendar.getInstance();
		exec("INSERT INTO " + ISQL.TABLE_COMPRESSION_SAVINGS + " (SPACEID, URI, SIZE, SIZE_COMPRESSED, COMPRESSION, FROMUSERID,"
				+ " FROMDEVICEID, TOUSERID, TODEVICEID, STATUS, SAVEDYEAR, SAVEDMONTH, CREATED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				spaceId, filePath, size, compressedSize, compression, from, fromDeviceId, to, toDeviceId, status,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.getTimeInMillis());
	}

	@Override
	public IPagedResult getByMonth(int month, int year, String spaceId, String deviceId) {
		List<Object> p = new ArrayList<Object>();
		// where must run before p.toArray(), since it is what fills p.
		return paged("SELECT * FROM " + ISQL.TABLE_COMPRESSION_SAVINGS + where(month, year, spaceId, deviceId, p)
				+ " ORDER BY CREATED, IDX", PAGE_SIZE, p.toArray());
	}

	@Override
	public double getTotalSize(int month, int year, String spaceId, String deviceId) {
		return sum("SIZE", month, year, spaceId, deviceId);
	}

	@Override
	public double getTotalCompressedSize(int month, int year, String spaceId, String deviceId) {
		return sum("SIZE_COMPRESSED", month, year, spaceId, deviceId);
	}

	/** Percent of the original size that compression saved. */
	@Override
	public double getCompressionPercentage(int month, int year, String spaceId, String deviceId) {
		double total = getTotalSize(month, year, spaceId, deviceId);
		// Guarding total <= 0 avoids dividing by zero for a month with no rows; for example 200
		// bytes compressed to 50 gives (200 - 50) * 100 / 200 = 75.
		return total <= 0 ? 0 : (total - getTotalCompressedSize(month, year, spaceId, deviceId)) * 100d / total;
	}

	@Override
	public void setCostPerMB(double costPerMB) {
		preferences.setPref(PREF_COSTPERMB, Double.toString(costPerMB));
	}

	@Override
	public double getCostPerMB() {
		try {
			// An unset preference reads as "0", and a stored value that does not parse also gives
			// 0.
			return Double.parseDouble(preferences.getPref(PREF_COSTPERMB, "0"));
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public double getAmountSaved(int month, int year, String spaceId, String deviceId) {
		// For example 2097152 bytes saved at a cost of 0.5 per MB gives 2097152 / 1048576 * 0.5 =
		// 1.0.
		return getDataSaved(month, year, spaceId, deviceId) / MB * getCostPerMB();
	}

	@Override
	public long getDataSaved(int month, int year, String spaceId, String deviceId) {
		// The cast truncates any fractional part of the difference of the two sums.
		return (long) (getTotalSize(month, year, spaceId, deviceId) - getTotalCompressedSize(month, year, spaceId, deviceId));
	}

	/** What the compressed bytes cost. */
	@Override
	public double getTotalAmountSpend(int month, int year, String spaceId, String deviceId) {
		return getTotalCompressedSize(month, year, spaceId, deviceId) / MB * getCostPerMB();
	}

	private double sum(String column, int month, int year, String spaceId, String deviceId) {
		List<Object> p = new ArrayList<Object>();
		Map<String, String> r = one("SELECT SUM(" + column + ") AS TOTAL FROM " + ISQL.TABLE_COMPRESSION_SAVINGS
				+ where(month, year, spaceId, deviceId, p), p.toArray());
		// When the row holds no TOTAL, as for a SUM that is NULL because no rows matched, the
		// total is 0.
		return r.containsKey("TOTAL") ? Double.parseDouble(r.get("TOTAL")) : 0;
	}

	private static String where(int month, int year, String spaceId, String deviceId, List<Object> p) {
		StringBuilder b = new StringBuilder(" WHERE SAVEDYEAR = ? AND SAVEDMONTH = ?");
		// Year is added before month to match the placeholder order SAVEDYEAR, then SAVEDMONTH.
		p.add(year);
		p.add(month);
		if (spaceId != null) {
			b.append(" AND SPACEID = ?");
			p.add(spaceId);
		}
		if (deviceId != null) {
			b.append(" AND (FROMDEVICEID = ? OR TODEVICEID = ?)");
			// The device id is added twice, once for each of the two placeholders, so a device
			// matches as sender or receiver.
			p.add(deviceId);
			p.add(deviceId);
		}
		return b.toString();
	}
}
