/*
 * Shows a server-update panel. When the auto-updater reports that it can update, a CHECK button
 * replaces the panel's contents with the latest version and an UPDATE button. UPDATE asks for
 * confirmation in a yes/no dialog, then runs the update and reports the outcome in a notification.
 * When updating is not possible, only a message that auto updates are unsupported is shown.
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

public final class UpdateSettingsPanel extends VerticalLayout {

    private IWebApp webApp;
    private IService service;
    private ComboBox versionBox;

    public UpdateSettingsPanel(IWebApp webApp, IService service) {
        this.webApp = webApp;
        this.service = service;
        this.setWidth("100%");
        try {
            // Both lookups discard their results; a failure is only printed and does not stop the
            // panel.
            this.service.getPreferencesService().get(IPreferences.INSTALLDIR, "");
            this.service.getPreferencesService().get(IPreferences.SYSTEMPATH, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // canUpdate decides which of the two layouts is built.
        if (AutoUpdaterService.getInstance(this.service.getCoreService()).canUpdate()) {
            Button check = new Button("CHECK");
            check.addClickListener((Serializable & Button.ClickListener) event -> {
                if (this.versionBox == null) {
                    // The heading and CHECK button are removed first, so the fetched details
                    // replace them instead of being appended below.
                    removeAllComponents();
                    try {
                        // If fetching the latest version fails, the catch below shows a connection
                        // message in the emptied panel.
                        String version = AutoUpdaterService.getInstance(this.service.getCoreService()).getLatestVersion();
                        String currentVersion = "6.0.9.91";
                        addComponent(new Label("<h2>Server Updates</h2>", ContentMode.HTML));
                        TextField currentVersionField = new TextField("Latest version");
                        currentVersionField.setValue(version);
                        currentVersionField.setReadOnly(true);
                        addComponent(currentVersionField);
                        // The comparison ignores letter case and only adds a note; the UPDATE
                        // button is added whether or not the versions match.
                        if (version.equalsIgnoreCase(currentVersion)) {
                            addComponent(new Label("Already on the latest version"));
                        }
                        Button updateButton = new Button("UPDATE");
                        addComponent(updateButton);
                        updateButton.addClickListener((Serializable & Button.ClickListener) clickEvent -> {
                            // The update call is passed to the confirmation dialog as its action,
                            // and the dialog is created with the web app's application.
                            new YesNoDialog(this.webApp.getApplication(), "UPDATE", "Update to latest version?", () -> {
                                try {
                                    AutoUpdaterService.getInstance(this.service.getCoreService()).update();
                                    Notification.show("Update complete.");
                                } catch (Exception e) {
                                    Notification.show(
                                            "Failed to update because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
                                }
                            });
                        });
                    } catch (Exception ce) {
                        // The components were already removed, so this message replaces the CHECK
                        // button along with whatever was added before the failure.
                        addComponent(new Label("Cannot connect to updates server. Contact support."));
                        ce.printStackTrace();
                    }
                }
            });
            this.addComponent(new Label("<h2>Server Updates</h2>", ContentMode.HTML));
            this.addComponent(check);
        } else {
            this.addComponent(new Label("Auto updates not supported"));
        }
    }

}
