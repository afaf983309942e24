/*
 * Checked exception with only a message, passed unchanged to Exception.
 */
package com.eldanex.base.util;

public class FileNotReadableException extends Exception

{

	public FileNotReadableException(String message)
	{
		super(message);
	}
	
}
