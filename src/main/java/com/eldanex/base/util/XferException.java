/*
 * Unchecked exception carrying an error code whose name is its message; Xfer.addException lists
 * these before other exceptions.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IErrors;

@SuppressWarnings("serial")
public class XferException extends RuntimeException {

	public IErrors.CODE errorCode;

	public XferException(IErrors.CODE errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * A null error code makes this throw NullPointerException.
	 */
	public String getMessage() {
		return this.errorCode.name();
	}

}
