/*
 * Groups file-handling constants: a filename ignore pattern, byte status codes read back through
 * value(), and property names for file records.
 */
package com.eldanex.base.impl;

import java.util.regex.Pattern;

public interface IFile
{
     /**
      * Every alternative is case-insensitive, so THUMBS.DB matches, and DOTALL lets ~.* run across
      * line breaks. Whether .tmp inside a longer name counts depends on whether the caller uses
      * matches() or find().
      */
     final Pattern ignorePattern = Pattern.compile("~.*|Thumbs\\.db|\\.part|\\.lnk|\\.bak|\\.tmp", Pattern.UNIX_LINES
                    | Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);

    enum STATUS
    {
        FILE_STATUS_ALLFILES((byte)2),

        // Receiver statuses (21 to 23)
        FILE_STATUS_PENDING_RECEIVE((byte)21),
        FILE_STATUS_RECEIVING((byte)22),
        FILE_STATUS_RECEIVED((byte)23),

        // Sender statuses (24 to 28)
        FILE_STATUS_PENDING_SEND((byte)24),
        FILE_STATUS_SENDING((byte)25),
        FILE_STATUS_SENT((byte)26),
        FILE_STATUS_FAILED((byte)27),
        FILE_STATUS_PENDING_SEND_ONDEMAND((byte)28),
        FILE_STATUS_RECEIVE_FAILED((byte)29),
        FILE_STATUS_SEND_FAILED((byte)30),

        // Folder statuses
        FOLDER_STATUS_PENDING((byte)0),
        FOLDER_STATUS_PROCESSED((byte)1)
        ;

        private byte code;

        /**
         * byteValue() keeps only the low 8 bits, so every code here (0 to 30) survives unchanged,
         * but a code such as 200 would be stored as -56.
         */
        STATUS(Number code) {
            this.code=code.byteValue();
        }

        public final byte value()
        {
            return code;
        }
    }

    enum PROPS
    {
        FILE,
        FILENAME,
        FILEID,
        FOLDERID,
        SIZE,
        URI,
        URIID,
        CREATED,
        STATUS,
        COUNT,
        COUNTTOTAL,
        MODIFIED,
        OWNER,
        FILE_RECEIVE_MAX_FAIL_COUNT,
        FILESCOUNT,
        FILESSIZE,
        TOTALFILESSIZE,
        COUNTSENT,
        COUNTRECEIVED,
        PARENTURIID,
        SIZE_COMPRESSED,
        INTERRUPTED_COUNT,

        COUNTPENDINGSEND,
        COUNTPENDINGRECEIVE,
        FILETYPE,
        ISHIDDEN,
        ONLYFOLDERS,

    }
}
