/*
 * Ties the console's Vaadin app steps to EldanexServerService: it checks the login, the session's
 * account id picks the local service, and a HomeScreenView is built in getAppContainer and
 * finished in load. The homeScreenView field is the state these steps share, so load does nothing
 * until getAppContainer has succeeded, and closeApp drops the view.
 */
package com.eldanex.server.ui;

import com.eldanex.base.service.LogService;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.VaadinApp8;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Widgetset;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.logging.Level;

/**
 * The management console at /b6/manage: a login into the session, then HomeScreenView for the
 * session's account (after the MFA check when the account has MFA on).
 */
@Widgetset("AppWidgetset")
@Theme("eldanex-r")
public class ManageApp extends VaadinApp8 {

    private HomeScreenView homeScreenView;

    public ManageApp() {
        super("eldanex-r", "eldanex-r", "Manage", "b-manage", true);
    }

    @Override
    protected void authenticate(String userId, String password) throws Exception {
        // Delegates the check wholly to EldanexServerService, passing this app so the later
        // getSessionAccountId(this) calls can find the account.
        EldanexServerService.getInstance().authenticate(this, userId, password);
    }

    @Override
    public AbstractComponentContainer getAppContainer() {
        try {
            long accountId = EldanexServerService.getInstance().getSessionAccountId(this);
            IService service = EldanexServerService.getInstance().getLocalService(accountId);
            homeScreenView = new HomeScreenView(accountId, this, service);
            return homeScreenView.getResponsiveApp();
        } catch (Exception ex) {
            LogService.log("Failed to load the console because " + ex.getMessage(), Level.SEVERE);
            // Cleared so that load sees the failure and skips MFA and setup instead of working on
            // an earlier view.
            homeScreenView = null;
            return new VerticalLayout(new Label("Failed to load because " + ex.getMessage()));
        }
    }

    @Override
    public void load() {
        if (homeScreenView == null) {
            return;
        }
        // With MFA on, the menus are built only once the code sent to the user is entered.
        if (EldanexServerService.getInstance().getMFAService().isMFAEnabled(EldanexServerService.getInstance().getSessionAccountId(this))) {
            homeScreenView.showMFAVerification();
        } else {
            homeScreenView.setupApp();
            homeScreenView.refreshDevices();
        }
    }

    @Override
    public void closeApp() {
        // After this, load returns at once until getAppContainer builds a new view.
        homeScreenView = null;
    }

    @Override
    public void onLoginFormLoaded(AbstractLayout loginLayout) {
    }
}
