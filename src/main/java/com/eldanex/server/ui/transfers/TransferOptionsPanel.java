/*
 * Shows and collects a transfer space's settings: an enabled flag, a compression level from 0 to
 * 9, a destination folder and a preserve-timestamp flag. The no-argument constructor gives an
 * editable form with defaults (enabled, level "0"). The map constructor calls it, copies in each
 * option that loads without error, then disables every field except the enabled checkbox.
 * getOptions turns the current values back into a string map under the same keys, plus a fixed
 * channel value.
 */
package com.eldanex.server.ui.transfers;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>TransferOptionsPanel</code> is the settings form for a transfer space
 *
 */
public final class TransferOptionsPanel extends VerticalLayout {

    private CheckBox preserveTimestamp,
            enabled;
    private ComboBox<String> compression;
    private TextField destinationFolder;

    public TransferOptionsPanel() {

        setMargin(false);
        setSpacing(true);

        preserveTimestamp = new CheckBox("Preserve timestamp");

        destinationFolder = new TextField();

        destinationFolder.setCaption("Destination folder");
        destinationFolder.setWidth("100%");

        compression = new ComboBox<>("Compression level");
        compression.addStyleName("b-combo-compression");
        // The level defaults to "0" and cannot be cleared, because empty selection is turned off.
        compression.setValue("0");
        compression.setEmptySelectionAllowed(false);
        compression.setItems("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");

        // New transfers start enabled.
        enabled = new CheckBox("Enabled?", true);

        addComponents(enabled, compression, destinationFolder, preserveTimestamp);

    }

    /**
     *
     * @param aOptions function sets the settings to values of aOptions
     */
    public TransferOptionsPanel(final Map<String, String> aOptions) {

        // Builds all fields with their defaults first, so any option that is absent or fails to
        // load keeps its default.
        this();

        // Each option is loaded in its own try, so one bad value does not stop the rest; a missing
        // timestamp key parses as false, since Boolean.parseBoolean(null) returns false.
        try {

            TransferOptionsPanel.this.preserveTimestamp.setVisible(true);
            TransferOptionsPanel.this.preserveTimestamp.setValue(Boolean.parseBoolean(aOptions.get(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP)));

        } catch (Exception e) {
        }

        try {

            if (aOptions.containsKey(ISpace.SPACE_OPTION_DESTINATIONFOLDER)) {

                TransferOptionsPanel.this.destinationFolder.setValue(aOptions.get(ISpace.SPACE_OPTION_DESTINATIONFOLDER));

            }

        } catch (Exception e) {
        }

        try {

            if (aOptions.containsKey(INetwork.COMPRESSION)) {

                TransferOptionsPanel.this.compression.setValue(aOptions.get(INetwork.COMPRESSION));

            }

        } catch (Exception e) {
        }

        try {

            if (aOptions.containsKey(ISpace.SPACE_OPTION_ENABLED)) {

                TransferOptionsPanel.this.enabled.setValue(Boolean.parseBoolean(aOptions.get(ISpace.SPACE_OPTION_ENABLED)));

            }

        } catch (Exception e) {
        }

        // Once loaded, only the enabled checkbox stays editable; the other three settings are
        // view-only.
        TransferOptionsPanel.this.preserveTimestamp.setEnabled(false);
        TransferOptionsPanel.this.compression.setEnabled(false);
        TransferOptionsPanel.this.destinationFolder.setEnabled(false);

    }

    /**
     *
     * @return returns settings as map
     */
    public final Map<String, String> getOptions() {

        Map<String, String> options = new HashMap<>();

        // Flags are written as "true" or "false" strings, the form the map constructor parses
        // back.
        options.put(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP, Boolean.toString(TransferOptionsPanel.this.preserveTimestamp.getValue()));
        options.put(ISpace.SPACE_OPTION_DESTINATIONFOLDER, TransferOptionsPanel.this.destinationFolder.getValue());
        options.put(INetwork.COMPRESSION, TransferOptionsPanel.this.compression.getValue());
        options.put(ISpace.SPACE_OPTION_ENABLED, Boolean.toString(TransferOptionsPanel.this.enabled.getValue()));
        // The channel is always "1"; no field on the form sets it.
        options.put(ISpace.SPACE_OPTION_CHANNEL, Integer.toString(1));

        return options;

    }

}
