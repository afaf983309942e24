/*
 * Shows one existing file-upload space, described by the spaceParams map, as a toolbar over a tab
 * sheet. The tabs are summary, options, transfer report and, on server installs only, logs.
 * buildTabs fetches the space options and creates summaryView and optionsView, which the LINK,
 * EMAIL and SAVE buttons then read. It must therefore run before linkButton, and REFRESH reruns
 * it. DELETE removes the space after a confirmation and reports "remove" to the callback, while
 * SAVE writes each option from optionsView back to the space. The selected tab position is stored
 * in the user's preferences so the same tab opens next time.
 */
package com.eldanex.server.ui.receive;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.server.ui.reports.LogView;
import com.eldanex.server.ui.reports.TransferLogView;
import com.eldanex.server.ui.util.EmailForm;
import com.eldanex.server.ui.util.SpaceSummaryView;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.server.ui.util.WebAppsConnection;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.jsclipboard.JSClipboard;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;
import java.util.logging.Level;

@SuppressWarnings("unchecked")
public final class ReceiveDetailsView extends VerticalLayout{
   
    private IWebApp app;
    private IService service;
    private ICallback callback;
    /**
     * The row describing the space. SPACEID, SUBJECT and PARENTSPACEID are read from it.
     */
    private Map<String, String> spaceParams;
    /**
     * Options loaded by the last buildTabs call. Null if that fetch failed.
     */
    private Map<String, String> spaceOptions;
    
    private Toolbar toolbar =  new Toolbar();
    private TabSheet tabSheet;
    private SpaceSummaryView summaryView;
    /**
     * The LINK button currently in the toolbar, kept so REFRESH can swap it for one bound to the
     * new summary view.
     */
    private Button copyBtn;
    private ReceiveOptionsView optionsView;
    private ICallback<IUIEvents.EVENT, Object> eventCallback;
    
    
    /**
     * Kept in a field so the email form's callback can close the dialog once the mail is sent.
     */
    private GenericDialog emailDialog;
    
    public ReceiveDetailsView(final IWebApp app, 
            IService service, 
            ICallback callback, 
            Map<String, String> spaceParams,
            ICallback<IUIEvents.EVENT, Object> eventCallback) throws ProtocolException{
        this.app = app;
        this.service = service;
        this.callback = callback;
        this.spaceParams = spaceParams;
        this.eventCallback = eventCallback;
        
        setWidth("100%");
        setMargin(false);
        setSpacing(true);
        addComponent(toolbar);
                
        // Must run before linkButton, which reads summaryView.linkField.
        buildTabs();
        
              
        toolbar.addButton("REFRESH", null, (Button.ClickEvent event) -> {
            try {
                // Rebuilds every tab, replacing summaryView and optionsView, and the LINK button
                // with one bound to the new summary's link field.
                buildTabs();
                Button link = linkButton();
                toolbar.replaceComponent(copyBtn, link);
                copyBtn = link;
            } catch (Exception ex) {
                Notification.show("Receive details failed to refresh because " + ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            }
        });
        

        toolbar.addButton("EMAIL", null, (Button.ClickEvent event) -> {
            
            try {
                // The license check comes first: if no license on the session account is paid, the
                // dialog is never opened.
                if(!EldanexServerService.getInstance().getLicenseService().isAnyLicensePaid(EldanexServerService.getInstance().getSessionAccountId(app))) {
                    Notification.show("Available for paid plans", Notification.Type.WARNING_MESSAGE);
                    return;
                }
                
                
                // Only a "close" response closes the dialog and shows the sent notice. Any other
                // response leaves the dialog open.
                ICallback emailCallback = (response, reference) -> {
                    if(response.toString().equals("close")) {
                        emailDialog.close();
                        Notification.show("Email sent!");
                    }
                };
                
                
                // The web app link is built from the UID_SHORT option. If spaceOptions is null
                // because the fetch failed, this line throws and the catch below reports the
                // error.
                String webAppURL = new WebAppsConnection(spaceOptions.get("UID_SHORT"), ISpace.SPACE_TYPE_FILEUPLOAD).getWebAppURL();
                
                
                emailDialog = 
                        new GenericDialog(
                                getUI(), 
                                "Send Email", 
                                new EmailForm(service, emailCallback, webAppURL));
                
                
                
            } catch (Exception ex) {
                Notification.show("Cannot email at this time, mesg:" + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
            }
            
        });
           

        
        copyBtn = linkButton();
        toolbar.add(copyBtn);

        Button btn = toolbar.addButton("DELETE", null, (Button.ClickEvent event) -> {
            
            // The delete runs only in the confirm action. The space id and subject are read from
            // spaceParams at that moment.
            new YesNoDialog(app.getApplication(), "Delete Job", "Are you sure that you want to delete this job?", () -> {
                try {
                    service.getSpaceService().deleteSpace(spaceParams.get(ISpace.SPACEID));
                    // The list view answers "remove" by reloading and clearing the detail area.
                    callback.handleEvent("remove", spaceParams.get(ISpace.SUBJECT));
                } catch (Exception ex) {
                    Notification.show("Failed to delete because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                }
            });
            
        });
        // The button is always added but stays disabled unless the session user has delete
        // permission for the FileUpload license.
        btn.setEnabled(EldanexServerService.getInstance().getPermissionsService().hasDeletePermission(EldanexServerService.getInstance().getSessionAccountId(app), EldanexServerService.getInstance().getSessionUserId(app), ILicense.APPS_LICENSE.FileUpload));
        
        
        
        toolbar.addButton("SAVE", null, new Button.ClickListener(){
            @Override
            public final void buttonClick(Button.ClickEvent event) {
                // Options come from the current optionsView. REFRESH replaces that view, so a
                // refresh discards unsaved edits.
                Map<String, String> options = optionsView.getOptions();
                // Each option is written separately; a failing key is reported and the
                // rest are still saved.
                for(String key : options.keySet()){
                    try {
                        service.getSpaceService().updateSpaceOption(spaceParams.get(ISpace.SPACEID), key, options.get(key));
                    } catch (Exception ex) {
                        Notification.show("Failed to save option " + key + " because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                    }
                }
            }
        });     
        
       
        
    }
    
    /** A LINK button that copies the link of the current summary view. */
    private Button linkButton() {
        Button copyBtn = new Button("LINK");        
        // The clipboard helper is bound to this summary's link field, so the button has to be
        // rebuilt whenever summaryView is replaced.
        JSClipboard js = new JSClipboard();
        js.apply(copyBtn, summaryView.linkField);
        js.addSuccessListener(() -> Notification.show("Copy to clipboard successful"));
        js.addErrorListener(() -> Notification.show("Copy to clipboard unsuccessful", Notification.Type.ERROR_MESSAGE));
        return copyBtn;
    }

    private void buildTabs() throws ProtocolException {
       
        
        try{
            // On the first call tabSheet is still null. Any exception from this removal is
            // swallowed.
            removeComponent(tabSheet);
        }catch(Exception ex){}
        
        tabSheet = null;
        tabSheet = new TabSheet();
        // The new sheet is appended after the toolbar, taking the place of the removed one at the
        // bottom of the layout.
        addComponent(tabSheet);
         
        
        try{
            // A failed fetch is logged and leaves spaceOptions null. The summary view is then
            // built with that null value.
            spaceOptions = service.getSpaceService().getSpaceOptions(spaceParams.get(ISpace.SPACEID));
        }catch(Exception ex){
            LogService.log("Space options could not be fetched, short code will not display", Level.WARNING);
            spaceOptions = null;
        }
        
        summaryView = new SpaceSummaryView(service, spaceParams, spaceOptions); 
        tabSheet.addTab(summaryView, "SUMMARY");

        // ReceiveOptionsView fetches the options again on its own. A ProtocolException from it
        // propagates out of buildTabs.
        optionsView = new ReceiveOptionsView(app, service, spaceParams);
        tabSheet.addTab(optionsView, "OPTIONS");
        
        try {
            // The report is keyed by PARENTSPACEID, not SPACEID. If the report cannot be built,
            // its tab is left out and the error is logged.
            TransferLogView reportsView
                    = new TransferLogView(app, service, spaceParams.get(ISpace.PARENTSPACEID), eventCallback, "Received", false, false);
            reportsView.refresh();
            tabSheet.addTab(reportsView, "REPORT");
        } catch (Exception ex) {
            LogService.log("Failed to create reports view, mesg: " + ex.getMessage(), Level.SEVERE);
        }
        
        // The LOGS tab is added only for server installs. Together with the optional REPORT tab,
        // this means the number of tabs varies.
        if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
            LogView logsView = new LogView(app, service, spaceParams.get(ISpace.SUBJECT), eventCallback);
            logsView.clearToolbar();
            tabSheet.addTab(logsView, "LOGS");
        }
        
        
        try {
            // The saved position defaults to "0". A non-numeric value, or any failure in the
            // preference lookup or the selection, falls back to the first tab.
            int cachedIndex = Integer.parseInt(EldanexServerService.getInstance().getPreferencesService().get(
                    EldanexServerService.getInstance().getSessionAccountId(app), 
                    EldanexServerService.getInstance().getSessionUserId(app), 
                    UserDeviceLists.suffixWithSessionUserId(app, "receive.item.detailstab"), "0"));

            tabSheet.setSelectedTab(cachedIndex);

        } catch (Exception ex) {
            tabSheet.setSelectedTab(0);
        }
            
        // The listener is added after the saved tab is selected, so restoring it does not write it
        // back. After that, each tab change stores the new position as a string, and failures are
        // ignored.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeEvent e) -> {
            try {
                EldanexServerService.getInstance().getPreferencesService().set(
                        EldanexServerService.getInstance().getSessionAccountId(app), 
                        EldanexServerService.getInstance().getSessionUserId(app), 
                        UserDeviceLists.suffixWithSessionUserId(app, "receive.item.detailstab"), 
                        tabSheet.getTabPosition(tabSheet.getTab(tabSheet.getSelectedTab())) + "");
            } catch (Exception ex) {
            }
        });   
    
    }

    
    
}
