/*
 * Builds a Vaadin layout for the end of account setup or for a bucket listing, depending on the
 * constructor used. The no-argument form fills one full-width HTML label with a confirmation, a
 * download link and a management-console link whose target depends on the stored install type. The
 * two-argument form shows a heading over a BucketListView built from the given app and service.
 */
package com.eldanex.server.ui.setup;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IPreferences;
import com.eldanex.server.ui.cloud.BucketListView;
import com.eldanex.server.ui.util.WebAppsConnection;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public final class CompletionView extends VerticalLayout {

    public CompletionView() {
        this.setWidth("100%");
        Label header = new Label("", ContentMode.HTML);
        header.setWidthFull();
        addComponent(header);
        setComponentAlignment(header, Alignment.MIDDLE_CENTER);
        
        StringBuilder info = new StringBuilder();
        info.append("Account is created.");
        info.append("<br><br>Continue to download: <a href=\"https://www.acme.example/download/\">https://www.acme.example/download/</a>");
        // The stored install type is compared with the CLIENT enum name, ignoring case; a missing
        // property or any other value takes the else branch.
        if(EldanexProperties.hasProperty(IPreferences.INSTALLTYPE)
                && EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.CLIENT.name())) {
            StringBuilder managementAppURL = new StringBuilder();
            managementAppURL.append("https://www.acme.example/b6/manage");
            info.append("<br><br>Continue to management console: <a href=\""+managementAppURL.toString()+"\">"+managementAppURL.toString()+"</a>");
            
        }else {
            WebAppsConnection webapp = new WebAppsConnection();
            // The console path is appended straight after the web-apps base URL, so no separator
            // is inserted between them.
            String managementAppURL = webapp.getBaseURL()+"b6/manage";
            info.append("<br>Continue to management console: <a href=\""+managementAppURL+"\">"+managementAppURL+"</a>");
        }
        
        
        
        header.setValue(info.toString());
    }
    
    public CompletionView(IWebApp webApp, IService coreService) {
        this.setMargin(false);
        
        Label note = new Label("<h1>Cloud Buckets</h1>", ContentMode.HTML);
        BucketListView bucketList = new BucketListView(webApp, coreService);
        
        this.addComponents(note, bucketList);
    }
}
