/*
 * Pages through file transfer log records, filtered by direction, device and an optional date
 * range, and on server installs also saves such a selection as an HTML or CSV report. The view is
 * its own pager source: next and previous both run queryLogs, which reads the current filter
 * controls and the pager's offset, and update turns a list of records into grid rows. refresh and
 * the REFRESH button reset the pager and then call its next. When spaceId is set, it narrows both
 * the logs and the device list to that space.
 */
package com.eldanex.server.ui.reports;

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

public final class TransferLogView extends VerticalLayout 
    implements Pager.IPager<Map<String, String>>{
    
    /**
     * Used to find the current device for the DEVICE column and to open generated reports.
     */
    private IWebApp webApp;
    private IService service;
    private Pager pager;
    private ComboBox<String> reportFormatBox;
    private ComboBox<String> statusBox;
    private ComboBox<Map<String, String>> deviceBox;
    /**
     * Each date counts only while its checkbox is ticked: After uses the start of the from day and
     * Before the end of the to day.
     */
    private DateField fromDateField, toDateField;
    private CheckBox afterCheckBox, beforeCheckBox;
    private GridView grid;
    private Toolbar toolbar = new Toolbar();
    private String spaceId; //null if all logs
    private ICallback<IUIEvents.EVENT, Object> callback;
    private List<String> pendingNames = new ArrayList<>();

    public TransferLogView(IWebApp webApp, IService service, String spaceId, ICallback<IUIEvents.EVENT, Object> callback,
            String statusFilter, boolean showStatusFilter, boolean showDeviceFilter) 
            throws Exception{
        this.spaceId = spaceId;
        this.webApp = webApp;
        this.service = service;
        this.callback = callback;
        
        setMargin(false);
        setSpacing(false);
        setWidth("100%");
        setSizeFull();
        
        this.toDateField = new DateField();
        // Defaults are the to-date today with Before unticked and the from-date one day earlier
        // with After ticked, so the first query covers yesterday onward with no upper bound.
        this.toDateField.setValue(
               LocalDate.now());
        this.beforeCheckBox = new CheckBox("Before");
        this.afterCheckBox = new CheckBox("After");
        
        this.fromDateField = new DateField();
        // One day is subtracted with Calendar, then the instant is turned into a LocalDate in the
        // system zone for the DateField.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        LocalDate date = LocalDateTime.ofInstant(Instant.ofEpochMilli(calendar.getTime().getTime()), 
            ZoneId.systemDefault()).toLocalDate();
        this.fromDateField.setValue(date);
        this.afterCheckBox.setValue(Boolean.TRUE);
        // Unticking After removes the lower bound, so the user is warned that the query may be
        // large.
        this.afterCheckBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable) event -> {
            if(!event.getValue()) {
                Notification.show("Queries can be very slow or cause memory issues! Select a small period for faster results.",
                    Notification.Type.WARNING_MESSAGE);
            }
        });
        
        this.statusBox = new ComboBox<>();
        this.statusBox.setPopupWidth(null);
        this.statusBox.setItems(new String[]{"Sent", "Received"});
        this.statusBox.setEmptySelectionAllowed(false);
        // The preselected direction comes from the caller; the box holds only Sent and Received
        // and its dropdown offers no empty entry.
        this.statusBox.setSelectedItem(statusFilter);
        this.statusBox.setTextInputAllowed(false);
        // When the box is hidden it still holds statusFilter and drives every query and report.
        if(showStatusFilter) {
            toolbar.add(new Label("Status"));
            toolbar.add(statusBox);
        }
        this.deviceBox = new ComboBox<>();
        this.deviceBox.setItemCaptionGenerator((ItemCaptionGenerator<Map<String, String>> & Serializable) 
            device -> device.get(IUser.USERID));
        // Empty selection is allowed here, and queryLogs then keeps its default user and device
        // values.
        this.deviceBox.setEmptySelectionAllowed(true);
        if(showDeviceFilter) {
            toolbar.add(new Label("Devices"));
            toolbar.add(deviceBox);
        }
        toolbar.add(beforeCheckBox);
        toolbar.add(toDateField);
        toolbar.add(afterCheckBox);
        toolbar.add(fromDateField);
        
        // Report generation is offered only on server installs.
        if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER){
            this.reportFormatBox = new ComboBox<>();
            this.reportFormatBox.setPopupWidth(null);
            this.reportFormatBox.setItems(new String[]{"HTML", "HTML-CHECKSUM", "CSV", "CSV-CHECKSUM"});
            this.reportFormatBox.setEmptySelectionAllowed(false);
            this.reportFormatBox.setSelectedItem("HTML");
            toolbar.add(reportFormatBox);
            toolbar.addButton("GENERATE REPORT", null, (Button.ClickListener & Serializable) event -> {
                try{
                    File reportFile = null;
                    File defFolder = new File(service.getReportService().getDefaultReportFolder());
                    String format = this.reportFormatBox.getValue();
                    // The report uses the same status and date settings as the grid, but always
                    // "%" as search string, and the device box plays no part.
                    byte status = getSelectedStatusCode();
                    String searchString = "%";
                    Date fromDate = null, toDate = null;
                    if(afterCheckBox.getValue()) {
                        fromDate = TimeUtil.atStartOfDay(fromDateField.getValue());
                    }
                    if(beforeCheckBox.getValue()) {
                        toDate = TimeUtil.atEndOfDay(toDateField.getValue());
                    }
                    // Format names are compared ignoring case, and each of the four values picks
                    // its own save method.
                    if(format.equalsIgnoreCase("HTML")) {
                        reportFile = service.getCoreService().getReportService().saveReportAsHTML(defFolder, status, this.spaceId, searchString, fromDate, toDate);
                    }else if(format.equalsIgnoreCase("CSV")) {
                        reportFile = service.getCoreService().getReportService().saveReportAsCSV(defFolder, status, this.spaceId, searchString, fromDate, toDate);
                    }else if(format.equalsIgnoreCase("HTML-CHECKSUM")) {
                        reportFile = service.getCoreService().getReportService().saveReportAsHTMLWithChecksum(defFolder, status, this.spaceId, searchString, fromDate, toDate);
                    }else if(format.equalsIgnoreCase("CSV-CHECKSUM")) {
                        reportFile = service.getCoreService().getReportService().saveReportAsCSVWithChecksum(defFolder, status, this.spaceId, searchString, fromDate, toDate);
                    }
                    // A null or missing file counts as a failed generation; otherwise the file is
                    // opened through the web app.
                    if(reportFile == null || !reportFile.exists()) {
                        Notification.show("Report failed to generate", Notification.Type.WARNING_MESSAGE);
                        return;
                    }
                    webApp.openFile(reportFile);
                }catch(Exception ex) {
                    Notification.show("Report could not be generated", Notification.Type.ERROR_MESSAGE);
                }
            });
        }
        toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) event -> {
            // Same steps as refresh: back to the start, then fetch one page.
            this.pager.reset();
            this.pager.next();
        });
        // Assigned after the REFRESH listener is added, which works because the listener reads
        // this field only when clicked; it must exist before refresh runs below.
        this.pager = new Pager(this, 10);
        toolbar.add(pager);
        // These ids must match the keys update puts in each row.
        LinkedHashMap<String, String> captionsToIds = new LinkedHashMap<>();
        captionsToIds.put("Message", "MESSAGE");
        captionsToIds.put("Device", "DEVICE");
        captionsToIds.put("File", "FILE");
        captionsToIds.put("Date", "DATE");
        captionsToIds.put("IP", "IP");
        this.grid = new GridView(captionsToIds);
        this.grid.setWidth("100%");
        addComponents(toolbar, grid);
        try { 
            pendingNames.clear();
            List<Map<String, String>> devices;
            // Without a space, any contact can be picked; with one, only its members. A failure
            // leaves the device list empty and is not reported.
            if(spaceId == null) {
                devices = service.getContactService().getContacts();
            }else {
                devices = service.getSpaceService().getMembers(spaceId);
            }
            deviceBox.setItems(devices);
        }catch(Exception ex) { }
        final Boolean ok = Boolean.TRUE;
        // Loads the first page as soon as the view is built.
        this.refresh();
    }

    /**
     * Returns the same query as previous; which records come back depends only on
     * pager.getOffset() at call time. A ProtocolException raises a connection-error event and any
     * other exception shows a notification, and both return an empty list.
     */
    @Override
    public List<Map<String, String>> next() {
        try{
            return queryLogs();
        }catch(ProtocolException pe) {
            this.callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, pe);
            return new LinkedList<>();
        }catch(Exception ex){
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            return new LinkedList<>();
        }
    }

    /**
     * Same query and error handling as next.
     */
    @Override
    public List<Map<String, String>> previous() {
        try{
            return queryLogs();
        }catch(ProtocolException pe) {
            this.callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, pe);
            return new LinkedList<>();
        }catch(Exception ex){
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            return new LinkedList<>();
        }
    }
    
    /**
     * Reads every filter control at call time, so a changed control takes effect on the next page
     * request.
     */
    private List<Map<String, String>> queryLogs() throws ProtocolException {
        Date fromDate = null, toDate = null;
        if(afterCheckBox.getValue()) {
            fromDate = TimeUtil.atStartOfDay(fromDateField.getValue());
        }
        if(beforeCheckBox.getValue()) {
            toDate = TimeUtil.atEndOfDay(toDateField.getValue());
        }
        // userId and deviceId stay "%" unless a device is selected; then both come from that
        // device's map.
        String userId = "%", deviceId = "%";
        try {
            Map<String, String> device = deviceBox.getValue();
            if(device != null) {
                userId = device.get(IUser.USERID);
                deviceId = device.get(IUser.DEVICEID);
            }
        }catch(Exception ex) {}
        byte status = getSelectedStatusCode();
        return this.service.getReportService().getXferLogs(this.spaceId, userId, deviceId, fromDate, toDate, status, pager.getOffset());
    }

    @Override
    public int getTotal() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Copies each record into a grid row keyed by the column ids, then empties each record and
     * finally the list itself, so the caller's data is cleared once shown.
     */
    @Override
    public void update(List<Map<String, String>> details) {
        List<Map<String, Object>> rows = new LinkedList<>();
        try{
            // The DEVICE column shows the other end of the transfer: if the sender matches this
            // device, ignoring case, the receiver is shown, otherwise the sender; with from
            // "dev1", to "dev2" and current device "DEV1", DEVICE is "dev2".
            String deviceId = EldanexServerService.getInstance().getCurrentDevice(webApp);
            for(int i = 0; i < details.size(); i++) {
                Map<String, Object> map = new HashMap();
                try{
                    Map<String, String> record = details.get(i);
                    String from = record.get(IUser.FROMUSERID);
                    String to = record.get(IUser.TOUSERID);
                    String message = record.get(ISpace.SUBJECT);
                    String file = record.get(IFile.FILENAME);
                    Date date = new Date();
                    // CREATED is read as epoch milliseconds; a bad value throws, the stack trace
                    // is printed, and the row is still added with the fields set before the
                    // failure.
                    date.setTime(Long.parseLong(record.get(IFile.CREATED)));
                    String ip = record.get(IUser.FROMIP);
                    map.put("MESSAGE", message);
                    if(deviceId.equalsIgnoreCase(from)) {
                        map.put("DEVICE", to);
                    }else {
                        map.put("DEVICE", from);
                    }
                    map.put("FILE", file);
                    map.put("DATE", date);
                    map.put("IP", ip);
                    record.clear();
                }catch(Exception exxx) {
                    exxx.printStackTrace();
                }
                rows.add(map);
            }
            grid.setItems(rows);
            details.clear();
        }catch(Exception ex) {
        }
    }
    
    /**
     * Maps the status box text to an IFile status code; any string without its own case falls back
     * to the received code.
     */
    private byte getSelectedStatusCode()  {
        byte status;
        switch(statusBox.getValue()) {
            case "Received":
                status =  IFile.FILE_STATUS_RECEIVED;
                break;
            case "Sent":
                status =  IFile.FILE_STATUS_SENT;
                break;
            case "Pending Receive":
                status =  IFile.FILE_STATUS_PENDING_RECEIVE;
                break;
            default:
                status = IFile.FILE_STATUS_RECEIVED;
        }
        return status;
    }

    /**
     * Starts again from the first page by resetting the pager and calling its next, as the REFRESH
     * button does.
     */
    public void refresh() {
        this.pager.reset();
        this.pager.next();
    }
}
