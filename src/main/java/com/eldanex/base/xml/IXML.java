/*
 * Holds shared XML string constants: the XML declaration and matching start/end tag pairs for each
 * element name the program writes. The values are literal markup, so callers can add them to a
 * buffer directly or strip the brackets to get a bare element name.
 */
package com.eldanex.base.xml;

import com.eldanex.base.service.IStrings;

public interface IXML extends IStrings
{	
	/**
	 * XMLUtil.xmlResponseFromMap puts this declaration before the request wrapper, so every
	 * response it builds starts with it.
	 */
	public static final String xmlTag = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	/**
	 * Each element has a _START and _END constant, and both must be changed together or the output
	 * will carry mismatched tags.
	 */
	public static final String XTAG_SPACES_START = "<spaces>";
	public static final String XTAG_SPACES_END = "</spaces>";
	
	public static final String XTAG_SPACE_START = "<space>";
	public static final String XTAG_SPACE_END = "</space>";
	
	public static final String XTAG_SPACEPROPS_START = "<spaceprops>";
	public static final String XTAG_SPACEPROPS_END = "</spaceprops>";
	
	public static final String XTAG_FILES_START = "<files>";
	public static final String XTAG_FILES_END = "</files>";
	
	public static final String XTAG_FILE_START = "< file>";
	public static final String XTAG_FILE_END = "< /file>";
	
	public static final String XTAG_FILEPROPS_START = "<fileprops>";
	public static final String XTAG_FILEPROPS_END = "</fileprops>";
	
	public static final String XTAG_MSG_START = "<message>";
	public static final String XTAG_MSG_END = "</message>";
	
	public static final String XTAG_CONTENT_START = "<content>";
	public static final String XTAG_CONTENT_END = "</content>";
	
	/**
	 * XMLUtil.xmlResponseFromMap removes every '<', '>' and '/' from this start tag, leaving
	 * "request" as the wrapper element name. Changing this value therefore renames the root of
	 * every response that method builds.
	 */
	public static final String XTAG_REQ_START = "<request>";
	public static final String XTAG_REQ_END = "</request>";
	
	public static final String XTAG_MEMBERS_START = "<members>";
	public static final String XTAG_MEMBERS_END = "</members>";
	
	public static final String XTAG_MEMBER_START = "<member>";
	public static final String XTAG_MEMBER_END = "</member>";
	
	public static final String XTAG_OPTIONS_START = "<options>";
	public static final String XTAG_OPTIONS_END = "</options>";
	
	public static final String XTAG_COMMENTS_START = "<comments>";
	public static final String XTAG_COMMENTS_END = "</comments>";
	
	public static final String XTAG_COMMENT_START = "<comment>";
	public static final String XTAG_COMMENT_END = "</comment>";
	
	public static final String XTAG_FOLDERS_START = "<folders>";
	public static final String XTAG_FOLDERS_END = "</folders>";
	
	public static final String XTAG_FOLDER_START = "<folder>";
	public static final String XTAG_FOLDER_END = "</folder>";
	
	public static final String XTAG_MSG_HEADERS_START = "<msgheaders>";
	public static final String XTAG_MSG_HEADERS_END = "</msgheaders>";
	
	public static final String XTAG_DATA_START = "<data>";
	public static final String XTAG_DATA_END = "</data>";
	
	public static final String XTAG_PREFERENCES_START = "<preferences>";
	public static final String XTAG_PREFERENCES_END = "</preferences>";

	public static final String XTAG_RELAYINFO_START = "<relayinfo>";
	public static final String XTAG_RELAYINFO_END = "</relayinfo>";
	
	public static final String XTAG_CONTACTINFO_START = "<contactinfo>";
	public static final String XTAG_CONTACTINFO_END = "</contactinfo>";
}
