/*
 * Signals that no page follows the current one.
 */
package com.eldanex.base.util;

public class NoNextPageException extends Exception {
	public NoNextPageException() {
		super("End of results reached");
	}
}
