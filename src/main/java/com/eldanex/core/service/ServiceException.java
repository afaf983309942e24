/*
 * A final checked exception carrying only a message.
 */
package com.eldanex.core.service;

public final class ServiceException extends Exception {
	public ServiceException(String message) {
		super(message);
	}
}
