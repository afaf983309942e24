/*
 * Offers a static facade over StreamTransfer. Each method passes its arguments straight through
 * and returns the delegate's result, with no checks, buffering or exception handling of its own.
 * Callers use it to read files and streams as strings or bytes, format sizes, copy streams and
 * files driven by an Xfer with a buffer count and size, make random strings, and compute checksums
 * or digests of objects. Behaviour on null or empty input is whatever StreamTransfer does.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.StreamTransfer;
import com.eldanex.base.util.Xfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOService
{
	// Get file contents as a single string
	public static String readFileIntoString(File file) throws Exception
	{
		return StreamTransfer.readFileIntoString(file);
	}

	// read the contents of an inputStream as a single string
	public static String readStreamIntoString(java.io.InputStream inputStream) throws Exception
	{
		return StreamTransfer.readStreamIntoString(inputStream);
	}

	// read and transfer an inputStream to a byte array
	public static byte[] readStreamIntoByteArray(InputStream inputStream) throws Exception
	{
		return StreamTransfer.readStreamIntoByteArray(inputStream);
	}

	// read and transfer an inputStream to a byte array
	public static byte[] readStreamIntoByteArray(InputStream inputStream, long streamLength) throws Exception
	{
		// The streamLength value is forwarded unchanged, so this overload differs from the one
		// above only in what StreamTransfer does with the length.
		return StreamTransfer.readStreamIntoByteArray(inputStream, streamLength);
	}

	// formats a byte count as a readable size
	public static String bytesToFriendlyString (long bytes)
	{
		return StreamTransfer.bytesToFriendlyString(bytes);
	}

	/**
	 * The mbbuffersize argument is not passed on; the result comes from
	 * bytesToFriendlyStringDecimal, whereas the one-argument overload calls bytesToFriendlyString.
	 */
	public static String bytesToFriendlyString (long bytes, int mbbuffersize)
	{
		return StreamTransfer.bytesToFriendlyStringDecimal(bytes);
	}

	public static long MBtoBYTES (long mb)
	{
		return StreamTransfer.MBtoBYTES(mb);
	}

	public static long writeStreamToStream(InputStream in, OutputStream out) throws Exception
	{
		return StreamTransfer.writeStreamToStream(in,  out);
	}

	/**
	 * Unlike the two-stream overload above, this one returns nothing and takes an Xfer plus a
	 * buffer count and size, all forwarded as given.
	 */
	public static void writeStreamToStream(Xfer xfer, int buffers, int bufferSize, InputStream in, OutputStream out) throws Exception
	{
		StreamTransfer.writeStreamToStream(xfer, buffers, bufferSize, in,  out);
	}

	public static void writeStreamtoFile(Xfer xfer, int buffers, int bufferSize, InputStream in) throws Exception
	{
		StreamTransfer.writeStreamtoFile(xfer, buffers, bufferSize, in);
	}

	public static void writeFileToStream(Xfer xfer, int buffers, int bufferSize, OutputStream out) throws Exception
	{
		StreamTransfer.writeFileToStream(xfer, buffers, bufferSize, out);
	}

	public static byte[] readLine (java.io.InputStream gIn)
	{
		return StreamTransfer.readLine(gIn);
	}

	public static void writeStringToFile(String string, File toFile) throws Exception
	{
		StreamTransfer.writeStringToFile(string,  toFile);
	}

	public static String getRandomString(int size)
	{
		return StreamTransfer.getRandomString(size);
	}

	public static void copyFiles (File src, File dest) throws IOException
	{
		StreamTransfer.copyFiles(src, dest);
	}

	public static long getChecksum(Object object)
	{
		return StreamTransfer.getChecksum(object);
	}

	public static String getDigest(Object object)
	{
		return StreamTransfer.getDigest(object);
	}
}
