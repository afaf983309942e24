/*
 * Shows read-only facts about the session's account in a form that is rebuilt from scratch on
 * construction and on each REFRESH. The rows are filled in separate try blocks, so a failing
 * lookup drops only the rows of its own block. addRow skips null values, so a missing property
 * leaves no empty row.
 */
package com.eldanex.server.ui.settings2;

import com.eldanex.base.service.IUser;
import com.eldanex.common.util.ItemBean;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;

/**
 * The ACCOUNT popup: the session user's account, name and role, the number of users and devices in
 * the account, and the version of the selected device.
 */
public final class AccountDetailsLayout extends CenteredLayoutWithToolbar {

	private IWebApp webApp;
	private IService service;
	private FormLayout form = new FormLayout();

	public AccountDetailsLayout(IWebApp webApp, IService service) {
		this.webApp = webApp;
		this.service = service;
		// toolbar is not declared in this class; the code relies on CenteredLayoutWithToolbar to
		// provide it.
		addCenteredComponent(form);
		toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) event -> {
			updateDetails();
		});
		updateDetails();
	}

	private void updateDetails() {
		// Clearing first keeps a refresh from adding a second copy of every row.
		form.removeAllComponents();
		EldanexServerService srv = EldanexServerService.getInstance();
		long accountId = srv.getSessionAccountId(webApp);
		String userId = srv.getSessionUserId(webApp);
		addRow("Account", Long.toString(accountId));
		addRow("User", userId);
		try {
			ItemBean user = srv.getAccountService().getUser(userId);
			addRow("Account name", user.getProperty(IUser.ACCOUNTNAME));
			addRow("First name", user.getProperty(IUser.FNAME));
			addRow("Last name", user.getProperty(IUser.LNAME));
			addRow("Role", user.getProperty(IUser.ROLE));
		} catch (Exception e) {
			// The user record is optional; the rows above still show.
		}
		// Outside any try, so this row shows even when the user lookup above fails.
		addRow("Account owner", srv.isAccountOwner(webApp) ? "Yes" : "No");
		try {
			// Both counts share one try, so if the user lookup throws, the device count is skipped
			// as well. "*" is passed for each of the three device filters.
			addRow("Users", Integer.toString(srv.getAccountService().getUsers(accountId).size()));
			addRow("Devices", Integer.toString(srv.getAccountService().getDevices(accountId, "*", "*", "*").size()));
		} catch (Exception e) {
		}
		try {
			// The version comes from the service given to this layout, not from the server's own
			// singleton.
			addRow("Version", service.getUpdateService().getVersion());
		} catch (Exception e) {
		}
	}

	private void addRow(String caption, Object value) {
		// A null value adds no row, so properties the user record lacks simply leave no trace.
		if (value == null) return;
		Label label = new Label(value.toString());
		label.setCaption(caption);
		form.addComponent(label);
	}
}
