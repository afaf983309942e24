/*
 * Collects the string keys under which preferences are stored, with typed _DEFAULT values beside
 * many of them. Most keys are the name() text of a same-named PROPS constant. A few are plain
 * literals or reuse IMessage strings. Some keys have no default here, and a few values have no key
 * at all. Nothing here reads or writes a value; it only fixes names and constants shared by the
 * code that uses them.
 */
package com.eldanex.base.service;

public interface IPreferences extends com.eldanex.base.impl.IPreferences{
	/**
	 * Each key is exactly PROPS.X.name(), so NAME is the text of PROPS.NAME. If a PROPS constant
	 * is renamed, its key text changes, and values saved under the old text no longer match.
	 */
	public static final String NAME=PROPS.NAME.name(), VALUE=PROPS.VALUE.name(),
			DOWNLOADPATH=PROPS.DOWNLOADPATH.name(), SYSTEMPATH=PROPS.SYSTEMPATH.name(), 
			INSTALLDIR=PROPS.INSTALLDIR.name(), INSTALLTYPE=PROPS.INSTALLTYPE.name(), CLIENTTYPE=PROPS.CLIENTTYPE.name(), 
			RECEIVEPOLICY=PROPS.RECEIVEPOLICY.name(), AUTOLOGIN=PROPS.AUTOLOGIN.name(), REMEMBER=PROPS.REMEMBER.name(), 
			LOGNWERROR=PROPS.LOGNWERROR.name(), WEBPICKUPCUSTOMURL=PROPS.WEBPICKUPCUSTOMURL.name(), 
			WEBDROPCUSTOMURL=PROPS.WEBDROPCUSTOMURL.name(), SENDDEVICEOFFLINEEMAIL=PROPS.SENDDEVICEOFFLINEEMAIL.name(), 
			SENDDEVICEONLINEEMAIL=PROPS.SENDDEVICEONLINEEMAIL.name(), DO_AUTO_UPDATES = PROPS.DO_AUTO_UPDATES.name(), 
			DEVICEHIDDEN=PROPS.DEVICEHIDDEN.name(), PREFERENCES=PROPS.PREFERENCES.name(), OPTION=PROPS.OPTION.name(),  
			SENDCHATMESGONCOMPLN=PROPS.SENDCHATMESGONCOMPLN.name(), SENDMESSAGEFULLYSENTEMAIL=PROPS.SENDMESSAGEFULLYSENTEMAIL.name(),
			HASTHUMBNAIL=PROPS.HASTHUMBNAIL.name(),AUTOCONFIGFW=PROPS.AUTOCONFIGFW.name(),
			DISPLAYNOTFN =PROPS.DISPLAYNOTFN.name(),DISPLAYNOFILESWARN =PROPS.DISPLAYNOFILESWARN.name(), 
			AUTOSHOWTRANSFERS =PROPS.AUTOSHOWTRANSFERS.name(),DISPLAYAUTOTIPS =PROPS.DISPLAYAUTOTIPS.name();
	
	public static final String STARTSERVER=PROPS.STARTSERVER.name();
	public static final boolean STARTSERVER_DEFAULT=true;
	public static final String STARTSERVERBG=PROPS.STARTSERVERBG.name();
	/**
	 * A literal rather than a PROPS name, and no default is paired with it; it sits between
	 * STARTSERVERBG and that key's default only by position.
	 */
	public static final String UPNFCONFIG="UPNFCONFIG";
	public static final boolean STARTSERVERBG_DEFAULT=false;
	public static final String STARTPUSHPULLWORK=PROPS.STARTPUSHPULLWORK.name();
	public static final boolean STARTPUSHPULLWORK_DEFAULT=true;
	public static final String HTTPKEEPALIVE=PROPS.HTTPKEEPALIVE.name();
	public static final boolean HTTPKEEPALIVE_DEFAULT=false;
	public static final String PINGSCHEDULEMINS=PROPS.PINGSCHEDULEMINS.name();
	public static final int PINGSCHEDULEMINS_DEFAULT=30;
	/**
	 * No key is declared for this value, so it is a fixed constant rather than a stored
	 * preference.
	 */
	public static final int BG_RELOGIN_MIN=60 ;
	
	public static final String STARTCONVSYNCWORK=PROPS.STARTCONVSYNCWORK.name();
	/**
	 * This default comes before its key, and STARTCONVSYNCWORK_DEFAULT appears much further down;
	 * the order of constants has no effect on their values.
	 */
	public static final int CONVSYNCSCHEDULEMINS_DEFAULT=2;
	public static final String CONVSYNCSCHEDULEMINS=PROPS.CONVSYNCSCHEDULEMINS.name();
	public static final String STARTSYNCWORK=PROPS.STARTSYNCWORK.name();
	public static final boolean STARTSYNCWORK_DEFAULT=true;
	public static final String SYNCSCHEDULEMINS=PROPS.SYNCSCHEDULEMINS.name();
	public static final int SYNCSCHEDULEMINS_DEFAULT=10;
	public static final String STARTREPORTWORK=PROPS.STARTREPORTWORK.name();
	public static final boolean STARTREPORTWORK_DEFAULT=true;
	public static final String STARTSENDRULESWORK=PROPS.STARTSENDRULESWORK.name();
	public static final boolean STARTSENDRULESWORK_DEFAULT=true;
	public static final String STARTPINGWORK=PROPS.STARTPINGWORK.name();
	public static final boolean STARTPINGWORK_DEFAULT=true;
	public static final String STARTLOGINWORK=PROPS.STARTLOGINWORK.name();
	public static final boolean STARTLOGINWORK_DEFAULT=true;
	public static final String INACTIVESINCEHOURS=PROPS.INACTIVESINCEHOURS.name();

	public static final int INACTIVESINCEHOURS_DEFAULT=-72; //-3 DAYS=-72 HOURS
	public static final String MQALGO=PROPS.MQALGO.name();	
	/**
	 * These are the two values used for MQALGO; no MQALGO default is declared in this interface.
	 */
	public static final int MQALGO_SCHEDULER=0, MQALGO_POLLER=1;	
	public static final String MQWORKPOLLMILLISEC=PROPS.MQWORKPOLLMILLISEC.name();	
	public static final int MQWORKPOLLMILLISEC_DEFAULT=10000; //every 10 second there is work to do	
	public static final String MAXDBCONNECTIONS=PROPS.MAXDBCONNECTIONS.name();
	public static final int MAXDBCONNECTIONS_DEFAULT=10;
	/**
	 * These two keys reuse IMessage strings instead of PROPS names, so each preference key is the
	 * same text as that IMessage constant.
	 */
	public static final String LONGPOLL=IMessage.LONGPOLL;
	public static final String LONGPOLL_WAIT_MS=IMessage.LONGPOLLVAL;
	public static final String LONGPOLL_SLEEP_MS=PROPS.LONGPOLL_SLEEP_MS.name();
	
	public static final boolean LONGPOLL_DEFAULT=true;
	/**
	 * The one key LONGPOLL_WAIT_MS has three candidate defaults here, and nothing in this
	 * interface picks among them. 600000 is 60 times 10000.
	 */
	public static final long LONGPOLL_WAIT_MS_DEFAULT=10000; //every 10 second there is work to do 
	public static final long LONGPOLL_WAIT_MS_MOBILE_DEFAULT=10000; //every 10 second there is work to do 
	public static final long LONGPOLL_WAIT_MS_PC_CLIENT_DEFAULT=600000; //every 10 minute there is work to do 
	public static final int THUMBNAIL_SIZE_DEFAULT=100;
	/**
	 * 300*1024 is 307200; the product is computed as int and widened to long, well inside int
	 * range.
	 */
	public static final long THUMBNAIL_MAXBYTES=300*1024;
	public static final boolean STARTCONVSYNCWORK_DEFAULT=true;
	
	public static final String DEVICEPROFILE=PROPS.DEVICEPROFILE.name();
	/**
	 * Profile codes are bytes, so each code must lie between -128 and 127. 101 and 102 fit; a
	 * larger literal would not compile without a cast.
	 */
	public static final byte DEVICEPROFILE_MOBILE=0;
	public static final byte DEVICEPROFILE_DESKTOP=1;
	public static final byte DEVICEPROFILE_DESKTOP_PORTABLE=2;
	public static final byte DEVICEPROFILE_PCSERVER=101;
	public static final byte DEVICEPROFILE_MANAGEDSERVER=102;

	public static final String AUTOACCEPTCONNECTIONREQUESTS=PROPS.AUTOACCEPTCONNECTIONREQUESTS.name();
	public static final boolean AUTOACCEPTCONNECTIONREQUESTS_DEFAULT=true;
	
	public static final String LOCALE_LANG = PROPS.LOCALE_LANG.name();

	public static final String BUFFER=PROPS.BUFFER.name(),BUFFER_SERVER=PROPS.BUFFER_SERVER.name();
	/**
	 * 256*1024 is 262144 for both buffers; they are separate keys, so one can change without the
	 * other.
	 */
	public static final int BUFFER_DEFAULT=256*1024;
	public static final int BUFFER_SERVER_DEFAULT=256*1024;
	public static final String BUFFER_COUNT=PROPS.BUFFER_COUNT.name();
	public static final int BUFFER_COUNT_DEFAULT=-1;

	public static final String THROTTLE_SPEED=PROPS.THROTTLE_SPEED.name();
	public static final String THROTTLE_ENABLED=PROPS.THROTTLE_ENABLED.name();
	public static final String DATA_OUT_MAXUSAGE_PERMONTH=PROPS.DATA_OUT_MAXUSAGE_PERMONTH.name();
	public static final String DATA_IN_MAXUSAGE_PERMONTH=PROPS.DATA_IN_MAXUSAGE_PERMONTH.name();
	/**
	 * The trailing underscore is part of the key text. These keys, like the throttle and
	 * data-limit keys above, have no defaults here.
	 */
	public static final String DATA_USAGE_=PROPS.DATA_USAGE_.name();
	public static final String DATA_USAGE_COUNT_=PROPS.DATA_USAGE_COUNT_.name();
	public static final String WILL_ACK_RECEIVES=PROPS.WILL_ACK_RECEIVES.name();
	public static final boolean WILL_ACK_RECEIVES_DEFAULT=true;
	public static final String ABANDON_RECV_ON_FAILS = PROPS.ABANDON_RECV_ON_FAILS.name();
	public static final boolean ABANDON_RECV_ON_FAILS_DEFAULT = false;
	public static final int MAX_MESSAGING_THREADS_PER_CLIENT = 1;
	
	// Auto report configuration
	public static final String REPORT_AUTO_LOCATION = PROPS.REPORT_AUTO_LOCATION.name();
	/**
	 * IReport re-exports these same strings as deprecated aliases, so either name reaches one
	 * preference.
	 */
	public static final String REPORT_AUTO_MINUTES = PROPS.REPORT_AUTO_MINUTES.name();
	public static final String REPORT_AUTO_ENABLED = PROPS.REPORT_AUTO_ENABLED.name();
	
	/**
	 * 1440 is 24 times 60 and equals the last entry of IReport.frequencyVals.
	 */
	public static final int REPORT_AUTO_MINUTES_DEFAULT = 1440;
	
	public static final String SELF_BUILD = PROPS.SELF_BUILD.name();

	// Retry Messages Configuration
	public static final String RETRY_SEND_MESSAGES = PROPS.RETRY_SEND_MESSAGES.name();
	public static final boolean RETRY_SEND_MESSAGES_DEFAULT = true;

	public static final String WEB_CONTEXT = PROPS.WEB_CONTEXT.name();
	
	// Protocol Timeout
	public static final String PROTOCOLTIMEOUT = PROPS.PROTOCOLTIMEOUT.name();
	public static final long PROTOCOLTIMEOUT_DEFAULT = 20000;
	
	/**
	 * Unlike most others, this key is a plain literal and not taken from PROPS.
	 */
	public static final String ISINITED="ISINITED";
}
