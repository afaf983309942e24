/*
 * Maps a file name to one of the theme icons declared at the bottom of the class. The name's media
 * type is checked first for audio, video and zip, and any other type falls through to the document
 * type lookup for the Office, PDF, text or unknown icons. The icon fields are static and are set
 * during class initialization, which completes before getIconForFile can run, so their position
 * after the method does not matter. The two static blocks build resources that nothing keeps.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.util.LRUCache;
import com.eldanex.common.util.ContentTypes.MEDIA_TYPE;
import com.eldanex.vaadin.ContentTypes;
import com.eldanex.vaadin.ContentTypes.DOCUMENT_TYPE;
import com.vaadin.server.ThemeResource;

public final class FileIcons extends LRUCache<String, byte[]> {
	
	// created at class load, not kept
	static {
		new ThemeResource("../eldanex/icons/reply32.png");
		new ThemeResource("../eldanex/icons/zip32.png");
		new ThemeResource("../eldanex/icons/java32.png");
		new ThemeResource("../eldanex/icons/eldanex32.png");
		new ThemeResource("img/img_style_1.png");
		new ThemeResource("img/video-style-1.png");
		new ThemeResource("img/video-style-1.png");
	}
	
	/**
	 * Public and mutable, and not among the icons getIconForFile returns.
	 */
	public static ThemeResource fileIcon = new ThemeResource("img/file_style_1.png");
	
	/**
	 * Returns null for a null name, and also when no branch matches, for instance a document type
	 * outside the listed ones, so callers must handle a null icon. Example: a name whose media
	 * type is VIDEO gets videoIcon without its document type being consulted.
	 */
	public static ThemeResource getIconForFile(String fileName)
	{
		ThemeResource resource = null;
		
		if ( fileName == null ) 
			return resource;
		
		// The media type decides the first three branches; everything that is not audio, video or
		// zip is treated as a document.
		MEDIA_TYPE mediaType = ContentTypes.getMediaType(fileName);
		
    	if ( mediaType.compareTo(MEDIA_TYPE.AUDIO) == 0 )
    		resource = audioIcon;
    	else
    	if ( mediaType.compareTo(MEDIA_TYPE.VIDEO) == 0 )
    		resource = videoIcon;
		else
		if ( mediaType.compareTo(MEDIA_TYPE.DOCUMENTZIP) == 0 )
			resource = zipIcon;
		else
		{
			mediaType.compareTo(MEDIA_TYPE.DOCUMENTS);
			// MS files
			DOCUMENT_TYPE dType = ContentTypes.getDocumentType(fileName);
			
			if ( dType.compareTo(DOCUMENT_TYPE.WORD) == 0 )
				resource = wordIcon;
			else
			if ( dType.compareTo(DOCUMENT_TYPE.ACCESS) == 0 )
				resource = accessIcon;
			else
			if ( dType.compareTo(DOCUMENT_TYPE.EXCEL) == 0 )
				resource = excelIcon;
			else
			if ( dType.compareTo(DOCUMENT_TYPE.ONENOTE) == 0 )
				resource = oneNoteIcon;
			else
			if ( dType.compareTo(DOCUMENT_TYPE.PDF) == 0 )
				resource = pdfIcon;
			else
			if ( dType.compareTo(DOCUMENT_TYPE.POWERPOINT) == 0 )
				resource = powerPointIcon;
			else
			if ( dType.compareTo(DOCUMENT_TYPE.PUBLISHER) == 0 )
				resource = publisherIcon;
			else
			if ( dType.compareTo(DOCUMENT_TYPE.TXT) == 0 )
				resource = txtIcon;
			else
			if ( dType.compareTo(DOCUMENT_TYPE.UNKNOWN) == 0 )
				resource = unknownIcon;
				
		}
		
		return resource;
		
	}
	
	// created at class load, not kept
	static {
		new ThemeResource("img/folder_style_1.png");
		new ThemeResource("img/list_style_1.png");
		new ThemeResource("img/grid_style_1.png");
		new ThemeResource("img/prev_style1.png");
		new ThemeResource("img/next_style1.png");
		new ThemeResource("img/grid_style_1.png");
	}
	
	private static ThemeResource accessIcon   = new ThemeResource("img/ic_access.png");
	private static ThemeResource audioIcon    = new ThemeResource("img/ic_audio.png");
	private static ThemeResource excelIcon    = new ThemeResource("img/ic_excel.png");
	/**
	 * Used for documents whose type resolves to UNKNOWN.
	 */
	private static ThemeResource unknownIcon  = new ThemeResource("img/ic_file.png");
	private static ThemeResource oneNoteIcon  = new ThemeResource("img/ic_onenote.png");
	private static ThemeResource pdfIcon      = new ThemeResource("img/ic_pdf.png");
	private static ThemeResource powerPointIcon = new ThemeResource("img/ic_powerpoint.png");
	private static ThemeResource publisherIcon  = new ThemeResource("img/ic_publisher.png");
	private static ThemeResource txtIcon        = new ThemeResource("img/ic_txt.png");
	private static ThemeResource videoIcon      = new ThemeResource("img/ic_video.png");
	private static ThemeResource wordIcon       = new ThemeResource("img/ic_word.png");
	private static ThemeResource zipIcon       = new ThemeResource("img/ic_zip.png");
}
