/*
 * Shows the automatic-report preferences (enabled flag, target folder and interval in minutes),
 * loads them once from the preferences service and saves them through a SAVE toolbar button. On
 * server installs an EXPORT button asks the report service to write an XML report and shows that
 * file's text in a read-only area. A failed lookup does not stop the form: each field's own try
 * block swallows the error, and the field keeps its default.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.service.ext.service.IPreferences;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class ReportSettingsPanel extends CenteredLayoutWithToolbar {

    private IService service;
    private TextArea reportArea;
    private TextField locationField;
    private CheckBox enableCheckBox;
    private ComboBox<String> intervalBox;
    private Map<String, String> savedSettings;
    private TextField fileReportUriField = new TextField("File transfer report API URI");
    private TextField deviceStatusUriField = new TextField("Device status API URI");

    public ReportSettingsPanel(IService service) {
        this.service = service;
        try {
            Map<String, String> settings = new HashMap<>();

            settings.put(IPreferences.REPORT_AUTO_ENABLED, "false");
            settings.put(IPreferences.REPORT_AUTO_LOCATION, "");
            settings.put(IPreferences.REPORT_AUTO_MINUTES, "");
            // Keys are paired with defaults and passed to get, and the returned map becomes
            // savedSettings, which stays null if get throws.
            this.savedSettings = service.getPreferencesService().get(settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.enableCheckBox = new CheckBox("Enable");
        try {
            // If savedSettings is null, get throws here and the exception is swallowed, so the box
            // stays unchecked.
            this.enableCheckBox.setValue(Boolean.valueOf(this.savedSettings.get(IPreferences.REPORT_AUTO_ENABLED)));
        } catch (Exception e) {
        }
        this.addComponent(enableCheckBox);
        this.locationField = new TextField("Create report in the following folder");
        this.locationField.setWidth("100%");
        try {
            // Any exception from a missing value is swallowed, and the folder field stays empty.
            this.locationField.setValue(this.savedSettings.get(IPreferences.REPORT_AUTO_LOCATION));
        } catch (Exception e) {
        }
        this.addComponent(locationField);

        Label label = new Label("Create report every");
        Label minutesLabel = new Label("minutes(s)");
        this.intervalBox = new ComboBox<>();
        // Interval choices are minute counts held as strings, and the stored value is matched
        // against them as a string.
        this.intervalBox.setItems("5", "10", "15", "20", "25", "30", "60", "120", "240", "480", "560", "1440");
        try {
            this.intervalBox.setValue(this.savedSettings.get(IPreferences.REPORT_AUTO_MINUTES));
        } catch (Exception e) {
        }
        this.intervalBox.setEmptySelectionAllowed(false);
        HorizontalLayout intervalLayout = new HorizontalLayout();
        intervalLayout.addComponents(label, this.intervalBox, minutesLabel);
        this.addComponent(intervalLayout);

        this.reportArea = new TextArea("XML Report");
        this.reportArea.setWidth("100%");
        this.reportArea.setHeight("400px");
        this.toolbar.addButton("SAVE", null, (Serializable & Button.ClickListener) event -> {
            try {
                Map<String, String> settings = new HashMap<>();
                settings.put(IPreferences.REPORT_AUTO_LOCATION, this.locationField.getValue());
                settings.put(IPreferences.REPORT_AUTO_ENABLED, Boolean.toString(this.enableCheckBox.getValue()));
                // Concatenating with an empty string turns a missing selection into the text
                // "null" rather than failing.
                settings.put(IPreferences.REPORT_AUTO_MINUTES, this.intervalBox.getValue() + "");
                this.service.getPreferencesService().set(settings);
            } catch (Exception e) {
                // The return skips the URI checks and the "Updated" notice when saving fails.
                Notification.show("Failed to update because " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
                return;
            }
            // These URI fields are validated but never added to the layout or stored; "Updated" is
            // not shown after an error notice.
            if (!fileReportUriField.getValue().isEmpty() && !isValidUri(fileReportUriField.getValue())) {
                Notification.show("Enter valid URI", Notification.Type.ERROR_MESSAGE);
                return;
            }
            if (!deviceStatusUriField.getValue().isEmpty() && !isValidUri(deviceStatusUriField.getValue())) {
                Notification.show("Enter valid URI", Notification.Type.ERROR_MESSAGE);
                return;
            }
            Notification.show("Updated");
        });
        // The EXPORT button and the report area exist only on server installs.
        if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
            this.toolbar.addButton("EXPORT", null, (Serializable & Button.ClickListener) event -> {
                try {
                    File report = this.service.getCoreService().getReportService().saveReportAsXML();
                    // The area is made writable only while the report text is set, then locked
                    // again so the user can read it but not edit it.
                    this.reportArea.setReadOnly(false);
                    this.reportArea.setValue(IOService.readFileIntoString(report));
                    // The cursor is moved to the end of the loaded report text.
                    this.reportArea.setCursorPosition(this.reportArea.getValue().length());
                    this.reportArea.setReadOnly(true);
                } catch (Exception e) {
                    Notification.show("Failed to create report because " + e.getMessage(),
                            Notification.Type.WARNING_MESSAGE);
                }
            });
            this.addComponent(reportArea);
        }
    }

    private static boolean isValidUri(String uri) {
        try {
            new URL(uri).toURI();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

}
