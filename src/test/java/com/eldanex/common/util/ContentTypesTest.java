/*
 * Checks that ContentTypes takes the media type, document type and MIME type from the file-name
 * extension alone, ignoring letter case and any leading path with either kind of separator. Names
 * with no known extension, and null, fall back to OTHER, UNKNOWN and application/octet-stream.
 */
package com.eldanex.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.common.util.ContentTypes.DOCUMENT_TYPE;
import com.eldanex.common.util.ContentTypes.MEDIA_TYPE;

import org.junit.jupiter.api.Test;

class ContentTypesTest {

	@Test
	void typesFollowTheExtension() {
		assertEquals(MEDIA_TYPE.IMAGE, ContentTypes.getMediaType("holiday/Photo.JPG"));
		assertEquals(MEDIA_TYPE.VIDEO, ContentTypes.getMediaType("clip.mp4"));
		// A double extension such as .tar.gz counts as a zipped document.
		assertEquals(MEDIA_TYPE.DOCUMENTZIP, ContentTypes.getMediaType("backup.tar.gz"));
		assertEquals(MEDIA_TYPE.DOCUMENTS, ContentTypes.getMediaType("report.docx"));
		assertEquals(DOCUMENT_TYPE.WORD, ContentTypes.getDocumentType("report.docx"));
		assertEquals(DOCUMENT_TYPE.EXCEL, ContentTypes.getDocumentType("sheet.xlsx"));
		assertEquals("application/pdf", ContentTypes.getMimeType("C:\\docs\\a.pdf"));
	}

	@Test
	void unknownNamesGetTheDefaults() {
		// In folder.d/file the only dot is in the folder name, so the name counts as having no
		// extension.
		for (String name : new String[] {"data.xyz", "README", "folder.d/file", null}) {
			assertEquals(MEDIA_TYPE.OTHER, ContentTypes.getMediaType(name));
			assertEquals(DOCUMENT_TYPE.UNKNOWN, ContentTypes.getDocumentType(name));
			assertEquals("application/octet-stream", ContentTypes.getMimeType(name));
		}
	}
}
