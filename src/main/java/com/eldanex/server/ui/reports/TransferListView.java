/*
 * Shows a grid of recent transfers that involve the session's current device, rebuilt from the
 * report service on each refresh and refreshed again when TransfersService reports a transfer
 * event. The constructor builds the toolbar, configures the grid's columns, loads once with
 * refresh() and registers transferListener. transfers is the list shared by refresh(), the clear
 * dialog and the listener; all of them change it inside synchronized(lock), and the grid is always
 * given a copy. Listener events schedule refresh() through the Vaadin session's access method, so
 * the grid changes while that session is locked.
 */
package com.eldanex.server.ui.reports;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.TransfersService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.TransferBean;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * manage transfers by refreshing and clearing the transfers.
 */
public final class TransferListView extends VerticalLayout {
	
	IWebApp webApp;
	IService service;
	Grid<TransferBean> grid;
	private Toolbar toolbar = new Toolbar();
	
	/**
	 * Current rows; the listener adds new ones at the front and refresh() replaces them all.
	 */
	List<TransferBean> transfers = new ArrayList<TransferBean>();
	private ICallback<IUIEvents.EVENT, Object> eventHandler;
	
	

	public TransferListView(IWebApp webApp, IService service, ICallback<IUIEvents.EVENT, Object> eventHandler) {
		this.webApp = webApp;
		this.service = service;
		this.eventHandler = eventHandler;
		this.setWidth("100%");
		this.setMargin(false);
		toolbar.addButton("REFRESH", null, (Button.ClickListener& Serializable)(event-> refresh()));
		toolbar.addButton("CLEAR", null, new Button.ClickListener()  {
			// Holds the outer view so the dialog handler below can reach its service.
			private TransferListView view = TransferListView.this;
			@Override
			public void buttonClick(Button.ClickEvent event) {
		    	 new YesNoDialog(
		    			 getUI(), 
		    			 "Clear logs", 
		    			 "Are you sure?", 
		    			 new YesNoDialog.IYesNoHandler() {
		    		 @Override
		    		 public void handleYesClicked(){
		    			 // Clears the server-side report first, then empties the local list and
		    			 // grid, and refresh() reloads whatever the service still returns.
		    			 view.service.getReportService().clearTransferReport();
		    			 synchronized(lock){
		    				 transfers.clear();
		    				 grid.setItems(new ArrayList<TransferBean>(transfers));
		    			 }
		    			 refresh();
		    		 }
				}); 
		     }
		});
		
		
		// Columns are created from TransferBean's properties and are looked up by property name
		// below.
		grid = new  Grid<TransferBean>(TransferBean.class);
		
		grid.getColumn("speedCurrent").setCaption("Speed");
		grid.getColumn("progress").setCaption("Progress %");
		grid.getColumn("owner").setCaption("Device");
		grid.getColumn("subject").setCaption("Name");
		grid.getColumn("timeLeft").setCaption("Time left");
		grid.getColumn("finishTime").setCaption("Finish time");
		
		grid.setSizeFull();
		grid.setColumnOrder(
				grid.getColumn("status"),
				grid.getColumn("subject"),
				grid.getColumn("owner"),
				grid.getColumn("file"),
				grid.getColumn("progress"),
				grid.getColumn("transferred"),
				grid.getColumn("timeLeft"),
				grid.getColumn("speedCurrent"),
				grid.getColumn("finishTime"));	
		
		// Removing a column by an id that does not exist throws, and this call is not guarded.
		grid.removeColumn("xfer");
		// Both removals share one try, so if "speedNet" is absent the exception skips the removal
		// of "timeLeft" too.
		try{grid.removeColumn("speedNet"); grid.removeColumn("timeLeft");}catch(Exception ex){}
		grid.removeColumn("speed");
		
		// Fills the grid before it is added to the layout.
		refresh();
		
		this.addComponents(toolbar, grid);
		
		

		// Field initializers run before this constructor body, so transferListener and lock are
		// already set here.
		TransfersService.getInstance().setHandler(transferListener);
		
		
	}
	

	private ICallback<IEvent.EVENT, TransferBean> transferListener = new ICallback<IEvent.EVENT, TransferBean>() {
        @Override
        public void handleEvent(final IEvent.EVENT event, TransferBean bean) {
        	synchronized(lock){
	            if (event == IEvent.EVENT.XFERSTARTED) {
	            	// Drops any entry equal to the bean, by TransferBean's equals, so the re-add
	            	// below puts it at the front instead of listing it twice.
	            	transfers.remove(bean);
	            	
	            	// A null end becomes "", so the comparisons below cannot throw on it.
	            	final String from = bean.getXfer().from == null ? "" : bean.getXfer().from;
	            	final String to = bean.getXfer().to == null ? "" : bean.getXfer().to;
	            	
	            	// Case-sensitive match against the session user id, unlike refresh(), which
	            	// matches the current device and ignores case.
	            	if(from.equals(EldanexServerService.getInstance().getSessionUserId(webApp))
	            		|| to.equals(EldanexServerService.getInstance().getSessionUserId(webApp))){
	            		TransferListView.this.transfers.add(0, bean);
	            	}
	           
	            	// Caps the list: with 101 entries the last one is removed, leaving 100.
	            	if (transfers.size() > 100) {
	            		transfers.remove(transfers.size() - 1);
	            	}
	            } else if (event == IEvent.EVENT.XFERPROGRESSCHANGED) {

	            } else if (event == IEvent.EVENT.REMOVED) {
	          
	            }
	            // Each event, whatever its type, schedules a refresh under the session lock; any
	            // exception from that refresh is swallowed.
	            webApp.getApplication().getSession().access(
	            		new Runnable() {
							@Override
							public void run() {
								 try{refresh();}catch(Exception ex){}
		        			
							}
		        		}
	            		);
        	}
        }
    };
    
    final Object lock = new Object();

	/**
	 * Collects the recent transfers whose sender or receiver matches the current device, then
	 * replaces transfers and the grid's items under lock.
	 */
	void refresh() {
		List<TransferBean> recent = new ArrayList<TransferBean>();
		try {
			for(TransferBean transfer: service.getReportService()
					.getRecentTransfers()){
				try{
					String from = transfer.getXfer().from == null ? "" : transfer.getXfer().from;
					String to = transfer.getXfer().to == null ? "" : transfer.getXfer().to;
					
					// A transfer is kept when either end equals the current device, ignoring case.
					if(from.equalsIgnoreCase(EldanexServerService.getInstance().getCurrentDevice(webApp)) 
							|| to.equalsIgnoreCase(EldanexServerService.getInstance().getCurrentDevice(webApp)))
							recent.add(transfer);
					
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
			
		} catch (ProtocolException ex) {
			// On a connection error the handler is told, and recent keeps what was collected so
			// far, possibly nothing.
			this.eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
		}finally{
			
			// Runs even after a failure, so the grid shows only what was collected, which may be
			// empty.
			synchronized(lock){
				transfers.clear();
				transfers.addAll(recent);
				grid.setItems(new ArrayList<TransferBean>(transfers));
				// Vaadin rejects a row count of 0, so for an empty list the exception is swallowed
				// and the previous height stays.
				try{grid.setHeightByRows(transfers.size());}catch(Exception ex){}
			}
			
		}
		
	}
}
