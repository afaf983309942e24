/*
 * Declares messaging: typed messages to a recipient, XML posted to a URL, email and FCM
 * notifications, polling for incoming XMLObject messages, and registering an IProtocol handler
 * under a protocol name.
 */
package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.util.Collection;
import java.util.Map;

public interface IMessageService
{
   void sendMessage( String recipientID, String type, String subType, String msg) throws Exception;
   /**
    * This overload differs from the one above only by an extra contextNumber string.
    */
   void sendMessage( String recipientID, String type, String subType, String message, String contextNumber ) throws Exception;
   void sendMessageToProxy( String userName,  String deviceIDTo, String proxyName, Map<String, String> contact) throws Exception;
   String postXMLMessage( String message, String url) throws Exception;
   void sendEmail( Collection<String> emails, String subject, String text );
   /**
    * messageType is a byte, limit an int and size a long; message IDs and summaries are passed as
    * separate collections.
    */
   void sendEmailToRecipients(  String userID, String appID, String uid, byte messageType, Collection<String> msgIDs, Collection<Map<String, String>> messageSummaries, int limit, long size, Map<String, String> encodedFiles, boolean softwareUpdates);

   void handleMessage( XMLObject msg);
   
   void sendSpace(String sender, final String fileID, final String spaceID ) throws Exception;

   String getGetMessageUrl();

   String getPostUrl( String forwardedFor );

   String getPutMessageUrl( String senderID, String recipientID, String user );

   /**
    * checkMessage returns a single XMLObject and may throw, while checkMessagsUntilNoMessages
    * takes a timeout in seconds and declares nothing.
    */
   XMLObject checkMessage() throws Exception ;

   void checkMessagsUntilNoMessages(long timeOutSecs );

   String sendFCMNotification( String contactID, String deviceIDFrom, Map<String, String> payload );

   /**
    * The handler is registered by protocol name as a string.
    */
   void setProtocolHandler(String protocol, IProtocol umq);

   void close();
}
