/*
 * Turns the enums of the inherited impl.ISpace into plain String and byte constants, so callers
 * can use space keys, type codes, states and option keys without touching the enums. Keys and
 * option names are the enum constants' names, type codes are the bytes their value() returns, and
 * states are the strings STATE.value() returns. The values are computed when the interface
 * initialises, so they are not compile-time constants and cannot serve as switch case labels.
 */
package com.eldanex.base.service;

import java.util.concurrent.TimeUnit;

/**
 * Space keys and codes as plain constants, taken from the enums of the inherited impl.ISpace:
 * keys are enum names, type codes are bytes and states are the STATE strings.
 */
public interface ISpace extends com.eldanex.base.impl.ISpace
{
	/**
	 * Each key is the text of the enum constant's name; for example SPACE holds "SPACE" and
	 * SPACEID holds "SPACEID", so renaming a PROPS constant changes the stored key.
	 */
	public final static String SPACE = PROPS.SPACE.name();
	public final static String SPACEID = PROPS.SPACEID.name();
	public final static String PARENTSPACEID = PROPS.PARENTSPACEID.name();
	public final static String SUBJECT = PROPS.SUBJECT.name();
	public final static String DESCRIPTION = PROPS.DESCRIPTION.name();
	public final static String OWNER = PROPS.OWNER.name();
	public final static String TOTALFILESCOUNT = PROPS.TOTALFILESCOUNT.name();
	public final static String CREATED = PROPS.CREATED.name();
	public final static String MODIFIED = PROPS.MODIFIED.name();
	public final static String TYPE = PROPS.TYPE.name();
	public final static String STATUS = PROPS.STATUS.name();

	/**
	 * Type codes are bytes from SPACE_TYPE.value(), so compare them as byte values; the constant
	 * names say nothing about the numbers.
	 */
	public final static byte SPACE_TYPE_RECEIVED = SPACE_TYPE.SPACE_TYPE_RECEIVED.value();
	public final static byte SPACE_TYPE_SENT = SPACE_TYPE.SPACE_TYPE_SENT.value();
	public final static byte SPACE_TYPE_GROUP = SPACE_TYPE.SPACE_TYPE_GROUP.value();
	public final static byte SPACE_TYPE_FILEUPLOAD = SPACE_TYPE.SPACE_TYPE_FILEUPLOAD.value();
	public final static byte SPACE_TYPE_SYNC = SPACE_TYPE.SPACE_TYPE_SYNC.value();
	public final static byte SPACE_TYPE_STREAM = SPACE_TYPE.SPACE_TYPE_STREAM.value();
	public final static byte SPACE_TYPE_COMMENT = SPACE_TYPE.SPACE_TYPE_COMMENT.value();
	public final static byte SPACE_TYPE_PRIVATECLOUD = SPACE_TYPE.SPACE_TYPE_PRIVATECLOUD.value();
	public final static byte SPACE_TYPE_CONVERSATION = SPACE_TYPE.SPACE_TYPE_CONVERSATION.value();
	public final static byte SPACE_TYPE_SHARE = SPACE_TYPE.SPACE_TYPE_SHARE.value();
	public final static byte SPACE_TYPE_TRANSFER = SPACE_TYPE.SPACE_TYPE_TRANSFER.value();
	public final static byte SPACE_TYPE_BASE_BUCKET = SPACE_TYPE.SPACE_TYPE_BASE_BUCKET.value();
	public final static byte SPACE_TYPE_CLOUD_FS = SPACE_TYPE.SPACE_TYPE_CLOUD_FS.value();
	public final static byte SPACE_TYPE_FS_CLOUD = SPACE_TYPE.SPACE_TYPE_FS_CLOUD.value();

	/**
	 * States are the strings STATE.value() returns, not enum names, so the stored text need not
	 * match the constant's name.
	 */
	public final static String SPACE_STATE_PENDING = STATE.SPACE_STATE_PENDING.value();
	public final static String SPACE_STATE_DELIVERED = STATE.SPACE_STATE_DELIVERED.value();
	public final static String SPACE_STATE_UNDELIVERED_NOTFN_SENT = STATE.SPACE_STATE_UNDELIVERED_NOTFN_SENT.value();
	public final static String SPACE_STATE_SENDERDELETED = STATE.SPACE_STATE_SENDERDELETED.value();
	public final static String SPACE_STATE_RECEIVERDELETED = STATE.SPACE_STATE_RECEIVERDELETED.value();
	public final static String SPACE_STATE_REVEIW_REQUESTED = STATE.SPACE_STATE_REVEIW_REQUESTED.value();
	public final static String SPACE_STATE_MISSING_FILES = STATE.SPACE_STATE_MISSING_FILES.value();
	public final static String SPACE_STATE_SENDERUNAVAILABLE = STATE.SPACE_STATE_SENDERUNAVAILABLE.value();

	/**
	 * Option keys come from several enums (PROPS, OPTIONS_SYNC, OPTIONS, OPTIONS_WEBDROP,
	 * OPTIONS_WEBPICKUP); each key is the name of its enum constant, which is not always the name
	 * of the field here.
	 */
	public final static String SPACE_OPTION_ENABLED = PROPS.ENABLED.name();
	/** Where a space's received files go, and a cloud sync space's local folder: not the sync destination. */
	public final static String SPACE_OPTION_DESTINATIONFOLDER = PROPS.DESTINATION_FOLDER.name();
	/**
	 * Although it is grouped with the general options, CHANNEL is taken from OPTIONS_SYNC, so its
	 * key is "CHANNEL".
	 */
	public final static String SPACE_OPTION_CHANNEL = OPTIONS_SYNC.CHANNEL.name();

	/**
	 * The key keeps the enum's prefix: SPACE_OPTION_EMAILCOPYSELF holds "OPT_EMAILCOPYSELF" and
	 * SPACE_OPTION_SECURE holds "OPT_SECURE".
	 */
	public final static String SPACE_OPTION_EMAILCOPYSELF = OPTIONS.OPT_EMAILCOPYSELF.name();
	public final static String SPACE_OPTION_PRIVATECONVERSATION = OPTIONS.SPACE_OPT_PRIVATECONVERSATION.name();
	public final static String SPACE_OPTION_SECURE = OPTIONS.OPT_SECURE.name();
	public final static String SPACE_OPTION_PRESERVE_TIMESTAMP = OPTIONS.PRESERVE_TIMESTAMP.name();
	public final static String SPACE_OPTION_EMAILNEWMESSAGE = OPTIONS.SPACE_OPTION_EMAILNEWMESSAGE.name();

	public final static String SPACE_OPTION_WEBDROP_ALLOW = OPTIONS_WEBDROP.OPT_WEBDROP_ALLOW.name();
	public final static String SPACE_OPTION_WEBDROP_LIMITSIZE = OPTIONS_WEBDROP.OPT_WEBDROP_LIMITSIZE.name();
	public final static String SPACE_OPTION_WEBDROP_PASSWORD = OPTIONS_WEBDROP.OPT_WEBDROP_PASSWORD.name();
	public final static String SPACE_OPTION_WEBDROP_EMAILSHOW = OPTIONS_WEBDROP.OPT_WEBDROP_EMAILSHOW.name();
	public final static String SPACE_OPTION_WEBDROP_COMMENTSHOW = OPTIONS_WEBDROP.OPT_WEBDROP_COMMENTSHOW.name();
	public final static String SPACE_OPTION_WEBDROP_COMBINEUPLOADS = OPTIONS_WEBDROP.OPT_WEBDROP_COMBINEUPLOADS.name();
	/**
	 * This one comes from OPTIONS, not OPTIONS_WEBDROP, so its key is "OPT_FOLDER" with no WEBDROP
	 * in it.
	 */
	public final static String SPACE_OPTION_WEBDROP_FOLDER = OPTIONS.OPT_FOLDER.name();

	/**
	 * Web pickup keys come from OPTIONS_WEBPICKUP: the allow key is "OPT_ALLOWWEBAPP" and the
	 * password key is "OPT_PASSWORD", distinct from the web drop password key
	 * "OPT_WEBDROP_PASSWORD".
	 */
	public final static String SPACE_OPTION_WEBPICKUP_ALLOW = OPTIONS_WEBPICKUP.OPT_ALLOWWEBAPP.name();
	public final static String SPACE_OPTION_WEBPICKUP_PASSWORD = OPTIONS_WEBPICKUP.OPT_PASSWORD.name();
	public final static String SPACE_OPTION_WEBPICKUP_VIEWED = OPTIONS_WEBPICKUP.OPT_WEBPICKUP_VIEWED.name();

	/**
	 * Sync keys are the short OPTIONS_SYNC names, as they are element names in the rules XML
	 * (e.g. /POLLTIME, DEVICES/DEVICE).
	 */
	public final static String SPACE_OPTION_SYNC_SOURCEFOLDER = OPTIONS_SYNC.SOURCEFOLDER.name();
	/**
	 * The key is "DESTINATIONFOLDER", which differs from SPACE_OPTION_DESTINATIONFOLDER's
	 * "DESTINATION_FOLDER", so the two options are stored separately.
	 */
	public final static String SPACE_OPTION_SYNC_DESTINATIONFOLDER = OPTIONS_SYNC.DESTINATIONFOLDER.name();
	public final static String SPACE_OPTION_SYNC_EXCLUDE = OPTIONS_SYNC.EXCLUDE.name();
	public final static String SPACE_OPTION_SYNC_INCLUDE = OPTIONS_SYNC.INCLUDE.name();
	public final static String SPACE_OPTION_SYNC_SYNCDELETES = OPTIONS_SYNC.SYNCDELETES.name();
	public final static String SPACE_OPTION_SYNC_SYNCTWOWAY = OPTIONS_SYNC.SYNCTWOWAY.name();
	public final static String SPACE_OPTION_SYNC_MANUAL = OPTIONS_SYNC.MANUAL.name();
	public final static String SPACE_OPTION_SYNC_FILEAGE = OPTIONS_SYNC.FILEAGE.name();
	public final static String SPACE_OPTION_SYNC_POLLTIME = OPTIONS_SYNC.POLLTIME.name();
	public final static String SPACE_OPTION_SYNC_KEEPSOURCEPATH = OPTIONS_SYNC.KEEPSOURCEPATH.name();
	public final static String SPACE_OPTION_SYNC_SKIPHIDDEN = OPTIONS_SYNC.SKIPHIDDEN.name();
	public final static String SPACE_OPTION_SYNC_OPTIONS = OPTIONS_SYNC.OPTIONS.name();
	public final static String SPACE_OPTION_SYNC_DEVICES = OPTIONS_SYNC.DEVICES.name();
	public final static String SPACE_OPTION_SYNC_DEVICE = OPTIONS_SYNC.DEVICE.name();
	public final static String SPACE_OPTION_SYNC_DELETE_AFTER_SENT = OPTIONS_SYNC.DELETE_AFTER_SENT.name();
	public final static String SPACE_OPTION_SYNC_BACKUP_BEFORE_DELETE = OPTIONS_SYNC.BACKUP_BEFORE_DELETE.name();
	public final static String SPACE_OPTION_SYNC_BACKUP_LOCATION = OPTIONS_SYNC.BACKUP_LOCATION.name();
	public final static String SPACE_OPTION_SYNC_PRIORITY = OPTIONS_SYNC.PRIORITY.name();
	/**
	 * Unlike the short names above, this key is the enum name "SYNC_DBSYNC_FREQ_MIN" with its
	 * prefix.
	 */
	public final static String SPACE_OPTION_SYNC_DBSYNC_FREQ_MIN = OPTIONS_SYNC.SYNC_DBSYNC_FREQ_MIN.name();
	/**
	 * These two keys are the full names "SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME" and
	 * "SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT", the same as the field names here.
	 */
	public final static String SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME = OPTIONS_SYNC.SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME.name();
	/**
	 * The unit key pairs with SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT_DEFAULT below, whose
	 * stored form is "DAYS".
	 */
	public final static String SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT = OPTIONS_SYNC.SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT.name();
	/**
	 * The retention time is entered in days; the stored unit is this constant's name.
	 */
	public final static TimeUnit SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT_DEFAULT = TimeUnit.DAYS;
}
