/*
 * Collects space-related constants: byte-coded space types and string-coded states, each read back
 * through value(). It also holds several option enums and a property enum that carry only their
 * names. The option sets are split by feature (web drop, web pickup, streaming, sync, portable),
 * so the same name can appear in more than one of them.
 */
package com.eldanex.base.impl;

public interface ISpace
{
    /**
     * Space types are stored as single bytes from 0 to 13. Each code is unique, so a code maps
     * back to one type.
     */
    enum SPACE_TYPE
    {
        SPACE_TYPE_RECEIVED((byte)0),

        SPACE_TYPE_SENT((byte)1),

        SPACE_TYPE_GROUP((byte)2),
        SPACE_TYPE_FILEUPLOAD((byte)3),
        SPACE_TYPE_SYNC((byte)4),
        SPACE_TYPE_STREAM((byte)5),
        SPACE_TYPE_COMMENT((byte)6),
        SPACE_TYPE_PRIVATECLOUD((byte)7),
        SPACE_TYPE_CONVERSATION((byte)8),
        SPACE_TYPE_SHARE((byte)9),
        SPACE_TYPE_TRANSFER((byte)10),
        SPACE_TYPE_BASE_BUCKET((byte)11),
        SPACE_TYPE_CLOUD_FS((byte)12),
        SPACE_TYPE_FS_CLOUD((byte)13);


        private byte code;

        /**
         * byteValue() keeps the low 8 bits, so codes 0 to 13 are unchanged, while 300 would become
         * 44.
         */
        SPACE_TYPE(Number code) {
            this.code=code.byteValue();
        }

        public final byte value()
        {
            return code;
        }
    }

    enum STATE
    {
        /**
         * State codes are strings of one or two letters. Each is distinct, but DS and DR share the
         * first letter D, so a check on the first character alone cannot tell them apart.
         */
        SPACE_STATE_PENDING("A"),
        SPACE_STATE_DELIVERED("B"),
        SPACE_STATE_UNDELIVERED_NOTFN_SENT("C"),

        SPACE_STATE_SENDERDELETED("DS"),
        SPACE_STATE_RECEIVERDELETED("DR"),

        SPACE_STATE_REVEIW_REQUESTED("E"),
        SPACE_STATE_MISSING_FILES("F"),

        SPACE_STATE_SENDERUNAVAILABLE("G"),

        ;


        private String code;

        STATE(String code) {
            this.code=code;
        }

        public final String value()
        {
            return code;
        }

    }

    enum OPTIONS_WEBDROP
    {
        OPT_WEBDROP_ALLOW,
        OPT_WEBDROP_LIMITSIZE,
        OPT_WEBDROP_PASSWORD,
        OPT_WEBDROP_EMAILSHOW,
        OPT_WEBDROP_COMMENTSHOW,
        OPT_WEBDROP_COMBINEUPLOADS
    }

    enum OPTIONS
    {
        OPT_EMAILCOPYSELF,
        SPACE_OPT_PRIVATECONVERSATION,
        OPT_SECURE,
        OPT_PORTABLEAPP_ALLOW,
        /**
         * IPreferences.PROPS also has a constant named PRESERVE_TIMESTAMP, which has the same
         * name() string but is a separate constant.
         */
        PRESERVE_TIMESTAMP,
        OPT_FOLDER,
        SPACE_OPTION_EMAILNEWMESSAGE
    }

    enum OPTIONS_WEBPICKUP
    {
        OPT_ALLOWWEBAPP,
        OPT_WEBPICKUP_SKINNY,
        OPT_WEBPICKUP_VIEWED,
        /**
         * OPTIONS_WEBPICKUP.OPT_PASSWORD and OPTIONS_STREAMING.OPT_PASSWORD are different
         * constants of different types, yet their name() strings are equal, so any store keyed by
         * name alone would not keep them apart.
         */
        OPT_PASSWORD
    }

    enum OPTIONS_STREAMING
    {
        OPT_ALLOWDOWNLOAD,
        OPT_PASSWORD,
        OPT_EXPIRESON,
        OPT_IPADDRESS,
        OPT_ALLOWCOMMENTS
    }

    enum OPTIONS_SYNC
    {
        SOURCEFOLDER,
        DESTINATIONFOLDER,
        EXCLUDE,
        SYNCDELETES,
        SYNCTWOWAY,
        MANUAL,
        FILEAGE,
        POLLTIME,
        KEEPSOURCEPATH,
        SKIPHIDDEN,
        OPTIONS,
        DEVICES,
        DEVICE,
        DELETE_AFTER_SENT,
        BACKUP_BEFORE_DELETE,
        BACKUP_LOCATION,
        INCLUDE,
        PRIORITY,
        CHANNEL,
        SYNC_DBSYNC_FREQ_MIN,
        SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME,
        SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT
    }

    enum OPTIONS_PORTABLE
    {
        OPT_PORTABLE_ALLOW
    }

    enum PROPS
    {
        SPACE,
        SPACEID,
        PARENTSPACEID,
        SUBJECT,
        DESCRIPTION,
        OWNER,
        TOTALFILESCOUNT,
        CREATED,
        MODIFIED,
        TYPE,
        STATUS,
        ENABLED,
        DESTINATION_FOLDER
    }
}
