/*
 * Shows devices in a grid with a fixed set of columns, filled either from the session account's
 * device list or from a collection the caller supplies. Before the rows reach the grid, refresh
 * rewrites each row's last-login value from milliseconds into a date string and adds a combined
 * version entry. An AtomicBoolean turns away a refresh that starts while another is running.
 * Selected and current items are read back from the grid.
 */
package com.eldanex.server.ui.devices;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DevicesView extends VerticalLayout {

	/**
	 * Set while refresh runs. A second refresh arriving meanwhile gets a warning and returns
	 * rather than waiting.
	 */
	private AtomicBoolean refreshing =  new AtomicBoolean(false);
	private GridView deviceGrid;
	
	public DevicesView(IWebApp webApp, IService service, Grid.SelectionMode selectionMode) {
            buildLayout();
            this.deviceGrid.setSelectionMode(selectionMode);
            this.refresh(UserDeviceLists.getAccountDevices(webApp));
	}
        
	public DevicesView(IWebApp webApp, IService service, Grid.SelectionMode selectionMode, Collection<Map<String, String>> deviceList) {
            buildLayout();
            this.deviceGrid.setSelectionMode(selectionMode);
            this.refresh(deviceList);
	}
	
	private void buildLayout() {
		this.setMargin(false);
		this.setWidth("100%");
            
		// Each entry pairs a display title with the row key it reads. LinkedHashMap keeps the
		// entries in insertion order.
		LinkedHashMap header = new LinkedHashMap<>();
                header.put("Online?", INetwork.ISONLINE);
		header.put("Device", IUser.USERID);
		header.put("Device Id", IUser.DEVICEID);
                header.put("Last Login Date", INetwork.LASTLOGINDATE);
                // VERSION is not present in incoming rows; refresh builds it for each row.
                header.put("Version", "VERSION");
                header.put("Internal IP", INetwork.INTERNALIP);
                header.put("External IP", INetwork.EXTERNALIP);
                header.put("Port", INetwork.HTTPPORT);
		
		this.deviceGrid = new GridView(header);
		this.deviceGrid.setWidth("100%");
		this.addComponents(this.deviceGrid);
		
                
	}
	
	/**
	 * Mutates the given maps in place, so the caller's maps also end up holding the converted date
	 * and the added VERSION entry.
	 */
	public void refresh(Collection<? extends Map> devices) {
		if (this.refreshing.get()) {
			Notification.show("Previous update is in progress", com.vaadin.ui.Notification.Type.WARNING_MESSAGE);
			return;
		}
		
		this.refreshing.set(true);
		
		for (Map<String, String> item : devices) {
			try {
                                // A missing or non-numeric value throws and the field is set to
                                // empty. A value such as "0" becomes the Date string of the epoch.
                                Date date = new Date(Long.parseLong(item.get(INetwork.LASTLOGINDATE)));
				item.put(INetwork.LASTLOGINDATE, date.toString());
			} catch (Exception i) {
				item.put(INetwork.LASTLOGINDATE, "");
			}
                        try {
                            // Plain string concatenation, so a missing part appears as the text
                            // null. For example, BIN_VER "3" with no BIN_REV gives "3.null".
                            item.put("VERSION", item.get("BIN_VER") + "." + item.get("BIN_REV"));
                        }
                        catch (Exception ex) {
                            
                        }
		}
		
		try {
			this.deviceGrid.setItemsAsMap(devices);
		} catch (Exception ex) {
			Notification.show("Problem: " + ex.getMessage(), com.vaadin.ui.Notification.Type.WARNING_MESSAGE);
		} finally {
			// Clearing the flag in finally means a grid failure does not block later refreshes.
			this.refreshing.set(false);
		}
	}
	
	public Collection getSelected() {
		return this.deviceGrid.getSelectedItems();
	}

        public Collection getDevices() {
            return this.deviceGrid.getItems();
        }
        
	public void addDevice(Map device) {
		this.deviceGrid.addItem(device);
	}
            
}
