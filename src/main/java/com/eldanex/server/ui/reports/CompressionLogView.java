/*
 * Shows one month of compression results for one device: a summary of totals from the compression
 * service, followed by a paged grid of individual compressed transfers. The month field and the
 * device selector set the query scope. userId and deviceId are copied from the selected device
 * and, with the month and year from the date field, passed to every service call. Any change of
 * month or device runs reload(), which rebuilds the layout with fresh totals and then restarts the
 * pager. The pager then drives the IPager methods, which fetch a page of rows and format them for
 * the grid.
 */
package com.eldanex.server.ui.reports;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.IUIEvents.EVENT;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Pager;
import com.eldanex.vaadin.Toolbar;
import com.vaadin.data.HasValue.ValueChangeListener;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DateField;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Monthly compression report: a stats summary followed by a paged grid of log rows, scoped to the
 * chosen month and the chosen device.
 */
public final class CompressionLogView extends VerticalLayout implements Pager.IPager<Map<String, String>> {

    private IService service;
    private DateField monthField;
    private GridView grid;
    private ComboBox<ItemBean> deviceSelector;
    /**
     * Only the device selector listener sets these. If no device could be selected, both stay null
     * and are passed as null to the service queries.
     */
    private String userId, deviceId;
    private Toolbar toolbar = new Toolbar();
    private ICallback<EVENT, Object> callback;
    private Pager pager;

    public CompressionLogView(IWebApp webApp, IService service, ICallback<EVENT, Object> callback) {
        this.service = service;
        this.callback = callback;
        setWidth("100%");
        setMargin(false);
        // Insertion order fixes the grid's column order. Each caption maps to the key under which
        // update() stores the formatted value.
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        cols.put("From", IUser.FROMUSERID);
        cols.put("To", IUser.TOUSERID);
        cols.put("File Location", IFile.URI);
        cols.put("File Size", IFile.SIZE);
        cols.put("Compressed File Size", IFile.SIZE_COMPRESSED);
        cols.put("Compression Level", INetwork.COMPRESSION);
        cols.put("Time", IUser.CREATED);

        grid = new GridView(cols);
        grid.setWidth("100%");

        Label selectMonth = new Label("Select Month");
        toolbar.add(selectMonth);

        monthField = new DateField();
        // The queries use only the month and year of this value, so any day picked within a month
        // gives the same report. The initial value opens the report on the current month.
        monthField.setValue(LocalDate.now());
        monthField.setDateFormat("yyyy-MM");
        monthField.setPlaceholder("yyyy-mm");
        toolbar.add(monthField);
        deviceSelector = new ComboBox<>();
        deviceSelector.setPopupWidth(null);
        deviceSelector.setEmptySelectionAllowed(false);
        deviceSelector.addStyleName("b-combo-deviceSelection");
        deviceSelector.setItemCaptionGenerator((ItemCaptionGenerator<ItemBean> & Serializable) (itemBean) -> {
            return itemBean.getName();
        });
        // The pager check matters because setSelectedItem below fires this listener during
        // construction, before the pager exists. That first selection only records the IDs, and
        // the constructor's closing reload() does the loading. If a property is missing,
        // toString() throws and the catch only prints the trace.
        deviceSelector.addValueChangeListener((ValueChangeListener<ItemBean> & Serializable) (event) -> {
            try {
                ItemBean item = event.getValue();
                if (null != item) {
                    CompressionLogView.this.userId = item.getProperty(IUser.USERID).toString();
                    CompressionLogView.this.deviceId = item.getProperty(IUser.DEVICEID).toString();
                    if (null != pager) {
                        reload();
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        });
        List<ItemBean> devices = UserDeviceLists.getOnlineOtherDevices(webApp);
        deviceSelector.setItems(devices);
        // With no online devices, get(0) throws and the empty catch ignores it. The view then
        // starts with no selection and null IDs.
        try {
            deviceSelector.setSelectedItem(devices.get(0));
        } catch (Exception e) {
        }
        toolbar.add(new Label("Select Device"));
        toolbar.add(deviceSelector);

        // This view is the pager's IPager source. The pager is created after the device selection
        // so that the listener above skips reloading during construction.
        pager = new Pager(this, 200);
        toolbar.add(pager);
        // The listener is registered after the initial value is set, so setting that value does
        // not trigger a load.
        monthField.addValueChangeListener((ValueChangeListener<LocalDate> & Serializable) (event) -> {
            reload();
        });
        reload();
    }

    /**
     * Rebuilds the whole layout each time: toolbar, then the three summary columns, then the grid.
     * On a ProtocolException only the toolbar remains, because the components were already
     * removed. Any other failure shows a message after the toolbar and leaves the grid out.
     */
    private void refreshStats() {
        try {
            removeAllComponents();
            addComponent(toolbar);
            CssLayout cssLayout = new CssLayout();
            cssLayout.setWidth("100%");
            double amount = service.getCompressionService().getAmountSaved(monthField.getValue().getMonthValue(), monthField.getValue().getYear(), userId, deviceId);
            String dataSaved = IOService.bytesToFriendlyString(service.getCompressionService().getDataSaved(monthField.getValue().getMonthValue(), monthField.getValue().getYear(), userId, deviceId));
            double rate = service.getCompressionService().getCompressionPercentage(monthField.getValue().getMonthValue(), monthField.getValue().getYear(), userId, deviceId);
            // A NaN rate is shown as 0% rather than "NaN%".
            if (Double.isNaN(rate)) {
                rate = 0;
            }
            double totalSize = service.getCompressionService().getTotalSize(monthField.getValue().getMonthValue(), monthField.getValue().getYear(), userId, deviceId);
            double amountSpent = service.getCompressionService().getTotalAmountSpent(monthField.getValue().getMonthValue(), monthField.getValue().getYear(), userId, deviceId);
            double sizeCompressed = service.getCompressionService().getTotalCompressedSize(monthField.getValue().getMonthValue(), monthField.getValue().getYear(), userId, deviceId);
            Label hsaved = new Label("<h2><b>Savings this month</b></h2>", ContentMode.HTML);
            // Amounts are concatenated as plain doubles, so 12.5 prints as $12.5 and 3 prints as
            // $3.0, with no currency rounding.
            Label saved = new Label("<b style=font-size:20px;>Amount: <b style=color:#048383;>$" + amount + "</b>, Data: <b style=color:#048383;>" + dataSaved + "</b></b>", ContentMode.HTML);
            VerticalLayout left = new VerticalLayout(hsaved, saved);
            Label htransfered = new Label("<b>Total data transferred</b>", ContentMode.HTML);
            // The double is cut to a whole number of bytes before formatting.
            Label tranfered = new Label("" + IOService.bytesToFriendlyString((long) totalSize), ContentMode.HTML);
            Label _hrate = new Label("<b>Average compression rate</b>", ContentMode.HTML);
            Label _rate = new Label(rate + "%", ContentMode.HTML);
            VerticalLayout middle = new VerticalLayout(htransfered, tranfered, _hrate, _rate);

            Label hspent = new Label("<b>Total data compressed</b>", ContentMode.HTML);
            Label spent = new Label("" + IOService.bytesToFriendlyString((long) sizeCompressed), ContentMode.HTML);
            Label htamount = new Label("<b>Total amount spent</b>", ContentMode.HTML);
            Label tamount = new Label("$" + amountSpent, ContentMode.HTML);
            VerticalLayout right = new VerticalLayout(hspent, spent, htamount, tamount);

            cssLayout.addComponents(left, middle, right);
            left.setWidth("350px");
            middle.setWidth("300px");
            right.setWidth("300px");
            addComponent(cssLayout);
            addComponent(grid);
        } catch (ProtocolException ex) {
            callback.handleEvent(EVENT.CONNECTION_ERROR, ex);
        } catch (Exception ex) {
            Label saved = new Label("<h2><b>No compression logs found.</b></h2>", ContentMode.HTML);
            removeAllComponents();
            addComponents(toolbar, saved);
        }
    }

    /**
     * Both paging directions run the same query, and the pager's current offset alone decides
     * which page comes back. A protocol failure goes to the callback, any other failure shows a
     * warning, and both return an empty page.
     */
    @Override
    public List<Map<String, String>> next() {
        try {
            return queryLogs();
        } catch (ProtocolException ex) {
            callback.handleEvent(EVENT.CONNECTION_ERROR, ex);
        } catch (Exception ex) {
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
        return new LinkedList<>();
    }

    @Override
    public List<Map<String, String>> previous() {
        try {
            return queryLogs();
        } catch (ProtocolException ex) {
            callback.handleEvent(EVENT.CONNECTION_ERROR, ex);
        } catch (Exception ex) {
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
        return new LinkedList<>();
    }

    /**
     * Month and year are read from the date field at call time, so a page fetched after the field
     * changes reflects the new month.
     */
    private List<Map<String, String>> queryLogs() throws ProtocolException {
        return service.getCompressionService().getByMonth(monthField.getValue().getMonthValue(),
                monthField.getValue().getYear(), userId, deviceId, pager.getOffset());
    }

    @Override
    public int getTotal() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * refreshStats() runs first because it re-adds the grid to the rebuilt layout. reset() then
     * returns the pager to its start, and next() loads the first page for the new scope.
     */
    private void reload() {
        refreshStats();
        pager.reset();
        pager.next();
    }

    /**
     * Byte counts become friendly size strings, and the creation time in epoch milliseconds
     * becomes a simple time string. A row whose size, compressed size or time is missing or not a
     * number throws in parseLong and is silently dropped, so a page can show fewer rows than the
     * service returned.
     */
    @Override
    public void update(List<Map<String, String>> data) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> item : data) {
            try {
                Map<String, String> entry = new HashMap<>();
                entry.put(ISpace.SPACEID, item.get(ISpace.SPACEID));
                entry.put(IFile.URI, item.get(IFile.URI));
                entry.put(IFile.SIZE, IOService.bytesToFriendlyString(Long.parseLong(item.get(IFile.SIZE))));
                entry.put(IFile.SIZE_COMPRESSED, IOService.bytesToFriendlyString(Long.parseLong(item.get(IFile.SIZE_COMPRESSED))));
                entry.put(INetwork.COMPRESSION, item.get(INetwork.COMPRESSION));
                entry.put(IUser.FROMUSERID, item.get(IUser.FROMUSERID));
                entry.put(IUser.TOUSERID, item.get(IUser.TOUSERID));
                entry.put(IUser.CREATED, TimeUtil.getSimpleTime(new Date(Long.parseLong(item.get(IUser.CREATED)))));
                rows.add(entry);
            } catch (Exception ex) {
            }
        }
        grid.setItemsAsMap(rows);
    }

}
