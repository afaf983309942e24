package com.eldanex.server.ui.rule;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.Rule;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The OPTIONS tab of a sync rule: general options (RuleOptionsForm), the include/exclude/file age
 * filters, and the delete-after-send options (SyncOptionsLayout). A null rule gives a new rule's
 * defaults.
 */
public final class RuleTabs extends VerticalLayout {

	private RuleOptionsForm generalForm;
	private SyncOptionsLayout cleanupLayout;
	private TextField includeField;
	private TextField excludeField;
	private TextField fileAgeField;

	/**
	 * A null rule makes getOptions throw, so the filters start empty; the general and cleanup
	 * parts also receive the null rule.
	 */
	public RuleTabs(IWebApp webApp, Rule rule) {
		
		setMargin(false);
		setWidth("100%");
		
		Map options;
		try {
			options = rule.getOptions();
		} catch (Exception ex) {
			options = new HashMap();
		}
		
		generalForm = new RuleOptionsForm(rule);
		cleanupLayout = new SyncOptionsLayout(rule);
		
		includeField = new TextField("Include pattern");
		includeField.setWidth("100%");
		excludeField = new TextField("Exclude pattern");
		excludeField.setWidth("100%");
		// The core reads the file age in minutes.
		fileAgeField = new TextField("Minimum file age (minutes)");
		
		// Stored option values are cast to String, so a non-string value would throw a
		// ClassCastException here.
		if (options.get(ISpace.SPACE_OPTION_SYNC_INCLUDE) != null) includeField.setValue((String)options.get(ISpace.SPACE_OPTION_SYNC_INCLUDE));
		if (options.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE) != null) excludeField.setValue((String)options.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE));
		if (options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE) != null) fileAgeField.setValue((String)options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));
		
		VerticalLayout filters = new VerticalLayout(includeField, excludeField, fileAgeField);
		filters.setMargin(false);
		
		TabSheet tabs = new TabSheet();
		tabs.addTab(generalForm, "GENERAL");
		tabs.addTab(filters, "FILTERS");
		tabs.addTab(cleanupLayout, "CLEANUP");
		addComponent(tabs);
	}
	
	/**
	 * The options of all three tabs in one map; the filter keys are always present (empty when not
	 * set), as NewRuleView reads the file age unguarded.
	 */
	public Map<String, String> getOptions() {
		// The order of the puts matters, because later puts overwrite earlier ones: the filter
		// keys replace any same keys from the general form, and the cleanup options win over both.
		Map<String, String> options = new HashMap<>();
		options.putAll(generalForm.getOptions());
		options.put(ISpace.SPACE_OPTION_SYNC_INCLUDE, includeField.getValue());
		options.put(ISpace.SPACE_OPTION_SYNC_EXCLUDE, excludeField.getValue());
		options.put(ISpace.SPACE_OPTION_SYNC_FILEAGE, fileAgeField.getValue());
		options.putAll(cleanupLayout.getOptions());
		return options;
	}
}
