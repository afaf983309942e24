/*
 * Lists error records from the errors service in a paged grid, optionally scoped to one rule's
 * space, and lets the user mark selected rows or all rows as resolved by deleting them through the
 * service. Both constructors share buildLayout(). reload() resets the pager and fetches the first
 * page through the IPager methods, which pass the selected rule's space ID, or null when no rule
 * is selected. A shared flag stops either resolve button from starting while an earlier resolve is
 * still running.
 */
package com.eldanex.server.ui.reports;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.server.ui.IUIEvents.EVENT;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.Pager;
import com.eldanex.vaadin.Toolbar;
import com.vaadin.event.selection.SingleSelectionListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ErrorLogView extends VerticalLayout implements Pager.IPager<Map<String, String>> {

    private IService service;
    private GridView grid;
    private ComboBox<Rule> ruleSelector;
    /**
     * Set while a resolve action runs and cleared in its finally block, so a failed action does
     * not block later clicks.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    private Toolbar toolbar = new Toolbar();
    private ICallback<EVENT, Object> callback;
    private Pager pager;

    public ErrorLogView(IService service, ICallback<EVENT, Object> callback) {
        this.service = service;
        this.callback = callback;
        // Added before buildLayout() so the refresh button comes first in the toolbar. Only this
        // constructor adds it.
        toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) (t) -> {
            reload();
        });
        buildLayout();
        reload();
    }

    /**
     * Preselects a rule, and the selection listener added in buildLayout() then triggers the load.
     * If the selection does not actually change, for example when rule is null and the selector is
     * already empty, no page is loaded.
     */
    public ErrorLogView(Rule rule, IService service, ICallback<EVENT, Object> callback) {
        this.service = service;
        this.callback = callback;
        buildLayout();
        ruleSelector.setSelectedItem(rule);
    }

    private void buildLayout() {
        setWidth("100%");
        setMargin(false);
        ruleSelector = new ComboBox<>();
        ruleSelector.setPopupWidth(null);
        // Falls back to toString() when getSubject() throws, so every rule still gets a caption.
        ruleSelector.setItemCaptionGenerator((ItemCaptionGenerator<Rule> & Serializable) (item) -> {
            try {
                return item.getSubject();
            } catch (Exception ex) {
            }
            return item.toString();
        });
        ruleSelector.setEmptySelectionAllowed(false);
        ruleSelector.setEmptySelectionCaption("All Rules");
        ruleSelector.addSelectionListener((SingleSelectionListener<Rule> & Serializable) (event) -> {
            reload();
        });
        toolbar.add(ruleSelector);
        pager = new Pager(this, 10);
        toolbar.add(pager);

        // Each selected row is deleted by its from-device, to-device, space, file and code values,
        // and toString() is called on each, so all five must be present. The grid reloads only
        // when rows were selected. If one delete fails, the rows deleted before it stay deleted
        // and the reload is skipped.
        toolbar.addButton("MARK AS RESOLVED", null, (Button.ClickListener & Serializable) (t) -> {
            if (updating.get()) {
                Notification.show("Previous update is in progress", Notification.Type.WARNING_MESSAGE);
                return;
            }
            updating.set(true);
            try {
                Set<Map<String, Object>> items = grid.getSelectedItems();
                if (null != items && !items.isEmpty()) {
                    for (Map<String, Object> it : items) {
                        service.getErrorsService().delete(it.get(IUser.FROMDEVICEID).toString(),
                                it.get(IUser.TODEVICEID).toString(), it.get(ISpace.SPACEID).toString(),
                                it.get(IFile.FILEID).toString(), it.get("CODE").toString());
                    }
                    reload();
                }
            } catch (ProtocolException ex) {
                callback.handleEvent(EVENT.CONNECTION_ERROR, ex);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                updating.set(false);
            }
        });
        toolbar.addButton("MARK ALL AS RESOLVED", null, (Button.ClickListener & Serializable) (e) -> {
            if (updating.get()) {
                Notification.show("Previous update is in progress", Notification.Type.WARNING_MESSAGE);
                return;
            }
            updating.set(true);
            // offset starts at 0, is passed as the second argument of get(), and grows by one
            // after each non-empty result. The loop stops only when get() returns an empty list.
            int offset = 0;
            try {
                // fetch page by page until the service returns nothing, then delete; deleting
                // while paging would move the rows not yet seen onto pages already fetched
                List<Map<String, String>> all = new LinkedList<>();
                while (true) {
                    List<Map<String, String>> items;
                    // Same scope as queryErrors(): a null space ID when no rule is selected,
                    // otherwise the selected rule's space.
                    if (ruleSelector.isEmpty()) {
                        items = service.getErrorsService().get(null, offset);
                    } else {
                        items = service.getErrorsService().get(ruleSelector.getValue().getSpaceID(), offset);
                    }
                    if (items.isEmpty()) {
                        break;
                    }
                    offset++;
                    all.addAll(items);
                }
                // Values are passed here without toString(), so a missing key passes null to
                // delete().
                for (Map<String, String> it : all) {
                    service.getErrorsService().delete(it.get(IUser.FROMDEVICEID),
                            it.get(IUser.TODEVICEID), it.get(ISpace.SPACEID),
                            it.get(IFile.FILEID), it.get("CODE"));
                }
                reload();
            } catch (ProtocolException ex) {
                callback.handleEvent(EVENT.CONNECTION_ERROR, ex);
            } catch (Exception ex) {
                Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            } finally {
                updating.set(false);
            }
        });
        // "CODE" and "DETAILS" are literal keys and must match the maps the errors service
        // returns. Both resolve actions also read "CODE".
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        cols.put("Code", "CODE");
        cols.put("Details", "DETAILS");
        cols.put("Direction", IFile.STATUS);
        cols.put("From", IUser.FROMUSERID);
        cols.put("To", IUser.TOUSERID);
        cols.put("Job", ISpace.SUBJECT);
        cols.put("File", IFile.FILENAME);
        cols.put("Time", IFile.CREATED);
        grid = new GridView(cols);
        grid.setWidth("100%");
        addComponents(toolbar, grid);
        // The selector is hidden, yet its value still scopes every query. A rule preselected by
        // the second constructor therefore keeps filtering the list.
        ruleSelector.setVisible(false);
    }

    /**
     * Both directions run the same query, and the pager's offset picks the page. Failures return
     * an empty list; a protocol failure also goes to the callback, and any other failure shows a
     * warning.
     */
    @Override
    public List<Map<String, String>> next() {
        try {
            return queryErrors();
        } catch (ProtocolException ex) {
            callback.handleEvent(EVENT.CONNECTION_ERROR, ex);
            return new LinkedList<>();
        } catch (Exception ex) {
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
        return new LinkedList<>();
    }

    @Override
    public List<Map<String, String>> previous() {
        try {
            return queryErrors();
        } catch (ProtocolException ex) {
            callback.handleEvent(EVENT.CONNECTION_ERROR, ex);
        } catch (Exception ex) {
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
        return new LinkedList<>();
    }

    private List<Map<String, String>> queryErrors() throws ProtocolException {
        if (ruleSelector.isEmpty()) {
            return service.getErrorsService().get(null, pager.getOffset());
        } else {
            return service.getErrorsService().get(ruleSelector.getValue().getSpaceID(), pager.getOffset());
        }
    }

    @Override
    public void update(List<Map<String, String>> data) {
        grid.setItemsAsMap(data);
    }

    @Override
    public int getTotal() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * reset() returns the pager to its start before next() fetches. Every reload, whether from
     * refresh, a rule change or a resolve action, therefore shows the first page.
     */
    private void reload() {
        pager.reset();
        pager.next();
    }

}
