/*
 * Declares a private cloud in which this device may act as server, client or endpoint. It covers
 * managing members and their IPs, creating and loading access files, building access and manage
 * URLs, authenticating clients from XML requests, options per member, and domain details for this
 * device and for the server. Members are named, optionally with a community name or device ID.
 */
package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IPrivateCloudService 
{
	boolean isServer();
	
	List<Map<String, String>> getMembers();
	
	void sendPrivateCloudOfflineNotification( String message, String invite );

	boolean isMember(String member);

	String handleRequest(  String member, XMLObject body );
	
	/**
	 * The bulk addMembers overloads take names, and optionally IPs, as single strings, while
	 * addMember adds one member with its IP.
	 */
	void addMembers(String names) throws Exception;
	
	void addMembers(String names, String ips) throws Exception;
	
	void addMember(String member, String ip) throws Exception;
	
	void removeMember(String member);

	File getAccessFilesLocation();
	
	File getAccessFilesLocation( String location );
	
	void createAccessFiles();
	
	void createAccessFiles(String name);
	
	File createAccessFile(String member, String ip) throws Exception;
	
	/**
	 * The access URL is built from a long time value plus the member.
	 */
	String createAccessURL( long time, String member ) throws Exception;
	
	String getManageURL();
	
	/**
	 * Options exist at two levels: this member-less pair, and the member overloads further down.
	 */
	Map<String, String> getOptions();
	
	void setOptions( Map<String, String> options ) throws Exception;
	
	void exportData() throws Exception;
	
	void importData() throws Exception;
	
	String getAccessURL();
	
	String getMemberDeviceID( String member );
	
	String getServerUserID();
	
	String getServerDeviceID();
	
	/**
	 * authenticateAsClient returns a boolean for a user and device pair, while authenticateClient
	 * takes the XML request and returns a string.
	 */
	boolean authenticateAsClient(String userID, String deviceID);
	
	String authenticateClient( XMLObject request );

	String getLoginSuccessResponse(XMLObject body);
	
	Map<String, String> getAccessFileProperties( File file ) throws Exception;
	
	void loadAccessFile( File file ) throws Exception;
	
	boolean isClient();
	
	void removeAccessFile();
	
	void leavePC();
	
	boolean isEndpoint();
	
	boolean isEndpoint( String member );
	
	boolean isEndpoint( String member, String computerName );
	
	String getDomain();
	
	int getDomainPort();
	
	String getDomainHttps();
	
	String getDomainProtocol();
	
	Map<String, String> getOptions( String member );
	
	/**
	 * setOption has two overloads: this one takes the options as one string, the other takes a
	 * name and value pair.
	 */
	void setOption( String member, String options ) throws Exception;
	
	void setOptions( String member, Map<String, String> options ) throws Exception;
	
	void setOption( String member, String name, String value ) throws Exception;
	
	String getOption( String member, String option ) throws Exception;

	String getMemberDeviceID(String userName, String deviceID);

	void removeMember(String userName, String communityName);
	
	List<Map<String, String>> getMembers(String userName);

	boolean isMember(String userName, String communityName);

	void updateDomainInfo(String name, String ip, boolean isSSL);
	
   /**
    * The server domain getters return protocol, domain, port and context all as strings, unlike
    * getDomainPort, which returns an int.
    */
   String getServerDomainProtocol();
   String getServerDomain();
   String getServerDomainPort();
   String getServerDomainContext();
}
