/*
 * Renders the public drop page reached by a link code. It resolves the code to an account, sender
 * and space, then shows one of three things: the upload form, an expiry message or a not-available
 * label. When the space allows web drop and the link has not expired, it may set up a password
 * dialog. It then builds the branding, the recipient and subject fields, an optional sender and
 * reply section with its own dialog, the drag-and-drop upload area and a sent-files list. The
 * package-private fields are the state that DropUploadHandler reads, and appends to, during
 * uploads.
 */
package com.eldanex.server.ui.web;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Space;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.util.DropUploadLayout;
import com.eldanex.server.ui.util.WebAppsConnection;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.jarektoro.responsivelayout.ResponsiveColumn;
import com.jarektoro.responsivelayout.ResponsiveLayout;
import com.jarektoro.responsivelayout.ResponsiveRow;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.wcs.wcslib.vaadin.widget.multifileupload.ui.MultiFileUpload;

import java.util.Date;
import java.util.UUID;

/**
 * 
 * Public Eldanex Drop View
 *
 */
public final class DropView extends ResponsiveLayout {
	
	private ResponsiveRow row;
	private ResponsiveColumn column;
	private String code;
	private DropUploadLayout uploadLayout;
	private MultiFileUpload uploadButton;
	private TextField fromField;
	private TextField toField;
	TextArea replyArea;
	VerticalLayout sentFilesLayout;
	private Label dragDropLabel;
	final IWebApp app;
	WebAppsConnection connection;
	Space space;
	private String sender;
	private String spaceId;
	long accountId;
	/**
	 * Starts true so uploads pass when no password is configured. The constructor sets it false
	 * when the space has a password, and a matching entry in the dialog sets it true again.
	 */
	boolean passwordAccepted = true;
	
	public DropView( IWebApp app ){
		
		this.app = app;
		// The request's code parameter is what the space service resolves below into account,
		// sender and space id.
		code = app.getParamFirstValue("code");
		
				
		row = new ResponsiveRow();
		// A single column with the same rule of 12 for all four display sizes holds whichever
		// content is chosen below.
		column = this.row.addColumn().withDisplayRules(12, 12, 12, 12);
		column.setAlignment(ResponsiveColumn.ColumnComponentAlignment.CENTER);
		this.setSizeFull();
		this.setScrollable(true);
		
		try {
			
			// A null result or a missing property throws here. The outer catch then shows a
			// warning, and the empty row is still added.
			ItemBean info = EldanexServerService.getInstance().getSpaceService().getCode(code);
			String ip = app.getUserIPAddress();
			String visitor = app.getVisitorID();
			accountId = Long.parseLong(info.getProperty(IUser.ACCOUNTID).toString());
			sender = info.getProperty(IUser.FROM).toString();
			info.getProperty(IUser.FROMDEVICEID);
			spaceId = info.getProperty(ISpace.SPACEID).toString();
			
			// The space is loaded through the service for this account and sender. A disabled
			// space throws, so it is handled like any other load failure.
			space = EldanexServerService.getInstance().getService(accountId, sender).getSpaceService().getSpace(spaceId, false);
			
			if ( space.isEnabled() == false ){
				throw new Exception("No longer available");
			}
			
			// The connection id is a name-based UUID built from the space id, the text webApp and
			// the visitor id, so the same three inputs always give the same id.
			connection = new WebAppsConnection( spaceId,
					UUID.nameUUIDFromBytes((space.getSpaceID() + "webApp" + app.getVisitorID()).getBytes()).toString(),
					space.getOptions(),
					app.getUserIPAddress(),
					app.getVisitorID() );
			
			// Web drop must be enabled explicitly. A missing option, or any value other than true
			// in any letter case, leads to the not-available label.
			if ( space.getOptions().containsKey(ISpace.SPACE_OPTION_WEBDROP_ALLOW) && Boolean.parseBoolean(space.getOptions().get(ISpace.SPACE_OPTION_WEBDROP_ALLOW)) == true ){
				
				boolean expired = false;
				// The expiration option is read as epoch milliseconds. An absent or empty value
				// means the link never expires, and a non-numeric value throws into the outer
				// catch.
				if ( space.getOptions().get("LINKEXPIRATION") != null && !space.getOptions().get("LINKEXPIRATION").isEmpty() ){
					
					Date now = new Date();
					Date expiration = new Date( Long.parseLong(space.getOptions().get("LINKEXPIRATION")) );
					expired = now.after(expiration);
				}
				
				if ( !expired ){
					
					// A non-empty password option blocks uploads until the dialog's submit button
					// gets an exact, case-sensitive match. The dialog cannot be closed or resized,
					// and a wrong entry only shows an error.
					if ( space.getOptions().get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD) != null && !space.getOptions().get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD).isEmpty() ){
						
						//verify password if requested						
						final String password = space.getOptions().get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD);
						passwordAccepted = false;
						
						VerticalLayout passwordLayout = new VerticalLayout();
						final TextField passwordField = new TextField("Password");
						Button passwordButton = new Button("SUBMIT");
						
						passwordLayout.addComponents(passwordField, passwordButton);
						passwordLayout.setComponentAlignment(passwordButton, Alignment.TOP_CENTER);
						
						final GenericDialog passwordDialog = new GenericDialog(app.getApplication(), "Password", passwordLayout);
												
						passwordDialog.setClosable(false);
						passwordDialog.setResizable(false);
						
						passwordButton.addClickListener(new Button.ClickListener() {
							
							@Override
							public void buttonClick(Button.ClickEvent event) {
							
								if ( passwordField.getValue().equals(password)){
									passwordAccepted = true;
									passwordDialog.close();
								} else {
									Notification.show("Password was not correct", Notification.Type.ERROR_MESSAGE);
								}
							}
						});

					}
				
					// Building the form has its own catch, so a failure here is only printed.
					// Because the column content is set last, the column is left empty rather than
					// showing the warning notification.
					try {
								
						dragDropLabel = new Label("<b>Drag & Drop Files Here</b>", ContentMode.HTML);
						dragDropLabel.addStyleName("b-dnd-text");
										
						VerticalLayout verticalLayout = new VerticalLayout();
						verticalLayout.setWidth("75%");
						verticalLayout.addStyleName("b-green-border");
						verticalLayout.addStyleName("b-padding-10");
						
						final CobrandingLayout layout = new CobrandingLayout( accountId );
						verticalLayout.addComponent( layout );
										
						Label poweredBy = new Label("Powered by <a href=\"https://www.eldanex.com/?utm_source=webapps&utm_medium=web&utm_campaign=b6server&utm_id=b6server\" target=\"_blank\" rel=\"noopener noreferrer\">Eldanex</a>", ContentMode.HTML);
						verticalLayout.addComponent(poweredBy);
						verticalLayout.setComponentAlignment(poweredBy, Alignment.MIDDLE_CENTER);
						
						toField = new TextField("To");
						toField.setWidth("100%");
						toField.setValue(space.getOwner());
						toField.setEnabled(false);
						verticalLayout.addComponent(toField);
						
						final TextField subjectField = new TextField("Subject");
						subjectField.setWidth("100%");
						subjectField.setValue(space.getSubject());
						subjectField.setEnabled(false);
						verticalLayout.addComponent(subjectField);
						
						if ( space.getDescription() != null && !space.getDescription().isEmpty() ){
							final TextArea subjectArea = new TextArea("Description");
							subjectArea.setWidth("100%");
							subjectArea.setValue(space.getDescription());
							subjectArea.setRows(4);
							subjectArea.setEnabled(false);
							verticalLayout.addComponent(subjectArea);
						}
						
						Label lineLabel = new Label("<hr/>", ContentMode.HTML);
						lineLabel.setWidth("100%");
						verticalLayout.addComponent(lineLabel);
						
						// When the email-show option is true, a From field and a reply box are
						// added, and a second dialog collects the sender's name or email and a
						// message.
						if ( space.getOptions().containsKey(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW) && Boolean.valueOf(space.getOptions().get(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW)) == true ){
							fromField = new TextField("From");
							fromField.setWidth("100%");
							fromField.setPlaceholder("Enter Your Name or Email (Required)");
							verticalLayout.addComponent(fromField);
							
							replyArea = new TextArea("Reply Message");
							replyArea.setWidth("100%");
							replyArea.setPlaceholder("Optional");
							replyArea.setRows(4);
							verticalLayout.addComponent(replyArea);
							
							if ( space.getOptions().containsKey(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW) && Boolean.valueOf(space.getOptions().get(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW)) == true ){
								
								VerticalLayout emailLayout = new VerticalLayout();
								emailLayout.setWidth("100%");
								
								final TextField emailField = new TextField("From");
								emailField.setWidth("100%");
								emailField.setRequiredIndicatorVisible(true);
								emailField.setPlaceholder("Enter Your Name or Email (Required)");
								
								final TextArea emailArea = new TextArea("Message");
								emailArea.setWidth("100%");
								emailArea.setPlaceholder("Optional");
								emailArea.setRows(4);
								
								Button emailButton = new Button("SUBMIT");
								
								emailLayout.addComponents(emailField, emailArea, emailButton);
								emailLayout.setComponentAlignment(emailButton, Alignment.TOP_CENTER);
								
								final GenericDialog emailDialog = new GenericDialog(app.getApplication(), "From", emailLayout);
														
								emailDialog.setClosable(false);
								emailDialog.setResizable(false);
								
								// Submitting copies the dialog values into the From and reply
								// fields and disables them. It enables the upload area and button
								// and passes the same values to the connection as receive info.
								// The reply text later goes out with each upload.
								emailButton.addClickListener(new Button.ClickListener() {
									
									@Override
									public void buttonClick(Button.ClickEvent event) {
										
										fromField.setValue(emailField.getValue());
										replyArea.setValue(emailArea.getValue());
										fromField.setEnabled(false);
										replyArea.setEnabled(false);
										emailDialog.close();
										uploadLayout.setEnabled(true);
										uploadButton.setEnabled(true);
										
										connection.setReceiveInfo(emailField.getValue(), emailArea.getValue());
									}
								});
							}
						}
						
						// Missing HTML5 drag-and-drop support only triggers a warning; the page is
						// still built.
						if ( !app.hasHTML5DnD() ){
							Notification.show("Drag and drop may not be supported on this browser", Notification.Type.WARNING_MESSAGE);
						}
						
						//create the drop component
						DropUploadHandler uploadHandler = new DropUploadHandler( this );
						
						CssLayout dropTarget = new CssLayout();
						dropTarget.setStyleName("b-dnd-droparea");
						// The drop target is passed in empty and filled below with the label and
						// the widget, so the widget sits inside the area that accepts dropped
						// files rather than in this layout.
						uploadLayout = new DropUploadLayout("SELECT FILE", dropTarget, this.app, uploadHandler);
						
						VerticalLayout buttonLayout = new VerticalLayout();
						buttonLayout.setSpacing(false);
						buttonLayout.setMargin(false);
						
						uploadButton = uploadLayout.getUploader();
						uploadButton.addStyleName("b-dnd-button");
						
						buttonLayout.addComponent(dragDropLabel);
						buttonLayout.addComponent(uploadButton);
						dropTarget.addComponent(buttonLayout);
						verticalLayout.addComponent(uploadLayout);
						
						lineLabel = new Label("<hr/>", ContentMode.HTML);
						lineLabel.setWidth("100%");
						
						sentFilesLayout = new VerticalLayout();
						
						Button portableAppButton = new Button("SEND WITH PORTABLE APP");
						
						portableAppButton.addClickListener(new Button.ClickListener(){

							@Override
							public void buttonClick(Button.ClickEvent clickEvent) {
								
								// Opens the portable-app download page in a new browser tab.
								app.getApplication().getUI().getPage().open("https://help.eldanex.com/installation/download-portable-apps", "_blank");
							}
						});
						
						Label sentLabel = new Label("<b>Sent Files</b>", ContentMode.HTML);
						sentFilesLayout.addComponent(sentLabel);
						sentFilesLayout.addStyleName("b-padding-10");
						
						verticalLayout.addComponents(lineLabel, portableAppButton, sentFilesLayout);
						verticalLayout.setComponentAlignment(poweredBy, Alignment.MIDDLE_CENTER);
						verticalLayout.setComponentAlignment(portableAppButton, Alignment.MIDDLE_CENTER);
						
						column.setComponent(verticalLayout);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else {
					
					// Shown when the current time is after the stored expiration.
					Label label = new Label("<h2>This link has expired. Please contact the link provider for a new link.</h2>", ContentMode.HTML);
					column.setComponent(label);
					column.setAlignment(ResponsiveColumn.ColumnComponentAlignment.CENTER);
				}
				
			} else {
				// This branch bypasses the column: the label goes straight into this layout, and
				// the still-empty row is appended after it at the end.
				this.removeAllComponents();
				addComponent(new Label("Not available.", ContentMode.HTML));
			}
			
		} catch(Exception e){
			e.printStackTrace();
			Notification.show("Failed to load view because device may be offline. Err:" + e.getMessage(),
					Notification.Type.WARNING_MESSAGE );		
		}
			
		// This runs on every path, including after the outer catch, so the row is always added.
		this.addRow(row); 
	}

	@Override
	public final void attach(){
		super.attach();
		
		// Polling every 5000 ms lets the browser receive the sent-file labels that are added
		// through session access.
		app.getApplication().setPollInterval(5000);
	}
	
	
	
}
