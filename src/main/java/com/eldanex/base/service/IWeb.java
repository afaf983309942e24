/*
 * Collects web constants: context path segments, the request action parameter and its short codes,
 * service path fragments, and URLs built by concatenation. Every field is a compile-time constant,
 * so Java inlines it into calling classes and they must be recompiled to see a changed value.
 */
package com.eldanex.base.service;

public interface IWeb
{
	String WEB_CONTEXT_B4 = "b4";
	String WEB_CONTEXT_B6 = "b6";
	/**
	 * The default context is b6, while the deprecated WEB_CONTEXT still resolves to b4.
	 */
	String WEB_CONTEXT_DEFAULT = WEB_CONTEXT_B6;

	String DOMAIN = "www.sharehub.example";

	/**
	 * Parameter name; the WEBACTION_* short codes that follow are its values, so each one needs to
	 * stay distinct.
	 */
	String WEBACTION = "action";
	String WEBACTION_SPACEBYCODE = "sc";
	String WEBACTION_CONTACTINFO_UPDATE = "ciu";
	String WEBACTION_CONTACTINFO_GET = "ci";
	String WEBACTION_UPDATEUSAGE = "u";
	String WEBACTION_LOGIN = "l";
	String WEBACTION_LOGOUT = "lo";
	String WEBACTION_NEWMESSAGEADDED = "en";
	String WEBACTION_CONNECT = "ct";
	String WEBACTION_GETFILE = "gf";
	String WEBACTION_APPLYPROMOCODE = "pc";
	String WEBACTION_FCMREG = "fcmreg";
	String WEBACTION_FCMNOTIFY = "fcmnotfn";
	String WEBACTION_SENDEMAIL = "sem";
	String WEBACTION_REMOVEDEVICE = "rdvc";
	String WEBACTION_REMOVEMANAGEDDEVICE = "rmdvc";
	String WEBACTION_UPDATEMESGSTATUS = "ms";
	String WEBACTION_CREATEACCOUNT = "ca";
	String WEBACTION_RESETPASSWORD = "rp";
	String WEBACTION_VERIFYHTTPOPEN = "epr";
	String WEBACTION_SENDTHUMBNAIL = "stn";
	String WEBACTION_SENDZIP = "szp";
	String WEBACTION_SENDFILESASZIP = "sfzp";
	String WEBACTION_PARAMS = "wap";
	String WEBACTION_GETDEVICES = "gd";
	String WEBACTION_GETLICENSES = "gl";
	String WEBACTION_GETEXTERNALIP = "geip";
	String WEBACTION_ADDEVICE = "ad";
	String WEBACTION_AUTHUSER = "au";
	String WEBACTION_AUTHACCESSCODE = "aac";
	String WEBACTION_GETMFACODE = "mfc";
	String WEBACTION_GETACCESSCODE = "cac";

	@Deprecated
	String URL_BINFERAPP = "https://" + DOMAIN + "/" + WEB_CONTEXT_B4;
	@Deprecated
	String WEB_CONTEXT = WEB_CONTEXT_B4;

	String SVT_SND_FX = "sfx";
	String SVT_RCV_FX = "rfx";
	String SVT_SND_DX = "sdx";
	String SVT_RCV_DX = "rdx";
	/**
	 * These two include a slash, forming a two-segment path rather than a single token.
	 */
	String SVT_GM = "x/gm";
	String SVT_PM = "x/pm";

	String URL_DOMAIN = "https://" + DOMAIN;
	/**
	 * Same string as URL_DOMAIN; both already use https.
	 */
	String URL_DOMAIN_SECURE = URL_DOMAIN;

	@Deprecated
	String URL_BINFERAPP_INSTALLDIR = "https://www.sharehub.example/downloads/5.0";
	
	/**
	 * Built as URL_DOMAIN_SECURE + "/apps/receive", so it follows any change to DOMAIN.
	 */
	String URL_WEBPICKUP = URL_DOMAIN_SECURE + "/apps/receive";
	String URL_WEBDROP = URL_DOMAIN_SECURE + "/apps/send";
	
	/**
	 * Both widget constants resolve to the same b4 script path.
	 */
	@Deprecated
	String URL_WEBDROPEMBED = URL_DOMAIN_SECURE + "/" + WEB_CONTEXT_B4 + "/widget.js";
	@Deprecated
	String URL_WEBPICKUPEMBED = URL_DOMAIN_SECURE + "/" + WEB_CONTEXT_B4 + "/widget.js";
	
	String URL_DOWNLOAD = URL_DOMAIN + "/download";
	String URL_HELP = URL_DOMAIN + "/help";
	String URL_CONTACTUS= URL_DOMAIN + "/contact-us";
	String URL_PROMOS = URL_DOMAIN + "/promotions";
	String URL_PLANS= URL_DOMAIN + "/pricing";
	String URL_DOWNLOAD_PORTABLE= "https://help.sharehub.example/installation/download-portable-apps";
	
	String URL_EULA = "https://www.sharehub.example/company/end-user-license-agreement.html";
	String URL_SQ_GET = "https://www.sharehub.example/company/end-user-license-agreement.html";

	String PARAM_FILE = "file";
	String PARAM_FILE_TYPE = "fileType";
}
