/*
 * Form that registers a folder as a webdav share from a name, a description and a folder picked in
 * a FolderSelector. ADD creates the folder if it is missing and passes all three values to
 * WebdavService.add. A notification reports either success or the failure message.
 */
package com.eldanex.server.ui.webdav;

import com.eldanex.server.ui.FolderSelector;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.webdav.service.WebdavService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;

public final class WebdavAddForm extends VerticalLayout
{
    private TextField nameField;

    private TextField descriptionField;

    private IWebApp app;

    private FolderSelector folderChooser;

    public WebdavAddForm(final IWebApp app, final IService service) throws Exception
    {
        this.app = app;
        setMargin(false);
        setSpacing(true);

        nameField = new TextField("Name");
        // The required mark is visual only; the ADD handler passes the value on without checking
        // it.
        nameField.setRequiredIndicatorVisible(true);
        nameField.setWidth("100%");
        descriptionField = new TextField("Description");
        descriptionField.setRequiredIndicatorVisible(false);
        descriptionField.setWidth("100%");
        // The service is used only by the folder picker.
        folderChooser = new FolderSelector(app, service);

        final Toolbar tb = new Toolbar();
        tb.addButton("ADD", "", new Button.ClickListener()
        {
            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                try
                {
                    // mkdirs also creates missing parent folders. The second exists check turns a
                    // failed creation into an exception, so WebdavService.add is reached only with
                    // an existing folder.
                    File f = new File(folderChooser.getFolder());
                    if (!f.exists())
                    {
                        f.mkdirs();
                    }

                    if (!f.exists())
                    {
                        throw new Exception("Folder does not exists:" 
                                + f.getAbsolutePath());
                    }

                    WebdavService.add(nameField.getValue(),
                            descriptionField.getValue(),
                            f);
                    Notification.show("Added");
                }
                catch (Exception ex)
                {
                    // Every failure lands here with its message, including a folder that could not
                    // be created and errors from WebdavService.add.
                    Notification.show("Failed to add webdav because "
                            + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                }
            }
        });

        addComponents(tb, nameField, descriptionField, folderChooser);
        
        
    }

}
