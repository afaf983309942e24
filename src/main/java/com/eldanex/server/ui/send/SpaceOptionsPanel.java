/*
 * Edits the option map of a space with checkboxes that show or hide their companion inputs. The
 * no-arg constructor builds defaults: enabled on, expiry one week ahead, and a download limit of 1
 * with the TOTAL type. The second constructor runs it first and then loads the stored options into
 * the controls, each inside its own try, so one bad value leaves only that control at its default.
 * getOptions turns the control state back into a string map with the same keys.
 */
package com.eldanex.server.ui.send;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.service.ext.service.IPreferences;
import com.eldanex.service.ext.service.IService;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the container with space options
 *
 *
 */
public final class SpaceOptionsPanel extends VerticalLayout {

    private CheckBox preserveTimestamp;
    private CheckBox linkExpiry;
    private CheckBox passwordCheck;
    private CheckBox downloadLimitCheck;
    private CheckBox whitelistCheck;
    private CheckBox notifyCheck;
    private CheckBox enabledCheck;
    private TextField passwordField;
    private TextField downloadLimitField;
    private TextField whitelistField;
    private DateField expirationDate;
    /**
     * Its items are the value() strings of the three DOWNLOAD_LIMIT_TYPE constants, and getOptions
     * stores the selected string.
     */
    private ComboBox downloadLimitType;

    public SpaceOptionsPanel() {
        setMargin(false);
        setSpacing(true);

        preserveTimestamp = new CheckBox("Preserve timestamp");

        passwordCheck = new CheckBox("Set password");

        passwordField = new TextField("Password");
        passwordField.setVisible(false);

        linkExpiry = new CheckBox("Set link to expire");

        expirationDate = new DateField("Expiration date");
        // Opened on day D, the picker defaults to D plus 7 days and rejects days before D.
        expirationDate.setValue(LocalDate.now().plusWeeks(1));
        expirationDate.setRangeStart(LocalDate.now());
        expirationDate.setVisible(false);

        downloadLimitCheck = new CheckBox("Set download limit");

        // hl groups the count field and the type box, so the download limit checkbox shows or
        // hides both together.
        HorizontalLayout hl = new HorizontalLayout();
        downloadLimitField = new TextField("Number of downloads allowed");
        downloadLimitField.setValue("1");
        hl.addComponent(downloadLimitField);

        downloadLimitType = new ComboBox();
        downloadLimitType.setItems(IPreferences.DOWNLOAD_LIMIT_TYPE.TOTAL.value(),
                IPreferences.DOWNLOAD_LIMIT_TYPE.PER_IP.value(), IPreferences.DOWNLOAD_LIMIT_TYPE.PER_USER.value());
        // With empty selection off and TOTAL preset, the user cannot clear the box, so getOptions
        // can call toString on its value.
        downloadLimitType.setEmptySelectionAllowed(false);
        downloadLimitType.setValue(IPreferences.DOWNLOAD_LIMIT_TYPE.TOTAL.value());
        hl.addComponent(downloadLimitType);
        hl.setComponentAlignment(downloadLimitType, Alignment.BOTTOM_CENTER);
        hl.setVisible(false);

        whitelistCheck = new CheckBox("Set whitelisted IPs");

        whitelistField = new TextField("Whitelist (comma separated)");
        whitelistField.setVisible(false);

        notifyCheck = new CheckBox("Send notifications");
        notifyCheck.setValue(false);

        enabledCheck = new CheckBox("Enabled?", true);

        NetworkService.getInstallType();


        // The order of these components sets their top-to-bottom display order.
        addComponents(enabledCheck,
                preserveTimestamp,
                downloadLimitCheck,
                hl,
                linkExpiry,
                expirationDate,
                passwordCheck,
                passwordField,
                whitelistCheck,
                whitelistField);

        whitelistCheck.addValueChangeListener((HasValue.ValueChangeListener & Serializable) (HasValue.ValueChangeEvent event) -> {
            whitelistField.setVisible(((Boolean) event.getValue()));
        });
        linkExpiry.addValueChangeListener((HasValue.ValueChangeListener & Serializable) (HasValue.ValueChangeEvent event) -> {
            expirationDate.setVisible(((Boolean) event.getValue()));
        });
        downloadLimitCheck.addValueChangeListener((HasValue.ValueChangeListener & Serializable) (HasValue.ValueChangeEvent event) -> {
            hl.setVisible(((Boolean) event.getValue()));
        });
        // Unchecking also clears the field, so getOptions then writes an empty password even
        // though it reads the field unconditionally.
        passwordCheck.addValueChangeListener((HasValue.ValueChangeListener & Serializable) (HasValue.ValueChangeEvent event) -> {
            if (((Boolean) event.getValue())) {
                passwordField.setVisible(true);
            } else {
                passwordField.setVisible(false);
                passwordField.setValue("");
            }
        });
    }


    public SpaceOptionsPanel(IService conn, Map<String,String> spaceMap) throws ProtocolException {
        this();
        // A ProtocolException from fetching the options reaches the caller; once fetched, later
        // errors are caught block by block.
        Map<String, String> spaceOptions = conn.getSpaceService().getSpaceOptions(spaceMap.get(ISpace.SPACEID));
        try {
            this.preserveTimestamp.setVisible(true);
            // parseBoolean yields false for null or any text other than "true" in any case, so a
            // missing key unchecks the box.
            this.preserveTimestamp.setValue(Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP)));
        } catch (Exception ex) {

        }
        try {
            this.notifyCheck.setVisible(true);
            this.notifyCheck.setValue(Boolean.parseBoolean(spaceOptions.get("NOTIFICATIONS")));
        } catch (Exception ex) {
        /* bury */ }
        try {
            this.passwordCheck.setVisible(true);
            // The field is filled before the box is checked; the listener only clears the field on
            // false, so the loaded password survives.
            if (spaceOptions.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD) && !spaceOptions.get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD).isEmpty()) {
                this.passwordField.setValue(spaceOptions.get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD));
                this.passwordCheck.setValue(true);
            }
        } catch (Exception ex) {
        /* bury */  }
        try {
            this.linkExpiry.setVisible(true);
            if (spaceOptions.containsKey("LINKEXPIRATION") && !spaceOptions.get("LINKEXPIRATION").isEmpty()) {
                // The stored value is epoch milliseconds, read in the server's default zone and
                // cut to a date; non-numeric text throws and keeps the one-week default.
                Date date = new Date(Long.parseLong(spaceOptions.get("LINKEXPIRATION")));
                LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                this.expirationDate.setValue(localDate);
                this.linkExpiry.setValue(true);
            }
        } catch (Exception ex) {
        /* bury */  }
        try {
            this.downloadLimitCheck.setVisible(true);
            this.downloadLimitType.setVisible(true);
            if (spaceOptions.get("DOWNLOADLIMIT") != null && !spaceOptions.get("DOWNLOADLIMIT").isEmpty()) {
                try {
                    // Parsing normalises the count, so "007" becomes "7"; a bad number or a null
                    // or unknown type name throws before the checkbox is set, leaving the limit
                    // off.
                    int downloadLimit = Integer.parseInt(spaceOptions.get("DOWNLOADLIMIT"));
                    this.downloadLimitField.setValue(Integer.toString(downloadLimit));
                    IPreferences.DOWNLOAD_LIMIT_TYPE limitType = IPreferences.DOWNLOAD_LIMIT_TYPE.valueOf(spaceOptions.get("DOWNLOADLIMITTYPE"));
                    this.downloadLimitType.setValue(limitType.name());
                    this.downloadLimitCheck.setValue(true);
                } catch (Exception ex) {
            /* bury */  }
            }
        } catch (Exception ex) {
        /* bury */  }
        try {
            this.whitelistCheck.setVisible(true);
            if (spaceOptions.containsKey("WHITELIST") && !spaceOptions.get("WHITELIST").isEmpty()) {
                this.whitelistField.setValue(spaceOptions.get("WHITELIST"));
                this.whitelistCheck.setValue(true);
            }
        } catch (Exception ex) {
        /* bury */ }
        try {
            // When the key is absent, the default of enabled stays in place.
            if (spaceOptions.containsKey(ISpace.SPACE_OPTION_ENABLED)) {
                this.enabledCheck.setValue(Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_ENABLED)));
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Each call builds a new map from the current control values; unchecked expiry and download
     * limit are stored as null values rather than left out.
     */
    public final Map<String, String> getOptions() {
        Map<String, String> spaceOptions = new HashMap<>();
        spaceOptions.put(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP, Boolean.toString(this.preserveTimestamp.getValue()));
        spaceOptions.put("NOTIFICATIONS", Boolean.toString(this.notifyCheck.getValue()));
        // The password and whitelist are always written; each is empty when its checkbox is off.
        spaceOptions.put(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD, this.passwordField.getValue());
        if (this.linkExpiry.getValue()) {
            // The picked date becomes midnight of that day in the server's default zone, in epoch
            // milliseconds, which the loading constructor reads back as the same date.
            Instant instant = expirationDate.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant();
            Date date = Date.from(instant);
            spaceOptions.put("LINKEXPIRATION", Long.toString(date.getTime()));
        } else {
            spaceOptions.put("LINKEXPIRATION", null);
        }
        if (this.downloadLimitCheck.getValue()) {
            spaceOptions.put("DOWNLOADLIMIT", this.downloadLimitField.getValue());
            // The type is written only when the limit is on, so an unchecked limit leaves
            // DOWNLOADLIMITTYPE out of the map.
            spaceOptions.put("DOWNLOADLIMITTYPE", this.downloadLimitType.getValue().toString());
        } else {
            spaceOptions.put("DOWNLOADLIMIT", null);
        }
        spaceOptions.put("WHITELIST", this.whitelistCheck.getValue() ? this.whitelistField.getValue() : "");
        // This key is always written as "true" or "false", which the loading constructor accepts
        // whenever the key is present.
        spaceOptions.put(ISpace.SPACE_OPTION_ENABLED, Boolean.toString(this.enabledCheck.getValue()));
        return spaceOptions;
    }
}
