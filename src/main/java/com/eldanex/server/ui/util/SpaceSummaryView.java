/*
 * Builds a read-only summary of one space as a vertical stack of fields taken from the space's
 * property map. The optional map supplies the file count, the description and a fallback code.
 * Which fields appear depends on the space type: upload spaces omit the file count, upload and
 * sent spaces add the code and a web link, and received spaces add the local folder path. Failures
 * for single fields fall back to defaults, while any other failure ends the layout with an error
 * label after the fields already added.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.service.ext.service.IService;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;

public final class SpaceSummaryView extends VerticalLayout {
	public TextField linkField = null;
	
	public SpaceSummaryView(IService service, 
			                                Map<String, String> spaceItemProperties,  // properties of the space in the view 
			                                Map<String, String> optionalProperties    // properties may contain description and UID
			                                ) 
	{
		// Parsed outside the try, so a missing or non-numeric TYPE throws from the constructor
		// instead of producing the error label.
		byte type = Byte.parseByte(spaceItemProperties.get(ISpace.TYPE));
		
		setMargin(false);
		setWidth("100%");
		
		try
		{
			TextField oSubject = new TextField("Subject");
			oSubject.setValue(spaceItemProperties.get(ISpace.SUBJECT));
			oSubject.setReadOnly(true);
			oSubject.setWidth("100%");
			
			TextField tOwner = new TextField("Owner");
			tOwner.setValue(spaceItemProperties.get(ISpace.OWNER));
			tOwner.setReadOnly(true);
			tOwner.setWidth("100%");
			
			TextField tcDate = new TextField("Created date");
			String cDate = "";
			try
			{
				// CREATED holds epoch milliseconds; if it is missing or not a number, the field is
				// left empty.
				cDate = TimeUtil.getSimpleTime(new Date(Long.parseLong(spaceItemProperties.get(ISpace.CREATED))));
			}
			catch (Exception e) {}
			tcDate.setValue(cDate);
			tcDate.setReadOnly(true);
			tcDate.setWidth("100%");
			
			TextField tfilesCount = new TextField("Files");
			String fc = "0";
			if ( optionalProperties.get(IFile.FILESCOUNT) != null )
				fc = optionalProperties.get(IFile.FILESCOUNT);
			
			tfilesCount.setValue(fc);
			tfilesCount.setReadOnly(true);
			tfilesCount.setWidth("100%");
			
			TextField tfCode = new TextField("Code");
			
			try
			{
				// A failed lookup, or a null result that makes getName throw, lands in the catch.
				// The catch uses UID_SHORT when present and otherwise leaves the field blank.
				String code = EldanexServerService.getInstance().getSpaceService().getCodeBySpaceId(spaceItemProperties.get(ISpace.SPACEID)).getName();
				tfCode.setValue(code);		
			}
			catch (Exception e)
			{
				// Optional properties may contain Code
				if ( optionalProperties.containsKey("UID_SHORT"))
					tfCode.setValue(optionalProperties.get("UID_SHORT"));
			}
			
			tfCode.setReadOnly(true);
			tfCode.setWidth("100%");
			
			if ( type == ISpace.SPACE_TYPE_FILEUPLOAD) 
				addComponents(oSubject, 
						                      tOwner, 
						                      tcDate);
			else
				addComponents(oSubject, 
									  tOwner, 
									  tcDate, 
										tfilesCount);
			
			/**
			 * the description is optional
			 */
			if ( optionalProperties.containsKey(ISpace.DESCRIPTION))
			{
				String description = optionalProperties.get(ISpace.DESCRIPTION);
				if ( description != null && !description.isEmpty() )
				{
					TextArea oDescription = new TextArea("Description");
					oDescription.setWordWrap(true);
					oDescription.setValue(description);		
					oDescription.setRows(8);
					oDescription.setReadOnly(true);
					addComponent(oDescription);
				}
			}
			
			// linkField is created for every type and kept public, but it is only filled and added
			// for upload and sent spaces. If building the link fails, the failure is logged and
			// neither the code field nor the link field is shown.
			linkField = new TextField("Link");
			
			// in case of local downloads there's no link (no URL)
			
			if ( type == ISpace.SPACE_TYPE_FILEUPLOAD || type == ISpace.SPACE_TYPE_SENT ) 
			{
				try
				{
					WebAppsConnection wac = new WebAppsConnection(optionalProperties.get("UID_SHORT"), type);
					String kURL = wac.getWebAppURL();
					linkField.setValue(kURL);
					linkField.setReadOnly(true);
					linkField.setWidth("100%");
					addComponents(tfCode, linkField);
				}
				catch (Throwable e)
				{
					LogService.log(">> no link created because " + e.getMessage() + "\n>space:" + spaceItemProperties + "\n>options:" + optionalProperties, Level.WARNING);
					e.printStackTrace();
				}
			}
			
			if ( type == ISpace.SPACE_TYPE_RECEIVED )
			{
				/**
				 * now we need to tell the folder's absolute path
				 */
				
				String fileDir = service.getSpaceService().getDownloadSpaceFolder(spaceItemProperties.get(ISpace.OWNER), spaceItemProperties.get(ISpace.SUBJECT), spaceItemProperties.get(ISpace.SPACEID)).getAbsolutePath();
				// The folder is resolved from owner, subject and space id; a failure there is
				// caught by the outer handler and shown as the error label.
				addComponent(new Label("Folder location: " + fileDir));
			}
			
		}
		catch (Exception e)
		{
			addComponent(new Label("Error adding summary view because " + e.getMessage()));
			e.printStackTrace();
		}
	}
}
