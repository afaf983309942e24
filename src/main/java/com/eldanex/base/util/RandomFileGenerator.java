/*
 * Schedules a repeating job named "filegen" that writes fileCount files of random text into
 * destDir on each run. stop() cancels the job through that same name. main builds a generator from
 * six command-line arguments.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class RandomFileGenerator {
	/**
	 * 
	 * @param filePrefix
	 * @param destDir
	 * @param minutesInterval
	 * @param fileCount
	 * @param delayMsec between writes, 2000 if not positive
	 * @param fileSizeKB length of the random content
	 */
	public RandomFileGenerator(final String filePrefix, final File destDir,
			final int minutesInterval, final int fileCount,
			final long delayMsec, final int fileSizeKB) {
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		final int size = fileSizeKB;
		final long delay = delayMsec;
		final int count = fileCount;
		final int minutes = minutesInterval;
		final File directory = destDir;
		final String filePrefix1 = filePrefix;

		destDir.mkdirs();
		// The job is registered under the name "filegen", which stop() uses to cancel it. A second
		// generator therefore shares that name with the first.
		SchedulerService.getInstance().scheduleWork("filegen",
				new Runnable() {
					public void run() {
						for (int i = 0; i < count; i++) {
							// Each file name is the prefix plus the current day-to-second
							// timestamp, so a name changes at most once a second.
							File f = new File(directory, filePrefix1 + "-"
									+ TimeUtil.getDayMonthYearHourMinSec(new Date()) + ".txt");
							try {
								// size is handed straight to getRandomString as the content
								// length.
								String s = IOService.getRandomString(size);
								IOService.writeStringToFile(s, f);
								// delayMsec of 0 or less falls back to a 2000 ms pause between
								// files.
								if (delay > 0) {
									Thread.sleep(delay);
								} else {
									Thread.sleep(2000);
								}
								Thread.yield();
							} catch (Exception e) {
								// Any failure, including an interrupted sleep, ends the current
								// run early. The remaining files of that run are skipped.
								LogService.log("filegen job exited", Level.WARNING);
								return;
							}
						}
					}
				}, null, minutes, TimeUnit.MINUTES);

	}
	
	public void stop() {
		SchedulerService.getInstance().cancelWork("filegen");
	}
	
	/**
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {		
		// Six arguments are required; parse errors are turned into the usage exception below.
		if (args.length < 6) {
			throw new Exception("Usage: String filePrefix, File destDir, int minutes, int fileCount, long delayInMillis, int size");
		}
		
		try {
			RandomFileGenerator rfg = new RandomFileGenerator(args[0], new File(args[1]), Integer.parseInt(args[2]), 
					Integer.parseInt(args[3]), Long.parseLong(args[4]), Integer.parseInt(args[5]));
		} catch (Exception e) {
			throw new Exception("Usage: String filePrefix, String destDir, int minutes, int fileCount, long delayInMillis, int sizeInBytes");
		}
	}

}
