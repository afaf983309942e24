package com.eldanex.common.util;

/**
 * A callback that is told an event by name, with whatever data goes with it.
 */
public interface ICallback {
	/**
	 * What data holds depends on the event name.
	 */
	public void handleEvent(String event, Object data);
}
