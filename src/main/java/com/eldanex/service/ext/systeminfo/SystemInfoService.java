package com.eldanex.service.ext.systeminfo;

import com.eldanex.base.service.IFile;
import com.eldanex.base.util.ProtocolException;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ISystemInfoService of this machine, over the JVM's operating-system bean and the file system.
 */
public class SystemInfoService implements ISystemInfoService {

	private final File logFile;

	/**
	 * @param logFile the device's log (the core's getLogFile()); null when there is none
	 */
	public SystemInfoService(File logFile) {
		this.logFile = logFile;
	}

	@Override
	public Map<String, String> getCpuStats() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		Map<String, String> stats = new HashMap<>();
		// getCpuLoad is negative when the load is not available, which is shown as 0. A load of
		// 0.237 gives "24".
		stats.put(PROPS.CPULOAD.name(), Long.toString(Math.max(0, Math.round(os.getCpuLoad() * 100))));
		stats.put(PROPS.FREERAM.name(), Long.toString(os.getFreeMemorySize()));
		stats.put(PROPS.TOTALRAM.name(), Long.toString(os.getTotalMemorySize()));
		return stats;
	}

	@Override
	public List<Map<String, String>> getDrives() {
		List<Map<String, String>> drives = new LinkedList<>();
		for (File root : File.listRoots()) {
			// Roots reporting no space, such as an empty drive, are left out.
			if (root.getTotalSpace() <= 0) {
				continue;
			}
			Map<String, String> drive = new HashMap<>();
			drive.put(IFile.FILENAME, root.getAbsolutePath());
			drive.put(IFile.TOTALFILESSIZE, Long.toString(root.getTotalSpace()));
			drive.put(PROPS.TOTALFREESPACE.name(), Long.toString(root.getUsableSpace()));
			drives.add(drive);
		}
		return drives;
	}

	@Override
	public Map<String, String> getLog(String deviceId, int lines) throws ProtocolException {
		Map<String, String> log = new HashMap<>();
		// Without a log file, LOG is empty and IFile.URI is left out.
		if (logFile == null || !logFile.isFile()) {
			log.put("LOG", "");
			return log;
		}
		log.put(IFile.URI, logFile.getAbsolutePath());
		try {
			// A negative count asks for no lines.
			log.put("LOG", tail(logFile, Math.max(lines, 0)));
		} catch (IOException e) {
			throw new ProtocolException(null, deviceId, "log", e.getMessage(), e);
		}
		return log;
	}

	/** The last n lines of a file, read backwards from its end. */
	private static String tail(File f, int n) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			long pos = raf.length();
			int found = 0;
			// a last line ending in a newline is not counted as a line break of its own
			if (pos > 0) {
				raf.seek(pos - 1);
				if (raf.read() == '\n') {
					pos--;
				}
			}
			long start = 0;
			while (pos > 0) {
				pos--;
				raf.seek(pos);
				// With fewer than n line breaks, start stays 0 and the whole file is returned.
				if (raf.read() == '\n' && ++found == n) {
					start = pos + 1;
					break;
				}
			}
			// No lines asked gives an empty log.
			if (n == 0) {
				return "";
			}
			byte[] buf = new byte[(int) (raf.length() - start)];
			raf.seek(start);
			raf.readFully(buf);
			return new String(buf, StandardCharsets.UTF_8);
		}
	}
}
