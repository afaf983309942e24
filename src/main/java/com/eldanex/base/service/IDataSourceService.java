/*
 * Abstracts a storage source whose files are addressed by URI strings. Implementations open input
 * and output streams, report size and last-modified time, and report their protocol and source.
 */
package com.eldanex.base.service;

import java.io.InputStream;
import java.io.OutputStream;

public interface IDataSourceService 
{
	/**
	 * Protocol kinds a source can report through getProtocol.
	 */
	public static enum PROTOCOL
	{
		smb,
		webdav,
		ftp,
		nfs,
		file,
		http,
		https,
		rtsp,
		aws,
		azure,
		google,
		eldanex
	}
	
	OutputStream getOutputStream(String uri) throws Exception;
	void close(OutputStream os);
	
	InputStream getInputStream(String uri) throws Exception;
	void close(InputStream os);
	
	long getSize(String uri) throws Exception;
	long getLastModified(String uri) throws Exception;

	void close();
	PROTOCOL getProtocol();
	String getSource();
}
