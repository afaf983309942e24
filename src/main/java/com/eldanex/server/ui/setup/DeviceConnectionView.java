/*
 * Gathers how this device will be identified during setup: a device name prefilled with the local
 * host name, or an access key taken from an uploaded access file or pasted as a link.
 * getDeviceIdentifier prefers the access field and falls back to the name. Toolbar buttons report
 * PREVIOUS or NEXT with this view to the caller's callback, and the caller can hide the name
 * inputs through setDeviceFieldsVisible.
 */
package com.eldanex.server.ui.setup;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IPreferences;
import com.eldanex.server.ui.util.LogoUploadHandler;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.FileUpload;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;

public final class DeviceConnectionView extends CenteredLayoutWithToolbar {
    
    private TextField deviceNameField = new TextField("");
    private FileUpload accessFileUpload;
    private TextField accessLinkField;
    private Label infoLabel;
    
    public DeviceConnectionView(ICallback setupCallBack) {
        this.setMargin(true);
        this.setSpacing(true);
        
        toolbar.addButton("PREVIOUS", "",
                (Button.ClickListener & Serializable) e -> setupCallBack.handleEvent("PREVIOUS", DeviceConnectionView.this));
        toolbar.addButton("NEXT", "",
                (Button.ClickListener & Serializable) e -> setupCallBack.handleEvent("NEXT", DeviceConnectionView.this));
        
        this.addComponent(new Label("You can connect this device in several ways", ContentMode.HTML));
        
        deviceNameField.setWidth("100%");
        try {
            // When the lookup fails, getDeviceIdentifier then needs a typed name or an access key.
            deviceNameField.setValue(InetAddress.getLocalHost().getHostName());
        } catch (Exception ex) {            
            // host name unavailable; the field stays empty
        }
        infoLabel = new Label(
                "* Auto-register using the pre-set device name or select your own. "
                        + "Use only letters and numbers, no spaces or symbols. "
                        + "For example: MyHomePC or Server2022 or AWS_node_1.", ContentMode.HTML);
        infoLabel.setWidth("100%");
        this.addComponents(infoLabel, deviceNameField);
        
        accessLinkField = new TextField();
        accessLinkField.setWidth("100%");
        accessLinkField.setDescription("Set access file/link");
        
        Label fileLabel = new Label("* If an access file was provided then select it.", ContentMode.HTML);
        // The upload target is the SYSTEMPATH property as it stands now, plus an Eldanex/Conf
        // subfolder, not the folder chosen later in the directory step. The handler's callback
        // writes the key's string form into the access field, so an uploaded file and a pasted
        // link end up in the same place.
        accessFileUpload = new FileUpload(
                new LogoUploadHandler(
                        new File(EldanexProperties.getProperty(IPreferences.SYSTEMPATH), "Eldanex" + File.separator + "Conf"), 
                        (source,accessKey)->{
                            accessLinkField.setValue(accessKey.toString());
                        }), true);        
        accessFileUpload.setFileFilter(".pc");
        accessFileUpload.setWidth("100%");
        accessFileUpload.setMargin(false);
        Label linkLabel = new Label("* Or, if an access link was provided then paste it below.", ContentMode.HTML);            
        this.addComponents(fileLabel, accessFileUpload, linkLabel, accessLinkField);        
    }
    
    /**
     * Hiding the inputs does not clear the name field, so its value still acts as the fallback in
     * getDeviceIdentifier.
     */
    public final void setDeviceFieldsVisible(boolean visible) {
        infoLabel.setVisible(visible);
        deviceNameField.setVisible(visible);
    }
    
    public final String getDeviceIdentifier() throws Exception {
        // Example: with an empty access field and the name MyHomePC, the result is MyHomePC; an
        // access value of abc wins over any name; if both are empty or null, the method throws.
        String deviceIdentifier = accessLinkField.getValue();
        if(deviceIdentifier == null || deviceIdentifier.isEmpty()) {
            deviceIdentifier = deviceNameField.getValue();
        }
        if(deviceIdentifier == null || deviceIdentifier.isEmpty()) {
            throw new Exception("Either provide a device name or access file/link.");
        }
        return deviceIdentifier;
    }
    
}
