/*
 * Builds a vertical block of per-account branding from two preference values read for the given
 * account: a logo image file path and a header text. Each is read and added in its own try block,
 * so a failure with the logo is printed and the header can still appear. An empty preference skips
 * that element.
 */
package com.eldanex.server.ui.web;

import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.server.FileResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.File;

import org.jsoup.nodes.Entities;

/**
 * Layout for cobranding needs from user account
 *
 */
public final class CobrandingLayout extends VerticalLayout {
	
	/**
	 * Constructor
	 * @param accountId
	 */
	public CobrandingLayout( long accountId ){
		
		this.setMargin(false);
		this.setSpacing(true);
		
		try {
			
			//add the cobranding logo
			String logoPath = "";
			logoPath = EldanexServerService.getInstance().getPreferencesService().get(accountId, "ALL", "COBRANDING_LOGO", "");
			if ( ! logoPath.isEmpty() ){
				
				Image imageLabel = new Image("", new FileResource( new File(logoPath)));
				imageLabel.setWidth(192, Unit.PIXELS);			
				addComponent( imageLabel );
				setComponentAlignment(imageLabel, Alignment.MIDDLE_CENTER);				
			}	
		} catch(Exception e){
			e.printStackTrace();
		}
		
		try {
			
			//add cobranding header
			String header = "";
			header = EldanexServerService.getInstance().getPreferencesService().get(accountId, "ALL", "COBRANDING_HEADER", "");
			if ( ! header.isEmpty() ){
				// The header is HTML-escaped before it is wrapped in the h2 tag, so any markup in
				// the preference shows as literal text.
				Label headerLabel = new Label("<h2>" + Entities.escape(header) + "</h2>",ContentMode.HTML);				
				addComponent( headerLabel );
				setExpandRatio(headerLabel, 1);
				setComponentAlignment(headerLabel, Alignment.MIDDLE_CENTER);				
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
