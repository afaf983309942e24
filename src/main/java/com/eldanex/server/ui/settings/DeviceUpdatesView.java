/*
 * Shows the devices that can take an automatic update and lets an admin queue the selected ones
 * for it. The constructor first asks AutoUpdaterService whether updates are possible and stops
 * with a plain label if not. Otherwise it builds the grid, the filter checkbox and the toolbar,
 * then calls refresh() last, because refresh() reads the grid, the checkbox and latestVersion set
 * up before it. Both the checkbox and REFRESH reload the rows through refresh(). ADD passes each
 * selected row's user and device IDs to the update service.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.autoupdater.AutoUpdaterService;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public final class DeviceUpdatesView extends VerticalLayout {
	private IWebApp webApp;
	private IService service;
	private GridView deviceGrid;
	private List<Map<String, Object>> rows = new LinkedList<>();
	private CheckBox olderOnlyBox;
	/**
	 * Target version of the update job, read once in the constructor and compared as plain text
	 * with each device's version in refresh().
	 */
	private String latestVersion;
	
	public DeviceUpdatesView(IWebApp webApp, IService service) {
		this.webApp = webApp;
		this.setWidth("100%");
		this.addComponent(new Label("<h2>Device Updates</h2>", ContentMode.HTML));
		this.service = service;
		AutoUpdaterService updateService = AutoUpdaterService.getInstance(service.getCoreService()); 
		
		// On this branch deviceGrid and olderOnlyBox stay null and refresh() is never called, so
		// the view holds only the two labels.
		if(!updateService.canUpdate()) {
			addComponent(new Label("Auto updates not supported for devices"));
			return;
		}
		
		latestVersion = updateService.getLatestVersion();
		
		try {
			service.getPreferencesService().get(IPreferences.INSTALLDIR, "");
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		// Column captions mapped to the row-map keys they display; the LinkedHashMap keeps the
		// column order as inserted, and "VERSION" is the key that refresh() writes into each row.
		LinkedHashMap<String, String> headers = new LinkedHashMap<>();
		headers.put("Online?", INetwork.ISONLINE);
		headers.put("UserID", IUser.USERID);
		headers.put("Device", IUser.DEVICEID);
		headers.put("Version", "VERSION");
		
		deviceGrid = new GridView(headers);
		deviceGrid.setWidth("100%");
		deviceGrid.setSelectionMode(Grid.SelectionMode.MULTI);
		Toolbar toolbar = new Toolbar();
		Label latestVerLabel = new Label("Devices will be updated to version: " +latestVersion);
		latestVerLabel.setSizeUndefined();
		addComponent(latestVerLabel);
		addComponent(toolbar);
		addComponent(deviceGrid);
		
		// Starts checked, so the first load shows only devices whose version differs from
		// latestVersion.
		olderOnlyBox = new CheckBox("Show older versions only", true); 
		// The intersection cast makes the lambda Serializable, so the listener can be serialized
		// with the component; the same pattern is used for every listener in these views.
		olderOnlyBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable)e -> {
			this.refresh();
		});
		
		toolbar.add(olderOnlyBox);
		toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable)e->{
			refresh();
		});
		
		toolbar.addButton("ADD", null, (Button.ClickListener & Serializable)e->{
			Set<Map<String, Object>> selectedRows = null;
			
			// A null or empty selection stops here, so the update service is never called with an
			// empty list.
			if((selectedRows = deviceGrid.getSelectedItems()) == null || selectedRows.size() <= 0) {
				Notification.show("No PC member selected.", Notification.Type.HUMANIZED_MESSAGE);
				return;
			}
			
			List<Map<String, String>> devs = new LinkedList<>();
			
			// Only the user ID and the device ID of each selected row go to the update service;
			// the other columns stay in the grid.
			for(Map<String, Object> row : selectedRows) {
				Map<String, String> tmp = new HashMap<String, String>();
				tmp.put(IUser.USERID, (String) row.get(IUser.USERID));
				tmp.put(IUser.DEVICEID, (String) row.get(IUser.DEVICEID));
				devs.add(tmp);
			}
			
			try {
				updateService.addDevicesToUpdateJob(devs);
				Notification.show("Members added to patch updates.", Notification.Type.HUMANIZED_MESSAGE);
				LogService.log("Members added to patch updates.", Level.WARNING);
				
			}catch(Exception ex) {
				Notification.show("Failed to apply patch because " +ex.getMessage(), Notification.Type.WARNING_MESSAGE);
				ex.printStackTrace();
			}
		});
		
		refresh();
	}
	
	private void refresh() {
		// Empties the grid before the device list is fetched; the filtered list replaces it at the
		// end.
		rows.clear();
		deviceGrid.setItems(rows);
		List<Map<String, Object>> allDevices = (List) UserDeviceLists.getUsersWithOnlineStatus(webApp);
		boolean isOlderOnly = olderOnlyBox.getValue();
		List<Map<String, Object>> filteredDevices = new LinkedList<>();
		
		for(Map<String, Object> devs : allDevices) {
			Map<String, Object> tmp = devs;
			// Only rows whose BIN_VER starts with "6" are kept, and rows without BIN_VER are
			// dropped whatever the checkbox says.
			if(tmp.containsKey("BIN_VER") && ((String)tmp.get("BIN_VER")).startsWith("6")) {
				// tmp is the same map object as the fetched row, so VERSION is written into that
				// map; BIN_VER "6.2" with BIN_REV "15" gives "6.2.15".
				tmp.put("VERSION", tmp.get("BIN_VER")+"."+tmp.get("BIN_REV"));
				if(isOlderOnly) {
					String cver = tmp.get("BIN_VER")+"."+tmp.get("BIN_REV");
					// Any version string not equal to latestVersion, ignoring case, counts as
					// older; with latest "6.2.15", a row at "6.2.15" is hidden and one at "6.2.14"
					// is shown.
					if(!cver.equalsIgnoreCase(latestVersion))
						filteredDevices.add(tmp);
				} else
					filteredDevices.add(tmp);
			}
			
		}
		
		deviceGrid.setItemsAsMap(filteredDevices);
	}
	
}
