/*
 * Shows script job results in a grid, filtered by a sync rule picked in a combo box. The
 * constructor loads the rules and builds the toolbar and grid, then calls refresh. refresh queries
 * either the whole job table or the results for the chosen rule's space ID, and passes the rows to
 * showJobs, which rewrites each result map into the keys the grid columns read.
 */
package com.eldanex.server.ui.reports;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.event.selection.SingleSelectionListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScriptJobView extends VerticalLayout{
    private IService service;
    private ComboBox<Rule> ruleSelector;
    private Toolbar toolbar = new Toolbar();
    private ICallback<IUIEvents.EVENT, Object> callback;
    private GridView grid; 
    /**
     * Set for the whole of refresh and cleared in its finally block, so an exception never leaves
     * it set; a refresh requested meanwhile only shows a warning.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    public ScriptJobView(IWebApp webApp, IService service, ICallback<IUIEvents.EVENT, Object> callback){
        this.service = service;
        this.callback = callback;
        setWidth("100%");
        setMargin(false);
        this.ruleSelector = new ComboBox<>();
        // Shows the rule's subject, falling back to toString when getSubject throws.
        this.ruleSelector.setItemCaptionGenerator((ItemCaptionGenerator<Rule> & Serializable) rule -> {
            try{
                return rule.getSubject();
            }catch(Exception ex) {
                return rule.toString();
            }
        });
        // With empty selection disallowed the dropdown offers no empty entry, so the selector is
        // empty only until a rule is first chosen, and until then refresh loads all jobs.
        this.ruleSelector.setEmptySelectionAllowed(false);
        this.ruleSelector.setEmptySelectionCaption("All Jobs");
        this.ruleSelector.addSelectionListener((SingleSelectionListener<Rule> & Serializable) event -> {
            refresh();
        });
        List<Rule> rules;
        try{
            // Any failure while loading rules leaves an empty list, so the view still builds.
            rules = service.getSyncService().getRules(EldanexServerService.getInstance().getCurrentDevice(webApp), "");
        }catch(Exception ex) {
            rules = new LinkedList<>();
        }
        this.ruleSelector.setItems(rules);
        toolbar.add(ruleSelector);
        toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) event -> {
            refresh();
        });
        // LinkedHashMap keeps insertion order, so the captions reach GridView in the order they
        // are put here; each value is a key of the row maps.
        LinkedHashMap<String, String> captionsToIds = new LinkedHashMap<>();
        captionsToIds.put("Job", ISpace.SUBJECT);
        captionsToIds.put("Member", IUser.USERID);
        captionsToIds.put("Created", IUser.CREATED);
        captionsToIds.put("Result", ISpace.STATUS);
        captionsToIds.put("Message", ISpace.DESCRIPTION);
        this.grid = new GridView(captionsToIds);
        this.grid.setWidth("100%");
        addComponents(toolbar, grid);
        // Must come after the grid is created, since refresh ends in showJobs writing to the grid.
        refresh();
    }

    private void refresh()  {
        if(this.busy.get()) {
            Notification.show("Previous update is in progress", Notification.Type.WARNING_MESSAGE);
            return;
        }
        this.busy.set(true);
        try{
            List<Map<String, String>> list;
            if(this.ruleSelector.isEmpty()) {
                list = service.getScriptJobService().getScriptJobTable(0);
            }else{
                list = service.getScriptJobService().getScriptJobResultsForRule(
                    this.ruleSelector.getValue().getSpaceID(), 0);
            }
            // A null result leaves the grid as it was, while a non-protocol exception clears it
            // and shows the message.
            if(list != null) {
                showJobs(list);
            }
        }catch(ProtocolException pe) {
            this.callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, pe);
        }catch(Exception ex) {
            showJobs(new LinkedList<>());
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
        }finally{
            this.busy.set(false);
        }
    }
    
    /**
     * Edits each incoming map in place and keeps it only if every step succeeds; a
     * ProtocolException raises a connection-error event and any other exception drops the row, and
     * in both cases the loop goes on.
     */
    private void showJobs(List<Map<String, String>> list) {
        List<Map<String, String>> rows = new ArrayList<>();
        for(Map<String, String> map : list) {
            try{
                map.put(ISpace.DESCRIPTION, map.get("MESSAGE"));
                // parseBoolean is true only for "true" in any case, so "TRUE" gives Succeeded
                // while "1" or a missing code gives Failed.
                if(Boolean.parseBoolean(map.get("RESULT_CODE"))) {
                    map.put(ISpace.STATUS, "Succeeded");
                }else {
                    map.put(ISpace.STATUS, "Failed");
                }
                Date date = new Date();
                // CREATED holds epoch milliseconds; a missing or non-numeric value throws here and
                // the row is dropped.
                date.setTime(Long.parseLong(map.get(IFile.CREATED)));
                map.put(IFile.CREATED, TimeUtil.getSimpleTime(date));
                // One getRule call per row turns the job's space ID into the subject shown in the
                // Job column.
                map.put(ISpace.SUBJECT, service.getSyncService().getRule(map.get(ISpace.SPACEID)).getSubject());
                rows.add(map);
            }catch(ProtocolException ex) {
                this.callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
            }catch(Exception exx) {
                
            }
        }
        this.grid.setItemsAsMap(rows);
    }
}
