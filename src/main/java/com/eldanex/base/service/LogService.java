/*
 * Static front that forwards logging calls to FileLogger, plus getAllMessages, which flattens a
 * throwable's cause chain into one string.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.FileLogger;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogService
{
	public static boolean logConsole = false;

	public static void setLogger(File logsDir, String name, Level level)
	{
		FileLogger.setLogger(logsDir, name, level);
	}
	
	public static Logger getLogger(File logsDir, String name)
	{
		return FileLogger.getLogger(logsDir, name);
	}
	
	public static File getLogFile(String path)
	{
		return FileLogger.getLogFile(path);
	}

	public static void log(String msg, Level level)
	{
		FileLogger.log(msg, level);
	}

	public static void printCallTrace(int traceCount)
	{
		FileLogger.printCallTrace(traceCount);
	}

	public static String getCallTrace(int traceCount)
	{
		return FileLogger.getCallTrace(traceCount);
	}
	
	public static String getStackTrace(Throwable inThrowable, int traceCount)
	{
		return FileLogger.getStackTrace(inThrowable, traceCount);
	}

	public static void close()
	{
		FileLogger.close();
	}
	
	/**
	 * Worked case: an exception "a" caused by "b" gives "a, b"; a null message is appended as
	 * "null", and a null throwable throws inside the try, so the result is an empty string.
	 */
	public static String getAllMessages(Throwable inThrowable)
	{
		StringBuilder msgs = new StringBuilder();
		
		try
		{
			msgs.append(inThrowable.getMessage());
			Throwable nestedThrowable = inThrowable;

			// getCause returns null at the end of the chain, which ends the loop.
			while ((nestedThrowable = nestedThrowable.getCause()) != null)
			{
				msgs.append(", ").append(nestedThrowable.getMessage());
			}
		}
		catch(Exception error){}
		
		return msgs.toString();
	}
	
	public static void logBasic(String where, String msg)
	{
		FileLogger.logBasic(where, msg);
	}
}
