/*
 * Shows the details of one send job (a space) as a toolbar above a TabSheet. The constructor loads
 * the space options and members once; buildTabs rebuilds every tab from those cached values, so
 * REFRESH recreates the views without reloading them. EMAIL and, for sent spaces, LINK appear only
 * when the space has no members, and the LINK button's clipboard is tied to the current summary
 * view, so it is rebuilt whenever buildTabs replaces that view. DELETE asks for confirmation and
 * then reports the removal through removeListener, SAVE writes the options panel back key by key,
 * and the selected tab index is stored as a per-user preference.
 */
package com.eldanex.server.ui.send;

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
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.server.ui.util.EmailForm;
import com.eldanex.server.ui.util.FileListLayout;
import com.eldanex.server.ui.util.SpaceSummaryView;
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

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public final class SendDetailView extends VerticalLayout {
    
    private Map<String,String> spaceInfo;
    /**
     * Loaded once in the constructor and shared with the summary, files and email link; REFRESH
     * does not reload it.
     */
    private Map<String,String> spaceOptions;
    private Toolbar toolbar = new Toolbar();
    private ICallback removeListener;
    private IService service;
    private SpaceOptionsPanel optionsView;
    private SpaceSummaryView summaryView;
    /**
     * Stays null unless a LINK button was added, which REFRESH checks before swapping it.
     */
    private Button linkBtn;
    private List<Map<String,String>> members;
    private TabSheet tabSheet;
    private IWebApp webApp;
    /**
     * True only when the member list is non-null and non-empty; it adds the USERS tab and
     * suppresses EMAIL and LINK.
     */
    private boolean hasMembers;
    /**
     * Assigned each time EMAIL opens a dialog, and closed by the email callback.
     */
    private GenericDialog emailDialog;
    private ICallback<IUIEvents.EVENT,Object> eventCallback;

    public SendDetailView(IWebApp app, IService service, Map<String,String> spaceInfo, ICallback removeListener, ICallback<IUIEvents.EVENT,Object> eventCallback) throws ProtocolException {
        super();

        hasMembers = false;
        
        webApp = app;

        this.service = service;
        this.spaceInfo = spaceInfo;
        this.removeListener = removeListener;
        this.eventCallback = eventCallback;
        this.spaceOptions = service.getSpaceService().getSpaceOptions(spaceInfo.get(ISpace.SPACEID));

        members =  service.getSpaceService().getMembers(this.spaceInfo.get(ISpace.SPACEID));
        if( members != null && !members.isEmpty() ) {
            hasMembers = true;
        }

        setWidth("100%");
        setMargin(false);
        setSpacing(true);
        
        addComponents(toolbar);
        
        // Tabs must be built before the LINK button below, which reads summaryView.linkField.
        buildTabs();

        Button refreshBtn = toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) (Button.ClickEvent e) -> {
            try {
                this.buildTabs();
                // the LINK button is replaced by one bound to the new summary's link field
                if( linkBtn != null ) {
                    Button link = linkButton();
                    toolbar.replaceComponent(linkBtn, link);
                    linkBtn = link;
                }
            } catch(Exception e1) {
                Notification.show("Send details failed to refresh because " + e1.getMessage(), Notification.Type.WARNING_MESSAGE);
            }
        });

        if( !hasMembers ) {
            Button emailBtn = toolbar.addButton("EMAIL", null, (Button.ClickListener & Serializable) (Button.ClickEvent clickEvent) -> {
                // Email is offered only when the session account has a paid license; otherwise a
                // warning is shown.
                if(EldanexServerService.getInstance().getLicenseService().isAnyLicensePaid(EldanexServerService.getInstance().getSessionAccountId(webApp))) {
                    // Closes the dialog only on a "close" event; emailDialog is read when the
                    // callback runs, by which point it has been assigned.
                    ICallback emailCallback = (Object t, Object msg) -> {
                        if( t.toString().equals("close")) {
                            emailDialog.close();
                            Notification.show("Email sent!");
                        }
                    };
                    String caption = "";
                    try {
                        // This local webApp shadows the field; if building the connection fails,
                        // caption keeps its initial value and the form still opens.
                        WebAppsConnection webApp = new WebAppsConnection(this.spaceInfo.get(ISpace.PARENTSPACEID), this.spaceInfo.get(ISpace.SPACEID), this.spaceOptions, app.getUserIPAddress(), app.getVisitorID());
                        caption = webApp.getWebAppURL();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    emailDialog = new GenericDialog(this.getUI(), "Send Email",new EmailForm(service,emailCallback,caption));
                } else {
                    Notification.show("Available for paid plans",Notification.Type.WARNING_MESSAGE);
                }
            });

            // copy to clipboard
            if( Byte.parseByte(this.spaceInfo.get(ISpace.TYPE)) == ISpace.SPACE_TYPE_SENT ) {
                linkBtn = linkButton();
                toolbar.add(linkBtn);
            }
        }

        Button deleteBtn = toolbar.addButton("DELETE", null, (Button.ClickListener & Serializable) (Button.ClickEvent e) -> {
            new YesNoDialog(webApp.getApplication(),
                    "Delete Job", 
                    "Are you sure that you want to delete this job?", 
                    () -> {
                        // removeListener hears "remove" with the subject only after deleteSpace
                        // succeeds; on failure it is not notified.
                        ICallback c = removeListener;
                        try {
                            service.getSpaceService().deleteSpace(spaceInfo.get(ISpace.SPACEID));
                            c.handleEvent("remove", spaceInfo.get(ISpace.SUBJECT));
                        } catch(Exception e1) {
                            Notification.show("Failed to delete because " + e1.getMessage(), Notification.Type.ERROR_MESSAGE);
                            e1.printStackTrace();
                        }
                    }
            );
        });
        
        Button updateBtn = toolbar.addButton("SAVE", null, (Button.ClickListener) (Button.ClickEvent e1) -> {
            // Options are read from the panel at click time, so after REFRESH they come from the
            // newly built panel.
            Map<String,String> new_options = optionsView.getOptions();
            Set<String> keys = new_options.keySet();
            // Each option is saved on its own, and a failed key is reported and skipped, so a save
            // can be partly applied.
            keys.forEach((k) -> {
                try {
                    service.getSpaceService().updateSpaceOption(spaceInfo.get(ISpace.SPACEID), k, new_options.get(k));
                } catch(Exception ex) {
                    Notification.show("Failed to save option " + k + " because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                }
            });
        });
        
        // DELETE stays disabled unless the session user has delete permission for file sharing in
        // the session account.
        deleteBtn.setEnabled(EldanexServerService.getInstance().getPermissionsService().hasDeletePermission(
                            EldanexServerService.getInstance().getSessionAccountId(webApp), 
                            EldanexServerService.getInstance().getSessionUserId(webApp), 
                            ILicense.APPS_LICENSE.FileSharing));
    }

    /** A LINK button whose clipboard is bound to the link of the SpaceSummaryView present now. */
    private Button linkButton() {
        Button linkBtn = new Button("LINK");
        JSClipboard clipboard = new JSClipboard();
        clipboard.apply(linkBtn, this.summaryView.linkField);
        clipboard.addSuccessListener((JSClipboard.SuccessListener & Serializable) () -> {
            Notification.show("Copy to clipboard successful");
        });
        clipboard.addErrorListener((JSClipboard.ErrorListener & Serializable) () -> {
            Notification.show("Copy to clipboard unsuccessful", Notification.Type.ERROR_MESSAGE);
        });
        return linkBtn;
    }

    /**
     * On the first call tabSheet is null, and the failed removal is ignored. Tab order is SUMMARY,
     * OPTIONS, FILES if it builds, USERS if there are members, REPORT, then LOGS on server
     * installs, so a stored index points at a different tab when those conditions change.
     */
    private void buildTabs() throws ProtocolException {
        try { removeComponent(tabSheet); } catch(Exception e) { }
        
        tabSheet = null;
        tabSheet = new TabSheet();
        addComponent(tabSheet);

        summaryView = new SpaceSummaryView(service, spaceInfo, spaceOptions);
        tabSheet.addTab(summaryView, "SUMMARY");
        
        optionsView = new SpaceOptionsPanel(service, spaceInfo);
        tabSheet.addTab(optionsView,"OPTIONS");
        
        try {
            FileListLayout filesTab = new FileListLayout(webApp, service,spaceInfo,spaceOptions,false,eventCallback);
            tabSheet.addTab(filesTab, "FILES");
        } catch(Exception e) {
            LogService.log("Failed to create files view, mesg: " + e.getMessage(), Level.SEVERE);
            e.printStackTrace();
        }
        
        if( this.hasMembers ) {
            UsersView membersTab = new UsersView(webApp, service,this.spaceInfo.get(ISpace.SPACEID),members);
            tabSheet.addTab(membersTab, "USERS");
        }
                
        TransferLogView reportsTab = null;
        try {
            // If TransferLogView fails to build, reportsTab stays null and is still passed to addTab.
            reportsTab = new TransferLogView(webApp, service,this.spaceInfo.get(ISpace.SPACEID),eventCallback,"Sent",false,false);
            reportsTab.refresh();
        } catch(Exception e) {
            LogService.log("Exception creating reportsview, mesg: " + e.getMessage(), Level.SEVERE);
            e.printStackTrace();
        }
        tabSheet.addTab(reportsTab, "REPORT");

        
        if( NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER ) {
            LogView logTab = new LogView(webApp, service, this.spaceInfo.get(ISpace.SUBJECT), eventCallback);
            tabSheet.addTab(logTab, "LOGS");
        }        
                
        // selected tab
        try {
            // The preference key is suffixed with the session user id and defaults to "0", the
            // first tab; a bad or out-of-range value throws and is ignored, keeping the default
            // selection.
            String val1 = EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp),EldanexServerService.getInstance().getSessionUserId(webApp),UserDeviceLists.suffixWithSessionUserId(webApp,"send.item.detailstab"),"0");
            int selectedIndex = Integer.parseInt(val1);
            tabSheet.setSelectedTab(selectedIndex);
        } catch(Exception e) {            
        }

        // Added after the saved index is restored, so restoring it does not write the preference
        // back; each later change stores the new tab position as a string.
        tabSheet.addSelectedTabChangeListener( (TabSheet.SelectedTabChangeListener & Serializable) (TabSheet.SelectedTabChangeEvent vce1) -> {
            try {
                EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp),
                                                EldanexServerService.getInstance().getSessionUserId(webApp),
                                                UserDeviceLists.suffixWithSessionUserId(webApp,"send.item.detailstab"),
                                                "" + tabSheet.getTabPosition(tabSheet.getTab(tabSheet.getSelectedTab())));
            } catch(Exception e) {
            }
        });           
    }
    
    
}
