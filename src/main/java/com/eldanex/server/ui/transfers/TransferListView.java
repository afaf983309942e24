/*
 * Lists the session user's transfer spaces in the left menu of a master-detail view and shows a
 * SpaceDetailView for the chosen one. loadTransfers fetches the spaces of the transfer type,
 * applies the search text, adds one menu item per match, then reopens the item whose name was last
 * saved in the user's preferences. viewProvider builds the detail view and saves the opened item's
 * name as that preference first. transferEventHandler is passed to the new-space and detail views
 * and reloads the list when they report an update or a removal. Connection failures
 * (ProtocolException) go to errorHandler as CONNECTION_ERROR.
 */
package com.eldanex.server.ui.transfers;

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

public final class TransferListView extends MasterDetailViewR {

    private IWebApp webApp;
    private IService service;
    private TextField searchField;
    private ICallback<IUIEvents.EVENT, Object> errorHandler;

    /**
     * creates master detail view responsible for displaying {@link SpaceDetailView} views
     */
    public TransferListView(final IWebApp aWebApp, final IService aService, final ICallback<IUIEvents.EVENT, Object> aErrorHandler) {

        super(40, true, false, true);

        this.webApp = aWebApp;
        this.service = aService;
        this.errorHandler = aErrorHandler;

        searchField = new TextField();
        searchField.setWidth("150px");
        leftColToolbar.add(searchField);
        // The search field is applied only when the list is reloaded, so typing alone does not
        // filter; REFRESH applies it.
        leftColToolbar.addButton("REFRESH", "", (Button.ClickListener & Serializable) event -> TransferListView.this.loadTransfers());
        // ADD replaces the detail pane with a new-space form that reports back through
        // transferEventHandler; its enabled state comes from the Transfers add permission, checked
        // once at construction.
        leftColToolbar.addButton("ADD", "", (Button.ClickListener & Serializable) event -> TransferListView.this.setContent(new NewSpaceView(TransferListView.this.webApp, TransferListView.this.service, transferEventHandler))).setEnabled(
                EldanexServerService.getInstance().getPermissionsService().hasAddPermission(
                        EldanexServerService.getInstance().getSessionAccountId(TransferListView.this.webApp),
                        EldanexServerService.getInstance().getSessionUserId(TransferListView.this.webApp), ILicense.APPS_LICENSE.Transfers)
        );
        // Field initializers run after the super constructor and before this body, so viewProvider
        // and transferEventHandler are already set here.
        setViewProvider(viewProvider);
        loadTransfers();

    }

    private void loadTransfers() {

        try {
            // Existing menu items are cleared first, so a reload does not list a transfer twice.
            TransferListView.this.clear();

            final String currQuery = searchField.getValue();
            // A null or empty query means no filter, and every transfer is listed.
            final boolean hasFilter = currQuery != null && !currQuery.isEmpty();
            List<Map<String, String>> transfers = service.getSpaceService().getSpaceByType(
                    EldanexServerService.getInstance().getSessionUserId(TransferListView.this.webApp), ISpace.SPACE_TYPE_TRANSFER);

            for (Map<String, String> transfer : transfers) {

                try {

                    // The menu item is named by the transfer's SUBJECT; that name is what gets
                    // saved as the last accessed item and passed to clickNavItem.
                    ItemBean item = new ItemBean(transfer.get(ISpace.SUBJECT), "TRANSFER");

                    item.setProperty("TRANSFER", transfer);

                    // With a filter, the match is a case-sensitive contains on DESCRIPTION or
                    // SUBJECT, so "Back" matches "Backup" but not "backup". A transfer missing
                    // either value throws and is skipped by the empty catch.
                    if (!hasFilter) {

                        TransferListView.this.addLeftMenuItem(null, item);

                    } else if (transfer.get(ISpace.DESCRIPTION).contains(currQuery) || transfer.get(ISpace.SUBJECT).contains(currQuery)) {

                        TransferListView.this.addLeftMenuItem(null, item);

                    }

                } catch (Exception ex) {

                }

            }

            try {

                // The preference key is suffixed with the session user id, and the default "" is
                // used when nothing has been saved.
                String lastAccessed = EldanexServerService.getInstance().getPreferencesService().get(
                        EldanexServerService.getInstance().getSessionAccountId(TransferListView.this.webApp),
                        EldanexServerService.getInstance().getSessionUserId(TransferListView.this.webApp),
                        UserDeviceLists.suffixWithSessionUserId(TransferListView.this.webApp, "transfers.item"),
                        "");

                // Reopens the last viewed transfer; any failure here is ignored, so the list still
                // shows.
                TransferListView.this.clickNavItem(lastAccessed);

            } catch (Exception e) {

            }

        } catch (ProtocolException e) {
            
            // A failed space lookup is reported as CONNECTION_ERROR and leaves the menu empty,
            // since it was cleared above.
            errorHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, e);

        }

    }

    /**
     * Handles "update" (ignoring case) by reloading and selecting the item named by aData, so
     * aData must be the transfer's subject; "remove" reloads and blanks the detail pane. Other
     * actions do nothing.
     */
    ICallback transferEventHandler = (aAction, aData) -> {

        if (aAction.toString().equalsIgnoreCase("update")) {

            TransferListView.this.loadTransfers();
            TransferListView.this.clickNavItem(aData.toString());

            Notification.show("Send created", Notification.Type.HUMANIZED_MESSAGE);

            return;

        }

        if (aAction.toString().equalsIgnoreCase("remove")) {

            TransferListView.this.loadTransfers();
            TransferListView.this.setContent(new Label());

            Notification.show("Send deleted", Notification.Type.HUMANIZED_MESSAGE);

        }

    };

    private IViewProvider<ItemBean> viewProvider = new IViewProvider<ItemBean>() {

        // The preference is written before the view is built, and a failed write is ignored so the
        // detail view still opens.
        private AbstractComponent createView(ItemBean aData) {

            try {
                EldanexServerService.getInstance().getPreferencesService().set(
                        EldanexServerService.getInstance().getSessionAccountId(TransferListView.this.webApp),
                        EldanexServerService.getInstance().getSessionUserId(TransferListView.this.webApp),
                        UserDeviceLists.suffixWithSessionUserId(TransferListView.this.webApp, "transfers.item"),
                        "" + aData.getName()
                );
            } catch (Exception e) {

            }

            try {

                // The detail view gets the raw transfer map stored on the item under "TRANSFER".
                return new SpaceDetailView(TransferListView.this.webApp, TransferListView.this.service, (Map<String, String>) aData.getProperty("TRANSFER"), TransferListView.this.transferEventHandler, TransferListView.this.errorHandler);

            } catch (ProtocolException e) {
                errorHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, e);
                // When the detail view cannot be built, the error is reported and its message is
                // shown in place of the view.
                return new Label(e.errorMessage);
            }

        }

        @Override
        public AbstractComponent getView(Object aData
        ) {
            return createView((ItemBean) aData);
        }

        @Override
        public AbstractComponent getView(Object aData, IFormActionHandler aActionHandler) {
            // Only the single-argument getView is supported.
            throw new UnsupportedOperationException("Not supported yet.");
        }

    };

}
