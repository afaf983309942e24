/*
 * Declares contact and device management: adding, linking and deleting contacts, querying each
 * device's online state and reachability, reading relay settings for peers and for this device,
 * and setting device properties. A device is identified by a user ID plus device ID pair and is
 * returned as a string map. Only addContact, deleteManagedContact and addDeviceToGroup declare
 * checked exceptions.
 */
package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Handles all the functionality for managing Actors and the network */
public interface IContactsService 
{
    String getFullName( String actorId );
    String getFirstName( String actorId );
    /**
     * bSelfContact marks whether the contact being added is the current user.
     */
    void addContact( String actorId, String actorLastname, boolean bSelfContact ) throws Exception;
    
    void addMyContact( String actorPINOld, String actoridNew );
     
    boolean isContactLinked( String actorId );
    
    boolean isContactConnected( final String actorId );
    
    void linkContact( String actorId, boolean bLinked );
    
    boolean isOnline( String userID, String deviceID );
    
    String getDeviceProperty( String userId, String deviceID, String property );
    
    /**
     * isReachableIIP, isReachableEIP and isReachableDomain each check one route to the same user
     * and device pair, so callers query each route separately.
     */
    boolean isReachableIIP( String userID, String deviceID );
    
    boolean isReachableEIP( String userID, String deviceID );
    
    boolean isReachableDomain( String userId, String deviceID );
    
    boolean isDeviceMobile( String username, String deviceID );
    
    /**
     * The relay getters return IP, port, protocol and DN as separate strings, so an address takes
     * four calls to build; the getSelfRELAY variants take no arguments and cover this device.
     */
    String getRELAYIP( String username, String deviceID );
    
    String getRELAYPORT( String username, String deviceID );
    
    String getRELAYProtocol( String username, String deviceID );
    
    String getRELAYDN( String username, String deviceID );
    
    String getSelfRELAYProtocol();
    
    String getSelfRELAYDN();
    
    boolean verifyContactLinked(String actorID, String deviceID);
    
    void updateContactInfo( String username, String deviceID, Map<String, String> info, boolean updateTree );
    
    void checkDeviceNetwork( String userID, String deviceID, boolean bCheckDetail );
    
   /**
    * There are two overloads: one removes by user ID alone, the other by a user and device pair.
    */
   void deleteContact( String userID );
   
   void deleteContact( String username, String deviceID );
   
    /** Deletes a managed contact from user */
    void deleteManagedContact(String user, String deviceID) throws Exception;
    
    void removeMyContact( String username, String deviceID );
    
    String getDevicesAsXML( String userID );
    
    void pingAllContacts();
    void pingAllContactsBG();
    
    /**
     * The property name and value are plain strings; getDeviceProperty reads them back by the same
     * user, device and name.
     */
    void setDeviceProperty( String username,String deviceID, String name, String value );
    
    String addGroup( final String actorName );
    
    void addDeviceToGroup( String sender, Map<String, String> device) throws Exception;
    
    List<Map<String, String>> getSelfDevices();
    
    String getUserNameDeviceName( String userName, String deviceID );
    
    String getSysNameOSName ( String userName, String deviceID );

    String getPendingConnectionMessage(Map<String, String> pendingConnection);

    Collection<Map<String, String>> getPendingConnections();
    
    void close();

    /**
     * dateCompare is an int and sortDesc is a separate ordering flag for the returned device maps.
     */
    List<Map<String, String>> getDevices(String userId, int dateCompare, boolean sortDesc);
    
    String getSelfRELAYIP();
    
    String getSelfRELAYPORT();

    public boolean checkDeviceIsLAN(String userID, String deviceID);
    /**
     * The flag is unnamed here; getDevicesFiltered below names its flag bIncludeLAN.
     */
    List<Map<String, String>> getDevices( boolean b );
    Map<String, String> getDeviceDefaultByUserID( String userID );
    String getInviteCode();
    List<Map<String, String>> getMyContacts();
    Map<String, String> getDevice( String userID, String deviceID );
    List<Map<String, String>> getDevicesByUserId(String userId);
    List<Map<String, String>> getDevicesFiltered( boolean bIncludeLAN );
    void setOnlineStatus(String actor, String deviceID, boolean b);
    /**
     * Contacts arrive as an XMLObject; removeCurrentContacts and sendUpdateToContacts are
     * independent flags.
     */
    void updateContacts(XMLObject contacts, boolean removeCurrentContacts, boolean sendUpdateToContacts);
}
