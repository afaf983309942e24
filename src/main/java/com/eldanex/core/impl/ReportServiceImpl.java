/*
 * Builds transfer-log reports from the files service's logs and writes them as UTF-8 files. The
 * constructor schedules the periodic XML report when the enabled preference is set, and
 * setPollTime and setEnabled reschedule or cancel it, all under the one work name WORK. The logs
 * helper fetches and filters rows. The columns helper gathers the union of their keys, csv or html
 * renders them with escaping, and write makes the parent folders and saves the file.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IReportService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Reports of the transfer logs. The scheduled XML report (REPORT_AUTO_ENABLED, every
 * REPORT_AUTO_MINUTES, into REPORT_AUTO_LOCATION) covers the last period, both directions, with the
 * usage and the own device info; HTML and CSV reports are made on demand for one status, space,
 * search text (or device id) and date range. The WithChecksum forms end with the SHA-256 digest of
 * the report body.
 */
final class ReportServiceImpl implements IReportService {

	/**
	 * Name under which the scheduled report is registered with SchedulerService; cancelWork stops
	 * it by this name.
	 */
	private static final String WORK = "Report";

	private final IService service;

	ReportServiceImpl(IService service) {
		this.service = service;
		// A scheduling failure is only logged, so creating the service does not fail because of
		// it.
		try {
			if (isEnabled()) {
				schedule(getPollTime());
			}
		} catch (Exception e) {
			LogService.log("report not scheduled, err:" + e.getMessage(), Level.WARNING);
		}
	}

	@Override
	public void schedule(int minutes) throws Exception {
		// The first run comes one period from now, not at once: with 15 minutes set at 10:00, it
		// runs at 10:15 and then every 15 minutes.
		Calendar first = Calendar.getInstance();
		first.add(Calendar.MINUTE, minutes);
		SchedulerService.getInstance().scheduleWork(WORK, new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("B.REPORT");
				// Errors are caught and logged inside the task, so a failed report does not
				// propagate out of run.
				try {
					saveReportAsXML();
				} catch (Exception e) {
					LogService.log("report failed, err:" + e.getMessage(), Level.SEVERE);
				}
			}
		}, first, minutes, TimeUnit.MINUTES);
	}

	@Override
	public int getPollTime() {
		return service.getPreferencesService().getIntegerPref(IPreferences.REPORT_AUTO_MINUTES, IPreferences.REPORT_AUTO_MINUTES_DEFAULT);
	}

	@Override
	public void setPollTime(int min) throws Exception {
		// Zero and negative values are refused before anything is stored, because the period sets
		// both the schedule and the report window.
		if (min <= 0) {
			throw new Exception("Report frequency must be positive");
		}
		service.getPreferencesService().setPref(IPreferences.REPORT_AUTO_MINUTES, Integer.toString(min));
		// The new period reaches the schedule only while reports are enabled; otherwise it is just
		// stored for the next setEnabled(true).
		if (isEnabled()) {
			schedule(min);
		}
	}

	/** The reports folder under the system folder, made if it is not there yet. */
	@Override
	public File getDefaultReportFolder() {
		File folder = new File(DownloadService.getSystemDirectory(), "reports");
		folder.mkdirs();
		return folder;
	}

	@Override
	public File getReportFolder() {
		String location = service.getPreferencesService().getPref(IPreferences.REPORT_AUTO_LOCATION, "");
		// An empty preference falls back to the default folder; a stored path is returned as it
		// is, without checking that it still exists.
		return location.isEmpty() ? getDefaultReportFolder() : new File(location);
	}

	@Override
	public void setReportFolder(File folder) throws Exception {
		if (folder == null || !folder.isDirectory()) {
			throw new Exception("Report folder does not exist: " + folder);
		}
		service.getPreferencesService().setPref(IPreferences.REPORT_AUTO_LOCATION, folder.getAbsolutePath());
	}

	@Override
	public File getReportFileName() {
		// The name has one-second resolution, so two reports in the same second get the same name,
		// and Files.write overwrites the first.
		return new File(getReportFolder(), "report-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".xml");
	}

	@Override
	public File saveReportAsXML() throws Exception {
		Date to = new Date();
		// The window is one poll period ending now, and 60000L keeps the product a long: 30
		// minutes gives from = to minus 1,800,000 ms.
		Date from = new Date(to.getTime() - getPollTime() * 60000L);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><report>");
		sb.append(XMLUtil.xmlTag("from", Long.toString(from.getTime()))).append(XMLUtil.xmlTag("to", Long.toString(to.getTime())));
		sb.append("<device>").append(XMLUtil.mapToXML(service.getUserService().getSelfInfo())).append("</device>");
		sb.append(service.getUsageService().getUsageXML());
		sb.append("<xferlogs>");
		// Sent logs come before received logs, and the scheduled report uses no space or filter.
		for (byte status : new byte[] { IFile.FILE_STATUS_SENT, IFile.FILE_STATUS_RECEIVED }) {
			for (Map<String, String> log : logs(status, null, null, from, to)) {
				sb.append("<xferlog>").append(XMLUtil.mapToXML(log)).append("</xferlog>");
			}
		}
		sb.append("</xferlogs></report>");
		// The file name is taken when writing, after the body has been built.
		return write(getReportFileName(), sb.toString());
	}

	@Override
	public void setEnabled(boolean enabled) throws Exception {
		// The flag is stored first, so it stays saved as enabled even if scheduling then throws.
		service.getPreferencesService().setPref(IPreferences.REPORT_AUTO_ENABLED, Boolean.toString(enabled));
		if (enabled) {
			schedule(getPollTime());
		} else {
			SchedulerService.getInstance().cancelWork(WORK);
		}
	}

	@Override
	public boolean isEnabled() {
		return service.getPreferencesService().getBooleanPref(IPreferences.REPORT_AUTO_ENABLED, false);
	}

	@Override
	public File saveReportAsHTML(File f, byte type, String spaceId, String filter, Date fromDate, Date toDate) throws Exception {
		// reportFile turns a folder into a timestamped name inside it, and false means no checksum
		// is added.
		return write(reportFile(f, "html"), html(logs(type, spaceId, filter, fromDate, toDate), false));
	}

	@Override
	public File saveReportAsHTMLWithChecksum(File f, byte type, String spaceId, String filter, Date fromDate, Date toDate) throws Exception {
		return write(reportFile(f, "html"), html(logs(type, spaceId, filter, fromDate, toDate), true));
	}

	@Override
	public File saveReportAsCSV(File f, byte type, String spaceId, String filter, Date fromDate, Date toDate) throws Exception {
		return write(reportFile(f, "csv"), csv(logs(type, spaceId, filter, fromDate, toDate), false));
	}

	@Override
	public File saveReportAsCSVWithChecksum(File f, byte type, String spaceId, String filter, Date fromDate, Date toDate) throws Exception {
		return write(reportFile(f, "csv"), csv(logs(type, spaceId, filter, fromDate, toDate), true));
	}

	/**
	 * The logs of one status (direction) between the dates (open ends allowed); a filter other than
	 * empty or "%" keeps the rows with a value containing it (a search text or a device id).
	 */
	private List<Map<String, String>> logs(byte status, String spaceId, String filter, Date from, Date to) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Both null and "%" mean no filter; otherwise matching ignores case because both sides are
		// lower-cased.
		String f = filter == null || filter.equals("%") ? "" : filter.toLowerCase();
		// Open ends become the epoch and the current time, so null dates cover all logs up to now.
		for (Map<String, String> row : service.getFilesService().getXferLogs(status, spaceId,
				from == null ? new Date(0) : from, to == null ? new Date() : to)) {
			// A row is kept when any one of its values contains the filter, so filter "ABC" keeps
			// a row holding "x-abc-1"; null values never match.
			if (f.isEmpty() || row.values().stream().anyMatch(v -> v != null && v.toLowerCase().contains(f))) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static File reportFile(File f, String ext) {
		// Any path that is not an existing folder, including a missing one, is used as the file
		// itself and returned unchanged.
		if (f != null && f.isDirectory()) {
			return new File(f, "xferlog-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "." + ext);
		}
		return f;
	}

	private static List<String> columns(List<Map<String, String>> rows) {
		// LinkedHashSet keeps keys in the order they first appear across rows; a row lacking a key
		// gets an empty cell.
		Set<String> cols = new LinkedHashSet<String>();
		for (Map<String, String> row : rows) {
			cols.addAll(row.keySet());
		}
		return new ArrayList<String>(cols);
	}

	private static String csvValue(String v) {
		v = v == null ? "" : v;
		// A value is quoted only when it holds a comma, quote or newline, and inner quotes are
		// doubled: a"b becomes "a""b".
		return v.contains(",") || v.contains("\"") || v.contains("\n") ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
	}

	private static String csv(List<Map<String, String>> rows, boolean checksum) {
		List<String> cols = columns(rows);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			sb.append(i > 0 ? "," : "").append(csvValue(cols.get(i)));
		}
		sb.append("\r\n");
		for (Map<String, String> row : rows) {
			for (int i = 0; i < cols.size(); i++) {
				sb.append(i > 0 ? "," : "").append(csvValue(row.get(cols.get(i))));
			}
			sb.append("\r\n");
		}
		if (checksum) {
			// The digest covers the header and all rows, not the checksum line itself.
			sb.append("CHECKSUM,").append(IOService.getDigest(sb.toString())).append("\r\n");
		}
		return sb.toString();
	}

	static String htmlValue(String v) {
		// The & is replaced first so that the entities added for < and > are not escaped again.
		return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String html(List<Map<String, String>> rows, boolean checksum) {
		List<String> cols = columns(rows);
		StringBuilder sb = new StringBuilder("<table border=\"1\"><tr>");
		for (String c : cols) {
			sb.append("<th>").append(htmlValue(c)).append("</th>");
		}
		sb.append("</tr>\n");
		for (Map<String, String> row : rows) {
			sb.append("<tr>");
			for (String c : cols) {
				sb.append("<td>").append(htmlValue(row.get(c))).append("</td>");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>");
		String table = sb.toString();
		return "<html><head><meta charset=\"UTF-8\"><title>Transfer log</title></head><body>" + table
				+ (checksum ? "<p>Checksum: " + IOService.getDigest(table) + "</p>" : "") + "</body></html>";
	}

	private static File write(File f, String content) throws Exception {
		// getAbsoluteFile gives even a bare file name a parent folder for mkdirs to create.
		f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
