/*
 * Lists the session user's file-upload spaces in a master-detail layout, with a search box,
 * REFRESH and ADD in the left toolbar. reloadList fetches the spaces, filters them by the search
 * text, and reselects the item named in the user's preferences. Picking an item opens a
 * ReceiveDetailsView through viewProvider and records that item's name as the new preference.
 * eventHandler is handed to both the add and detail views, and their "update" and "remove" events
 * reload the list and adjust the detail area. Connection failures are passed to eventCallback as
 * CONNECTION_ERROR.
 */
package com.eldanex.server.ui.receive;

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

import java.util.List;
import java.util.Map;

public final class ReceiveListView extends MasterDetailViewR {
    private IWebApp app;
    private IService service;
    private TextField searchField;
    private ICallback<IUIEvents.EVENT, Object> eventCallback;
    
    public ReceiveListView(IWebApp app, IService service, ICallback<IUIEvents.EVENT, Object> eventCallback) {
        super(40, true, false, true);
        this.app  = app;
        this.service = service;
        this.eventCallback = eventCallback;
        // viewProvider and eventHandler are field initialisers, so both are already set when the
        // constructor body runs.
        setViewProvider(viewProvider);
        
        searchField= new TextField();
        searchField.setWidth("150px");
        leftColToolbar.add(searchField);
          
        // The search text is applied only on reload, so typed text takes effect on the next
        // REFRESH click.
        leftColToolbar.addButton("REFRESH", "", (Button.ClickEvent event) -> reloadList());

        Button btn = leftColToolbar.addButton("ADD", "", (Button.ClickEvent event) -> {  
            try {
                // The add form replaces the detail area and reports back through eventHandler.
                setContent(new AddReceiveView(app, service, eventHandler));
            } catch (Exception ex) {
                Notification.show("Failed to create view because " +ex.getMessage(), Notification.Type.ERROR_MESSAGE);
            }
        });
        
      
        // Disabled unless the session user has add permission for the FileUpload license.
        btn.setEnabled(EldanexServerService.getInstance().getPermissionsService().hasAddPermission(EldanexServerService.getInstance().getSessionAccountId(app), EldanexServerService.getInstance().getSessionUserId(app), ILicense.APPS_LICENSE.FileUpload));
        // Called last, after searchField exists, because reloadList reads it.
        reloadList();

       
    }

    /**
     * Event names are matched ignoring case, and any other name does nothing. For "update" the
     * data is the new subject, which is then clicked so its details open.
     */
    ICallback eventHandler = (Object eventName, Object eventData) -> {
        if (eventName.toString().equalsIgnoreCase("update")) {
            reloadList();
            clickNavItem(eventData.toString());
            Notification.show("Receive created", Notification.Type.HUMANIZED_MESSAGE);
        } else if(eventName.toString().equalsIgnoreCase("remove")) {
            reloadList();
            setContent(new Label());
            Notification.show("Receive deleted", Notification.Type.HUMANIZED_MESSAGE);
        }
    };
    
    private IViewProvider<ItemBean> viewProvider = new IViewProvider<ItemBean>(){
        private AbstractComponent createView(ItemBean item){
            try {
                // The opened item's name is stored so the next reloadList reselects it. A failure
                // to save it is ignored.
                EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(app), EldanexServerService.getInstance().getSessionUserId(app), UserDeviceLists.suffixWithSessionUserId(app, "recv.item"), item.getName() + "");
            } catch (Exception ex) {

            }
            try {
                // The space row that reloadList put under the "WEBDROP" property becomes the
                // detail view's spaceParams.
                ReceiveDetailsView view = new ReceiveDetailsView(app, service, eventHandler, (Map<String,String>)item.getProperty("WEBDROP"), eventCallback);
                return view;
            } catch (ProtocolException ex) {
                eventCallback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
                // On a connection failure the detail area shows the error text instead of the
                // details.
                return new Label(ex.errorMessage);
            }
        }

        @Override
        public AbstractComponent getView(Object item) {
            return this.createView((ItemBean) item);
        }

        @Override
        public AbstractComponent getView(Object item, IFormActionHandler handler) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };
   
    private void reloadList() {
        try {
            clear();

            String filter = searchField.getValue();
            // A null or empty search means every space is listed.
            boolean globalSearch = (filter != null && !filter.isEmpty());
            
            //of the current user
            List<Map<String, String>> receive = service.getSpaceService().getSpaceByType(EldanexServerService.getInstance().getSessionUserId(app), ISpace.SPACE_TYPE_FILEUPLOAD);
                        
                    
            for (Map<String,String> m : receive) {
                try {
                    // Each item is named by its subject and carries the whole row under "WEBDROP".
                    ItemBean rItem = new ItemBean(m.get(ISpace.SUBJECT), "WEBDROP");
                    rItem.setProperty("WEBDROP", m);

                    if (!globalSearch) {
                        this.addLeftMenuItem(null, rItem);
                    } else {
                        //is global search, so check if the filter value is contained in the job or desc.
                        if (m.get(ISpace.DESCRIPTION).contains(filter) || m.get(ISpace.SUBJECT).contains(filter)) {
                            this.addLeftMenuItem(null, rItem);
                        }
                    }
                } catch (Exception ex) {
                }
            }

            try {
                String selected = EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(app), EldanexServerService.getInstance().getSessionUserId(app), UserDeviceLists.suffixWithSessionUserId(app, "recv.item"), "");
                // Reselects the last opened item. The name defaults to empty when none is stored.
                this.clickNavItem(selected);

            } catch (Exception ex) {
            }
        } catch (ProtocolException ex) {
            eventCallback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
        }
    }
    
}
