/*
 * Shows one page at a time of file-transfer log entries in a grid, filtered by status, an optional
 * device and optional day bounds, for one space or, when spaceId is null, against the contact
 * list. The constructor builds the filter toolbar, the Pager and the grid, fills the device box,
 * then calls refresh to reset the pager and ask it for the next page. next and previous both run
 * fetchLogs, which reads the current filter controls and the pager's offset, and update turns the
 * returned maps into grid rows. On server installs a report button also writes the same filtered
 * data to an HTML or CSV file and opens it.
 */
package com.eldanex.server.ui.f;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Pager;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class XferLogView extends VerticalLayout implements Pager.IPager<Map<String,String>> {

    private Toolbar toolbar = new Toolbar();
    private Pager pager;
    private GridView logGrid;
    private ComboBox<String> statusBox;
    private ComboBox<String> formatBox;
    private DateField fromDate;
    private CheckBox afterCheck;
    private DateField toDate;
    private CheckBox beforeCheck;
    private ComboBox<Map<String,String>> devicesBox;
    private ICallback<IUIEvents.EVENT,Object> callback;
    private IService service;
    private IWebApp webApp;
    private List<String> rows = new ArrayList<String>();
    /**
     * Null selects contacts instead of space members in refreshControls; it is passed unchanged to
     * getXferLogs and to the report save calls.
     */
    private String spaceId;

    /**
     * status preselects the status box; filterStatus and filterUser only decide whether those
     * boxes appear in the toolbar, because the boxes are created either way and their values still
     * feed every query.
     */
    public XferLogView(IWebApp app, IService service, String spaceId, ICallback<IUIEvents.EVENT,Object> callback, String status, boolean filterStatus, boolean filterUser) throws Exception {
        super();
        
        this.spaceId = spaceId;
        this.webApp = app;
        this.service = service;
        this.callback = callback;

        setMargin(false);
        setSpacing(false);
        setWidth("100%");
        setSizeFull();
        
        toDate = new DateField();
        // Defaults give a one-day window: toDate is today and fromDate is yesterday, e.g. day N
        // and day N-1, with Before unchecked so only the lower bound applies at first.
        toDate.setValue(LocalDate.now());
        beforeCheck = new CheckBox("Before");
        afterCheck = new CheckBox("After");
        fromDate = new DateField();
        // Yesterday is found by subtracting one day on a Calendar and converting its instant to a
        // LocalDate in the system default zone.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE,-1);
        LocalDate localDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(cal.getTime().getTime()),
                ZoneId.systemDefault()).toLocalDate();
        fromDate.setValue(localDate);
        
        // After starts checked; the listener only warns when it is unchecked, since the query then
        // has no lower date bound at all.
        afterCheck.setValue(true);
        afterCheck.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable) (HasValue.ValueChangeEvent<Boolean> vce1) -> {
            if( !vce1.getValue() ) {
                Notification.show("Queries can be very slow or cause memory issues! Select a small period for faster results.",Notification.Type.WARNING_MESSAGE);
            } 
        });
        
        statusBox = new ComboBox<>();
        statusBox.setPopupWidth(null);
        List<String> items = new LinkedList<String>();
        items.add("Sent");
        items.add("Received");
        statusBox.setItems(items);
        statusBox.setEmptySelectionAllowed(false);
        // The selected caption is later mapped to a status byte by getStatusFilter.
        statusBox.setSelectedItem(status);
        statusBox.setTextInputAllowed(false);
        if( filterStatus ) {
            toolbar.add(new Label("Status"));
            toolbar.add(statusBox);
        }
        
        devicesBox = new ComboBox<>();
        // Each entry is a contact or member map, and the box shows its USERID value as the
        // caption.
        devicesBox.setItemCaptionGenerator((ItemCaptionGenerator<Map<String,String>> & Serializable) (Map<String,String> e1) -> (String) e1.get(IUser.USERID));
        // Leaving the box empty is allowed; fetchLogs then keeps the "%" wildcards for both user
        // and device.
        devicesBox.setEmptySelectionAllowed(true);
        if( filterUser ) {
            toolbar.add(new Label("Devices"));
            toolbar.add(devicesBox);
        }
        
        toolbar.add(beforeCheck);
        toolbar.add(toDate);
        toolbar.add(afterCheck);
        toolbar.add(fromDate);
        
        // Report format and GENERATE REPORT exist only on SERVER installs, so formatBox stays null
        // elsewhere.
        if( NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER ) {
            
            formatBox = new ComboBox<>();
            formatBox.setPopupWidth(null);
            List<String> formats = new LinkedList<String>();
            formats.add("HTML");
            formats.add("HTML-CHECKSUM");
            formats.add("CSV");
            formats.add("CSV-CHECKSUM");
            formatBox.setItems(formats);
            formatBox.setEmptySelectionAllowed(false);
            formatBox.setSelectedItem("HTML");

            toolbar.add(formatBox);

            Button reportBtn = toolbar.addButton("GENERATE REPORT", null, (Button.ClickListener & Serializable) (Button.ClickEvent e1) -> {
                XferLogView reportsView = this;
                try {                    
                    File defaultFolder = new File(reportsView.service.getReportService().getDefaultReportFolder());                   
                    
                    File reportFileCreated = null;
                    String format = reportsView.formatBox.getValue();
                    byte status1 = reportsView.getStatusFilter();
                    Date from = null;
                    Date to = null;
                    // The report always uses the "%" device wildcard, so it ignores the device
                    // box, unlike fetchLogs.
                    String deviceId = "%";
                    
                    if( reportsView.afterCheck.getValue() ) {
                        from = TimeUtil.atStartOfDay(reportsView.fromDate.getValue());
                    }
                    if( reportsView.beforeCheck.getValue() ) {
                        to = TimeUtil.atEndOfDay(reportsView.toDate.getValue());
                    }
                    
                    // Empty selection is disabled and the box starts on HTML, so one of these four
                    // branches picks the save method.
                    if( format.equalsIgnoreCase("HTML")) {
                        reportFileCreated = reportsView.service.getCoreService().getReportService().saveReportAsHTML(defaultFolder,status1,reportsView.spaceId,deviceId,from,to);
                    } else if( format.equalsIgnoreCase("CSV")) {
                        reportFileCreated = reportsView.service.getCoreService().getReportService().saveReportAsCSV(defaultFolder,status1,reportsView.spaceId,deviceId,from,to);
                    } else if( format.equalsIgnoreCase("HTML-CHECKSUM")) {
                        reportFileCreated = reportsView.service.getCoreService().getReportService().saveReportAsHTMLWithChecksum(defaultFolder,status1,reportsView.spaceId,deviceId,from,to);
                    } else if( format.equalsIgnoreCase("CSV-CHECKSUM")) {
                        reportFileCreated = reportsView.service.getCoreService().getReportService().saveReportAsCSVWithChecksum(defaultFolder,status1,reportsView.spaceId,deviceId,from,to);
                    }

                    // The file is opened only when a save method returned a file that exists on
                    // disk; otherwise the user gets a warning.
                    if( reportFileCreated != null && reportFileCreated.exists() ) {
                        reportsView.webApp.openFile(reportFileCreated);
                    } else {
                        Notification.show("Report failed to generate", Notification.Type.WARNING_MESSAGE);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    Notification.show("Report could not be generated", Notification.Type.ERROR_MESSAGE);
                }
            });
        }

        // Does the same as refresh(); the lambda reads the pager field at click time, so creating
        // the pager a few lines later is enough.
        Button refreshBtn = toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) (Button.ClickEvent cet1) -> {
            pager.reset();
            pager.next();
        });

        pager = new Pager(this,10);
        toolbar.add(pager);

        // LinkedHashMap keeps column order; keys are the captions and values are the row-map keys
        // that update fills.
        LinkedHashMap<String,String> headings = new LinkedHashMap<String,String>();
        headings.put("Message", "MESSAGE");
        headings.put("Device", "DEVICE");
        headings.put("File", "FILE");
        headings.put("Date", "DATE");
        headings.put("IP", "IP");
        
        logGrid = new GridView(headings);
        logGrid.setWidth("100%");
        
        addComponents(toolbar,logGrid);
        
        // The device list is loaded before the first query; refresh must come after the pager and
        // grid exist because it drives the pager.
        refreshControls();
        
        refresh();
    }
    
    /**
     * A ProtocolException is passed to the callback as CONNECTION_ERROR, any other failure is
     * shown as a warning, and in both cases an empty list is returned so the pager gets no rows
     * instead of an exception.
     */
    public List<Map<String,String>> next() {
        try {
            return fetchLogs();
        } catch(ProtocolException ex) {
            callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
        } catch(Exception e) {
            Notification.show( "Problem: " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
            e.printStackTrace();
        }
        return new LinkedList<Map<String,String>>();
    }

    /**
     * Identical to next: the direction comes only from the pager's offset, which fetchLogs reads.
     */
    public List<Map<String,String>> previous() {
        try {
            return fetchLogs();
        } catch(ProtocolException ex) {
            callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
        } catch(Exception e) {
            Notification.show( "Problem: " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
            e.printStackTrace();
        }
        return new LinkedList<Map<String,String>>();
    }

    /**
     * An unchecked bound stays null, meaning unbounded; a checked one is widened to the start or
     * end of its day, so From day N-1 and Before day N covers both whole days.
     */
    private List<Map<String,String>> fetchLogs() throws ProtocolException {
        Date from = null;
        Date to = null;
        String did = "%";
        String uid = "%";
        
        if( afterCheck.getValue() ) {
            from = TimeUtil.atStartOfDay(fromDate.getValue());
        }
        if( beforeCheck.getValue() ) {
            to = TimeUtil.atEndOfDay(toDate.getValue());
        }
        // A selected map supplies both uid and did; any failure here is ignored, leaving the
        // wildcards in place.
        try {
            Map<String,String> item = devicesBox.getValue();
            if( item != null ) {
                uid = item.get(IUser.USERID);
                did = item.get(IUser.DEVICEID);
            }
        } catch(Exception e) {
        }
        
        byte status = this.getStatusFilter();
        return service.getReportService().getXferLogs(this.spaceId, uid, did, from, to, status, pager.getOffset());           
    }
    
    @Override
    public int getTotal() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Copies each raw log map into a grid row keyed by the heading values, then clears every
     * source map and the data list, so the caller's list is empty afterwards.
     */
    @Override
    public void update(List<Map<String,String>> data) {
        List<Map<String,Object>> rows1 = new LinkedList<Map<String,Object>>();
        try {
            String sessionDevice = EldanexServerService.getInstance().getCurrentDevice(webApp);
            for(int i=0;i<data.size();i++) {
                Map<String,Object> row = new HashMap<String,Object>();
                try {
                    Map<String,String> a = data.get(i);
                    String fromDevice = a.get(IUser.FROMUSERID);
                    String toDevice = a.get(IUser.TOUSERID);
                    String msg = a.get(ISpace.SUBJECT);
                    String file = a.get(IFile.FILENAME);                    
                    Date date = new Date();
                    // CREATED is parsed as epoch milliseconds; a missing or non-numeric value
                    // throws before anything is put, and the catch below still adds the empty row.
                    date.setTime(Long.parseLong(a.get(IFile.CREATED)));
                    String ip = a.get(IUser.FROMIP);
                
                    row.put("MESSAGE", msg);
                    // DEVICE shows the other party: if the session device equals FROMUSERID,
                    // ignoring case (e.g. "d1" vs "D1"), the receiver TOUSERID is shown, otherwise
                    // the sender.
                    if( sessionDevice.equalsIgnoreCase(fromDevice) ) {
                        row.put("DEVICE", toDevice);
                    } else {
                        row.put("DEVICE", fromDevice);
                    }
                    row.put("FILE", file);
                    row.put("DATE", date);
                    row.put("IP", ip);
                    
                    a.clear();
                    
                } catch(Exception e) {
                    
                    e.printStackTrace();
                }
                rows1.add(row);
            }

            logGrid.setItems(rows1);
            
            data.clear();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps the status caption to an IFile status byte; a caption that matches no case keeps the
     * received status.
     */
    private byte getStatusFilter() {
        String status = statusBox.getValue();
        byte filter = IFile.FILE_STATUS_RECEIVED;
        
        switch(status) {
            case "Sent":
                filter = IFile.FILE_STATUS_SENT;
                break;
            case "Received":
                filter = IFile.FILE_STATUS_RECEIVED;
                break;
            case "Pending Receive":
                filter = IFile.FILE_STATUS_PENDING_RECEIVE;
                break;
        }
        return filter;
    }
    
    public void refresh() {
        pager.reset();
        pager.next();
    }
    
    /**
     * Loads devices from the contact list when spaceId is null, otherwise from the space members;
     * any failure is ignored and leaves the box as it was.
     */
    private void refreshControls() {
        try {
            rows.clear();
            List<Map<String,String>> l = null;
            if( spaceId == null ) {
                l = service.getContactService().getContacts();
            } else {
                l = service.getSpaceService().getMembers(this.spaceId);
            }
            devicesBox.setItems(l);            
        } catch(Exception e) {
            
        }
}

    
}
