/*
 * Represents one file transfer between two user-and-device pairs within a space. It is keyed by an
 * id that FileTransferService builds from those six values at construction.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.FileTransferService;

public class Transfer {

	public String from, to, fromDeviceId, toDeviceId, spaceid, fileid, xferid;
	public byte status;
	/**
	 * Cached from xferid in the constructor; later changes to the public fields do not alter it.
	 */
	private int hash;

	public Transfer(String from, String fromDeviceId, String to, String toDeviceId, String spaceid, String fileid, byte status) {
		super();
		this.from = from;
		this.fromDeviceId = fromDeviceId;
		this.to = to;
		this.toDeviceId = toDeviceId;
		this.spaceid = spaceid;
		this.fileid = fileid;
		this.status = status;
		this.xferid = FileTransferService.createTXNID(from, fromDeviceId, to, toDeviceId, spaceid, fileid);
		this.hash = this.xferid.hashCode();
	}

	@Override
	public String toString() {
		return "spaceid: " + spaceid + ", fileid:" + fileid + ", to:" + to + "#" + toDeviceId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Transfer) {
			Transfer comp = Transfer.class.cast(obj);
			// Identity rests on xferid alone, ignoring case; status is not compared.
			return this.xferid.equalsIgnoreCase(comp.xferid);
		} else
			return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return this.hash;
	}

}
