package com.eldanex.vaadin;

import com.eldanex.common.util.ContentTypes.MEDIA_TYPE;

/**
 * The web UI's view of {@link com.eldanex.common.util.ContentTypes}: the same lookups by file extension. Its
 * DOCUMENT_TYPE is the UI's own enum (the UI imports it from here), with the same constants as the common one.
 */
public final class ContentTypes {

	public enum DOCUMENT_TYPE {WORD, ACCESS, EXCEL, ONENOTE, PDF, POWERPOINT, PUBLISHER, TXT, UNKNOWN}

	private ContentTypes() {
	}

	public static MEDIA_TYPE getMediaType(String fileName) {
		return com.eldanex.common.util.ContentTypes.getMediaType(fileName);
	}

	public static DOCUMENT_TYPE getDocumentType(String fileName) {
		// Matched by name: a constant of the common enum missing here throws
		// IllegalArgumentException, so both enums must keep the same names.
		return DOCUMENT_TYPE.valueOf(com.eldanex.common.util.ContentTypes.getDocumentType(fileName).name());
	}
}
