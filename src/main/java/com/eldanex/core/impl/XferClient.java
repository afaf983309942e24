/*
 * Requests data from a peer over HTTP and copies the response into a NullOutputStream, with a
 * local Xfer record passed along to the copy. requestTransfer first creates that record and marks
 * it started. It then builds a GET URL from the peer endpoint's client-send protocol, host,
 * optional port and receive context. The xfer field is replaced on each call and can still be read
 * afterwards.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.service.IService;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;

public final class XferClient 
{
	public Xfer xfer;
	
	/**
	 * Requests a transfer.
	 * 
	 * @param ctx - Context
	 * @param onlineContactKey  - Contact key
	 * @param onlineDeviceKey - Device key
	 * @throws Exception - Error requesting transfer
	 */
	public void requestTransfer(IService ctx, String onlineContactKey, String onlineDeviceKey) throws Exception
	{
		xfer = new Xfer("A", "AD", "AA", "B", "BD", "BB", "BW", "10234", "12345", new File(""), 1024L*1024L*1024L, 0, IFile.FILE_STATUS_PENDING_RECEIVE, true, 0);
		xfer.publishEvents = false;
		xfer.setXferStarted();
		
		StringBuilder sb = new StringBuilder();
		PeerEndpoint dep = new PeerEndpoint(ctx, onlineContactKey, onlineDeviceKey);
		sb.append(dep.ftProtocolClientSend);sb.append(dep.ftIPClientSend);
		// A port of "80" or null leaves the host bare. Any other port, such as "8080", is appended
		// as ":8080".
		if(dep.ftPortClientSend != null && !dep.ftPortClientSend.equalsIgnoreCase("80"))
		{
			sb.append(":");
			sb.append(dep.ftPortClientSend);
		}
		sb.append("/");
		// "b" + 6 concatenates to the path segment "b6".
		sb.append("b" + 6);
		sb.append("/");
		sb.append(dep.ftContextSelfReceive);
		sb.append("?bwr=true");

		HttpURLConnection conn2 = NetworkService.createHttpConnection(sb.toString(), "GET", new HashMap<String, String>());
		
		NullOutputStream fos = new NullOutputStream();
		// Try-with-resources closes both channels, including the connection's input stream, even
		// when the copy throws.
		try (WritableByteChannel dest = Channels.newChannel(fos); ReadableByteChannel src = Channels.newChannel(conn2.getInputStream()))
		{
			// 10MB transfer buffer
			ByteBuffer buffer = ByteBuffer.allocate(10485760);
			com.eldanex.base.impl.StreamTransfer.copyChannel(xfer, buffer, src, dest);
			fos.flush();
		}
	}
}
