/*
 * Puts the user management panel, the WebDAV list view and the form for adding a WebDAV into a
 * single tab sheet, passing the app and service client only to the form.
 */
package com.eldanex.server.ui.webdav;

import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.TabSheet;

@SuppressWarnings("serial")
public final class WebdavTabs extends TabSheet {

	private UserManagementPanel usersTab;
	private WebdavMasterView webdavsTab;
	private WebdavAddForm newWebdavTab;

	public WebdavTabs(IWebApp app, IService client) throws Exception {
		super();
		usersTab = new UserManagementPanel();
		setWidth("100%");
		webdavsTab = new WebdavMasterView();
		newWebdavTab = new WebdavAddForm(app, client);
		addTab(usersTab, "Users");
		addTab(webdavsTab, "Webdavs");
		addTab(newWebdavTab, "New Webdav");
		// Fills the WebDAV list once after all tabs exist; the users tab already loaded itself in
		// its constructor.
		webdavsTab.refresh();
	}
}
