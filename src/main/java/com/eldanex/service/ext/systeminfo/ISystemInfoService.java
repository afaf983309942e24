package com.eldanex.service.ext.systeminfo;

import com.eldanex.base.util.ProtocolException;

import java.util.List;
import java.util.Map;

/**
 * Load, memory, drives and log of a device, for the dashboard and the log report.
 */
public interface ISystemInfoService {

	/**
	 * The names are the maps' keys: CPULOAD, FREERAM and TOTALRAM in getCpuStats, TOTALFREESPACE
	 * in each map of getDrives.
	 */
	enum PROPS {
		CPULOAD, FREERAM, TOTALRAM, TOTALFREESPACE
	}

	/** CPULOAD (percent of the machine's CPU in use), FREERAM and TOTALRAM (bytes). */
	Map<String, String> getCpuStats() throws ProtocolException;

	/** One map a drive: IFile.FILENAME, IFile.TOTALFILESSIZE and TOTALFREESPACE (bytes). */
	List<Map<String, String>> getDrives() throws ProtocolException;

	/** The last lines of the device's log under "LOG", and the log file's path under IFile.URI. */
	Map<String, String> getLog(String deviceId, int lines) throws ProtocolException;
}
