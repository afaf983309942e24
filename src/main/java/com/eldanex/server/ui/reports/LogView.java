/*
 * Shows the tail of a log, fetched from the system info service, in a read-only text area, with a
 * line-count field, a refresh button and a download button on a toolbar. buildUi lays out the
 * widgets and ends with a first loadLog. loadLog and the download handler share the logs map, so a
 * download writes whatever the last successful load stored under "LOG". The device given to the
 * second constructor, or null from the first, is passed to every fetch. Connection failures go to
 * the event handler and other failures show a notification.
 */
package com.eldanex.server.ui.reports;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.server.FileResource;
import com.vaadin.server.Page;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public final class LogView extends VerticalLayout {

    private IWebApp webApp;
    private IService service;
    private TextField logFile;
    private TextField linesField;
    private TextArea logArea;
    private Toolbar toolbar = new Toolbar();
    /**
     * Result of the last getLog call: "LOG" holds the text, and IFile.URI, when present, the
     * file's location; each load replaces the whole map.
     */
    private Map<String, String> logs = new HashMap<String, String>();
    /**
     * Stays null when the view is built by the three-argument constructor, and is passed unchanged
     * to getLog.
     */
    private String device = null;
    private ICallback<IUIEvents.EVENT, Object> eventHandler;

    /**
     * Removes the toolbar's buttons and fields but leaves the empty toolbar in the layout.
     */
    public final void clearToolbar() {
        toolbar.removeAllComponents();
    }
    
    public LogView(IWebApp webApp, IService service, ICallback<IUIEvents.EVENT, Object> eventHandler) {
        this.webApp = webApp;
        this.service = service;
        this.eventHandler = eventHandler;
        buildUi();
    }

    public LogView(IWebApp webApp, IService service, String device, ICallback<IUIEvents.EVENT, Object> eventHandler) {
        this.webApp = webApp;
        this.service = service;
        this.device = device;
        this.eventHandler = eventHandler;
        buildUi();
    }

    private void buildUi() {
        this.setWidth("100%");
        this.setMargin(false);
        Label lbl = new Label("Log file:");
        logFile = new TextField();
        logFile.setEnabled(false);
        logFile.setWidth("100%");
        HorizontalLayout hl = new HorizontalLayout();
        hl.setWidth("100%");
        hl.setMargin(false);
        hl.addComponents(lbl, logFile);
        hl.setComponentAlignment(lbl, Alignment.MIDDLE_LEFT);
        hl.setExpandRatio(lbl, 1.0f);
        hl.setExpandRatio(logFile, 9.0f);
        logArea = new TextArea();
        logArea.setWidth("95%");
        logArea.setSizeFull();
        logArea.setHeight("400px");
        // The area is made writable only while its value is set and is then locked again; loadLog
        // follows the same pattern.
        logArea.setReadOnly(false);
        logArea.setValue("");
        logArea.setReadOnly(true);
        linesField = new TextField();
        // Default line count; loadLog parses this text on every call, so a non-number here makes
        // the next load show a warning.
        linesField.setValue("100");
        Label showLabel = new Label("Show lines");
        toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) event -> {
            loadLog();
        });
        toolbar.addButton("DOWNLOAD", null, (Button.ClickListener & Serializable) event -> {
            // For session user "u1" at millis 12345, the temp file name starts with u1_12345, then
            // has a random part, and ends in .txt.
            try {
                //create the file to download
                final File file = File.createTempFile(
                        EldanexServerService.getInstance().getSessionUserId(LogView.this.webApp) + "_" + System.currentTimeMillis(), ".txt");
                // Writes the text kept from the last load; no new fetch is made for the download.
                IOService.writeStringToFile(logs.get("LOG"), file);
                if (file.exists()) {
                    FileResource myResource = new FileResource(file);
                    myResource.setCacheTime(-1l);
                    // Opens the file as a resource in a new browser window.
                    Page.getCurrent().open(myResource, "_blank", true);
                } else {
                    Notification.show("Unable to download log file", Notification.Type.WARNING_MESSAGE);
                }
            } catch (Exception ex) {
            	// Any failure while creating, writing or opening the file ends here and is logged
            	// as severe.
            	Notification.show("Unable to get log file", Notification.Type.WARNING_MESSAGE);
            	LogService.log("expn. error while saving log file for download", Level.SEVERE);
            }
        });
        toolbar.add(showLabel);
        toolbar.add(linesField);
        this.addComponents(toolbar, hl, logArea);
        // Initial load, so the area already holds text when the view is first shown.
        loadLog();
    }

    private void loadLog() {
        try {
            // A non-numeric line count makes parseInt throw NumberFormatException, which the
            // generic catch below handles.
            logs = service.getSystemInfoService().getLog(device, Integer.parseInt(linesField.getValue()));
            // Without a URI in the result, the log file field keeps its previous value.
            if (logs.containsKey(IFile.URI)) {
                logFile.setValue(logs.get(IFile.URI));
            }
            logArea.setReadOnly(false);
            logArea.clear();
            logArea.setValue(logs.get("LOG"));
            // Places the cursor after the last character of the loaded text.
            logArea.setCursorPosition(logArea.getValue().length());
        } catch (ProtocolException ex) {
        	this.eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
            
        } catch (Exception ex) {
            // Every exception other than ProtocolException shows this message, even when the line
            // count was a valid number.
            Notification.show("Type a valid number", Notification.Type.WARNING_MESSAGE);
            ex.printStackTrace();
        } finally {
            // Runs on every path, so the area is read-only again after both success and failure.
            logArea.setReadOnly(true);
        }
    }
}
