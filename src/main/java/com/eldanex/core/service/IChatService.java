/*
 * Declares chat operations: creating and deleting private and group chats, storing and deleting
 * messages, tracking read, sent and pending state, managing chat members, and listing attached
 * files. Chats and messages are exchanged as string maps or IPagedResult pages, not typed objects,
 * so callers depend on map keys. A message is located by a chat or space ID plus a long counter.
 */
package com.eldanex.core.service;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.util.IPagedResult;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public interface IChatService 
{
   /**
    * addMessage, addGroupChat and updateGroupChatMembers are the only methods here declared to
    * throw a checked exception.
    */
   Map<String, String> addMessage( ChatMessage message ) throws Exception;
   void close();
   void deleteChats();
   void deleteChat( String chatID );
   Map<String, String> addPrivateChat( String user, String otherUser );
   void deletePrivateChat( String user, String otherUser);
   void deleteMessages( String deviceIDFrom );
   /**
    * The message is keyed by chat ID plus its long counter, and the two users are named as well;
    * updateStatsToo is a separate flag.
    */
   void deleteMessage( String chatID, long messageID, String user, String otherUser, boolean updateStatsToo );
   IPagedResult getMessages( String user, String deviceIDFrom, boolean onlyPending, int limit );
   String getSpaceIdForContact( String user, String deviceID );
   Map<String, Map<String, String>> getUnreadMessages();
   int getUnreadMessagesCount(String senderid);
   int getUnreadMessagesCountForUser(  String deviceIDFrom, String spaceIDFrom );
   void pushPendingMessages(String user, String senderID );
   /**
    * readTime is a byte, and so is isReadType on setMessagesRead below, so both carry a small code
    * that cannot be a millisecond timestamp.
    */
   void setMessageRead(Map<String, String> message, byte readTime );
   void setMessagesRead(String user, byte isReadType );
   void setMessageSent(  String senderID, long messageID, String user, String otherUser );
   List<Map<String, String>> getFiles( long messageID );
   /**
    * There are two overloads: this one is keyed by sender, counter, space and device, and the next
    * by a single string plus a counter.
    */
   boolean isMessageSent(String sender, long messageID, String spaceIDFrom, String deviceIDFrom);
   boolean isMessageSent(String chatMessage, long chatCounter);
   void updateFileLocation( String sender, String fileID, String messageCounter  );
   void addMember(String chatID, String user, String role );
   void deleteMember( String chatID, String user, String role );
   List<Map<String, String>> getMembers( String chatID );
   Map<String, String> getChatSpace( String sender );
   boolean isGroupChat( String  deviceIDFrom );
   Map<String, String> getPrivateChat( String username, String userFrom );
   List<Map<String, String>> getGroupChats( String user, Calendar from, Calendar to );
   IPagedResult getChats( String user, int limit );
   /**
    * Members arrive as a list of string maps, one map per member, and the creator is given as a
    * separate map.
    */
   Map<String, String> addGroupChat( String deviceIDTo, String type, String creatorID, String userNameFrom, List<Map<String, String>> members,  Map<String, String> userFrom ) throws Exception;
   void updateGroupChatMembers(String chatID, List<Map<String, String>> newMembers) throws Exception;
   Map<String, String> getChatDisplayDetails( String spaceIDTo );
   void leaveChat( String user );
   public String getNextPendingMessageAsXML(String username, String userFrom);
   /**
    * The message is located by space ID and long counter, matching the key used by isMessageSent.
    */
   public Map<String, String> getMessage(final String spaceIDFrom, final long counter);
   long getMessagesCountTotal( String deviceIDFrom );
   
   void sendChatReadMessage( String senderID, String userID, String deviceID, long messageCounter );
}
