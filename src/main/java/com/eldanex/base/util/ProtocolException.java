/*
 * An exception that carries user, device, topic, message and cause as public fields. Nothing is
 * passed to the superclass constructor, so getMessage() and getCause() return null.
 */
package com.eldanex.base.util;

public class ProtocolException extends Exception {
	public String userId;
	public String deviceId;
	public String topic;
	public String errorMessage;
	public Throwable exception;
	
	/**
	 * 
	 * @param userId
	 * @param deviceId
	 * @param topic
	 * @param errorMessage
	 * @param exception
	 */
	public ProtocolException(
			String userId,
			String deviceId,
			String topic,
			String errorMessage,
			Throwable exception) {
		this.userId = userId;
		this.deviceId = deviceId;
		this.topic = topic;
		this.errorMessage = errorMessage;
		this.exception = exception;
	}
}
