/*
 * Lists, one page at a time, the files that the file service reports with pending-send status, for
 * the given device or, with the first constructor, a null device. buildUi creates a Pager over
 * this view, puts it in the toolbar, defines the grid columns and asks the pager for the first
 * page. next() and previous() both fetch from the pager's current offset, and update() loads the
 * rows into the grid. A failed fetch yields an empty page, and the event handler hears of
 * connection errors only when one was supplied.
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

public final class PendingSendView extends VerticalLayout implements Pager.IPager<Map<String, String>>{

    private IService service;
    private GridView grid;
    private Toolbar toolbar = new Toolbar();
    private String device = null;
    private ICallback<IUIEvents.EVENT, Object> eventHandler;

    /**
     * Leaves device null, so fetches are made for a null device.
     */
    public PendingSendView(IService service, ICallback<IUIEvents.EVENT, Object> eventHandler) {
        this.service = service;
        this.eventHandler = eventHandler;
        buildUi();
    }

    /**
     * This constructor sets no event handler, so a ProtocolException in next() or previous() only
     * yields an empty page.
     */
    public PendingSendView(IService service, String device) {
        this.service = service;
        this.device = device;
        buildUi();
    }

    private void buildUi() {
        this.setWidth("100%");
        this.setMargin(false);
        pager = new Pager(this, 10);
        toolbar.add(pager);
        // Caption-to-key pairs kept in insertion order by the LinkedHashMap, from Name to Created.
        LinkedHashMap<String, String> rows = new LinkedHashMap<String, String>();
        rows.put("Name", ISpace.SUBJECT);
        rows.put("Device", IUser.USERID);
        rows.put("File Name", IFile.FILENAME);
        rows.put("File Size(kb)", IFile.SIZE);
        rows.put("Created", IFile.CREATED);
        grid = new GridView(rows);
        grid.setWidth("100%");
        this.addComponents(toolbar, grid);
        // Runs after grid is built, since update() writes into grid.
        pager.next();
    }
    
    /**
     * Set in buildUi before the first page request; read for its offset on each fetch.
     */
    private Pager pager;

	@Override
	public final List<Map<String, String>> next() {
		 try {
	            // Uses the pager's current offset.
	            return service.getFileService().getFilesByStatus(device, IFile.FILE_STATUS_PENDING_SEND, pager.getOffset());
	        } catch (ProtocolException ex) {
	        	// The null check covers the device constructor, which never sets eventHandler.
	        	if (eventHandler != null) eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
	            return new LinkedList<Map<String, String>>();
	        } catch (Exception ex) {
	            // Any non-protocol failure shows its message and still returns an empty page.
	            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
	            return new LinkedList<Map<String, String>>();
	        }
	}

	@Override
	public final List<Map<String, String>> previous() {
		 try {
	            return service.getFileService().getFilesByStatus(device, IFile.FILE_STATUS_PENDING_SEND, pager.getOffset());
	        } catch (ProtocolException ex) {
	        	if (eventHandler != null) eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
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
		 // Replaces the grid's rows with the given page.
		 grid.setItemsAsMap(items);
	}
}
