/*
 * Defines message type codes as strings returned by value(), plus property names for message
 * records. Most codes are decimal integers, but the set also has a negative pair and dotted forms,
 * so they are handled as text rather than numbers. Each code appears once.
 */
package com.eldanex.base.impl;

public interface IMessageImpl
{
    // Message type codes
    enum MESSAGES
    {
        MSG_SEND_UPDATES("0"),
        MSG_UPDATES_SENT("1"),
        MSG_SENDFILE("2"),
        MSG_FILERCVD_ACK("3"),
        MSG_SENDERFILEREMOVED("4"),
        MSG_SENDERSPACEREMOVED("5"),
        MSG_COMPLETEDMSGS("6"),
        MSG_CHAT("7"),
        /**
         * Because codes are compared as text, "71" must not be matched by prefix, since MSG_CHAT's
         * "7" would also match it.
         */
        MSG_CHAT_READ("71"),
        MSG_PING("8"),
        MSG_PONG("9"),
        MSG_PROXY_REQ_PING("10"),
        MSG_PROXY_RCV_FILE("11"),
        MSG_PROXY_FILERCVD("12"),

        MSG_PROXY_SEND_SPACE("13"),
        MSG_PROXY_SPACE_SENT("14"),
        MSG_DOAUTH("15"),

        MSG_RESTART("16"),
        MSG_CONTACT_LOGOUT("17"),
        MSG_NOMESSAGE("18"),
        MSG_XFERABORTED("19"),
        MSG_SPACE("20"),
        MSG_ACCOUNTDEACTIVATED("21"),
        MSG_FORCELOGOUT("22"),
        MSG_VERSIONMISMATCH("23"),
        MSG_PROXY_SEND_COMMENTS("24"),
        MSG_PROXY_COMMENTS_SENT("25"),
        MSG_PROXY_ADD_COMMENT("26"),
        MSG_PROXY_SEND_FILEUPLOADSPACE("27"),
        MSG_PROXY_FILEUPLOADSPACE_SENT("28"),
        MSG_SYNCFILEREMOVED("29"),
        MSG_SYNCFILEREMOVED_ACK("30"),
        MSG_REMOVEPCFILE("31"),
        MSG_REMOVEMEMBER("32"),
        MSG_SENDSPACE("33"),
        MSG_REMOVECONTACT("34"),
        MSG_LEAVECHAT("35"),
        MSG_NOTIFICATION("36"),
        MSG_CLEARSPACE("37"),

        MSG_NOPROTOCOLHANDLER_REQUEST("-1"),
        MSG_NOPROTOCOLHANDLER_RESPONSE("-2"),

        /**
         * Dotted codes such as "3108.1" would fail Integer.parseInt, so callers cannot parse codes
         * as int.
         */
        MSG_SYNC_NETWORK_DETAIL_GET_REQUEST("3108.1"),
        MSG_SYNC_NETWORK_DETAIL_GET_REPLY("3108.2");


            private String code;
            MESSAGES(String code) {
                this.code=code;
            }

            public final String value()
            {
                return code;
            }
    }

    /**
     * These constants carry no codes, so only name() and ordinal() identify them. Inserting a
     * constant shifts the ordinals of every constant after it.
     */
    enum PROPS
    {
        QUEUE,
        LP,
        LONGPOLL,
        LPV,
        LONGPOLLVAL,
        CONTENT,
        TOPIC,
        FILES,
        IMAGE,
        EMBEDDEDIMAGES,
        MESGID,
        STATUS_DELIVERY,
        FLOW,

        HASFILES,
        STATUS_READ,
        COUNT,
        DESCRIPTION,
        CREATED,
        MODIFIED,
        FCMSENT,
        ISGROUPCHAT,
        MEMBERS,
        FCMPAYLOAD,
        MESGCOUNTTOTAL
    }
}
