/*
 * Lists diagnostic checks as rows of a RUN button and a label, and writes PASSED or FAILED after
 * each label when its check runs. Each check has a fixed id from 0 to 5, which is its index into
 * the parallel labels and texts lists. The port check with id 0 gets a row only on server
 * installs; otherwise an empty placeholder takes index 0 so ids 1 to 5 still match their
 * positions. RUN ALL runs checks 1 to 5 and then the port check, each in its own try so one
 * failing test does not stop the rest.
 */
package com.eldanex.server.ui.support;

import com.eldanex.base.service.IEldanex.INSTALL_TYPE;
import com.eldanex.base.service.NetworkService;
import com.eldanex.service.ext.service.IService;
import com.jarektoro.responsivelayout.ResponsiveColumn;
import com.jarektoro.responsivelayout.ResponsiveLayout;
import com.jarektoro.responsivelayout.ResponsiveRow;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;

public final class DiagnosticsPanel extends ResponsiveLayout {
	private IService service;
	private boolean showRunButton;
	private ResponsiveColumn column;
	/**
	 * Parallel to texts by check id: the label at an index shows the caption stored at the same
	 * index.
	 */
	private ArrayList<Label>  labels = new ArrayList<Label>();;
	private ArrayList<String> texts = new ArrayList<String>();;
		
	public DiagnosticsPanel(IService service) {
		ResponsiveRow row;
		VerticalLayout layout;
		
		this.service = service;
		this.showRunButton = true;
		
		row = new ResponsiveRow();
		
		this.column = row.addColumn().withDisplayRules(12, 12, 12, 12);
		
		row.setHeight("100%");
		
		layout = new VerticalLayout();
		
		Button runAllButton = new Button("RUN ALL");
		runAllButton.addClickListener( (ClickListener & Serializable) event -> {
			// The whole check column is disabled while the checks run and enabled again once all
			// six have been tried.
			layout.setEnabled(false);
			try {
				showResult(1, service.getDiagnosticService().isServerAvailable());
			} catch (Exception e1) {
				Notification.show("Is server available? test could not be run",
						Type.ERROR_MESSAGE);
			}
			try {
				showResult(2, service.getDiagnosticService().isLicensingValid());
			} catch (Exception e1) {
				Notification.show("Is licensing valid? test could not be run",
						Type.ERROR_MESSAGE);
			}
			try {
				showResult(3, service.getDiagnosticService().hasWritePermissions(true));
			} catch (Exception e1) {
				Notification.show("Does Acme Have Write Permissions? test could not be run",
						Type.ERROR_MESSAGE);
			}
			try {
				showResult(4, service.getDiagnosticService().checkSendFile());
			} catch (Exception e1) {
				Notification.show("Can Acme Send a file? test could not be run",
						Type.ERROR_MESSAGE);
			}
			try {
				showResult(5, service.getDiagnosticService().checkReceiveFile());
			} catch (Exception e1) {
				Notification.show("Can Acme Receive a File? test could not be run",
						Type.ERROR_MESSAGE);
			}
			try {
				// On installs without a port row, this result goes to the placeholder label, which
				// is never added to the layout, so only the notification from checkPortOpen can be
				// seen.
				showResult(0, checkPortOpen());
			} catch(Exception ce) {
				Notification.show("Is Acme port open? test could not be run",
						Type.ERROR_MESSAGE);
			}
			layout.setEnabled(true);
		});
					
		if(showRunButton == true) {
			layout.addComponent(runAllButton);
		}
		
		// Index 0 must be filled before createCheckRow is called for id 1, because
		// ArrayList.add(index, element) throws when the index is greater than the size.
		if(NetworkService.getInstallType() == INSTALL_TYPE.SERVER) {
			layout.addComponent(createCheckRow("Reachable from external network?", 0));		
		} else {
			// placeholder keeps the indexes of the other checks aligned
			texts.add(0, "");
			labels.add(0,  new Label(""));
		}
		// Rows must be created in id order. For example, after index 0 is filled the size is 1, so
		// id 1 goes in at index 1, then id 2 at index 2, and so on.
		layout.addComponent(createCheckRow("Can authenticate?", 1));
		layout.addComponent(createCheckRow("Is licensing valid?", 2));
		layout.addComponent(createCheckRow("Has write permissions?", 3));

		layout.addComponent(createCheckRow("Can send a file?", 4));

		layout.addComponent(createCheckRow("Can receive a file?", 5));

		this.column.setComponent(layout);
		
		addRow(row);
	}
	
	/**
	 * Builds one check row and registers its label and caption at index id. The caller must ensure
	 * id equals the current size of both lists.
	 */
	private HorizontalLayout createCheckRow(String text, int id) {
		HorizontalLayout row = new HorizontalLayout();
		Button runButton;
				
		row.setDefaultComponentAlignment(Alignment.TOP_LEFT);

		runButton = new Button("RUN");
		
		// Each id is bound to a single diagnostic call, and an exception from that call shows only
		// a notification. An id outside 0 to 5 gets a RUN button that does nothing.
		switch(id) {
			case 0: runButton.addClickListener( (ClickListener & Serializable) event -> {
						try {
							this.showResult(0, checkPortOpen());
						} catch(Exception ce) {
							Notification.show("Is Acme port open? test could not be run",
									 Type.ERROR_MESSAGE);
						}
					});
							break;
			case 1: runButton.addClickListener( (ClickListener & Serializable) event -> {
								try {
									this.showResult(1, service.getDiagnosticService().isServerAvailable());
								} catch (Exception e) {
									Notification.show("Is Server Available? test could not be run",
											Type.ERROR_MESSAGE);
									e.printStackTrace();
								}
							});
							break;
					case 2: runButton.addClickListener( (ClickListener & Serializable) event -> {
						try {
							this.showResult(2, service.getDiagnosticService().isLicensingValid());
						} catch (Exception e) {
							Notification.show("Is Licensing Valid? test could not be run",
									Type.ERROR_MESSAGE);
						}
					});
					break;
					case 3: runButton.addClickListener( (ClickListener & Serializable) event -> {
						try {
							this.showResult(3, service.getDiagnosticService().hasWritePermissions(true));
						} catch (Exception e) {
							Notification.show("Does Acme Have Write Permissions? test could not be run",
									Type.ERROR_MESSAGE);
						}
					});
					break;
					
					case 4: runButton.addClickListener( (ClickListener & Serializable) event -> {
						try {
							this.showResult(4, service.getDiagnosticService().checkSendFile());
						} catch (Exception e) {
							Notification.show("Can Acme Send a File? test could not be run",
									Type.ERROR_MESSAGE);
						}
					});
					
					break;
					case 5: runButton.addClickListener( (ClickListener & Serializable) event -> {
						try {
							this.showResult(5, service.getDiagnosticService().checkReceiveFile());
						} catch (Exception e) {
							Notification.show("Can Acme Receive a File? test could not be run",
									Type.ERROR_MESSAGE);
						}
					});
					break;
			}
		
		if(showRunButton == true) {
			row.addComponent(runButton);
		}
		
		// The label is in HTML mode so showResult can append the bold, colored result with an
		// icon.
		Label label = new Label(text, ContentMode.HTML);
		
		labels.add(id, label);
		texts.add(id, text);
		
		row.addComponent(label); 
		
		return row;
	}
	
	/**
	 * Builds the label from the stored plain caption each time, so running a check again replaces
	 * the earlier result instead of appending to it.
	 */
	private void showResult(int id, boolean result) {		
		if(result == true) {
			labels.get(id).setValue(texts.get(id) + " <b style=color:green;>" + VaadinIcons.CHECK.getHtml() + " PASSED</b>");
		} else {
			labels.get(id).setValue(texts.get(id) + " <b style=color:red;>" + VaadinIcons.CLOSE_BIG.getHtml() + " FAILED</b>");
		}
	}
	
	/**
	 * Returns the port check's result, and also shows an error notification when the port is not
	 * reachable. An exception from the diagnostic call passes to the caller.
	 */
	private boolean checkPortOpen() {
		boolean isPortOpen;
		
		isPortOpen = service.getDiagnosticService().checkIsPortOpen();
		
		if(!isPortOpen) {
			Notification.show("Acme server is not reachable from outside network and will only function on the local network",
					Type.ERROR_MESSAGE);
		}
		
		return isPortOpen;
	}
}
