/*
 * Lists the sync rules visible to the current device, filtered by the search field's text, with
 * one grid row per rule showing its owner, source folder, update time, size and transfer counts.
 * Pressing Enter in the search field and clicking the REFRESH button both call refresh, which
 * rebuilds the shared rows list from a fresh getRules call. Each row is a map keyed by the ids
 * given to the grid's caption map.
 */
package com.eldanex.server.ui.reports;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class SyncRulesView extends VerticalLayout{
    private IWebApp webApp;
    private IService service;
    private GridView grid;
    private TextField searchField;
    private Toolbar toolbar = new Toolbar();
    /**
     * Reused across refreshes: it is cleared and refilled in place, never replaced.
     */
    private List<Map<String, Object>> rows = new LinkedList<>();
    private ICallback<IUIEvents.EVENT, Object> callback;
    
    public SyncRulesView(IWebApp webApp, IService service, ICallback<IUIEvents.EVENT, Object> callback){
        this.webApp = webApp;
        this.service = service;
        this.callback = callback;
        setMargin(false);
        setWidth("100%");
        this.searchField = new TextField();
        // Enter pressed in the field runs the same search as the REFRESH button.
        searchField.addShortcutListener(new ShortcutListener("Search rules enter shortcut", ShortcutAction.KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                refresh();
            }
        });
        searchField.setPlaceholder("Search sync jobs");
        toolbar.add(searchField);
        toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) event -> refresh());
        // The values here must match the keys refresh puts in each row; the two pending counts use
        // the IFile constants on both sides.
        LinkedHashMap<String, String> captionsToIds = new LinkedHashMap<>();
        captionsToIds.put("S.No.", "SNO");
        captionsToIds.put("Name", "SUBJECT");
        captionsToIds.put("Owner", "OWNER");
        captionsToIds.put("Folder", "FOLDER");
        captionsToIds.put("Updated", "UPDATED");
        captionsToIds.put("Size", "FILES_SIZE");
        captionsToIds.put("Files", "FILES_IN_FOLDER");
        captionsToIds.put("Sent", "FILES_SENT"); 
        captionsToIds.put("Pending Send", IFile.COUNTPENDINGSEND);
        captionsToIds.put("Received", "FILES_RECEIVED");
        captionsToIds.put("Pending Receive", IFile.COUNTPENDINGRECEIVE);
        this.grid = new GridView(captionsToIds);
        this.grid.setWidth("100%");
        this.grid.setSizeFull();
        addComponents(toolbar, grid);
        refresh();
    }
    
    /**
     * Handing the cleared list to the grid first blanks it before the fetch, so a failed fetch
     * leaves an empty grid rather than the old rows.
     */
    private void refresh() { 
        rows.clear();
        grid.setItems(rows);
        try{
            // The search field's current text is the filter; a ProtocolException here raises a
            // connection-error event and the grid then gets the still empty rows list.
            List<Rule> rules = this.service.getSyncService().getRules(EldanexServerService.getInstance().getCurrentDevice(webApp)
                , searchField.getValue());
            // Serial numbers count only rows that were built: a rule that throws is logged and
            // skipped without using a number, so three rules with the second failing are numbered
            // 1 and 2.
            int sno = 1;
            for(Rule rule : rules) {
                try{
                    Map<String, String> map = rule.getOptions();
                    Map<String, Object> row = new HashMap<>();
                    Date date = null;
                    // Each optional value has its own try, so a bad field keeps its default, "" or
                    // a null date, instead of losing the whole row.
                    try{
                        // MODIFIED in the rule's space map is read as epoch milliseconds.
                        date = new Date(Long.parseLong(rule.getSpace().get(ISpace.MODIFIED)));
                    }catch(Exception ex) {}
                    String filesCount = "";
                    try{
                        filesCount = map.get(IFile.FILESCOUNT);
                    }catch(Exception ex) {}
                    String filesSize = "";
                    try{
                        // Size becomes a readable string only when FILESSIZE parses as a long.
                        filesSize = IOService.bytesToFriendlyString(Long.parseLong(map.get(IFile.FILESSIZE)));
                    }catch(Exception ex) {}
                    String sentCount = "";
                    try{
                        sentCount = map.get(IFile.COUNTSENT);
                    }catch(Exception ex) {}
                    String receivedCount = "";
                    try{
                        receivedCount = map.get(IFile.COUNTRECEIVED);
                    }catch(Exception ex) {}
                    String pendingSendCount = "";
                    try{
                        pendingSendCount = map.get(IFile.COUNTPENDINGSEND);
                    }catch(Exception ex) {}
                    String pendingReceiveCount = "";
                    try{
                        pendingReceiveCount = map.get(IFile.COUNTPENDINGRECEIVE);
                    }catch(Exception ex) {}
                    // Folder, subject and owner sit outside any inner try, so an exception here
                    // reaches the outer catch, which logs it and skips the rule.
                    String folder = map.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
                    String subject = rule.getSpace().get(ISpace.SUBJECT);
                    String owner = rule.getSpace().get(ISpace.OWNER);
                    row.put("SNO", sno);
                    row.put("SUBJECT", subject);
                    row.put("OWNER", owner);
                    row.put("FOLDER", folder);
                    row.put("UPDATED", date);
                    row.put("FILES_SIZE", filesSize);
                    row.put("FILES_IN_FOLDER", filesCount);
                    row.put("FILES_SENT", sentCount);
                    row.put(IFile.COUNTPENDINGSEND, pendingSendCount);
                    row.put(IFile.COUNTPENDINGRECEIVE, pendingReceiveCount);
                    row.put("FILES_RECEIVED", receivedCount);
                    // The Rule object is kept in the row under a key that is not one of the grid
                    // columns.
                    row.put("RULE", rule);
                    rows.add(row);
                    sno ++;
                }catch(Exception ex) {
                    LogService.log("Unable fetch rule from Sync service protocol", Level.SEVERE);
                }
            }
        }catch(ProtocolException pe) {
            this.callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, pe);
        }
        // Passed again after filling so the grid is given the finished rows.
        grid.setItems(rows);
    }
}
