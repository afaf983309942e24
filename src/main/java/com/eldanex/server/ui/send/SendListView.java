/*
 * Shows the session user's sent spaces as a master-detail list, narrowed by the search field text,
 * and opens a SendDetailView for the picked item. reloadSends fetches the spaces of the sent type,
 * wraps each map in an ItemBean under the "SENT" property, and then reselects the item name saved
 * in the user's preferences. The view provider saves that name each time it builds a detail view,
 * so the last opened send is picked again after a reload. The shared listener callback is handed
 * to forms and detail views, and reloads the list after a create or delete.
 */
package com.eldanex.server.ui.send;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.ProtocolException;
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
import java.util.Map;

/**
 * Send list View
 *
 */
public final class SendListView extends MasterDetailViewR {

    private IWebApp webApp;
    private IService service;
    private TextField searchField;
    private ICallback<IUIEvents.EVENT, Object> eventHandler;

    /**
     * Events are matched by their toString, ignoring case, and any event other than update or
     * remove does nothing; on update, data must be non-null because its toString is called.
     */
    ICallback listener = (ICallback<Object, Object>) (event, data) -> {
        if (event.toString().equalsIgnoreCase("update")) {
            // refresh the full send list and set the current selection to this send
            reloadSends();
            clickNavItem(data.toString()); // data should contain the send id
            Notification.show("Send created", Notification.Type.HUMANIZED_MESSAGE);
        } else if (event.toString().equalsIgnoreCase("remove")) {
            reloadSends();
            // After a removal no item is selected, so an empty Label replaces the detail of the
            // deleted send.
            setContent(new Label()); // blank out the view
            Notification.show("Send deleted", Notification.Type.HUMANIZED_MESSAGE);
        }
    };

    private IViewProvider<ItemBean> viewProvider = new IViewProvider<ItemBean>() {
        // The bean name, which is the send's subject, is saved as the user's "send.item"
        // preference; concatenating with "" turns a null name into the text "null", and a failed
        // save is ignored so the detail view still opens.
        private AbstractComponent createDetailView(ItemBean bean) {
            try {
                EldanexServerService.getInstance().getPreferencesService().set(
                        EldanexServerService.getInstance().getSessionAccountId(webApp),
                        EldanexServerService.getInstance().getSessionUserId(webApp),
                        UserDeviceLists.suffixWithSessionUserId(webApp, "send.item"),
                        bean.getName() + ""
                );
            } catch (Exception ex) {
                /* bury */
            }
            try {
                // The "SENT" property holds the raw space map stored by reloadSends; if
                // SendDetailView throws ProtocolException, its message is shown in a Label
                // instead.
                return new SendDetailView(webApp, service,
                        (Map<String, String>) bean.getProperty("SENT"), listener, eventHandler);
            } catch (ProtocolException ex) {
                return new Label(ex.errorMessage);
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

    /**
     * Constructor
     */
    public SendListView(IWebApp webApp, IService service,
            ICallback<IUIEvents.EVENT, Object> eventHandler) {
        super(40, true, false, true);
        this.webApp = webApp;
        this.service = service;
        this.eventHandler = eventHandler;
        // This is set before the reloadSends call at the end of the constructor, which may click a
        // saved item and so build a detail view through this provider.
        setViewProvider(viewProvider);
        this.searchField = new TextField();
        this.searchField.setWidth("150px");
        // The field has no change listener here, so its text only takes effect when reloadSends
        // runs, for example on REFRESH.
        this.leftColToolbar.add(this.searchField);
        this.leftColToolbar.addButton("REFRESH", "", (Button.ClickListener & Serializable) evt -> {
            reloadSends();
        });
        // The button is enabled only when the session user has add permission under the
        // FileSharing license.
        this.leftColToolbar.addButton("ADD", "", (Button.ClickListener & Serializable) evt -> {
            setContent(new SendForm(webApp, service, listener));
        }).setEnabled(EldanexServerService.getInstance().getPermissionsService().hasAddPermission(
                EldanexServerService.getInstance().getSessionAccountId(webApp),
                EldanexServerService.getInstance().getSessionUserId(webApp),
                ILicense.APPS_LICENSE.FileSharing));
        reloadSends();
    }

    /**
     * Reloads SENDS from persistence
     */
    private void reloadSends() {
        try {
            clear();
            String filter = this.searchField.getValue();
            // A null or empty filter lists every send; otherwise, for example, the filter "rep"
            // keeps the subject "report" but not "Report", because contains is case-sensitive.
            boolean hasFilter = filter != null && !filter.isEmpty();
            // The cast through a raw List reinterprets the returned element type as string maps
            // without checking it.
            List<Map<String, String>> lst = (List<Map<String, String>>) (List) service.getSpaceService().getSpaceByType(
                    EldanexServerService.getInstance().getSessionUserId(webApp), ISpace.SPACE_TYPE_SENT);
            for (Map<String, String> sent : lst) {
                // Each item has its own try, so a send lacking DESCRIPTION or SUBJECT (contains on
                // null throws) is skipped and the rest still load.
                try {
                    ItemBean x = new ItemBean(sent.get(ISpace.SUBJECT), "SENT");
                    x.setProperty("SENT", sent);
                    if (!hasFilter) {
                        //filter is not valid/set, just add all sends to the menu
                        addLeftMenuItem(null, x);
                    } else {
                        //filter is valid, add a send to the menu only if there is "filter" in the description or subject
                        if (sent.get(ISpace.DESCRIPTION).contains(filter) || sent.get(ISpace.SUBJECT).contains(filter)) {
                            addLeftMenuItem(null, x);
                        }
                    }
                } catch (Exception ex) {
                    /* bury */
                }
            }
            try {
                // The saved name defaults to "" when none is stored; any failure, such as a name
                // no longer in the list, is ignored.
                clickNavItem(EldanexServerService.getInstance().getPreferencesService().get(
                        EldanexServerService.getInstance().getSessionAccountId(webApp),
                        EldanexServerService.getInstance().getSessionUserId(webApp),
                        UserDeviceLists.suffixWithSessionUserId(webApp, "send.item"), ""));
            } catch (Exception ex) {
                /* no op */
            }
        } catch (ProtocolException ex) {
            // Only a failure to fetch the list reaches the event handler; per-item and reselect
            // errors are swallowed above.
            eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
        }
    }
}
