package com.eldanex.base.util;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.FileTransferService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IVersion;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * an <code>Xfer</code> represents a file transfer session between two devices.
 * this class maintains all the state information pertaining to a transfer
 * session.
 * 
 */
public class Xfer implements java.io.Serializable {
	
	/*
	 * all the transfer configuration data => the who, what where and when.
	 */
	public static long KILOBYTES = 1024, MEGABYTES = KILOBYTES * KILOBYTES;
	public String from, to, subject, filename, fileid, spaceid;
	public String fromDeviceID, toDeviceID;
	public String fromName, toName;
	public String xferid;
	public long size, offset = 0;
	public byte status, originalStatus; // file status
	public boolean isLANSend = false;
	private boolean webPickup = false;
	private boolean webDrop = false;
	public String contactIP, selfIP, contactClient, keySeed;

	public String urlSelfGet, urlPeerSend;
	public boolean sendMesg = false;
	public File file;
	
	/*
	 * all the stats
	 */
	private long startNanos = System.nanoTime();
	private long elapsedNanos = 0;
	private long lastPublishMillis = System.currentTimeMillis();
	private long xfered = 0;
	private long xferedSession = 0;
	private long xferedCompressed;
	public double timetaken = 0, perc = 0;
	public double speedBytesPerSecondNet = 0, speedBytesPerSecondCurr = 0;
	public double speedKiloBytesPerSecondNet = 0, speedKiloBytesPerSecondCurr = 0;
	public String eta = "0";
	private boolean done = false;
	public boolean useChunking = false;
	private static long progressIntervalMillis = 6 * 1000;
	public boolean publishEvents = true;

	public long st = System.currentTimeMillis();
	public long et = 0L;
	public Date finishTime;

	/*
	 * other transfer flags/attributes such as compression, encryption etc...
	 */
	private int compression;
	private boolean encrypted = false;
	private List<Throwable> exceptions = new LinkedList<Throwable>();
	private IVersion.RECEIVEFILEEXISTPOLICY receiveFileExistPolicy = IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE;

	private static int throttleKilobits = 12800;
	private static boolean throttleEnabled = false;
	private static double nanosPerSecond = TimeUnit.SECONDS.toNanos(1);

	public int interruptedCount = 0;
	public String parentSpaceId;


	/*
	 * constructor. creates the <code>Xfer</code> instance.
	 */
	public Xfer(String from, String fromDeviceID, String fromName, String to, String toDeviceID, String toName, String subject, String spaceid, String fileid, File file,
			long size, long offset, byte status, boolean encrypted, int compression, IVersion.RECEIVEFILEEXISTPOLICY pol) {
		this(from, fromDeviceID, fromName, to, toDeviceID, toName, subject, spaceid, fileid, file, size, offset, status, encrypted, compression);
		this.receiveFileExistPolicy = pol;
	}

	/*
	 * constructor. creates the <code>Xfer</code> instance.
	 */
	public Xfer(String from, String fromDeviceID, String fromName, String to, String toDeviceID, String toName, String subject, String spaceid, String fileid, File file,
			long size, long offset, byte status, boolean encrypted, int compression) {
		this.subject = subject;
		this.from = from;
		this.to = to;
		this.spaceid = spaceid;
		this.fileid = fileid;
		this.status = status;
		this.originalStatus = status;
		
		this.keySeed = FileTransferService.createXferKEY(from, fromDeviceID, to, toDeviceID, spaceid, fileid);
		this.xferid = FileTransferService.createTXNID(from, fromDeviceID, to, toDeviceID, spaceid, fileid);
		
		this.fromDeviceID = fromDeviceID;
		this.toDeviceID = toDeviceID;
		
		this.fromName = fromName;
		this.toName = toName;

		this.filename = file.getName();
		this.size = size;
		// receiving transfers write to "<filename>.part" beside the target, and resume from
		// however many bytes that part file already holds, ignoring the offset argument.
		if ((status == IFile.FILE_STATUS_RECEIVING) || (status == IFile.FILE_STATUS_PENDING_RECEIVE)) {
			this.file = new File(file.getParent(), filename + ".part");
			this.offset = this.file.length();
			// runs after offset was read from the part file, so an empty or oversized part file
			// resets offset to 0 and the receive starts over.
			this.deleteInvalidFile();
		} else {
			this.file = file;
			this.offset = offset;
		}
		// xfered counts from the resume point, so percent and ETA include bytes from earlier
		// sessions while xferedSession starts at zero.
		this.xfered = this.offset;
		this.setEncrypted(encrypted);
		this.setCompression(compression);
	}

	private long lastAddNanos = System.nanoTime();
	/*
	 * adds to the total transferred. throttles if throttling is on.
	 */
	public void addXfered(long howmuch) throws Exception {
		xfered += howmuch;
		xferedSession += howmuch;

		long elapsedMillis = System.currentTimeMillis() - lastPublishMillis;

		try {
			long now = System.nanoTime();
			// instantaneous rate for this chunk only; for example 64 KB arriving 0.5 s after the
			// previous call gives 131072 bytes per second.
			speedBytesPerSecondCurr = (howmuch*nanosPerSecond)/(now - lastAddNanos);
			speedKiloBytesPerSecondCurr = speedBytesPerSecondCurr/KILOBYTES;
			lastAddNanos = now;
		} catch (Exception ex2) {
		}
		
		updateElapsed();

		// progress events go out at most once per progressIntervalMillis (6 s), not on every
		// chunk.
		if (elapsedMillis >= progressIntervalMillis) {
			if (publishEvents)
				EventService.publish(IEvent.EVENT.XFERPROGRESSCHANGED, this);
			lastPublishMillis = System.currentTimeMillis();
		}
		if (throttleEnabled) {
			// throttle ...
			long napMillis = 0L;
			// getKbPerSecondNet returns kilobits while throttleKilobits is in kilobits too, so the
			// comparison uses the same units.
			while (this.getKbPerSecondNet() > throttleKilobits) {
				try {
					Thread.currentThread().sleep(sleepMillis);
					napMillis += sleepMillis;
					// caps the throttle wait: with 4 s naps this returns after 60 s of sleeping
					// even if the average rate is still above the limit.
					if ((napMillis + 5000) >= 65000) {
						return;
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/*
	 * sets the transfer start time and creates an event.
	 */
	public void setXferStarted() {
		startNanos = System.nanoTime();
		if (publishEvents)
			EventService.publish(IEvent.EVENT.XFERSTARTED, this);
	}

	/*
	 * sets the end time of the transfer and determines the final state of the
	 * transfer (sent/received/failed).
	 */
	public void setXferDone() {
		et = System.currentTimeMillis();
		finishTime = new Date();
		updateElapsed();
		this.getKbPerSecondNet();
		done = true;
		speedBytesPerSecondCurr = speedBytesPerSecondNet;
		speedKiloBytesPerSecondCurr = speedKiloBytesPerSecondNet;
		this.getPercentComplete(); 
		this.getETA(); 
		// a byte count that differs from size in either direction marks the transfer failed and
		// throws; the status only moves to RECEIVED or SENT when the counts match exactly.
		if (xfered < size) {
			setStatusFailed();
			throw new RuntimeException(IErrors.CODE.TRANSFER_INTERRUPTED_INCOMPLETE.name());
		} else if (xfered > size) {
			setStatusFailed();
			throw new RuntimeException(IErrors.CODE.TRANSFER_INTERRUPTED_EXCESS.name());
		} else if (xfered == size) {
			if ((status == IFile.FILE_STATUS_PENDING_RECEIVE) || (status == IFile.FILE_STATUS_RECEIVING))
				status = IFile.FILE_STATUS_RECEIVED;
			else if ((status == IFile.FILE_STATUS_PENDING_SEND) || (status == IFile.FILE_STATUS_SENDING))
				status = IFile.FILE_STATUS_SENT;
		}
		// the rename has to happen after status becomes RECEIVED, because only a finished receive
		// may replace the target; the exist policy is applied to the target before the rename.
		if (status == IFile.FILE_STATUS_RECEIVED) {
			if (file.getName().endsWith(".part")) {
				// remove the part.
				File to = new File(file.getParent(), filename);
				DownloadService.applyVersionControlPolicy(to, receiveFileExistPolicy);
				boolean ok = file.renameTo(to);
				if (ok) {
					file = to;
				} else {
					// both branches fail the transfer; mightBeDone only picks which log line is
					// written, telling a complete but unrenamed part file apart from a short or
					// missing one.
					boolean mightBeDone = (file.exists() && (file.length() == size));
					if (mightBeDone) {
						setStatusFailed();
						try {
							LogService.log(new StringBuilder().append(">> error2. transfer failed for:").append(file).append(", renamed?").append(ok).append(", exists?").append(
									file.exists()).append(", file size:").append(file.length()).append(", transferred:").append(xfered).append(" of ").append(size).toString(),
									Level.SEVERE);
						} catch (Exception lex) {
						}
					} else {
						setStatusFailed();
						try {
							LogService.log(new StringBuilder().append(">> error1. transfer failed for:").append(file).append(", renamed?").append(ok).append(", exists?").append(
									file.exists()).append(", file size:").append(file.length()).append(", transferred:").append(xfered).append(" of ").append(size).toString(),
									Level.SEVERE);
						} catch (Exception lex) {
						}
					}
					throw new RuntimeException(IErrors.CODE.TRANSFER_INTERRUPTED.name());
				}
			} else {
				LogService.log(new StringBuilder().
						append(">> error3. transfer failed for:").
						append(file).append(", not part file, exists?").append(file.exists()).
						append(", file size:").append(file.length()).
						append(", transferred:").append(xfered).append(" of ").append(size).toString(), Level.WARNING);
			}
		}
	}

	/*
	 * since a transfer has failed, this method sets the status of a transfer
	 * whether it is send or receive.
	 */
	public void setStatusFailed() {
		// SENT and RECEIVED are included, so a transfer that already finished can still be turned
		// into a failure when the rename fails.
		if ((status == IFile.FILE_STATUS_SENDING) || (status == IFile.FILE_STATUS_SENT) || (status == IFile.FILE_STATUS_PENDING_SEND))
			status = IFile.FILE_STATUS_SEND_FAILED;
		else if ((status == IFile.FILE_STATUS_RECEIVING) || (status == IFile.FILE_STATUS_PENDING_RECEIVE) || (status == IFile.FILE_STATUS_RECEIVED)) {
			status = IFile.FILE_STATUS_RECEIVE_FAILED;
			try {
				// a zero-length file left by a failed receive is deleted; a failure here never
				// hides the status change.
				if (file.exists() && file.length() == 0) {
					FileService.deleteFile(file);
					LogService.log(new StringBuilder().append("!!!empty file deleted:").append(file.getAbsolutePath()).toString(), Level.SEVERE);
				}
			} catch (Exception e) {
			}
		}
	}

	/*
	 * returns the average speed in kiloBITs per second for this transfer. once
	 * the transfer is done, the last computed value is returned.
	 */
	public int getKbPerSecondNet() {
		if (!done) {
			double timeTaken = System.nanoTime() - startNanos;
			// offset is subtracted so the resumed bytes do not inflate the rate of this session.
			speedBytesPerSecondNet = ((xfered - offset) * nanosPerSecond) /timeTaken;
			speedKiloBytesPerSecondNet = speedBytesPerSecondNet/KILOBYTES;
		}
		// kilobytes are shifted left by 3 to get kilobits, e.g. 150 KB/s gives 1200 kb/s; the
		// fraction is dropped before the shift.
		int ret = Double.valueOf(speedKiloBytesPerSecondNet).intValue() << 3; /* 1 byte = 8 bits */
		return ret;
	}
	
	/*
	 * returns the average speed in kiloBYTEs per second for this transfer. once
	 * the transfer is done, the last computed value is returned.
	 */
	public int getKBPerSecondNet() {
		if (!done) {
			double timeTaken = System.nanoTime() - startNanos;
			speedBytesPerSecondNet = ((xfered - offset) * nanosPerSecond) /timeTaken;
			speedKiloBytesPerSecondNet = speedBytesPerSecondNet/KILOBYTES;
		}
		int ret = Double.valueOf(speedKiloBytesPerSecondNet).intValue(); 
		return ret;
	}
	
	
	/*
	 * returns the current speed in kiloBITs per second for this transfer. if
	 * the transfer is done, the average speed is returned.
	 */
	public int getKbPerSecondCurrent() {
		if (done)
			return getKbPerSecondNet();
		else {
			// the fraction is dropped before the shift, as in getKbPerSecondNet.
			int ret = Double.valueOf(speedKiloBytesPerSecondCurr).intValue() << 3; /* 1 byte = 8 bits */
			return ret;
		}
	}
	
	/*
	 * returns the current speed in kiloBYTEs per second for this transfer. if
	 * the transfer is done, the average speed is returned.
	 */
	public int getKBPerSecondCurrent() {
		if (done)
			return getKBPerSecondNet();
		else {
			int ret = Double.valueOf(speedKiloBytesPerSecondCurr).intValue(); 
			return ret;
		}
	}

	/*
	 * this method updates the amount of time this transfer has taken to be
	 * transferred. all figures are stored in nanoseconds.
	 */
	private void updateElapsed() {
		// once done, elapsed time is frozen so later reads report the final duration.
		if (!done)
			elapsedNanos = System.nanoTime() - startNanos;
	}

	/*
	 * returns the number of bytes transferred.
	 */
	public long getXfered() {
		return this.xfered;
	}

	/*
	 * returns the number of bytes transferred as a string.
	 */
	public String getXferedSize() {
		if (size == xfered)
			return IOService.bytesToFriendlyString(size);
		else
			return IOService.bytesToFriendlyString(xfered) + " of " + IOService.bytesToFriendlyString(size);
	}

	/*
	 * returns the percentage completion for this transfer.
	 */
	public double getPercentComplete() {
		try {
			// checked first so a zero-size transfer reports 100 instead of dividing 0 by 0.
			if (xfered == size)
				perc = 100D;
			else
				perc = 100.0 * ((double) xfered / (double) size);
		} catch (Throwable e) {
		}
		return perc;
	}

	/*
	 * returns the estimated time remaining (as hours, minutes and seconds) for
	 * the transfer to complete.
	 */
	public String getETA() {
		if (done)
			eta = "0";
		else
			try {
				// before one full second has elapsed there is no usable rate, so the ETA stays
				// "0".
				if (getTimeTaken() == 0)
					eta = "0";
				else {
					// this uses the speed of the last chunk, so the ETA swings with it; for
					// example 7,200,000 bytes left at 1000 B/s gives 7200 s, shown as "2h ".
					double ret = ((size - xfered) / speedBytesPerSecondCurr);
					// when nothing is left or the rate is zero or negative, the previous eta
					// string is kept.
					if (xfered < size && ret > 0) {
						int ss = (int) (ret % 60.0);
						int mm = ((int) (ret % 3600.0)) / 60;
						int hh = ((int) (ret / 3600.0));
						eta = new StringBuilder().append(hh > 0 ? hh + "h " : "").append(mm > 0 ? mm + "m " : "").append(ss > 0 ? ss + "s" : "").toString();
					}
				}
			} catch (Throwable e) {
				return "?";
			}
		return eta;
	}

	/*
	 * returns the total amount of time (in seconds) taken for this transfer.
	 */
	public long getTimeTaken() {
		return TimeUnit.NANOSECONDS.toSeconds(this.elapsedNanos);
	}

	public long getLastUpdatedTimeInMillis() {
		// this is the nanoTime start converted to millis, not a wall-clock time.
		return TimeUnit.NANOSECONDS.toMillis(this.startNanos);
	}

	@Override
	public int hashCode() {
		// identity depends only on xferid; equals compares it ignoring case while this hash is
		// case-sensitive.
		return this.xferid.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Xfer) {
			return this.xferid.equalsIgnoreCase(Xfer.class.cast(obj).xferid);
		}
		return super.equals(obj);
	}

	/*
	 * marks this transfer as a web pickup; encryption and compression are
	 * turned off.
	 */
	public void setWebPickup(String xferid) {
		this.webPickup = true;
		// replaces xferid, which changes hashCode and equals, so a set or map that already holds
		// this transfer no longer finds it.
		this.xferid = xferid;
		this.encrypted = false; 
		this.compression = 0;
	}

	/*
	 * checks if this transfer is a web pickup.
	 */
	public boolean getIsWebPickup() {
		return webPickup;
	}

	/*
	 * marks this transfer as a web drop; restarts it from the beginning with a
	 * new id and turns off encryption and compression.
	 */
	public void setWebDrop() {
		this.webDrop = true;
		// a web drop cannot resume, so any partial progress is thrown away before a new id is
		// assigned.
		if (this.offset > 0) {
			FileService.deleteFile(this.file);
			this.offset = 0;
			this.xfered = 0;
		}
		// a new random id here changes hashCode and equals in the same way as setWebPickup.
		this.xferid = UUID.randomUUID().toString();
		this.encrypted = false; 
		this.compression = 0;
	}

	/*
	 * checks if this transfer is a web drop.
	 */
	public boolean getIsWebDrop() {
		return webDrop;
	}

	/**
	 * @param compression
	 *            the compression to set
	 */
	public void setCompression(int compression) {
		this.compression = compression;
	}

	/**
	 * @return the compression
	 */
	public int getCompression() {
		return this.compression;
	}

	/**
	 * @param encrypted
	 *            the encrypted to set
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * @return the encrypted
	 */
	public boolean isEncrypted() {
		return this.encrypted;
	}

	public int getThrottle() {
		if (Xfer.throttleEnabled)
			return Xfer.throttleKilobits;
		else
			return 0;
	}

	public static void setThrottle(boolean setEnabled, int setKilobits) throws Exception {
		throttleEnabled = setEnabled;
		// disabling ignores setKilobits and keeps the old limit; enabling below 32 throws, but
		// throttling stays on with the old limit because the flag was set first.
		if (setEnabled)
			if (setKilobits < 32)
				throw new Exception("Throttle cannot be less than 32 kilobits.");
			else
				throttleKilobits = setKilobits;
	}

	private static long sleepMillis = 4 * 1000;

	/*
	 * deletes a partial file that is empty or not smaller than the expected
	 * size, so the transfer starts over.
	 */
	public void deleteInvalidFile() {
		try {
			if (this.file != null) {
				if (this.file.exists()) {
					// a part file at or above the expected size cannot be resumed, so it is
					// deleted like an empty one.
					if (this.file.length() == 0 || this.file.length() >= this.size) {
						FileService.deleteFile(this.file);
						this.offset = 0;
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	public String toString() {
		return this.getTransferDetails();
	}
	
	public String getSummary() {
		StringBuilder sb = new StringBuilder();
		// for a receive the remote peer is the sender; in every other status it is the receiver.
		if ((status == IFile.FILE_STATUS_RECEIVED) || (status == IFile.FILE_STATUS_RECEIVING)){
			sb.append(this.from).
			append("#").append(this.fromDeviceID);
		} else {
			sb.append(this.to).
			append("#").append(this.toDeviceID);
		}
		sb.
		append(", file:").append(this.file.getAbsolutePath()).
		append(new StringBuilder().append(", subject:").append(this.subject).toString()).
		append(", xfered:").append(this.xfered).
		append(" of ").append(this.size);
		return sb.toString();
	}
	
	public String getThreadName() {
		return new StringBuilder().
		append("F:").append(this.from).
		append(",T:").append(this.to).
		append(",F:").append(this.filename).
		append(",S:").append(this.subject).toString();
	}

	public boolean isDone() {
		return this.done;
	}

	public String getSendKey() {
		return MessageService.getMessageKey(this.toDeviceID);
	}

	public String getRecvKey() {
		// uses toDeviceID just like getSendKey.
		return MessageService.getMessageKey(this.toDeviceID);
	}

	public long getXferedSession() {
		return this.xferedSession;
	}

	public boolean isCompressed() {
		if (this.compression > 0)
			return true;
		else
			return false;
	}

	public long getXferedCompressed() {
		if (this.isCompressed())
			return this.xferedCompressed;
		else
			return this.xfered;
	}

	public void setXferedCompressed(long compressed) {
		this.xferedCompressed = compressed;

	}

	public double getPercentCompressed() {
		double ret = 0D;
		try {
			// when xferedSession is 0, double division gives NaN or Infinity rather than an
			// exception, so the catch does not apply.
			ret = 100.0 * ((double) (xferedSession - xferedCompressed) / (double) xferedSession);
		} catch (Throwable e) {
		}
		return ret;
	}

	public void setXfered(long transferred) {
		this.xfered = transferred;
		
	}

	public void setDone() {
		this.done = true;
		
	}

	public void setStartTime(long startTime) {
		this.startNanos = startTime;
		
	}

	public void setTimetaken(long timeTaken) {
		this.elapsedNanos = timeTaken;
		
	}

	public double getKiloBytesPerSecondNet() {
		return this.speedKiloBytesPerSecondNet;
	}
	
	public void setKiloBytesPerSecondNet(double kbNet) {
		this.speedKiloBytesPerSecondNet = kbNet;
	}

	public void addException(Throwable t) {
		// duplicates are skipped; XferException goes to the front so the transfer's own error code
		// is listed first in getError.
		if (! exceptions.contains(t)) {
			if (t instanceof XferException) {
				exceptions.add(0, t);
			} else {
				exceptions.add(t);
			}
		}
	}

	public String getError() {
		StringBuilder sb = new StringBuilder();
		int i = 1;
		sb.append("\nDetails:");
		for (Throwable t : exceptions) {
			sb.append(i).append(": [").append(LogService.getAllMessages(t)).append("] ");
			i++;
		}
		i = 1;
		sb.append("\nTrace:");
		for (Throwable t : exceptions) {
			sb.append(i).append(": [").append(LogService.getStackTrace(t, 3)).append("] ");
			i++;
		}
		return sb.toString();
	}

	public String getTransferDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append("Transfer details.");
		sb.append(" Type: ").append((status == IFile.FILE_STATUS_PENDING_SEND || status == IFile.FILE_STATUS_SENDING || status == IFile.FILE_STATUS_SENT || status == IFile.FILE_STATUS_SEND_FAILED?"Send":"Receive"));
		sb.append(", From: ").append(this.fromName).append(":").append(this.from).append(":").append(this.fromDeviceID);
		sb.append(", To: ").append(this.toName).append(":").append(this.to).append(":").append(this.toDeviceID);
		sb.append(", Subject: ").append(this.subject);
		sb.append(", File: ").append(this.file.getAbsolutePath());
		sb.append(", PSID: ").append(this.parentSpaceId);
		sb.append(", SID: ").append(this.spaceid);
		sb.append(", FID: ").append(this.fileid);
		// lastModified on the part file while receiving; 0 if the file does not exist.
		sb.append(", LastModified: ").append(this.file.lastModified());
		sb.append(", Offset: ").append(this.offset);
		sb.append(", Xfered.session: ").append(this.getXferedSession()).append(", Xfered.net: ").append(this.getXfered()).append(" of Total: ").append(this.size);
		sb.append(", Compression: ").append(this.getCompression());
		sb.append(", Encrypted: ").append(this.isEncrypted());
		sb.append(", Throttle: ").append(this.getThrottle());
		sb.append(", isWD: ").append(this.webDrop);
		sb.append(", isWP: ").append(this.webPickup);
		sb.append(", MaxKiloPerSec: ").append(Xfer.throttleEnabled?Xfer.throttleKilobits:"UL");
		sb.append(", NetKiloBitsPerSec: ").append(this.getKbPerSecondNet());
		sb.append(", Time: ").append(this.getTimeTaken());
		sb.append(", xferid: ").append(xferid);
		return sb.toString();
	}
}
