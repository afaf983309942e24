/*
 * Builds a panel for adding and deleting users through the user manager returned by
 * WebdavService.getUserManager(). The ADD button sends the entered id and password to the user
 * manager. refreshUsers then rebuilds the user rows shown in userList. Each row pairs an
 * UpdatePanel for that user id with a DELETE button. The DELETE button removes both the account
 * and the user's WebDAV access and then rebuilds the list again.
 */
package com.eldanex.server.ui.webdav;

import com.eldanex.base.service.IUser;
import com.eldanex.server.ui.settings.UpdatePanel;
import com.eldanex.webdav.service.WebdavService;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public final class UserManagementPanel extends VerticalLayout {

	/**
	 * Shared container that refreshUsers clears and refills; it is created at field initialisation
	 * so the constructor can place it in the layout before the first refresh.
	 */
	private VerticalLayout userList = new VerticalLayout();

	public UserManagementPanel() {
		this.setMargin(new MarginInfo(true, false, false, false));
		this.setSpacing(false);

		HorizontalLayout top = new HorizontalLayout();
		top.setSpacing(true);
		top.setMargin(false);
		final TextField userid = new TextField("User Id");
		userid.setRequiredIndicatorVisible(true);
		userid.setWidth("100%");
		final PasswordField pwd = new PasswordField("Password");
		pwd.setRequiredIndicatorVisible(true);
		pwd.setWidth("100%");
		Button addUser = new Button("ADD");
		addUser.setStyleName(ValoTheme.BUTTON_TINY);
		top.addComponents(userid, pwd, addUser);
		top.setComponentAlignment(addUser, Alignment.BOTTOM_LEFT);
		// The intersection cast makes the lambda Serializable so it can be stored with the Vaadin
		// session; the list is refreshed only when add succeeds, and any exception is shown as an
		// error notification instead.
		addUser.addClickListener((Button.ClickListener & Serializable) e -> {
			try {
				WebdavService.getUserManager().add("", userid.getValue(), pwd.getValue(), new HashMap<>());
				refreshUsers();
				Notification.show("Added");
			} catch (Exception ex) {
				Notification.show("Failed to add user because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
			}
		});
		userList.setSpacing(false);
		userList.setMargin(false);
		Label divider = new Label("<hr>", ContentMode.HTML);
		divider.setWidth("100%");
		addComponents(top, divider, new Label("Users", ContentMode.HTML), userList);
		// Loads the initial list so the tab shows existing users as soon as it is built.
		this.refreshUsers();
	}

	/**
	 * Rebuilds every row from scratch on each call, so the rows always match the latest result of
	 * get; spacing and margin are set again here because the constructor set spacing off.
	 */
	private void refreshUsers() {
		userList.removeAllComponents();
		userList.setSpacing(true);
		userList.setMargin(false);

		try {
			List<?> users = WebdavService.getUserManager().get("Eldanex");
			for (Object o : users) {
				// Each entry is treated as a map whose IUser.USERID value is the user id; if
				// building one row throws, that row is skipped and the loop goes on with the next
				// user.
				final Map<?, ?> user = (Map<?, ?>)o;
				try {
					HorizontalLayout userViewLayout = new HorizontalLayout();
					userViewLayout.setSpacing(true);
					userViewLayout.setMargin(false);
					Button delete = new Button("DELETE");
					delete.setStyleName(ValoTheme.BUTTON_TINY);
					UpdatePanel panel = new UpdatePanel((String)user.get(IUser.USERID));
					userViewLayout.addComponents(panel, delete);
					userViewLayout.setComponentAlignment(delete, Alignment.MIDDLE_CENTER);
					userList.addComponent(userViewLayout);
					// The lambda captures this row's user map, so each button deletes only its own
					// user; refreshUsers then discards this row, button included.
					delete.addClickListener((Button.ClickListener & Serializable) event -> {
						try {
							WebdavService.getUserManager().delete("Eldanex", (String)user.get(IUser.USERID));
							WebdavService.removeUserAccess((String)user.get(IUser.USERID));
							Notification.show("Deleted");
							refreshUsers();
						} catch (Exception ex) {
							Notification.show("Failed to delete:" + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
						}
					});
				} catch (Exception ex) {

				}
			}
		} catch (Exception e) {

		}

	}
}
