/*
 * Application entry for the drop page. It passes fixed theme and title values to the base
 * application and hands out a single DropView, created on the first request and reused afterwards.
 * The login, load and close hooks are empty.
 */
package com.eldanex.server.ui.web;

import com.eldanex.base.service.LogService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.VaadinApp8;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Widgetset;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

@Theme("eldanex-r")
@Widgetset("AppWidgetset")
public class WebDropApp extends VaadinApp8 implements IWebApp {

	private DropView dropView;
	
	public WebDropApp() {
		super("eldanex-r-wd", "eldanex-r", "Eldanex Web Drop", "eldanex-r", false);
		
		try {
			
			// Sets the session idle timeout to five minutes, which is 300 seconds. Any failure
			// here, such as having no current session, is ignored and construction continues.
			VaadinSession.getCurrent().getSession().setMaxInactiveInterval((int) TimeUnit.MINUTES.toSeconds(5));
			
		} catch(Exception e){
			 
		}
	}

	@Override
	public void load() {
		
	}

	@Override
	public void closeApp() {

	}

	@Override
	protected void authenticate(String username, String password) throws Exception {

	}

	@Override
	public void onLoginFormLoaded(AbstractLayout loginLayout) {

	}

	@Override
	public AbstractComponentContainer getAppContainer() {
		try {
			if ( dropView == null ){
				dropView = new DropView( this );
			}
			return dropView;
			
		} catch(Throwable e){
			LogService.log("web drop failed:" + e.getMessage(), Level.SEVERE);
			e.printStackTrace();
			return new HorizontalLayout(new Label("Failed to load view because because device may be offline. Err:" + e.getMessage()));
		}
	}
}
