/*
 * Presents a rule's sync options as check boxes, a compression level chooser and a destination
 * folder field, and turns them back into a map of strings. The constructor fills the controls from
 * the rule's option map, and getOptions writes every control back under the same keys, so loading
 * a rule and calling getOptions round-trips the settings the form shows.
 */
package com.eldanex.server.ui.rule;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.Rule;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

public final class RuleOptionsForm extends VerticalLayout {

	private CheckBox manualCheck;
	private CheckBox realTimeCheck;
	private CheckBox twoWayCheck;
	private CheckBox deletesCheck;
	private CheckBox timestampCheck;
	private CheckBox encryptCheck;
	private CheckBox enabledCheck;
	
	private ComboBox<String> compressionBox;
	private TextField destinationField;
	
	public RuleOptionsForm (Rule rule) {
		
		setMargin(false);
		
		// If the rule or its options cannot be read, for example when rule is null, an empty map
		// is used and every control keeps its default.
		Map options;
		try {
			options = rule.getOptions();
		} catch (Exception ex) {
			options = new HashMap();
		}
		
		manualCheck = new CheckBox("Manual");
		realTimeCheck = new CheckBox("Real time sync");
		twoWayCheck = new CheckBox("Two way sync");
		deletesCheck = new CheckBox("Sync deletions");
		timestampCheck = new CheckBox("Preserve timestamp"); 
		encryptCheck = new CheckBox("Encrypt");
		compressionBox = new ComboBox<>("Compression level");
		compressionBox.addStyleName("b-combo-compression");
		// Compression starts at "0" and only the levels "0" to "9" can be chosen, with no empty
		// selection.
		compressionBox.setValue("0");
		compressionBox.setEmptySelectionAllowed(false);
		compressionBox.setItems("0", "1", "2","3","4", "5","6", "7","8", "9");
		
		destinationField = new TextField();
		destinationField.setCaption("Destination folder");
		destinationField.setWidth("100%");
		
		try {
			// Boolean.parseBoolean yields true only for "true" in any case, so a missing key or
			// any other text leaves a box unchecked; only this read prints its failure, the others
			// ignore theirs.
			manualCheck.setValue((Boolean.parseBoolean((String)options.get(ISpace.SPACE_OPTION_SYNC_MANUAL))));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			realTimeCheck.setValue((Boolean.parseBoolean((String)options.get("ISREALTIME"))));
		} catch (Exception ex) { }
		
		try {
			twoWayCheck.setValue((Boolean.parseBoolean((String)options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY))));
		} catch (Exception ex) { }
		
		try {
			deletesCheck.setValue((Boolean.parseBoolean((String)options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES))));
		} catch (Exception ex) { }

		try {
			timestampCheck.setValue((Boolean.parseBoolean((String)options.get(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP))));
		} catch (Exception ex) { }
		
		try {
			encryptCheck.setValue((Boolean.parseBoolean((String)options.get(INetwork.ENCRYPTED))));
		} catch (Exception ex) { }
		
		try {
			if (options.containsKey(INetwork.COMPRESSION))
				compressionBox.setValue((String)options.get(INetwork.COMPRESSION));
		} catch (Exception ex) { }
		
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER))
				destinationField.setValue((String)options.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER));
		} catch (Exception ex) { }
		
		// Enabled defaults to checked and is only changed when the option is present, so a rule
		// without it shows as enabled, while a stored "yes" would uncheck it.
		enabledCheck = new CheckBox("Enabled?", true);
		
		try {
			if (options.containsKey(ISpace.SPACE_OPTION_ENABLED))
				enabledCheck.setValue((Boolean.parseBoolean((String)options.get(ISpace.SPACE_OPTION_ENABLED))));
		} catch (Exception ex) { }
		
		addComponents(enabledCheck, manualCheck, realTimeCheck, twoWayCheck, deletesCheck, timestampCheck, encryptCheck, compressionBox, destinationField); 
	}
	
	public Map<String,String> getOptions() {
		
		// All nine options are always written, booleans as "true" or "false" and the text values
		// as they stand, so keys absent from the loaded rule gain explicit values on save.
		Map options = new HashMap();
		
		options.put(ISpace.SPACE_OPTION_SYNC_MANUAL, Boolean.toString(manualCheck.getValue()));
		options.put("ISREALTIME", Boolean.toString(realTimeCheck.getValue()));
		options.put(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY, Boolean.toString(twoWayCheck.getValue()));
		options.put(ISpace.SPACE_OPTION_SYNC_SYNCDELETES, Boolean.toString(deletesCheck.getValue()));
		options.put(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP, Boolean.toString(timestampCheck.getValue()));
		options.put(INetwork.ENCRYPTED, Boolean.toString(encryptCheck.getValue()));
		options.put(INetwork.COMPRESSION, compressionBox.getValue());
		options.put(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER, destinationField.getValue());
		options.put(ISpace.SPACE_OPTION_ENABLED, Boolean.toString(enabledCheck.getValue()));
		
		return options;
	}
}
