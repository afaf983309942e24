/*
 * Builds transfer identifiers by concatenating space, user, sender, destination, checksum and file
 * name. createXferKEY returns the raw string, and createTXNID returns a name-based UUID of its
 * bytes, so equal inputs always give the same id.
 */
package com.eldanex.base.service;

import java.util.UUID;

public class FileTransferService {
	
	public static String createXferKEY(String spaceid,String userid,String sender,String destination,String filecheckum,String filename){
		StringBuilder key = new StringBuilder();
		key.append(spaceid).append(userid).append(sender).append(destination).append(filecheckum).append(filename);		
		return key.toString();
	}
	public static String createTXNID(String spaceid,String userid,String sender,String destination,String filecheckum,String filename){
		StringBuilder key = new StringBuilder();
		key.append(spaceid).append(userid).append(sender).append(destination).append(filecheckum).append(filename);
		// nameUUIDFromBytes hashes the bytes into a fixed-length version 3 UUID, however long the
		// key is.
		return UUID.nameUUIDFromBytes(key.toString().getBytes()).toString();
	}	

}
