/*
 * Builds the form for creating a new file-upload space: a SUMMARY tab with subject and description
 * fields, and an OPTIONS tab holding a ReceiveOptionsView. The SAVE button checks the subject and
 * takes the options map from the options panel. It then turns web pickup and web drop on and
 * creates the space for the session user under a fresh random UUID. On success it passes the
 * subject to the callback as an "update" event. A bad subject shows a warning, and a failed create
 * shows an error notification.
 */
package com.eldanex.server.ui.receive;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.SpaceService;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

public final class AddReceiveView extends VerticalLayout{

    private IWebApp app;
    private IService service;
    private ICallback callback;
    
    private TextField subjectField;
    private TextArea descriptionField;
    
    private Toolbar toolbar =  new Toolbar();
    
    private ReceiveOptionsView optionsPanel;
    

    public AddReceiveView(IWebApp app, IService service, ICallback callback) throws Exception {
        this.app = app;
        this.service = service;
        this.callback = callback;
        setMargin(false);
        setWidth("100%");

        // The listener is registered before the fields exist. It runs only on a click, after the
        // constructor has assigned subjectField, descriptionField and optionsPanel.
        toolbar.addButton("SAVE", null, (Button.ClickEvent event) -> {
            try {
                String subject;
                // A blank or whitespace-only subject is rejected. The trimmed value is what gets
                // validated and stored, so " jobs " is saved as "jobs".
                if((subject = subjectField.getValue().trim()).isEmpty())
                    throw new Exception("Invalid subject");
                
                // Both subject checks throw into the outer catch, which shows the message as a
                // warning rather than as an error.
                if(!SpaceService.isValidSubjectName(subject))
                    throw new Exception("Invalid subject");
                                
                try {
                    Map<String, String> options = optionsPanel.getOptions();
                    
                    // These two flags are put after the panel's options, so they override whatever
                    // it returned. Every space made here allows both web pickup and web drop.
                    options.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, "true");
                    options.put(ISpace.SPACE_OPTION_WEBDROP_ALLOW, "true");
                    
                    // The first argument is null and the id is a new random UUID. The two empty
                    // lists and the two false flags are passed as fixed values, and the creation
                    // time is the current epoch millis.
                    service.getSpaceService().addSpace(null, 
                            UUID.randomUUID().toString(),
                            EldanexServerService.getInstance().getSessionUserId(app), 
                            subject, 
                            descriptionField.getValue(), 
                            new LinkedList<>(), 
                            new LinkedList<>(), 
                            options, 
                            ISpace.SPACE_TYPE_FILEUPLOAD,
                            System.currentTimeMillis(),
                            false,
                            false);
                    
                    // Reached only if addSpace returns normally. The list view uses the subject to
                    // reload and select the new item.
                    callback.handleEvent("update", subject);
                    
                } catch (Exception ex) {
                    Notification.show("Failed to add job because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                }
                
            } catch (Exception ex) {
                Notification.show(ex.getMessage(), Notification.Type.WARNING_MESSAGE);
            }
        });
        
         // Built with the two-argument constructor, so the options start at their defaults instead
         // of being loaded from an existing space.
         optionsPanel = new ReceiveOptionsView(app, service);
        
        TabSheet tabSheet = new TabSheet();
        {
            VerticalLayout vl = new VerticalLayout();
            vl.setMargin(false);
            vl.setSpacing(true);
            
            subjectField = new TextField("Subject");
            subjectField.setWidth("100%");
            vl.addComponent(subjectField);
            
            descriptionField = new TextArea("Description (optional)");
            descriptionField.setWidth("100%");
            descriptionField.setRows(2);
            vl.addComponent(descriptionField);
            
            tabSheet.addTab(vl, "SUMMARY");
        }
        tabSheet.addTab(optionsPanel, "OPTIONS");            
        
        addComponents(toolbar,tabSheet);
       
    }
       
    
    
}
