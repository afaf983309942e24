/*
 * Declares the report operations a service offers: a polling schedule and poll time, an enable
 * switch, a report folder with a default, and export of reports to XML, HTML or CSV files, where
 * HTML and CSV each come with a checksum variant.
 */
package com.eldanex.core.service;

import java.io.File;
import java.util.Date;

public interface IReportService {
	public void schedule(int minutes) throws Exception;
	public int getPollTime();
	public void setPollTime(int min) throws Exception;
	
	public File getDefaultReportFolder();
	public File getReportFolder();
	public void setReportFolder(File folder) throws Exception;
	public File getReportFileName();
	public File saveReportAsXML() throws Exception;
	public void setEnabled(boolean enabled) throws Exception;
	public boolean isEnabled();	
	/**
	 * Each HTML and CSV export has a WithChecksum twin with identical parameters, so callers pick
	 * between them by method name alone.
	 */
	public File saveReportAsHTML(File f, byte type, String spaceId, String spaceType, Date fromDate, Date toDate) throws Exception;
	public File saveReportAsHTMLWithChecksum(File f, byte type, String spaceId, String spaceType, Date fromDate, Date toDate) throws Exception;
	public File saveReportAsCSV(File f, byte type, String spaceId, String spaceType, Date fromDate, Date toDate) throws Exception;
	public File saveReportAsCSVWithChecksum(File f, byte type, String spaceId, String spaceType, Date fromDate, Date toDate) throws Exception;
	
}
