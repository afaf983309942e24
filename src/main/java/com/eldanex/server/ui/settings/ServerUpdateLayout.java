/*
 * Offers a server self-update through the auto-updater when it reports that updating is possible;
 * otherwise it shows only a notice. At first only a heading and a CHECK button appear. Clicking
 * CHECK replaces them with the latest version fetched from the update server, adds a note when
 * that matches this build's version, and adds an UPDATE button that asks for confirmation before
 * updating. If the fetch fails, a contact-support message is shown instead.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.autoupdater.AutoUpdaterService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.YesNoDialog;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public final class ServerUpdateLayout extends VerticalLayout {

    private IWebApp app;
    private IService service;
    private ComboBox comboBox;

    public ServerUpdateLayout(IWebApp app, IService service) {
        this.app = app;
        this.service = service;

        setWidth("100%");

        try {

            service.getPreferencesService().get(IPreferences.INSTALLDIR, "");
            service.getPreferencesService().get(IPreferences.SYSTEMPATH, "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // canUpdate alone decides whether the CHECK flow is built at all.
        if (AutoUpdaterService.getInstance(service.getCoreService()).canUpdate()) {
            Button check = new Button("CHECK");
            check.addClickListener((Button.ClickListener & Serializable) event -> {

                if (comboBox == null) {
                    // Clearing removes the heading and the CHECK button before the result is
                    // built, so the new content replaces them and CHECK cannot be clicked twice.
                    removeAllComponents();

                    final ServerUpdateLayout layout = this;

                    try {
                        String latestVersion = AutoUpdaterService.getInstance(service.getCoreService()).getLatestVersion();
                        // version of this server build
                        String version = "6.0.9.92";

                        layout.addComponent(new Label("<h2>Server Updates</h2>", ContentMode.HTML));

                        final TextField latestVersionLabel = new TextField("Latest version");
                        latestVersionLabel.setValue(latestVersion);
                        latestVersionLabel.setReadOnly(true);
                        layout.addComponent(latestVersionLabel);

                        // Matching versions only add a note; the UPDATE button is still offered.
                        if (latestVersion.equalsIgnoreCase(version)) {
                            layout.addComponent(new Label("Already on the latest version"));
                        }


                        final Button checkButton = new Button("UPDATE");
                        layout.addComponent(checkButton);
                        checkButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

                            // The update runs only from the dialog's yes callback. "Update
                            // complete." is shown after update() returns, and any exception
                            // becomes an error notification.
                            new YesNoDialog(app.getApplication(), "UPDATE", "Update to latest version?", () -> {
                                try {
                                    AutoUpdaterService.getInstance(service.getCoreService()).update();
                                    Notification.show("Update complete.");
                                } catch (Exception e) {
                                    Notification.show("Failed to update because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
                                }
                            });
                        });

                    } catch (Exception e) {
                        // Components added before the failure stay in place; when fetching the
                        // latest version throws, this message is the only content.
                        layout.addComponent(new Label("Cannot connect to updates server. Contact support."));
                        e.printStackTrace();
                    }
                }
            });

            addComponent(new Label("<h2>Server Updates</h2>", ContentMode.HTML));
            addComponent(check);

        } else {

            addComponent(new Label("Auto updates not supported"));

        }
    }
}
