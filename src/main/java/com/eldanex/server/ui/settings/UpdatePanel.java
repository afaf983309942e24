/*
 * Builds a full-width vertical panel in one of three forms, chosen by which constructor is called.
 * The IWebApp and IService form picks update screens by install type. The Rule form shows
 * read-only fields for a rule's owner, created and updated times, and file statistics taken from
 * its options. The String form shows only a title label.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Rule;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class UpdatePanel extends VerticalLayout {

    public UpdatePanel(IWebApp app, IService service) {
        setWidth("100%");
        setMargin(false);
        setSpacing(false);

        // A server-managed install gets only the device update screen; any other install type gets
        // the server update screen followed by DeviceUpdatesView.
        if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {

            addComponents(
                    new DeviceUpdateLayout(app, service)
            );

        } else {

            addComponents(
                    new ServerUpdateLayout(app, service),
                    new DeviceUpdatesView(app, service)
            );
        }
    }

    public UpdatePanel(Rule rule) {
        setMargin(false);
        setWidth("100%");

        TextField ownerField = new TextField("Owner");
        try{
            // Each value in this constructor is read inside its own try block, so a failure blanks
            // only that field and the panel is still built.
            ownerField.setValue(rule.getSpace().get(ISpace.OWNER));
        }catch (Exception e) {
        }
        ownerField.setWidth("100%");
        ownerField.setReadOnly(true);

        Map<String, String> options;
        try{
            options = rule.getOptions();
        } catch (Exception e) {
            options = new HashMap<>();
        }

        String createdString = "";
        try{
            // The rule's timestamp is wrapped in a Date and formatted by TimeUtil.getSimpleTime;
            // if that fails, the field shows an empty string.
            createdString = TimeUtil.getSimpleTime(new Date(rule.getCreated()));
        } catch (Exception e) {

        }

        TextField created = new TextField("Created date");
        created.setValue(createdString);
        created.setWidth("100%");
        created.setReadOnly(true);

        String modifiedString = "";
        try{
            modifiedString = TimeUtil.getSimpleTime(new Date(rule.getModified()));
        } catch (Exception e) {

        }

        TextField modified = new TextField("Updated date");
        modified.setValue(modifiedString);
        modified.setWidth("100%");
        modified.setReadOnly(true);

        String filesCount = "";
        try {
            // The containsKey check keeps the field at "" when the rule has no file count
            // recorded.
            if(options.containsKey(IFile.FILESCOUNT))
                filesCount = options.get(IFile.FILESCOUNT);
        } catch (Exception e) {

        }

        TextField filesInFolder = new TextField("Files in folder");
        filesInFolder.setValue(filesCount);
        filesInFolder.setWidth("100%");
        filesInFolder.setReadOnly(true);

        String filesSize = "";
        try {
            if(options.containsKey(IFile.FILESSIZE))
                filesSize = IOService.bytesToFriendlyString(Long.parseLong(options.get(IFile.FILESSIZE)));
        } catch (Exception e) {

        }

        TextField filesInFolderSize = new TextField("Files size");
        filesInFolderSize.setValue(filesSize);
        filesInFolderSize.setWidth("100%");
        filesInFolderSize.setReadOnly(true);

        String filesSentCount = "";
        try {
            if(options.containsKey(IFile.COUNTSENT))
                filesSentCount = options.get(IFile.COUNTSENT);
        } catch (Exception e) {

        }

        TextField filesSent = new TextField("Files sent");
        filesSent.setValue(filesSentCount);
        filesSent.setWidth("100%");
        filesSent.setReadOnly(true);

        String filesReceivedCount = "";
        try {
            if(options.containsKey(IFile.COUNTRECEIVED))
                filesReceivedCount = options.get(IFile.COUNTRECEIVED);
        } catch (Exception e) {

        }

        TextField filesReceived = new TextField("Files received");
        filesReceived.setValue(filesReceivedCount);
        filesReceived.setWidth("100%");
        filesReceived.setReadOnly(true);


        // The display order differs from the build order: size is shown before count.
        addComponents(
                ownerField,
                created,
                modified,
                filesInFolderSize,
                filesInFolder,
                filesSent,
                filesReceived
        );
    }

    /**
     * Only the given title is shown, in a horizontal row with no spacing or margin.
     */
    public UpdatePanel(String updateTitle) {
        setWidth("100%");
        setSpacing(false);
        setMargin(false);

        HorizontalLayout updateLayout = new HorizontalLayout();
        updateLayout.setSpacing(false);
        updateLayout.setMargin(false);

        updateLayout.addComponent(new Label(updateTitle));
        addComponent(updateLayout);
    }
}
