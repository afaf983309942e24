package com.eldanex.service.ext.service;

import com.eldanex.base.util.ProtocolException;

/**
 * A failed exchange with a device, from a call the views make without catching ProtocolException.
 */
public class RemoteServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RemoteServiceException(ProtocolException cause) {
		// The message is the ProtocolException's errorMessage, which the views show.
		super(cause.errorMessage, cause);
	}
}
