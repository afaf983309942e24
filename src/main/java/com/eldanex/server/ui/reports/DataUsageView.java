/*
 * Shows per-device data usage for one month in a single grid and reloads whenever the month field
 * changes. loadUsage() asks the report service for that month's rows. It then rewrites each row's
 * count and byte-size fields in place into display form and hands the list to the grid.
 */
package com.eldanex.server.ui.reports;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.server.ui.IUIEvents.EVENT;
import com.eldanex.service.ext.service.IPreferences;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.Toolbar;
import com.vaadin.data.HasValue.ValueChangeListener;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataUsageView extends VerticalLayout {

    private IService service;
    private DateField monthField;
    private GridView grid;
    private Toolbar toolbar = new Toolbar();
    private ICallback<EVENT, Object> callback;

    public DataUsageView(IService service, ICallback<EVENT, Object> callback) {
        this.service = service;
        this.callback = callback;
        setMargin(false);
        setWidth("100%");
        // Count and size keys are built by appending a file status to a prefix, and they must
        // match the keys in the maps the report service returns. The two max columns are shown
        // exactly as received.
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        cols.put("Device", IUser.USERID);
        cols.put("Sent(count)", IPreferences.DATA_USAGE_COUNT_ + IFile.FILE_STATUS_SENT);
        cols.put("Received(count)", IPreferences.DATA_USAGE_COUNT_ + IFile.FILE_STATUS_RECEIVED);
        cols.put("Sent(size)", IPreferences.DATA_USAGE_ + IFile.FILE_STATUS_SENT);
        cols.put("Received(size)", IPreferences.DATA_USAGE_ + IFile.FILE_STATUS_RECEIVED);
        cols.put("Total(size)", IFile.SIZE);
        cols.put("Max In (MB)", IPreferences.DATA_IN_MAXUSAGE_PERMONTH);
        cols.put("Max Out (MB)", IPreferences.DATA_OUT_MAXUSAGE_PERMONTH);

        grid = new GridView(cols);
        grid.setWidth("100%");
        // Row height mode makes the grid size its height by a number of rows rather than a fixed
        // height.
        grid.setHeightMode(HeightMode.ROW);

        Label selectMonth = new Label("Select Month");
        monthField = new DateField();
        monthField.setValue(LocalDate.now());
        monthField.setDateFormat("yyyy-MM");
        monthField.setPlaceholder("yyyy-mm");
        // Any new month reloads the grid. The listener is added after setValue, so the constructor
        // loads only once, at its end.
        monthField.addValueChangeListener((ValueChangeListener<LocalDate> & Serializable) (event) -> {
            loadUsage();
        });
        toolbar.add(selectMonth);
        toolbar.add(monthField);
        addComponents(toolbar, grid);
        loadUsage();
    }

    /**
     * Each field is converted in its own try block, so a missing or non-numeric value leaves just
     * that field as raw text and the rest of the row is still converted. Only ProtocolException is
     * caught here; any other exception from the service call reaches the caller.
     */
    private void loadUsage() {
        try {
            List<Map<String, String>> datas = service.getReportService().getMonthlyDataUsage(monthField.getValue());
            for (Map<String, String> it : datas) {
                try {
                    Long count = Long.parseLong(it.get(IPreferences.DATA_USAGE_COUNT_ + IFile.FILE_STATUS_SENT));
                    // A positive count is written back in its parsed form, so "007" becomes "7".
                    // Zero or negative counts keep their original text.
                    if (count > 0L) {
                        it.put(IPreferences.DATA_USAGE_COUNT_ + IFile.FILE_STATUS_SENT, Long.toString(count));
                    }
                } catch (Exception ex) {
                }
                try {
                    Long count = Long.parseLong(it.get(IPreferences.DATA_USAGE_COUNT_ + IFile.FILE_STATUS_RECEIVED));
                    if (count > 0L) {
                        it.put(IPreferences.DATA_USAGE_COUNT_ + IFile.FILE_STATUS_RECEIVED, Long.toString(count));
                    }
                } catch (Exception ex) {
                }
                try {
                    Long sentSize = Long.parseLong(it.get(IPreferences.DATA_USAGE_ + IFile.FILE_STATUS_SENT));
                    // Sizes are byte counts. A positive size becomes a friendly size string, while
                    // zero or a negative value is left as received.
                    if (sentSize > 0L) {
                        it.put(IPreferences.DATA_USAGE_ + IFile.FILE_STATUS_SENT, IOService.bytesToFriendlyString(sentSize));
                    }
                } catch (Exception ex) {
                }
                try {
                    Long sentSize = Long.parseLong(it.get(IPreferences.DATA_USAGE_ + IFile.FILE_STATUS_RECEIVED));
                    if (sentSize > 0L) {
                        it.put(IPreferences.DATA_USAGE_ + IFile.FILE_STATUS_RECEIVED, IOService.bytesToFriendlyString(sentSize));
                    }
                } catch (Exception ex) {
                }
                try {
                    Long size = Long.parseLong(it.get(IFile.SIZE));
                    if (size > 0L) {
                        it.put(IFile.SIZE, IOService.bytesToFriendlyString(size));
                    }
                } catch (Exception ex) {
                }
            }
            grid.setItemsAsMap(datas);
        } catch (ProtocolException ex) {
            ex.printStackTrace();
            callback.handleEvent(EVENT.CONNECTION_ERROR, ex);
        }
    }

}
