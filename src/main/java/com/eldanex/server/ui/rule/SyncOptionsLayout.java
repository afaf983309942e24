/*
 * Builds an editable form for a rule's sync-cleanup options: delete after sending, a minimum file
 * age in days, backup before deleting, and a backup path. The constructor fills each control from
 * the rule's option map. Any missing or unparsable entry leaves that control at its default. It
 * then wires listeners so that unticking delete clears and disables the dependent controls.
 * getOptions reads the controls back into a new map under the same ISpace option keys, so the
 * caller gets values in the shape they were loaded from.
 */
package com.eldanex.server.ui.rule;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.Rule;
import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class SyncOptionsLayout extends VerticalLayout {

    private CheckBox deleteAfterSendingBox;
    private CheckBox backupBeforeDeleteBox;
    private Label warningLabel;
    private TextField backupLocationField;
    private TextField daysField;

    public SyncOptionsLayout(Rule rule) {
        setMargin(false);

        Map<String, String> options;
        try {
            // If the rule's options cannot be read, an empty map is used instead, so every lookup
            // below returns null and each control keeps its default.
            options = rule.getOptions();
        } catch (Exception e) {
            options = new HashMap<>();
        }

        warningLabel = new Label();
        warningLabel.setVisible(false);
        warningLabel.setCaption("Warning! Option 'Delete after sending' & 'Two way Sync' is enabled. This will delete files on the receiver side on cleanup. Are you sure?");
        deleteAfterSendingBox = new CheckBox("Delete after sending");
        backupBeforeDeleteBox = new CheckBox("Backup before deleting");
        backupLocationField = new TextField("Enter backup location path");
        backupLocationField.setWidth("100%");
        daysField = new TextField();
        // The day count starts disabled. It is enabled only when a stored day count parses below,
        // or when the user ticks delete-after-sending.
        daysField.setEnabled(false);
        daysField.setWidth("50px");

        try {
            // Boolean.parseBoolean returns false for null or any text other than "true" in any
            // case, so a missing key leaves the box unticked; "TRUE" ticks it, "yes" does not.
            deleteAfterSendingBox.setValue(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT)));
        } catch (Exception e) {

        }

        try {
            backupBeforeDeleteBox.setValue(Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_BACKUP_BEFORE_DELETE)));
        } catch (Exception e) {

        }

        try {
            // If setting the stored location fails, the field stays at its empty default.
            backupLocationField.setValue(options.get(ISpace.SPACE_OPTION_SYNC_BACKUP_LOCATION));
        } catch (Exception e) {

        }

        try {
            // Integer.parseInt throws on null or non-numeric text, which skips both lines below. A
            // stored "30" enables the field and shows "30", while a missing key leaves it disabled
            // and empty.
            int days = Integer.parseInt(options.get(ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME));

            daysField.setEnabled(true);
            daysField.setValue(Integer.toString(days));
        } catch (Exception e) {

        }

        // Registered after the initial values are set, so loading does not fire it. Ticking
        // enables the three dependent controls; unticking resets them to false or empty and
        // disables them.
        deleteAfterSendingBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            if ((Boolean) event.getValue()) {
                backupBeforeDeleteBox.setEnabled(true);
                backupLocationField.setEnabled(true);
                daysField.setEnabled(true);
            } else {
                // Setting this box to false also fires its own listener below, which clears and
                // disables the location field as well.
                backupBeforeDeleteBox.setValue(false);
                backupBeforeDeleteBox.setEnabled(false);
                backupLocationField.setValue("");
                backupLocationField.setEnabled(false);
                daysField.clear();
                daysField.setEnabled(false);
            }
        });

        // The backup location is editable only while backup-before-delete is ticked; unticking it
        // blanks the path.
        backupBeforeDeleteBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) valueChangeEvent -> {
            if ((Boolean) valueChangeEvent.getValue()) {
                backupLocationField.setEnabled(true);
            } else {
                backupLocationField.setValue("");
                backupLocationField.setEnabled(false);
            }
        });

        deleteAfterSendingBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) booleanValueChangeEvent -> {
        });

        HorizontalLayout daysLayout = new HorizontalLayout();
        Label daysLabel = new Label("Only delete files older than ");
        // Shows the day count inline, reading as "Only delete files older than N days."
        daysLayout.addComponents(daysLabel, daysField, new Label(" days."));

        addComponents(
                deleteAfterSendingBox,
                daysLayout,
                backupBeforeDeleteBox,
                backupLocationField
        );
    }

    /**
     * The delete, backup and location keys are put unconditionally. The two time keys are added
     * only when the day count is a positive integer, so a blank, zero or negative count leaves
     * them out; "7" stores "7" plus the default unit. Non-numeric text makes Integer.parseInt
     * throw out of this method.
     */
    public Map<String, String> getOptions() {

        Map<String, String> options = new HashMap<>();

        options.put(ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT, Boolean.toString(deleteAfterSendingBox.getValue()));
        options.put(ISpace.SPACE_OPTION_SYNC_BACKUP_BEFORE_DELETE, Boolean.toString(backupBeforeDeleteBox.getValue()));
        options.put(ISpace.SPACE_OPTION_SYNC_BACKUP_LOCATION, backupLocationField.getValue());

        String daysValue = daysField.getValue();

        if(daysValue != null && !daysValue.isEmpty()) {
            int days = Integer.parseInt(daysField.getValue());

            if(days > 0) {
                options.put(ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME, Integer.toString(days));
                // The form collects only a number of days, so the unit is always the default enum
                // constant, stored by its name.
                options.put(ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT, ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT_DEFAULT.name());
            }
        }

        return options;
    }
}
