/*
 * Supplies the upload callbacks for a DropView, reading that view's package-private fields for
 * password state, account, connection, space and reply text. getOutputStream gates each upload. It
 * refuses with an error notification and an exception while the password is not accepted, or when
 * the account's remaining licensed data is not larger than the file. Otherwise it opens a stream
 * on the view's connection. On success the file name is appended to the view's sent-files list.
 * The readiness and licence checks always return true, and handleUploadFailed does nothing.
 */
package com.eldanex.server.ui.web;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.vaadin.IFileUploadHandler;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.io.OutputStream;

/**
 * Upload handling implementation for server
 *
 */
final class DropUploadHandler implements IFileUploadHandler {
	
	DropView view;
	
	/**
	 * Constructor
	 */
	public DropUploadHandler(DropView view){
		this.view = view;		
	}	

	@Override
	public final boolean isReady(){
		return true;
	}

	@Override
	public final boolean hasLicense( long accountId ){
				
		return true;		
	}
	
	@Override
	public final OutputStream getOutputStream(ItemBean info) throws Exception {
				
		OutputStream output = null;
		String from = "";
		
		//uploads are only accepted once the link password has been entered
		if ( !view.passwordAccepted ){
			Notification.show("Password was not correct", Notification.Type.ERROR_MESSAGE);
			throw new Exception("Password was not correct");
		}
		
		//check to see if the user has license space for the file
		long fileSize = Long.parseLong( info.getProperty(IFile.SIZE).toString() );
		long dataRemaining = EldanexServerService.getInstance().getLicenseService().getDataRemaining( view.accountId );
		// The comparison is strictly greater: with 500 bytes remaining, a 500-byte file is refused
		// and a 499-byte file accepted.
		if (  dataRemaining > fileSize ){
			
			//return the output stream
			if ( view.replyArea != null ){
				from = view.replyArea.getValue();
			}
			
			// The reply text, or an empty string when the view has no reply area, is sent along
			// with the space subject and the file info.
			output = view.connection.getOutputStream(view.space.getSubject(), from, info);
			
		} else {
			
			Notification.show("Trying to upload " + IOService.bytesToFriendlyString(fileSize) + " but license has " + IOService.bytesToFriendlyString(dataRemaining) + " remaining.", Notification.Type.ERROR_MESSAGE);
			throw new Exception("Trying to upload " + IOService.bytesToFriendlyString(fileSize) + " but license has " + IOService.bytesToFriendlyString(dataRemaining) + " remaining.");
		}	
		
		return output;
	}
	
	@Override
	public final void handleUploadSucceeded(ItemBean info){
        // The label is added through session access, so the component change runs while the Vaadin
        // session lock is held.
        view.app.getApplication().getSession().access(new Runnable() {
            @Override
            public final void run() {
            	try {
		        	String text = info.getName();
		        	//escape the file name before it goes into the HTML label
		        	if ( text != null ){
		        		// Encoding &, < and > makes the name display as text inside the HTML
		        		// label; the ampersand is replaced first so the later entities are not
		        		// encoded twice.
		        		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		        	}
		            Label label = new Label("<small>" + text + "</small>", ContentMode.HTML);		            
		            view.sentFilesLayout.addComponent(label);                        
				} catch (Exception e) {
					Notification.show("File transfer failed because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
				}
            }
        });
	}
	
	@Override
	public final void handleUploadFailed(ItemBean info, String exceptionMessage){
		
	}	
}
