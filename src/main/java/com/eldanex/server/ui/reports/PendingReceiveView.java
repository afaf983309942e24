/*
 * Lists, one page at a time, the files that the file service reports with pending-receive status,
 * for the given device or, with the two-argument constructor, a null device. buildUi creates a
 * Pager over this view, puts it in the toolbar, defines the grid columns and then asks the pager
 * for the first page. As Pager.IPager, next() and previous() both fetch from the pager's current
 * offset, and update() puts the rows into the grid. A failed fetch yields an empty page:
 * connection errors also go to the event handler, and other errors show a notification.
 */
package com.eldanex.server.ui.reports;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.Pager;
import com.eldanex.vaadin.Toolbar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PendingReceiveView extends VerticalLayout implements Pager.IPager<Map<String, String>> { 

    private IService service;
    private GridView grid;
    private Toolbar toolbar = new Toolbar();
    private AtomicBoolean updating = new AtomicBoolean(false);
    private String device = null;
    private ICallback<IUIEvents.EVENT, Object> eventHandler;

    public PendingReceiveView(IService service,  ICallback<IUIEvents.EVENT, Object> eventHandler) {
        this.service = service;
        this.eventHandler = eventHandler;
        buildUi();
    }

    public PendingReceiveView(IService service, String device, ICallback<IUIEvents.EVENT, Object> eventHandler) {
        this.service = service;
        this.device = device;
        this.eventHandler = eventHandler;
        buildUi();
    }
    
    /**
     * Removes the toolbar's children and then the toolbar itself from this layout; any failure
     * during the removal is ignored, and the grid stays in place.
     */
    public final void clearContent(){
    	toolbar.removeAllComponents();
    	try{this.removeComponent(toolbar);}catch(Exception ex){};
    }

    private void buildUi() {
        this.setWidth("100%");
        this.setMargin(false);
        pager = new Pager(this, 10);
        toolbar.add(pager);
        // Maps each column caption to the row-map key it shows; the LinkedHashMap keeps the pairs
        // in insertion order, from Name to Created.
        LinkedHashMap<String, String> rows = new LinkedHashMap<String, String>();
        rows.put("Name", ISpace.SUBJECT);
        rows.put("Device", IUser.USERID);
        rows.put("File Name", IFile.FILENAME);
        rows.put("File Size(kb)", IFile.SIZE);
        rows.put("Created", IFile.CREATED);
        grid = new GridView(rows);
        grid.setWidth("100%");
        this.addComponents(toolbar, grid);
        // Called after grid exists, because update() dereferences grid.
        pager.next();
    }

	/**
	 * Assigned in buildUi before any page is requested; next() and previous() read its offset.
	 */
	private Pager pager;
	
    @Override
	public final List<Map<String, String>> next() {
		try {
            // The offset comes from the pager, so what is fetched depends on the pager's position
            // at the time of the call.
            return service.getFileService().getFilesByStatus(device, IFile.FILE_STATUS_PENDING_RECEIVE, pager.getOffset());
        } catch (ProtocolException ex) {
        	// Reports the lost connection, then returns an empty list so the caller still receives
        	// a page.
        	eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
            return new LinkedList<Map<String, String>>();
        } catch (Exception ex) {
            // Shows the exception's message, which may be null, in the warning.
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            return new LinkedList<Map<String, String>>();
        }
	}

	@Override
	public final List<Map<String, String>> previous() {
		try {
            return service.getFileService().getFilesByStatus(device, IFile.FILE_STATUS_PENDING_RECEIVE, pager.getOffset());
        } catch (ProtocolException ex) {
        	eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
            return new LinkedList<Map<String, String>>();
        } catch (Exception ex) {
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            return new LinkedList<Map<String, String>>();
        }
	}

	@Override
	public final int getTotal() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public final void update(List<Map<String, String>> items) {
		 // Replaces the grid's rows with this page's maps.
		 grid.setItemsAsMap(items);
	}
}
