/*
 * Holds one chat message, built either from explicit fields or from a string map keyed by ISpace,
 * IUser and IMessage constants. The map is kept beside the parsed fields and remains the source
 * for read status, creation time, equality and hashing, while the public fields feed toString. A
 * message made with the field constructor has no map until setMessage or setReadStatus supplies
 * one. Until then, equals and hashCode fall back to identity, and getTime returns the current
 * moment.
 */
package com.eldanex.base.service;

import com.eldanex.base.util.TimeUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ChatMessage {
	public String spaceid;
	public long mesgid;
	public String userid,deviceid;
	public long timestamp;
	public String desc="";
	public byte mesgFlow;
	public File file;
	public String fileid;
	public boolean isDelivered=false;
	/**
	 * Null after the field constructor until setMessage or setReadStatus assigns a map.
	 */
	private Map<String, String> messageMap;
    private boolean hasFiles = false;

    public  ChatMessage(String spaceid,long mesgid,String userid,String deviceid,String desc,byte flow,File file,String fileid,long timestamp){
        this.spaceid=spaceid;
        this.mesgid=mesgid;
        this.userid=userid;
        this.deviceid=deviceid;
        this.desc=desc;
        this.mesgFlow=flow;
        this.timestamp=timestamp;
        this.file= file;
        this.fileid=fileid;
        // A file counts only when it exists on disk at construction time.
        this.hasFiles = file != null && file.exists();
    }

	public ChatMessage(Map<String, String> message) {
        this.messageMap = message;
        this.spaceid = message.get(ISpace.SPACEID);
        // The id, flow and description are required: a missing or malformed value throws out of
        // the constructor, unlike hasFiles and the creation time, which are guarded below.
        this.mesgid =  Long.parseLong(message.get(IMessage.MESGID));
        this.userid =  message.get(IUser.USERID);
        this.deviceid =  message.get(IUser.DEVICEID);
        this.desc = message.get(ISpace.DESCRIPTION).toString();
        this.mesgFlow = Byte.parseByte(message.get(IMessage.FLOW));
        try{
        String hasFilesStr= message.get(IMessage.HASFILES);

        // The flag is set only when the map holds "1"; a missing entry throws inside the try and
        // leaves hasFiles false.
        if(hasFilesStr.equalsIgnoreCase(Byte.toString((byte) 1))){
        	this.hasFiles=true;
        }
        }catch(Exception e){
        }
        try{
        	this.timestamp =  Long.parseLong(message.get(IMessage.CREATED));
        }catch(Exception e){
        	// A missing or non-numeric creation time falls back to the moment of construction.
        	timestamp=System.currentTimeMillis();
        }
	}
	public byte getFlow() {
		return this.mesgFlow;
	}

	public long getMessageId() {
		return this.mesgid;
	}

	public String getMessageText() {
		return this.desc;
	}

    public void setMessage(Map message) {
        this.messageMap = message;
    }

    public String getReadStatus() {
        return this.messageMap == null ? null : this.messageMap.get(IMessage.STATUS_READ);
    }
    /**
     * Creates the map on first use, so read status can also be recorded on messages built from
     * fields.
     */
    public void setReadStatus(String read) {
        if (this.messageMap == null) {
            this.messageMap = new HashMap<String, String>();
        }
        this.messageMap.put(IMessage.STATUS_READ,read);
    }
    public boolean isRead() {
        boolean read = false;
        try {
            // Read only when the stored status equals "1"; a missing map or entry yields false.
            read = (this.messageMap.get(IMessage.STATUS_READ).toString()).equalsIgnoreCase(Byte.toString((byte) 1));
        } catch (Exception e) {
        }
        return read;
    }

	public Map getMessage() {
		return messageMap;
	}

    public String getElapsedTime() {
        String elapsedTime;
        Date tempDate = new Date();
        try {
            // Falls back to the current time when the map or its creation value is missing or not
            // a number.
            tempDate = new Date(Long.parseLong(messageMap.get(IMessage.CREATED).toString()));
        } catch (Exception e) {
        }
        elapsedTime = TimeUtil.getElapsedTime(tempDate);
        return elapsedTime;
    }

    public Date getTime() {
        Date tempDate = new Date();
        try {
            tempDate = new Date(Long.parseLong(messageMap.get(IMessage.CREATED).toString()));
        } catch (Exception e) {
        }
        return tempDate;
    }

    public int hashCode() {
        int hash = 0;
        try {
            // The hash is the message id truncated to an int, consistent with equals, which
            // compares ids; for example, id 4294967297 hashes to 1. Without a map or id, the
            // identity hash is used.
            hash = (int) Long.parseLong(messageMap.get(IMessage.MESGID).toString());
        } catch (Exception e) {
            hash = super.hashCode();
        }
        return hash;
    }

    public boolean equals(Object chatmessage) {
        boolean equals = false;
        try {
            // Two messages are equal when their map ids match ignoring case. A null or
            // non-ChatMessage argument, or a missing map or id on either side, falls back to
            // identity comparison.
            equals = ((ChatMessage) chatmessage).messageMap.get(IMessage.MESGID).toString()
                    .equalsIgnoreCase(messageMap.get(IMessage.MESGID).toString());
        } catch (Exception e) {
            equals = super.equals(chatmessage);
        }
        return equals;
    }
    public boolean hasFiles(){
    	return this.hasFiles;
    }
    public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(userid).append("#").append(deviceid).append(", spaceid:").append(spaceid).append(", message:")
				.append(mesgid).append(", desc:").append(desc).append(", flow:").append(mesgFlow).append(", file:").append(file)
				.append(", fileid:").append(fileid);
		return sb.toString();
    }
}
