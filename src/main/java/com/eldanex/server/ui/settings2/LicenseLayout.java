package com.eldanex.server.ui.settings2;

import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IOService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;

/**
 * The LICENSE popup: what the account's licences allow, as the licence service reports it (paid
 * plan, data left, devices and users over the limit, and each application licensed or not). It
 * only shows; licences come from the vendor.
 */
public final class LicenseLayout extends CenteredLayoutWithToolbar {

	private IWebApp webApp;
	private FormLayout form = new FormLayout();

	public LicenseLayout(IWebApp webApp) {
		this.webApp = webApp;
		addCenteredComponent(form);
		// REFRESH rebuilds every row from the licence service. The intersection cast keeps the
		// listener serializable along with the session.
		toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) event -> {
			updateLicense();
		});
		updateLicense();
	}

	private void updateLicense() {
		// Rows are cleared first so that each refresh replaces them instead of appending to them.
		form.removeAllComponents();
		EldanexServerService srv = EldanexServerService.getInstance();
		long accountId = srv.getSessionAccountId(webApp);
		addRow("Paid plan", srv.getLicenseService().isAnyLicensePaid(accountId) ? "Yes" : "No");
		// If the data lookup throws, the row is left out and the remaining rows still show.
		try {
			addRow("Data remaining", IOService.bytesToFriendlyString(srv.getLicenseService().getDataRemaining(accountId)));
		} catch (Exception e) {
		}
		// A row appears only for a positive count, so zero or less adds nothing.
		int devices = srv.getLicenseService().checkDevicesCountAgainstLicense(accountId);
		if (devices > 0) addRow("Devices over limit", Integer.toString(devices));
		int users = srv.getLicenseService().checkUsersCountAgainstLicense(accountId);
		if (users > 0) addRow("Users over limit", Integer.toString(users));
		// There is one row per APPS_LICENSE constant, captioned with its enum name.
		for (ILicense.APPS_LICENSE app : ILicense.APPS_LICENSE.values()) {
			addRow(app.name(), srv.getLicenseService().hasAppLicense(accountId, app.name()) ? "Licensed" : "Not licensed");
		}
	}

	private void addRow(String caption, String value) {
		Label label = new Label(value);
		label.setCaption(caption);
		form.addComponent(label);
	}
}
