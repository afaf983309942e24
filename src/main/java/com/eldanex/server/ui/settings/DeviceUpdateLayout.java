/*
 * Shows the device's current version next to the latest version reported by the auto-updater, and
 * offers an UPDATE button that asks the update service to schedule an update. When the two
 * versions match ignoring case, a yes/no dialog asks before reinstalling the same version;
 * otherwise the update is requested at once. Failures while reading versions or requesting the
 * update appear as warning notifications.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.autoupdater.AutoUpdaterService;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public final class DeviceUpdateLayout extends VerticalLayout {

    public DeviceUpdateLayout(IWebApp app, IService service) {
        setWidth("100%");

        addComponent(new Label("<h2>Device Updates</h2>", ContentMode.HTML));

        try {

            // Both version lookups run before anything but the heading is added, so if either
            // throws, only the heading and a warning are shown.
            String version = service.getUpdateService().getVersion();
            String latestVersion = AutoUpdaterService.getInstance(service.getCoreService()).getLatestVersion();

            final Toolbar toolbar = new Toolbar();

            Label infoLabel = new Label("Device version is " + version + ". Latest version is " + latestVersion + ".");
            infoLabel.setSizeUndefined();
            addComponent(infoLabel);
            addComponent(toolbar);

            // Disable-on-click greys the button out after the first click, and nothing in this
            // class enables it again, so each layout instance allows one update request.
            toolbar.addButton("UPDATE", null, (Button.ClickListener & Serializable) event -> {
                try {
                    // The comparison ignores case, so versions that differ only in letter case
                    // count as the same version and trigger the confirmation dialog.
                    if (version.equalsIgnoreCase(latestVersion)) {
                        new YesNoDialog(app.getApplication(), "Update", "Device is already on the latest version.\n Do you want to update same version again?", () -> {
                            try {
                                service.getUpdateService().update();
                                Notification.show("Update scheduled. Check back in 3-4 minutes.", Notification.Type.WARNING_MESSAGE);
                            } catch (Exception e) {
                                Notification.show("Problem with updates because " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
                            }
                        });
                    } else {
                        service.getUpdateService().update();
                        Notification.show("Update scheduled. Check back in 3-4 minutes.", Notification.Type.WARNING_MESSAGE);
                    }

                } catch (Exception e) {
                    Notification.show("Problem with updates because " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
                }
            }).setDisableOnClick(true);

        } catch (Exception e) {
            Notification.show("Problem with updates because " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
    }
}
