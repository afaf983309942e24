/*
 * Turns the enum constants of the parent interface's nested PROPS, XFER, SYS_INFO and DEVICETYPE
 * enums, plus USAGE, into plain String keys, so code can read and write string-keyed property maps
 * without touching the enums. Each key's value is the enum constant's name(), not the field name
 * here, so the spelling comes from the enum. The interface also carries fixed prompt text for
 * password questions, a role enum and a literal ROLE key. All fields are implicitly public static
 * final and are set once when the interface is initialized.
 */
package com.eldanex.base.service;

public interface IUser extends com.eldanex.base.impl.IUser
{
	/**
	 * Renaming a constant in the parent PROPS enum silently changes the string this field carries,
	 * and with it every key built from it.
	 */
	String USERID = com.eldanex.base.impl.IUser.PROPS.USERID.name();
	String DEVICEID = com.eldanex.base.impl.IUser.PROPS.DEVICEID.name();
	String DEVICENAME = com.eldanex.base.impl.IUser.PROPS.DEVICEID.name();
	String EMAIL = com.eldanex.base.impl.IUser.PROPS.EMAIL.name();
	String PASSWORD = com.eldanex.base.impl.IUser.PROPS.PASSWORD.name();

	String USERIDCONTACT = com.eldanex.base.impl.IUser.PROPS.USERIDCONTACT.name();
	String DEVICEIDCONTACT = com.eldanex.base.impl.IUser.PROPS.DEVICEIDCONTACT.name();
	String ACCOUNTID = com.eldanex.base.impl.IUser.PROPS.ACCOUNTID.name();
	String ACCOUNTNAME = com.eldanex.base.impl.IUser.PROPS.ACCOUNTNAME.name();
	String IPCONTACT = com.eldanex.base.impl.IUser.PROPS.IPCONTACT.name();
	String ACTIVATED = com.eldanex.base.impl.IUser.PROPS.ACTIVATED.name();
	String LOCATION = com.eldanex.base.impl.IUser.PROPS.LOCATION.name();

	String REMQ = com.eldanex.base.impl.IUser.PROPS.REMQ.name();
	String REMA = com.eldanex.base.impl.IUser.PROPS.REMA.name();
	String REME = com.eldanex.base.impl.IUser.PROPS.REME.name();
	String PASSWORDRESETCODE = com.eldanex.base.impl.IUser.PROPS.PASSWORDRESETCODE.name();
	String PASSWORDRESETTIME = com.eldanex.base.impl.IUser.PROPS.PASSWORDRESETTIME.name();
	String FNAME = com.eldanex.base.impl.IUser.PROPS.FNAME.name();
	String LNAME = com.eldanex.base.impl.IUser.PROPS.LNAME.name();
	String PROFILEPIC = com.eldanex.base.impl.IUser.PROPS.PROFILEPIC.name();
	String CONTAINSPROFILEPIC = com.eldanex.base.impl.IUser.PROPS.CONTAINSPROFILEPIC.name();

	/**
	 * Transfer keys mostly come from XFER, but FROMUSERID, FROMDEVICEID and TODEVICEID below are
	 * taken from PROPS.
	 */
	String FROM = com.eldanex.base.impl.IUser.XFER.FROM.name();
	String TO = com.eldanex.base.impl.IUser.XFER.TO.name();
	String FROMIP = com.eldanex.base.impl.IUser.XFER.FROMIP.name();
	String TOIP = com.eldanex.base.impl.IUser.XFER.TOIP.name();
	String TOUSERID = com.eldanex.base.impl.IUser.XFER.TOUSERID.name();
	String FROMUSERID = com.eldanex.base.impl.IUser.PROPS.FROMUSERID.name();
	String FROMDEVICEID = com.eldanex.base.impl.IUser.PROPS.FROMDEVICEID.name();
	String TODEVICEID = com.eldanex.base.impl.IUser.PROPS.TODEVICEID.name();
	String CREATED = com.eldanex.base.impl.IUser.XFER.CREATED.name();
	/**
	 * Worked case: BW holds "BANDWIDTH", the enum name, so a map keyed by "BW" would not match it.
	 */
	String BW = com.eldanex.base.impl.IUser.XFER.BANDWIDTH.name();

	String WD = com.eldanex.base.impl.IUser.XFER.WD.name();
	String WP = com.eldanex.base.impl.IUser.XFER.WP.name();
	String TIMETAKEN = com.eldanex.base.impl.IUser.XFER.TIMETAKEN.name();
	String TOCLIENT = com.eldanex.base.impl.IUser.XFER.TOCLIENT.name();
	String FROMCLIENT = com.eldanex.base.impl.IUser.XFER.FROMCLIENT.name();
	String ENCRYPTED = com.eldanex.base.impl.IUser.XFER.ENCRYPTED.name();
	String OFFSET = com.eldanex.base.impl.IUser.XFER.OFFSET.name();
	String TXNID = com.eldanex.base.impl.IUser.XFER.TXNID.name();
	String DEVICEIDFROM = com.eldanex.base.impl.IUser.XFER.DEVICEIDFROM.name();
	String DEVICEIDTO = com.eldanex.base.impl.IUser.XFER.DEVICEIDTO.name();

	String SYS_OS_NAME = com.eldanex.base.impl.IUser.SYS_INFO.SYS_OS_NAME.name();
	String SYS_OS_VER = com.eldanex.base.impl.IUser.SYS_INFO.SYS_OS_VER.name();
	String SYS_JVM = com.eldanex.base.impl.IUser.SYS_INFO.SYS_JVM.name();
	String SYS_UNAME = com.eldanex.base.impl.IUser.SYS_INFO.SYS_UNAME.name();
	String SYS_FREESPACE = com.eldanex.base.impl.IUser.SYS_INFO.SYS_FREESPACE.name();
	String SYS_RAMTOTAL = com.eldanex.base.impl.IUser.SYS_INFO.SYS_RAMTOTAL.name();
	String SYS_RAMFREE = com.eldanex.base.impl.IUser.SYS_INFO.SYS_RAMFREE.name();
	/**
	 * These read the USAGE enum without a qualifier; USAGE_PROFILEPIC, for example, holds "U_PIC".
	 */
	String USAGE_PROFILEPIC = USAGE.U_PIC.name();
	String USAGE_CHATMSGCOUNT = USAGE.U_CHATMSG.name();
	String USAGE_NOFILESMSGCOUNT = USAGE.U_NOFILESMSG.name();

	String CLIENT = com.eldanex.base.impl.IUser.PROPS.CLIENT.name();
	
	/**
	 * DEVICETYPE_2 and DEVICETYPE both hold "DEVICETYPE", so either works as the same key.
	 */
	String DEVICETYPE_2=com.eldanex.base.impl.IUser.PROPS.DEVICETYPE.name();
	String DEVICETYPE=com.eldanex.base.impl.IUser.PROPS.DEVICETYPE.name();
	/**
	 * These are names of device kinds, such as "ANDROID", rather than property keys.
	 */
	String DEVICETYPE_DESKTOP=com.eldanex.base.impl.IUser.DEVICETYPE.DESKTOP.name();
	String DEVICETYPE_BROWSER=com.eldanex.base.impl.IUser.DEVICETYPE.BROWSER.name();
	String DEVICETYPE_APPLET=com.eldanex.base.impl.IUser.DEVICETYPE.APPLET.name();
	String DEVICETYPE_ANDROID=com.eldanex.base.impl.IUser.DEVICETYPE.ANDROID.name();
	String DEVICETYPE_IOS=com.eldanex.base.impl.IUser.DEVICETYPE.IOS.name();
	
	String DEVICEIDFCM = com.eldanex.base.impl.IUser.PROPS.DEVICEIDFCM.name();
	String MFACODE = com.eldanex.base.impl.IUser.PROPS.MFACODE.name();
	String ACCESSCODE = com.eldanex.base.impl.IUser.PROPS.ACCESSCODE.name();
	
	/**
	 * Six prompts at indexes 0 to 5; code that keeps an index into this array depends on this
	 * order.
	 */
	String[] passwordQuestionsStrings = { "What is your father's middle name?", "What is your phone number?",
			"What is your library card number?", "What is your primary frequent flyer number?",
			"What was your first pet's name?", "What was your first teacher's name?" };
	
	/**
	 * ordinal() follows declaration order, ROOTADMIN 0 through GUEST 3, so reordering changes any
	 * value derived from it.
	 */
	enum USER_ROLE
	{
		ROOTADMIN, ADMIN, USER, GUEST
	}
	
	/**
	 * Unlike the keys above, ROLE is a literal and not derived from an enum.
	 */
	String ROLE = "ROLE";
}
