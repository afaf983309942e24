/*
 * Lists the sync rules of the session's current device and shows one rule at a time for editing.
 * reloadRules fills the left menu with one item per rule, named by its subject and holding the
 * Rule under "RULE", then reselects the rule last opened; selecting an item runs viewProvider,
 * which stores that name and builds a RuleEditView. NewRuleView and RuleEditView report back
 * through listener, which reloads the list.
 */
package com.eldanex.server.ui.rule;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IFormActionHandler;
import com.eldanex.vaadin.IViewProvider;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.MasterDetailViewR;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.List;

/**
 * The SYNC screen: the current device's sync rules on the left, the selected rule's
 * RuleEditView on the right; ADD opens NewRuleView.
 */
public final class RuleListView extends MasterDetailViewR {

    private IWebApp webApp;
    private IService service;
    private TextField searchField;
    /**
     * Receives CONNECTION_ERROR when the sync service fails with a ProtocolException, and is
     * handed on to each RuleEditView.
     */
    private ICallback<IUIEvents.EVENT, Object> eventHandler;

    /**
     * Told by NewRuleView ("update", subject) and RuleEditView ("remove", subject).
     */
    ICallback listener = (ICallback<Object, Object>) (event, data) -> {
        if (event.toString().equalsIgnoreCase("update")) {
            reloadRules();
            // Items are named by rule subject, so the subject sent with "update" selects the new
            // rule and opens its edit view.
            clickNavItem(data.toString());
            Notification.show("Rule created", Notification.Type.HUMANIZED_MESSAGE);
        } else if (event.toString().equalsIgnoreCase("remove")) {
            reloadRules();
            // Otherwise the removed rule's edit view would stay in the detail pane, so an empty
            // label replaces it.
            setContent(new Label());
            Notification.show("Rule deleted", Notification.Type.HUMANIZED_MESSAGE);
        }
    };

    private IViewProvider<ItemBean> viewProvider = new IViewProvider<ItemBean>() {
        private AbstractComponent createDetailView(ItemBean bean) {
            try {
                // Remembers the opened rule's name under a key suffixed with the session user,
                // which reloadRules reads to reselect it.
                EldanexServerService.getInstance().getPreferencesService().set(
                        EldanexServerService.getInstance().getSessionAccountId(webApp),
                        EldanexServerService.getInstance().getSessionUserId(webApp),
                        UserDeviceLists.suffixWithSessionUserId(webApp, "syncs.item"),
                        bean.getName() + "");
            } catch (Exception ex) {
                /* bury */
            }
            // A failed preference write above is ignored, so the rule still opens.
            try {
                // reloadRules put the Rule under "RULE"; the listener lets the edit view report a
                // deletion.
                return new RuleEditView(webApp, service, (Rule) bean.getProperty("RULE"), listener, eventHandler);
            } catch (ProtocolException ex) {
                eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
                return new Label(ex.errorMessage);
            } catch (Exception ex) {
                return new Label("Failed to load rule because " + ex.getMessage());
            }
        }

        @Override
        public AbstractComponent getView(Object id) {
            return createDetailView((ItemBean) id);
        }

        @Override
        public AbstractComponent getView(Object id, IFormActionHandler listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };

    public RuleListView(IWebApp webApp, IService service, ICallback<IUIEvents.EVENT, Object> eventHandler) {
        super(40, true, false, true);
        this.webApp = webApp;
        this.service = service;
        this.eventHandler = eventHandler;
        // Set before reloadRules runs at the end of the constructor, which may select an item and
        // so needs the provider.
        setViewProvider(viewProvider);
        this.searchField = new TextField();
        this.searchField.setWidth("150px");
        this.leftColToolbar.add(this.searchField);
        // The search text goes to the sync service as its keyword when the list is reloaded.
        this.leftColToolbar.addButton("REFRESH", "", (Button.ClickListener & Serializable) evt -> {
            reloadRules();
        });
        // Enabled only when the session user has add permission for the Sync license; checked
        // once, when the view is built.
        this.leftColToolbar.addButton("ADD", "", (Button.ClickListener & Serializable) evt -> {
            try {
                setContent(new NewRuleView(webApp, service, listener));
            } catch (Exception ex) {
                Notification.show("Failed to open new rule because " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            }
        }).setEnabled(EldanexServerService.getInstance().getPermissionsService().hasAddPermission(
                EldanexServerService.getInstance().getSessionAccountId(webApp),
                EldanexServerService.getInstance().getSessionUserId(webApp),
                ILicense.APPS_LICENSE.Sync));
        reloadRules();
    }

    private void reloadRules() {
        try {
            // Clears the menu first so that a reload does not append the rules a second time.
            clear();
            String filter = this.searchField.getValue();
            List<Rule> rules = service.getSyncService().getRules(
                    EldanexServerService.getInstance().getCurrentDevice(webApp), filter == null ? "" : filter);
            for (Rule rule : rules) {
                ItemBean x = new ItemBean(rule.getSubject(), "RULE");
                x.setProperty("RULE", rule);
                addLeftMenuItem(null, x);
            }
            try {
                // Reselects the remembered rule; the empty default is used when no name is stored,
                // and any failure leaves the list without a selection.
                clickNavItem(EldanexServerService.getInstance().getPreferencesService().get(
                        EldanexServerService.getInstance().getSessionAccountId(webApp),
                        EldanexServerService.getInstance().getSessionUserId(webApp),
                        UserDeviceLists.suffixWithSessionUserId(webApp, "syncs.item"), ""));
            } catch (Exception ex) {
                /* no op */
            }
        } catch (ProtocolException ex) {
            // The caller's handler deals with the lost connection; the menu stays as cleared.
            eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
        } catch (Exception ex) {
            Notification.show("Failed to load rules because " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
    }
}
