/*
 * Builds a Vaadin form for network preferences and saves it through a SAVE toolbar button. The
 * constructor reads the stored values once from the preferences service and fills each text field,
 * check box and combo box from them. On server installs it also shows the access URL plus domain,
 * port and HTTPS fields, which the save handler sends to the private cloud service and the relay
 * manager before it writes the preference map. If the lookup throws or returns an empty map, the
 * panel shows only an error label and creates neither fields nor a SAVE button.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.service.ext.service.IPreferences;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.Relay;
import com.eldanex.web.shared.service.RelayManager;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class NetworkSettingsPanel extends CenteredLayoutWithToolbar {

    private IService service;
    /**
     * Result of the preferences lookup; it stays null if the lookup throws, and that ends the
     * constructor early at the error label.
     */
    private Map<String, String> savedSettings;
    /**
     * The domain, HTTPS and port fields are created for every install but are laid out and read by
     * the save handler only on server installs.
     */
    private TextField domainField = new TextField("Domain");
    private CheckBox httpsCheckBox = new CheckBox("IS HTTPS?");
    private TextField domainPortField = new TextField("Domain Port");
    /**
     * Shown only on server installs, and refreshed with the new access URL after a domain save.
     */
    private TextField testUrlField;
    private TextField throttleSpeedField;
    private CheckBox throttleCheckBox;
    private CheckBox encryptCheckBox;
    private TextField dataInField;
    private TextField dataOutField;
    private ComboBox<String> bufferSizeBox;
    private ComboBox<String> bufferCountBox;
    private TextField timeoutField;

    public NetworkSettingsPanel(IService service) {
        this.service = service;
        try {
            // Each key is paired with a default value and the whole map is passed to get, whose
            // returned map becomes savedSettings.
            Map<String, String> settings = new HashMap<>();
            settings.put(IPreferences.THROTTLE_SPEED, "32");
            settings.put(IPreferences.THROTTLE_ENABLED, "false");
            settings.put(INetwork.ENCRYPTED, "false");
            settings.put(IPreferences.DATA_IN_MAXUSAGE_PERMONTH, "");
            settings.put(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH, "");
            // These two keys are plain strings, so they must match the literals the save handler
            // writes.
            settings.put("SETTING_BUFFER", "");
            settings.put("SETTING_BUFFER_COUNT", "");
            // This default is 10000, but the parse fallback further down is 20000; that fallback
            // applies only when the stored value is not a number.
            settings.put(IPreferences.PROTOCOLTIMEOUT, "10000");
            this.savedSettings = service.getPreferencesService().get(settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.savedSettings == null || this.savedSettings.isEmpty()) {
            Label label = new Label("Could not fetch settings.");
            this.addComponent(label);
            this.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
            return;
        }
        testUrlField = new TextField("Test URL");
        if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
            testUrlField.setWidth("100%");
            String accessURL = EldanexServerService.getInstance().getCoreService().getPrivateCloudService()
                    .getAccessURL();
            testUrlField.setValue(accessURL);
            this.addComponent(testUrlField);
            HorizontalLayout domainLayout = new HorizontalLayout();
            domainLayout.setSpacing(true);
            domainField.setWidth("300px");
            // Domain, port and HTTPS are read with their own single-key lookups on the core
            // preferences service, not from savedSettings.
            domainField.setValue(this.service.getCoreService().getPreferencesService().getPref(INetwork.DOMAIN, ""));
            domainPortField.addStyleName("floating");
            domainPortField.setWidth("300px");
            domainPortField.setValue(this.service.getCoreService().getPreferencesService().getPref(INetwork.DOMAINPORT, ""));
            httpsCheckBox.setValue(this.service.getCoreService().getPreferencesService()
                    .getBooleanPref(INetwork.DOMAINHTTPS, false));
            domainLayout.addComponents(domainField, domainPortField, httpsCheckBox);
            domainLayout.setComponentAlignment(httpsCheckBox, Alignment.BOTTOM_LEFT);
            this.addComponent(domainLayout);
        }

        HorizontalLayout throttleLayout = new HorizontalLayout();
        Label throttleLabel = new Label("Throttle speed (kbps)");
        this.throttleSpeedField = new TextField();
        try {
            // The value is parsed and then formatted again, so a stored "32" shows as "32". A
            // non-numeric or missing value makes parseInt throw, and the field stays empty.
            int speed = Integer.parseInt(this.savedSettings.get(IPreferences.THROTTLE_SPEED));
            this.throttleSpeedField.setValue(Integer.toString(speed));
        } catch (Exception e) {
        }
        boolean enableThrottle = false;
        try {
            // Boolean.valueOf returns true only for "true" in any letter case, and false for null
            // or anything else, so the check box defaults to unchecked.
            enableThrottle = Boolean.valueOf(this.savedSettings.get(IPreferences.THROTTLE_ENABLED));
        } catch (Exception e) {
        }
        this.throttleCheckBox = new CheckBox("Enable throttle", enableThrottle);
        throttleLayout.addComponents(throttleLabel, this.throttleSpeedField);
        this.addComponents(this.throttleCheckBox, throttleLayout);
        HorizontalLayout dataInLayout = new HorizontalLayout();
        Label dataInLabel = new Label("Maximum data in per month (MB)");
        // The stored default is an empty string, which fails to parse, so the field shows "0"
        // until a number is saved.
        int dataIn = 0;
        try {
            dataIn = Integer.parseInt(this.savedSettings.get(IPreferences.DATA_IN_MAXUSAGE_PERMONTH));
        } catch (Exception e) {
        }
        this.dataInField = new TextField();
        this.dataInField.setValue(Integer.toString(dataIn));
        dataInLayout.addComponents(dataInLabel, this.dataInField);
        this.addComponent(dataInLayout);
        HorizontalLayout dataOutLayout = new HorizontalLayout();
        Label dataOutLabel = new Label("Maximum data out per month (MB)");
        int dataOut = 0;
        try {
            dataOut = Integer.parseInt(this.savedSettings.get(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH));
        } catch (Exception e) {
        }
        this.dataOutField = new TextField();
        this.dataOutField.setValue(Integer.toString(dataOut));
        dataOutLayout.addComponents(dataOutLabel, this.dataOutField);
        this.addComponent(dataOutLayout);

        this.encryptCheckBox = new CheckBox("Encrypt file transfers");
        boolean encrypt = false;
        try {
            encrypt = Boolean.parseBoolean(this.savedSettings.get(INetwork.ENCRYPTED));
        } catch (Exception e) {

        }
        this.encryptCheckBox.setValue(encrypt);
        this.addComponent(this.encryptCheckBox);
        this.addComponent(new Label("Advanced Settings"));
        HorizontalLayout bufferSizeLayout = new HorizontalLayout();
        Label bufferSizeLabel = new Label("Buffer size (bytes)");
        this.bufferSizeBox = new ComboBox<>();
        this.bufferSizeBox.setEmptySelectionAllowed(false);
        // The combo box offers only the strings in INetwork.bufferSizeInKB, and the stored value
        // is selected directly as a string.
        List<String> list = Arrays.asList(INetwork.bufferSizeInKB);
        this.bufferSizeBox.setItems(list);
        this.bufferSizeBox.setValue(this.savedSettings.get("SETTING_BUFFER"));
        // This listener has an empty body, so a new selection is kept only in the combo box until
        // SAVE is pressed.
        this.bufferSizeBox
                .addValueChangeListener((HasValue.ValueChangeListener<String> & Serializable) event
                        -> {
                });
        bufferSizeLayout.addComponents(bufferSizeLabel, this.bufferSizeBox);
        this.addComponent(bufferSizeLayout);
        HorizontalLayout bufferCountLayout = new HorizontalLayout();
        Label bufferCountLabel = new Label("Buffer count");
        this.bufferCountBox = new ComboBox<>();
        this.bufferCountBox.setEmptySelectionAllowed(false);
        List<String> countList = Arrays.asList(INetwork.buffersCount);
        this.bufferCountBox.setItems(countList);
        this.bufferCountBox.setValue(this.savedSettings.get("SETTING_BUFFER_COUNT"));
        bufferCountLayout.addComponents(bufferCountLabel, this.bufferCountBox);
        this.addComponent(bufferCountLayout);

        HorizontalLayout timeoutLayout = new HorizontalLayout();
        Label timeoutLabel = new Label("Device connect timeout (in milliseconds)");
        // This is the fallback used when the stored timeout cannot be parsed as a long.
        long timeout = 20000;
        try {
            timeout = Long.parseLong(this.savedSettings.get(IPreferences.PROTOCOLTIMEOUT));
        } catch (Exception e) {
        }
        this.timeoutField = new TextField();
        this.timeoutField.setValue(Long.toString(timeout));
        timeoutLayout.addComponents(timeoutLabel, this.timeoutField);
        this.addComponent(timeoutLayout);

        // Saving runs in two independent stages: domain and relay first, whose errors other than a
        // non-numeric port are only logged, then the preference map, whose errors are shown to the user.
        this.toolbar.addButton("SAVE", null, (Serializable & Button.ClickListener) event -> {
            try {
                // The domain and relay stage runs only on server installs; other installs go
                // straight to the preference map.
                if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
                    // A non-numeric port aborts the save before anything is updated and the error
                    // is shown; a blank port means the HTTP port.
                    if (!domainPortField.getValue().isEmpty())
                        Integer.parseInt(domainPortField.getValue());
                    try {
                        // The raw port text goes to updateDomainInfo, and the relay then takes its
                        // port from getDomainPort, so the relay uses the port as the private cloud
                        // service stored it.
                        EldanexServerService.getInstance().getCoreService().getPrivateCloudService().updateDomainInfo(
                                domainField.getValue(), domainPortField.getValue(), httpsCheckBox.getValue());
                        // The relay is keyed by the account id property turned into a string and
                        // uses the domain and HTTPS flag from the form.
                        RelayManager.getInstance()
                                .addInfraRelay(
                                        new Relay(String.valueOf(EldanexProperties.getProperty(IUser.ACCOUNTID)),
                                                domainField.getValue(), EldanexServerService.getInstance()
                                                        .getCoreService().getPrivateCloudService().getDomainPort(),
                                                httpsCheckBox.getValue()));
                        // The access URL is fetched again so that the test URL field shows the
                        // result of the new domain settings.
                        testUrlField.setValue(EldanexServerService.getInstance().getCoreService()
                                .getPrivateCloudService().getAccessURL());
                    } catch (Exception e) {
                        LogService.log("Failed to save network settings because " + e.getMessage(), Level.SEVERE);
                    }
                }
                Map<String, String> settings = new HashMap<>();
                boolean throttleEnabled = this.throttleCheckBox.getValue();
                settings.put(IPreferences.THROTTLE_ENABLED, Boolean.toString(throttleEnabled));
                // The speed is parsed even when throttling is off, so a non-numeric speed always
                // aborts the whole save. The minimum applies only when throttling is on: a speed
                // of 10 saves when disabled and is rejected when enabled.
                int throttleSpeed = Integer.parseInt(this.throttleSpeedField.getValue());
                if (this.throttleCheckBox.getValue() && throttleSpeed < 32) {
                    throw new Exception("Throttle cannot be less than 32 kb/s");
                }
                settings.put(IPreferences.THROTTLE_SPEED, Integer.toString(throttleSpeed));
                settings.put(INetwork.ENCRYPTED, Boolean.toString(this.encryptCheckBox.getValue()));
                try {
                    // A bad value here only shows a notice and leaves the key out of the map, so
                    // the save goes on and "Settings saved" follows. The value is stored
                    // re-formatted, so "007" is saved as "7", while " 5" fails the parse.
                    settings.put(IPreferences.DATA_IN_MAXUSAGE_PERMONTH,
                            Integer.toString(Integer.parseInt(this.dataInField.getValue())));
                } catch (Exception e) {
                    Notification.show("Invalid data in value", Notification.Type.ERROR_MESSAGE);
                }
                try {
                    settings.put(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH,
                            Integer.toString(Integer.parseInt(this.dataOutField.getValue())));
                } catch (Exception e) {
                    Notification.show("Invalid data out value", Notification.Type.ERROR_MESSAGE);
                }
                try {
                    // The selected string is stored as it is; the combo box limits it to the
                    // offered sizes.
                    settings.put("SETTING_BUFFER", this.bufferSizeBox.getValue());
                } catch (Exception e) {
                    Notification.show("Invalid buffer size value", Notification.Type.ERROR_MESSAGE);
                }
                try {
                    settings.put("SETTING_BUFFER_COUNT", this.bufferCountBox.getValue());
                } catch (Exception e) {
                }
                // The timeout is stored as typed, with no numeric check, unlike the other number
                // fields.
                settings.put(IPreferences.PROTOCOLTIMEOUT, this.timeoutField.getValue());
                // All collected keys are written in one call; any key skipped above keeps whatever
                // value is already stored.
                this.service.getPreferencesService().set(settings);
                Notification.show("Settings saved", Notification.Type.HUMANIZED_MESSAGE);
            } catch (Exception e) {
                // This catches the port check, the throttle parse and the minimum, and any failure
                // of set, and it is the only error notice for those cases.
                Notification.show("Failed to save because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
            }
        });
    }

}
