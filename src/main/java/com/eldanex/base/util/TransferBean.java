/*
 * Presents a transfer record as display values (status label, owner, progress, speeds, times) and
 * gives it a fixed identity. The key is computed once in the constructor from the first Xfer.
 * Update swaps in a new record but keeps that key, so equality and hashing stay fixed as progress
 * changes.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;

import java.util.UUID;

public class TransferBean implements java.io.Serializable {

	private Xfer xfer;
	private String receivingLabel = "Receiving", receivedLabel = "Received", sendingLabel = "Sending", sentLabel = "Sent", pausedLabel = "Paused";
	private String key;
	/**
	 * Set at construction and refreshed by each update call.
	 */
	public long lastModified = System.currentTimeMillis();

	public TransferBean(Xfer xfer) {
		this.xfer = xfer;
		this.key = computeKey();
	}

	public void update(Xfer xfer) {
		this.xfer = null;
		this.xfer = xfer;
		lastModified = System.currentTimeMillis();
	}

	// Stable key derived from both device ids, the parent folder and the file name
	private String computeKey() {
		StringBuilder buf = new StringBuilder();
		buf.append(xfer.fromDeviceID);
		buf.append(xfer.toDeviceID);
		// A missing file or parent folder is skipped silently, and the key is then built from the
		// device ids and file name alone.
		try {
			buf.append(xfer.file.getParentFile().getAbsolutePath());
		} catch (Exception e) {
		}
		buf.append(xfer.filename);
		// Builds a name-based UUID from the joined text using the platform default charset, so
		// equal inputs give equal keys.
		return UUID.nameUUIDFromBytes(buf.toString().getBytes()).toString();
	}

	public String transferKey() {
		return key;
	}

	public String getStatus() {
		try {
			// Statuses other than the four listed, and any exception while reading, show as
			// Paused.
			if (xfer.status == IFile.FILE_STATUS_RECEIVING)
				return receivingLabel;
			else if (xfer.status == IFile.FILE_STATUS_RECEIVED)
				return receivedLabel;
			else if (xfer.status == IFile.FILE_STATUS_SENDING)
				return sendingLabel;
			else if (xfer.status == IFile.FILE_STATUS_SENT)
				return sentLabel;
			else
				return pausedLabel;
		} catch (Exception ex) {
			return pausedLabel;
		}
	}

	public String getSubject() {
		return xfer.subject;
	}

	public String getOwner() {
		// On the receiving side the other party is the sender, so fromName is shown; otherwise
		// toName is shown.
		if (xfer.status == IFile.FILE_STATUS_RECEIVING || xfer.status == IFile.FILE_STATUS_RECEIVED || xfer.status == IFile.FILE_STATUS_RECEIVE_FAILED)
			return xfer.fromName;
		else
			return xfer.toName;
	}

	public String getFile() {
		return xfer.filename;
	}

	public Double getProgress() {
		try {
			// Rounds to two decimals, e.g. 45.678 becomes 45.68.
			return Math.round(xfer.getPercentComplete() * 100.0) / 100.0;
		} catch (Exception ex) {
			return xfer.getPercentComplete();
		}
	}

	public int getSpeedNet() {
		return xfer.getKbPerSecondNet();
	}

	public String getSpeedCurrent() {
		try {
			// Scales the net KB/s figure by Xfer.KILOBYTES into bytes for the friendly formatter;
			// on failure it prints the stack trace and falls back to the raw figure.
			return IOService.bytesToFriendlyString(Double.valueOf(xfer.speedKiloBytesPerSecondNet * Xfer.KILOBYTES).longValue()) + "/s";
		} catch (Exception ex) {
			ex.printStackTrace();
			return xfer.speedKiloBytesPerSecondNet + " KB/s";
		}
	}

	public String getSpeed() {
		return xfer.getKbPerSecondCurrent() + "/" + xfer.getKbPerSecondNet();
	}

	public String getTimeLeft() {
		return xfer.getETA();
	}

	public String getFinishTime() {
		try {
			// Returns an empty string when formatting throws.
			return TimeUtil.getSimpleTime(xfer.finishTime);
		} catch (Exception ex) {
			return "";
		}
	}

	public String getTransferred() {
		try {
			return xfer.getXferedSize();
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TransferBean) {
			TransferBean xferBean = TransferBean.class.cast(obj);
			return this.transferKey().equals(xferBean.transferKey());
		} else
			return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return this.transferKey().hashCode();
	}

	public Xfer getXfer() {
		return this.xfer;
	}

	@Override
	public String toString() {
		return "filename:" + xfer.filename + ", xferkey:" + key + ", xferid:" + xfer.xferid + "\nxfer:" + xfer;
	}

}
