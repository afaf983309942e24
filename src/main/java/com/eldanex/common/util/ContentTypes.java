package com.eldanex.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What kind of content a file holds, judged by its name's extension: the media type (for icons and thumbnails),
 * the document type (for office/document icons) and the MIME type sent with a download.
 */
public class ContentTypes {

	/**
	 * DOCUMENTZIP is the media type given to the archive extensions below.
	 */
	public enum MEDIA_TYPE {AUDIO, VIDEO, IMAGE, DOCUMENTS, DOCUMENTZIP, OTHER}

	public enum DOCUMENT_TYPE {WORD, ACCESS, EXCEL, ONENOTE, PDF, POWERPOINT, PUBLISHER, TXT, UNKNOWN}

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * All three maps are filled once by the static block and only read afterwards. Keys are
	 * lower-case extensions without the dot, which is the form getExtension returns.
	 */
	private static final Map<String, String> MIME = new HashMap<>();
	private static final Map<String, MEDIA_TYPE> MEDIA = new HashMap<>();
	private static final Map<String, DOCUMENT_TYPE> DOCS = new HashMap<>();

	static {
		// Each entry is "extension=MIME type". A repeated extension would overwrite both its media
		// type and its MIME type, so each extension belongs to one media type.
		media(MEDIA_TYPE.AUDIO, "mp3=audio/mpeg", "wav=audio/wav", "ogg=audio/ogg", "oga=audio/ogg", "flac=audio/flac", "aac=audio/aac",
				"m4a=audio/mp4", "wma=audio/x-ms-wma", "mid=audio/midi", "midi=audio/midi", "aif=audio/aiff", "aiff=audio/aiff");
		media(MEDIA_TYPE.VIDEO, "mp4=video/mp4", "m4v=video/mp4", "mov=video/quicktime", "avi=video/x-msvideo", "wmv=video/x-ms-wmv",
				"mkv=video/x-matroska", "webm=video/webm", "mpg=video/mpeg", "mpeg=video/mpeg", "flv=video/x-flv", "3gp=video/3gpp", "ogv=video/ogg");
		media(MEDIA_TYPE.IMAGE, "jpg=image/jpeg", "jpeg=image/jpeg", "png=image/png", "gif=image/gif", "bmp=image/bmp", "webp=image/webp",
				"tif=image/tiff", "tiff=image/tiff", "svg=image/svg+xml", "ico=image/x-icon");
		media(MEDIA_TYPE.DOCUMENTZIP, "zip=application/zip", "gz=application/gzip", "tgz=application/gzip", "tar=application/x-tar",
				"7z=application/x-7z-compressed", "rar=application/vnd.rar", "bz2=application/x-bzip2", "jar=application/java-archive");
		media(MEDIA_TYPE.DOCUMENTS,
				"doc=application/msword", "docx=application/vnd.openxmlformats-officedocument.wordprocessingml.document", "rtf=application/rtf",
				"odt=application/vnd.oasis.opendocument.text",
				"mdb=application/vnd.ms-access", "accdb=application/vnd.ms-access",
				"xls=application/vnd.ms-excel", "xlsx=application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "csv=text/csv",
				"ods=application/vnd.oasis.opendocument.spreadsheet",
				"one=application/onenote",
				"pdf=application/pdf",
				"ppt=application/vnd.ms-powerpoint", "pptx=application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"odp=application/vnd.oasis.opendocument.presentation",
				"pub=application/vnd.ms-publisher",
				"txt=text/plain", "log=text/plain", "xml=application/xml", "json=application/json", "html=text/html", "htm=text/html");
		// DOCS is kept apart from MEDIA. xml, json, html and htm are DOCUMENTS by media type, yet
		// getDocumentType gives UNKNOWN for them.
		docs(DOCUMENT_TYPE.WORD, "doc", "docx", "rtf", "odt");
		docs(DOCUMENT_TYPE.ACCESS, "mdb", "accdb");
		docs(DOCUMENT_TYPE.EXCEL, "xls", "xlsx", "csv", "ods");
		docs(DOCUMENT_TYPE.ONENOTE, "one");
		docs(DOCUMENT_TYPE.PDF, "pdf");
		docs(DOCUMENT_TYPE.POWERPOINT, "ppt", "pptx", "odp");
		docs(DOCUMENT_TYPE.PUBLISHER, "pub");
		docs(DOCUMENT_TYPE.TXT, "txt", "log");
	}

	private static void media(MEDIA_TYPE type, String... extToMime) {
		for (String s : extToMime) {
			// An entry with no '=' makes substring(0, -1) throw. Because this runs in the static
			// initializer, the class would then fail to load.
			int eq = s.indexOf('=');
			MEDIA.put(s.substring(0, eq), type);
			MIME.put(s.substring(0, eq), s.substring(eq + 1));
		}
	}

	private static void docs(DOCUMENT_TYPE type, String... exts) {
		for (String e : exts)
			DOCS.put(e, type);
	}

	/** The lower-case extension of a file name or path ("" when there is none). */
	public static String getExtension(String fileName) {
		if (fileName == null)
			return "";
		// Drops the directory part at the last '/' or '\'. When neither is present, -1 + 1 starts
		// at 0. For example, "C:\docs/Report.PDF" gives "Report.PDF" and then "pdf".
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		// Only the last dot counts: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc" and "file."
		// gives "".
		int dot = name.lastIndexOf('.');
		// Locale.ROOT keeps the case folding independent of the default locale.
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/** The media type of the file; OTHER when the extension is not known. Never null. */
	public static MEDIA_TYPE getMediaType(String fileName) {
		return MEDIA.getOrDefault(getExtension(fileName), MEDIA_TYPE.OTHER);
	}

	/** The document type of the file; UNKNOWN when it is not a known document. Never null. */
	public static DOCUMENT_TYPE getDocumentType(String fileName) {
		return DOCS.getOrDefault(getExtension(fileName), DOCUMENT_TYPE.UNKNOWN);
	}

	/** The MIME type of the file; application/octet-stream when the extension is not known. */
	public static String getMimeType(String fileName) {
		return MIME.getOrDefault(getExtension(fileName), DEFAULT_MIME_TYPE);
	}
}
