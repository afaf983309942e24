/*
 * Declares a string key-value preference store and the constant names used with it. Callers write
 * with putString, read with getString while supplying a fallback def, dump all entries with getAll
 * and wipe them with clear. flush is a separate call, so whether writes persist before it depends
 * on the implementation.
 */
package com.eldanex.base.impl;

import java.util.Map;

public interface IPreferences
{
    void putString(String key, String value);
    /**
     * The caller passes def as the fallback. The interface does not say whether a stored null or
     * empty value counts as present.
     */
    String getString(String key, String def);
    void clear();
    Map<String, String> getAll();
    void flush();

    enum PROPS
    {
        NAME,
        VALUE,
        DOWNLOADPATH,
        SYSTEMPATH,
        INSTALLDIR,
        RECEIVEPOLICY,
        AUTOLOGIN,
        REMEMBER,
        LOGNWERROR,
        WEBPICKUPCUSTOMURL,
        WEBDROPCUSTOMURL,

        SENDDEVICEOFFLINEEMAIL,
        SENDDEVICEONLINEEMAIL,
        DO_AUTO_UPDATES,

        DEVICEHIDDEN,

        PREFERENCES,
        OPTION,
        SENDCHATMESGONCOMPLN,
        SENDMESSAGEFULLYSENTEMAIL,

        HASTHUMBNAIL,
        LONGPOLL,
        LONGPOLL_WAIT_MS,
        LONGPOLL_SLEEP_MS,
        AUTOCONFIGFW,
        DISPLAYNOTFN,

        STARTSERVER,
        STARTSERVERBG,
        STARTPUSHPULLWORK,
        PUSHPULLSCHEDULEMINS,
        PINGSCHEDULEMINS,
        STARTCONVSYNCWORK,
        CONVSYNCSCHEDULEMINS,
        HTTPKEEPALIVE,

        STARTMQWORK,
        MQWORKPOLLMILLISEC,
        MQALGO,

        DEVICEPROFILE,
        INACTIVESINCEHOURS,

        MAXDBCONNECTIONS,

        STARTSYNCWORK,
        SYNCSCHEDULEMINS,
        DISPLAYNOFILESWARN,
        AUTOSHOWTRANSFERS,
        DISPLAYAUTOTIPS,
        AUTOACCEPTCONNECTIONREQUESTS,
        LOCALE_LANG,

        STARTPINGWORK,
        STARTLOGINWORK,
        STARTREPORTWORK,
        STARTSENDRULESWORK,
        BUFFER,
        BUFFER_SERVER,
        BUFFER_COUNT,

        INSTALLTYPE,
        THROTTLE_SPEED,
        DATA_OUT_MAXUSAGE_PERMONTH,
        DATA_IN_MAXUSAGE_PERMONTH,
        /**
         * DATA_USAGE_ and DATA_USAGE_COUNT_ are the only names here ending in an underscore, and
         * their name() strings include it.
         */
        DATA_USAGE_,
        WILL_ACK_RECEIVES,
        PRESERVE_TIMESTAMP,
        THROTTLE_ENABLED,
        ABANDON_RECV_ON_FAILS,
        REPORT_AUTO_LOCATION,
        REPORT_AUTO_MINUTES,
        REPORT_AUTO_ENABLED,
        SELF_BUILD,
        RETRY_SEND_MESSAGES,
        WEB_CONTEXT,
        DATA_USAGE_COUNT_,
        PROTOCOLTIMEOUT,
        CLIENTTYPE
    }

    /**
     * With no constants, values() is empty and valueOf rejects every name.
     */
    enum STARTUP_PREF
    {

    }
}
