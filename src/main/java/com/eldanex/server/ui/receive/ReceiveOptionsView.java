/*
 * Holds the editable options of a file-upload space as check boxes, a password field, an expiry
 * date and a folder selector, and turns them into a string map with getOptions. The two-argument
 * constructor builds the controls with their defaults and is used when creating a space. The
 * three-argument constructor then loads the space's stored options and copies each into its
 * control, skipping any that fail. The password and expiry inputs are visible only while their
 * check box is ticked. The add and details views read getOptions and send the map to the space
 * service.
 */
package com.eldanex.server.ui.receive;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.server.ui.FolderSelector;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ReceiveOptionsView extends VerticalLayout{
    private CheckBox combineFilesBox, emailShowBox, commentShowBox, preserveTimestampBox, passwordCheck, expirationCheck, notificationsBox, enabledBox;
    private TextField passwordField;
    private DateField expirationDate;
    private FolderSelector folderSelector;
    
    public ReceiveOptionsView(IWebApp app, IService service){
    
        setMargin(false);
        setSpacing(true);
           

        {
            combineFilesBox = new CheckBox("Combine files");                
            emailShowBox = new CheckBox("Show email input");
            commentShowBox = new CheckBox("Show comment input");
            preserveTimestampBox = new CheckBox("Preserve timestamp");
            notificationsBox = new CheckBox("Send notifications");
            notificationsBox.setValue(false);
            passwordCheck = new CheckBox("Set password");
            passwordField = new TextField("Password");
            passwordField.setVisible(false); 
            
            expirationCheck = new CheckBox("Set link to expire");
            expirationDate = new DateField("Expiration date");
            // Defaults to one week from today, and dates before today cannot be picked.
            expirationDate.setValue(LocalDate.now().plusWeeks(1));
            expirationDate.setRangeStart(LocalDate.now());
            expirationDate.setVisible(false);
            expirationCheck.addValueChangeListener((HasValue.ValueChangeEvent<Boolean> event) -> {
                if(event.getValue()) {
                    expirationDate.setVisible(true);
                }else {
                    expirationDate.setVisible(false);
                }
            });
            
            passwordCheck.addValueChangeListener((HasValue.ValueChangeEvent<Boolean> event) -> {
                if(event.getValue()) {
                    passwordField.setVisible(true);
                }else {
                    passwordField.setVisible(false);
                    // Unticking also clears the password, so getOptions then writes an empty
                    // password.
                    passwordField.setValue("");
                }
            });
            
            folderSelector = new FolderSelector(app, service);
            // Starts ticked, so a new space is enabled unless the user unticks it.
            enabledBox = new CheckBox("Enabled?", true);
            
            
            addComponents( 
                    enabledBox,                    
                    combineFilesBox,                    
                    preserveTimestampBox,
                    expirationCheck,
                    expirationDate, 
                    passwordCheck,
                    passwordField, 
                    emailShowBox,
                    folderSelector
            );
        }
        
     
        
    }
    
     public ReceiveOptionsView(IWebApp app, IService service, Map<String, String> spaceParams) throws ProtocolException {
         this(app, service);
         // A ProtocolException from this fetch propagates to the caller before any control is
         // filled in.
         Map<String, String> spaceOptions = service.getSpaceService().getSpaceOptions(spaceParams.get(ISpace.SPACEID));


             // Each option is loaded in its own try, so one bad value leaves the others intact.
             // parseBoolean returns false for a missing key, so an absent option shows as
             // unticked.
             try {
                 combineFilesBox.setVisible(true);
                 combineFilesBox.setValue(Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS)));
             } catch (Exception ex) {
             }  
       
             try {
                 preserveTimestampBox.setVisible(true);
                 preserveTimestampBox.setValue(Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP)));
             } catch (Exception ex) {
             }  
             
             try {
                 notificationsBox.setVisible(true);
                 notificationsBox.setValue(Boolean.parseBoolean(spaceOptions.get("NOTIFICATIONS")));
             } catch (Exception ex) {
             }  

             try {
                 emailShowBox.setVisible(true);
                 emailShowBox.setValue(Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW)));
             } catch (Exception ex) {
             }

             try {
                 commentShowBox.setVisible(true);
                 commentShowBox.setValue(Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW)));
             } catch (Exception ex) {
             }

             try {
                
                 expirationCheck.setVisible(true);
                 // The stored value is epoch milliseconds, converted to a date in the server's
                 // default zone. A non-numeric value is skipped and the box stays unticked.
                 // Ticking the box fires its listener, which shows the date field.
                 if(spaceOptions.containsKey("LINKEXPIRATION") && !spaceOptions.get("LINKEXPIRATION").isEmpty()) {
                     Date date = new Date(Long.parseLong(spaceOptions.get("LINKEXPIRATION")));
                     expirationDate.setValue(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                     expirationCheck.setValue(Boolean.TRUE);
                 }
             } catch (Exception ex) {
             }
               
             try {
                 passwordCheck.setVisible(true);
                 // Only a non-empty stored password ticks the box. Ticking it fires the listener,
                 // which makes the filled-in field visible.
                 if(spaceOptions.containsKey(ISpace.SPACE_OPTION_WEBDROP_PASSWORD) && !spaceOptions.get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD).isEmpty()) {
                     passwordField.setValue(spaceOptions.get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD));
                     passwordCheck.setValue(Boolean.TRUE);
                 }
             } catch (Exception ex) {
             }

             try {
                 folderSelector.setFolder(spaceOptions.get(ISpace.SPACE_OPTION_WEBDROP_FOLDER));
             } catch (Exception ex) {
             }
             
             
             try {
                 
                
                 // Only an explicit ENABLED value overrides the default ticked state.
                 if(spaceOptions.containsKey(ISpace.SPACE_OPTION_ENABLED)) {
                      enabledBox.setValue(Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_ENABLED)));
                 }
             } catch (Exception ex) {
             }

     }
     
     
    public Map<String, String> getOptions(){
        
        Map<String, String> map = new HashMap<>();

        //Volume
        map.put(ISpace.SPACE_OPTION_WEBDROP_LIMITSIZE, Long.toString(Long.MAX_VALUE));

        //Combine files
        map.put(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS, Boolean.toString(combineFilesBox.getValue()));

        //Email control
        map.put(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW, Boolean.toString(emailShowBox.getValue()));

        //Comment control
        map.put(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW, Boolean.toString(commentShowBox.getValue()));

        
        //Password
        map.put(ISpace.SPACE_OPTION_WEBDROP_PASSWORD, passwordField.getValue());
        
        //Preserve timestamp
        map.put(ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP, Boolean.toString(preserveTimestampBox.getValue()));
        
        map.put("NOTIFICATIONS", Boolean.toString(notificationsBox.getValue()));
        
        //Folder
        map.put(ISpace.SPACE_OPTION_WEBDROP_FOLDER, folderSelector.getFolder());
        
        map.put(ISpace.SPACE_OPTION_ENABLED, Boolean.toString(enabledBox.getValue()));
        
        //link expiration
        if(expirationCheck.getValue()) {
            Date date = Date.from(expirationDate.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant());
            map.put("LINKEXPIRATION", Long.toString(date.getTime()));
        }
        return map;
    }    
    
    
}
