/*
 * Builds the form for creating a sync rule: a toolbar with a SAVE button above three tabs for the
 * summary, the target devices and the options. Clicking SAVE checks the entered values in order
 * and stops at the first failure, showing its message as a warning notification. When every check
 * passes, saveRule gathers the subject, copied device maps, source folder and options and submits
 * them through the sync service, then tells the caller's callback that the subject was updated.
 */
package com.eldanex.server.ui.rule;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.SpaceService;
import com.eldanex.server.ui.devices.DevicesView;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class NewRuleView extends VerticalLayout {
	
	private IWebApp webApp;
	private IService service; 
	private RuleForm summary;
	private RuleTabs options;
	private DevicesView devices;

	public NewRuleView(IWebApp webApp, IService service, ICallback callback) throws Exception {
		
		this.webApp = webApp;
		this.service = service;
		
		setWidth("100%");
		setMargin(false);

		TabSheet tabs = new TabSheet();
		
		Toolbar toolbar = new Toolbar();
		// Every check below throws an Exception whose message becomes the warning; the subject is
		// trimmed first, so a subject of only spaces is rejected as empty.
		toolbar.addButton("SAVE", null, (Button.ClickListener & Serializable) e -> {
			try {
				
				String subject = summary.getSubject().trim();
				
				if (subject.isEmpty()) throw new Exception("Invalid subject");
				
				if (SpaceService.isValidSubjectName(subject) == false) 
					throw new Exception("Invalid subject");
				
				if (summary.getSourceFolder() == null || summary.getSourceFolder().isEmpty()) 
					throw new Exception("Folder must be selected");
				
				if (this.devices.getSelected().isEmpty())
					throw new Exception("At least one device must be selected");
				
				// Include and exclude values are only compiled to check that they are valid
				// regular expressions; the compiled patterns are discarded.
				Map options = this.options.getOptions();

				try {
					if (options.containsKey(ISpace.SPACE_OPTION_SYNC_INCLUDE))
						Pattern.compile((String)options.get(ISpace.SPACE_OPTION_SYNC_INCLUDE));
				} catch (Exception ex) {
					throw new Exception("Invalid include pattern");
				}
				
				try {
					if (options.containsKey(ISpace.SPACE_OPTION_SYNC_EXCLUDE))
						Pattern.compile((String)options.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE));
				} catch (Exception ex) {
					throw new Exception("Invalid exclude pattern");
				}
				
				try {
					// An absent or empty file age skips this check; a non-numeric value such as
					// "abc" throws a NumberFormatException that is rethrown and shown as is, and
					// "-3" fails as an invalid file age.
					if (options.containsKey(ISpace.SPACE_OPTION_SYNC_FILEAGE) && ((String)options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE)).isEmpty() == false) {
						int age = Integer.parseInt((String)options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));
	
						if (age < 0) throw new Exception("Invalid file age");
					}
				} catch (Exception ex) {
					throw ex;
				}	
				if(subject.equalsIgnoreCase("PatchUpdate")) {
					throw new Exception("Rule Name PatchUpdate not allowed. Reserved for internal funtions");
				}
				
				saveRule(callback);
			} catch (Exception ex) {
				Notification.show(ex.getMessage(), Notification.Type.WARNING_MESSAGE);
			}
		});

		// The SAVE lambda reads these fields only when clicked, so creating them after the toolbar
		// is set up works.
		summary = new RuleForm(this.webApp, service);
		options = new RuleTabs(this.webApp, null);
		
		devices = new DevicesView(webApp, service, Grid.SelectionMode.MULTI);
	
		tabs.addTab(summary, "SUMMARY");
		tabs.addTab(devices, "DEVICES");	
		tabs.addTab(options, "OPTIONS");	
		
		addComponents(toolbar, tabs);
	}
	
	private void saveRule(ICallback callback) throws Exception {
	
		String userid = EldanexServerService.getInstance().getCurrentDevice(webApp);
		
		String subject = summary.getSubject().trim();
		
		// Each selected device map is copied with every non-null value turned into its string form
		// and null values dropped; a device whose copy throws is skipped rather than failing the
		// save.
		List<Map> deviceslist = new LinkedList();
		Collection<Map> items = this.devices.getSelected();
		
		for(Map map : items) {
			try {
				Map item = new HashMap();
				for (Map.Entry<String, Object> entry : (Set<Map.Entry>)map.entrySet()) {
				    String key = entry.getKey();
				    Object value = entry.getValue();
				    if (value != null) item.put(key, entry.getValue().toString());
				}
							
				deviceslist.add(item);
			} catch (Exception ex) { }
		}
		
		String sourcefolder = summary.getSourceFolder();
		
		String description = summary.getDescription();
		Map options = this.options.getOptions();
		
		options.put(ISpace.DESCRIPTION, description);
				
		// A blank file age is stored as "1" before the rule is sent.
		if(((String)options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE)).equals("")) options.put(ISpace.SPACE_OPTION_SYNC_FILEAGE,Integer.toString(1));
		
		boolean result = service.getSyncService().addNewRule(userid, subject, deviceslist, sourcefolder, options);

		if (result) {
			if (callback != null) callback.handleEvent("update", subject);
		} else {
			// A false result becomes an exception, which the SAVE handler shows as a warning.
			throw new Exception("Rule could not be added.");
		}
	}
}
