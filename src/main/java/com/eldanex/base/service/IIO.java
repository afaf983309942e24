package com.eldanex.base.service;

/*
 * Common definitions to be used when processing files and streams.
 */
public interface IIO
{	
	/**
	 * Binary units: each is 1024 times the one before, so BYTES_MB is 1024*1024 = 1048576.
	 */
	final static long BYTES_KB = 1024;
	final static long BYTES_MB = 1048576;
	final static long BYTES_GB = 1073741824;
	/**
	 * From TB on the values exceed int range and need the L suffix.
	 */
	final static long BYTES_TB = 1099511627776L;
	final static long BYTES_PB = 1125899906842624L;
	/**
	 * Same values as BYTES_MB and BYTES_GB.
	 */
	final static long BYTES_IN_ONE_MB = 1048576;
	final static long BYTES_IN_ONE_GB = 1073741824;
	
	final static boolean useNIO = false;
}
