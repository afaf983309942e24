/*
 * Declares the operations on spaces: creating them plainly, with members and files, as links, as
 * messages or as file-upload spaces; reading them back as string maps, Space objects, XML or paged
 * results; managing members and per-member send state; keeping per-space options and read and
 * enabled flags; and building web pickup and web drop links and embed codes.
 */
package com.eldanex.core.service;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.Space;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ISpaceService {

	/**
	 * This overload lists spaceId before userId while the next lists userId first; both are
	 * Strings, so a swapped pair still compiles. It reports success as a boolean, whereas the next
	 * returns a String and may throw.
	 */
	boolean addSpace(String spaceId, String spaceName, String userId, String type, String stype, byte status, long timeStamp);
	String addSpace(String userId, String spaceId, String spaceName, String type, String stype, Collection<Map<String, String>> members, List<Map<String, String>> files, Map<String, String> options, byte status, long timeStamp, boolean isInbox, boolean validate) throws Exception;
        /**
         * Members are identified by a userId together with a password here, as in addMember,
         * deleteMember, isMember, clearSpaceForMember and the send-completed methods.
         */
        void addSpaceFileUpload(String userId, String password, String spaceId, String spaceName, Map<String, String> options) throws Exception;
	
	/**
	 * Files come in as java.io.File objects here, while the addSpaceMessage variants take them as
	 * string maps.
	 */
	public abstract Map<String, String> addSpaceLink(String userId, String message, List<File> files, Map<String, String> options) throws Exception;

	public abstract Map<String, String> addSpaceMessage(String userId, String message, Collection<Map<String, String>> members, List<Map<String, String>> files, Map<String, String> options) throws Exception;

	/**
	 * Differs from the overload above only by the spaceName inserted after userId; with three
	 * adjacent String parameters, a misordered call still compiles.
	 */
	public abstract Map<String, String> addSpaceMessage(String userId, String spaceName, String message, Collection<Map<String, String>> members, List<Map<String, String>> files, Map<String, String> options) throws Exception;

	/**
	 * Returns nothing, so a rejected option set can only be signalled by throwing.
	 */
	public abstract void validateSpaceFileUpload(Map<String, String> options) throws Exception;
	
	public abstract Map<String, String> getSpaceById(String spaceId);
	
	/**
	 * getSpaces has six overloads; only the one taking Collection<Byte> returns Space objects,
	 * while the other five return lists of string maps.
	 */
	public abstract List<Map<String, String>> getSpaces(byte action);

	public abstract List<Map<String, String>> getSpaces(String userId, byte action);

	public abstract void deleteSpace(String spaceId, boolean isInbox);

	void deleteSpace(String spaceId);

	/**
	 * The two overloads differ in scope: this one takes a single id, the other a space plus one
	 * member's userId and password.
	 */
	public abstract void deleteSendCompleted(String id);
	
	public abstract void deleteSendCompleted(String spaceId, String userId, String password);

	void addMember(String spaceId, String userId, String password);

	public abstract List<Map<String, String>> getMembers(String spaceId);

	List<Map<String, String>> getSpaces(String userId);

	List<Map<String, String>> getSpaces(String userId, String query);

	List<Space> getSpaces(Collection<Byte> actions);

	void deleteMember(String spaceId, String id, String password);

	public abstract void deleteMembers(String spaceId);

	boolean isMember(String spaceId, String userId, String password);

	void updateSpaceOption(String spaceId, String name, String value);

	void updateSpaceTimeStamp(String spaceId);

	void updateSpace(String spaceName, String type, String stype);

	public abstract Map<String, String> getSpaceOptions(String spaceId);

	public abstract String getSpaceOption(String spaceId, String name);

	void addSendCompleted(String spaceId, String userId, String password);

	public abstract List<Map<String, String>> getUnSentSpacesForUser(String userId, String password, Collection<Byte> actions);

	public abstract String getSpaceAsXML(String spaceId, boolean returnNameIfProcessing);
	
	public abstract String getSpacesAsXML(String spaceName, byte error);

	public abstract boolean isSpaceSent(String spaceId, String userId, String password);

	public abstract boolean isSpaceSent(String spaceId);

	public abstract boolean isSpaceReceived(String spaceId);

	public abstract String getWebPickupURL(String spaceId);

	public abstract String getWebPickupEmbedCode(String spaceId) throws Exception;

	public abstract String getWebPickupEmbedCodeForSite() throws Exception;
	
	public abstract String getWebDropURL(String spaceId) throws Exception;

	public abstract String getWebDropEmbedCode(String spaceId) throws Exception;

	public abstract String getWebDropEmbedCodeForSite() throws Exception;

	public abstract String getMembersFullName(String spaceId);

	public abstract void setRead(String spaceId, boolean read);

	public abstract boolean isRead(String spaceId);

	public abstract byte getSpaceType(String spaceId);

	/**
	 * Paging is driven by page together with the noPages flag, which the map-filtered getSpaces
	 * overload also takes; sort and ascending set the ordering.
	 */
	public abstract IPagedResult getSpacesPagedResult(String spaceId, Collection<Byte> actions, Collection<String> fields, Map<String, String> filtersMap, String sort, boolean ascending, int page, boolean noPages);

	public abstract List<Map<String, String>> getSpaces(Map<String, String> filtersMap, String spaceId, boolean ascending, boolean noPages);

	public abstract int getUnreadCount(Collection<Byte> actions);

	public abstract boolean isEnabled(String spaceId);

	public abstract void setEnabled(String spaceId, boolean enabled);

	public abstract void updateMembers(String spaceId, Collection<Map<String, String>> requires) throws Exception;

	public abstract void deleteSentFiles(String spaceId) throws Exception;

	public abstract void deleteSentFile(String spaceId, String fileName) throws Exception;

	/**
	 * Three clearing scopes follow: the whole space, all of its members, or one member given by
	 * userId and password.
	 */
	public abstract void clearSpace(String spaceId);
	
	public abstract void clearSpaceForMembers(String spaceId);

	public abstract void clearSpaceForMember(String spaceId, String userId, String password);
	
	public abstract Space getSpace(String spaceId, boolean includeEmail);

}
