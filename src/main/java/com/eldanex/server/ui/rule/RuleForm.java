package com.eldanex.server.ui.rule;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.Rule;
import com.eldanex.server.ui.FolderSelector;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

/**
 * The SUMMARY tab of a sync rule: name, description and source folder. For a new rule the fields
 * are editable and the folder is picked on the current device; for an existing rule they only
 * show the stored values, as RuleEditView saves neither name nor folder.
 */
public final class RuleForm extends FormLayout {

	private TextField subjectField = new TextField("Name");
	private TextArea descriptionField = new TextArea("Description");
	private FolderSelector folderSelector;

	/**
	 * A new rule starts with empty, editable fields and the folder selector enabled.
	 */
	public RuleForm(IWebApp webApp, IService service) {
		this(webApp, service, null);
	}

	public RuleForm(IWebApp webApp, IService service, Rule rule) {
		
		setMargin(true);
		setWidth("100%");
		
		subjectField.setWidth("100%");
		subjectField.setRequiredIndicatorVisible(true);
		descriptionField.setWidth("100%");
		descriptionField.setRows(3);
		folderSelector = new FolderSelector(webApp, service);
		
		addComponents(subjectField, descriptionField, folderSelector);
		
		// For an existing rule the stored values are loaded first and the controls are locked
		// afterwards.
		if (rule != null) {
			// Null subject or description is skipped, because a Vaadin text field rejects a null
			// value in setValue.
			if (rule.getSubject() != null) subjectField.setValue(rule.getSubject());
			if (rule.getDescription() != null) descriptionField.setValue(rule.getDescription());
			// A rule with no options map leaves the folder selector at its own default.
			String folder = rule.getOptions() == null ? null : rule.getOptions().get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
			if (folder != null) folderSelector.setFolder(folder);
			subjectField.setReadOnly(true);
			descriptionField.setReadOnly(true);
			folderSelector.setEnabled(false);
		}
	}
	
	public String getSubject() {
		return subjectField.getValue();
	}
	
	public String getDescription() {
		return descriptionField.getValue();
	}
	
	public String getSourceFolder() {
		return folderSelector.getFolder();
	}
}
