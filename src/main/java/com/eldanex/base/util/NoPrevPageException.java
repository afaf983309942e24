/*
 * Signals that no page comes before the current one.
 */
package com.eldanex.base.util;

public class NoPrevPageException extends Exception {
	public NoPrevPageException() {
		super("Beginning of results reached");
	}
}
