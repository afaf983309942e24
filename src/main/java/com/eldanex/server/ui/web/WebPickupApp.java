/*
 * Application entry for the pickup page, set up like the drop app but with its own id and title.
 * It creates one PublicLinkView on the first request and returns it on every later one, and its
 * other hooks are empty.
 */
package com.eldanex.server.ui.web;

import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.VaadinApp8;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Widgetset;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;

@Theme("eldanex-r")
@Widgetset("AppWidgetset")
public class WebPickupApp extends VaadinApp8 implements IWebApp {
	
	private PublicLinkView pickupView;

	public WebPickupApp(){
		
		super("eldanex-r-wp", "eldanex-r", "Eldanex Web Pickup", "eldanex-r", false);
	}

	@Override
	public void load(){}

	@Override
	public void closeApp() {}

	@Override
	protected void authenticate(String username, String password) throws Exception {}

	@Override
	public void onLoginFormLoaded(AbstractLayout loginLayout) {}

	@Override
	public AbstractComponentContainer getAppContainer() {
		
		if ( pickupView == null ){
				
			pickupView = new PublicLinkView(this);
		}
		return pickupView;
	}
}
