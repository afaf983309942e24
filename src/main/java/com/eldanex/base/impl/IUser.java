/*
 * Gathers user-related name constants: device types, system-info keys, transfer record fields,
 * user properties and usage kinds. None of them hold values beyond their names.
 */
package com.eldanex.base.impl;

public interface IUser
{
    enum DEVICETYPE
    {
        DESKTOP,
        BROWSER,
        APPLET,
        ANDROID,
        IOS,
        SERVER,
        IOT,
    }

    enum SYS_INFO
    {
        SYS_OS_NAME,
        SYS_OS_VER,
        SYS_JVM,
        SYS_UNAME,
        SYS_FREESPACE,
        SYS_RAMTOTAL,
        SYS_RAMFREE
    }

    /**
     * Transfer fields come in FROM/TO pairs for user, IP, device and client, while TXNID and
     * TOUSERID stand alone.
     */
    enum XFER
    {
        FROM,
        TO,
        FROMIP,
        TOIP,
        DEVICEIDFROM,
        DEVICEIDTO,
        OFFSET,
        BANDWIDTH,
        CREATED,
        WP,
        WD,
        TIMETAKEN,
        TOCLIENT,
        FROMCLIENT,
        ENCRYPTED,
        TXNID,

        TOUSERID
    }

    enum PROPS
    {
        USERID,
        EMAIL,
        PASSWORD,
        AUTOLOGIN,
        REMEMBER,
        DEVICEID,

        USERIDCONTACT,
        DEVICEIDCONTACT,
        IPCONTACT,

        FNAME,
        LNAME,
        PROFILEPIC,
        CONTAINSPROFILEPIC,
        CLIENT,
        ACTIVATED,
        LOCATION,
        REMQ,
        REMA,
        REME,
        PASSWORDRESETCODE,
        PASSWORDRESETTIME,
        DEVICEIDFCM,
        /**
         * Shares its name with the nested IUser.DEVICETYPE enum type, but it is a plain constant
         * of PROPS with no link to that type in code.
         */
        DEVICETYPE,
        FROMUSERID,
        FROMDEVICEID,
        TODEVICEID,
        ACCOUNTID,
        ACCOUNTNAME,
        DEVICENAME,
        MFACODE,
        ACCESSCODE
    }

    enum USAGE
    {
        U_CHATMSG,
        U_PIC,
        U_NOFILESMSG,
    }


}
