/*
 * Detail panel for one webdav folder. It shows an enable switch, the read-only name and
 * description from WebdavService.get, the path and link, a delete button and a user picker.
 * Toggling enable writes the option at once. Delete asks for confirmation, removes the share and
 * sends REFRESH with the folder through the callback. ADD grants the chosen user read access, and
 * refreshPermissions rebuilds the editor list from WebdavService.getPermissions.
 */
package com.eldanex.server.ui.webdav;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.webdav.service.IWebdav;
import com.eldanex.webdav.service.WebdavService;
import com.vaadin.data.HasValue;
import com.vaadin.event.selection.SingleSelectionEvent;
import com.vaadin.event.selection.SingleSelectionListener;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class WebdavFolderView extends VerticalLayout
{

    private Label pathLabel = new Label();

    private Label linkLabel = new Label();

    private CheckBox enableCheckBox;

    private VerticalLayout permissionsLayout =
                new VerticalLayout();

    /**
     * Receives REFRESH with the folder once the folder is deleted.
     */
    ICallback<IEvent.EVENT, Object> callback;

    /**
     * Every WebdavService call in this view is keyed by this folder.
     */
    File folder;

    public WebdavFolderView(File folder, ICallback<IEvent.EVENT, Object> callback)
    {
        setWidth("100%");
        setMargin(false);

        this.folder = folder;
        this.callback = callback;

        pathLabel.setValue(folder.getAbsolutePath());
        pathLabel.setSizeUndefined();

        enableCheckBox = new CheckBox("Enable");
        enableCheckBox.setValue(WebdavService.isEnabled(folder));

        enableCheckBox.addValueChangeListener(new HasValue.ValueChangeListener<Boolean>()
        {
            @Override
            public void valueChange(HasValue.ValueChangeEvent<Boolean> event)
            {
                // Each change writes WEBDAV_OPTION_ENABLED straight away; there is no separate
                // save step.
                boolean b = event.getValue();
                WebdavService.setOption(folder, "WEBDAV_OPTION_ENABLED", b);
            }
        });

        final Map m = WebdavService.get(folder);
        final TextField title = new TextField("Name");
        title.setWidth("100%");
        // Any exception from reading the subject, casting it or setting it leaves the field empty.
        try
        {
            title.setValue((String) m.get(ISpace.SUBJECT));
        }
        catch (Exception ex)
        {
        }
        // Name and description are only shown here; setReadOnly blocks edits.
        title.setReadOnly(true);
        final TextField descriptionField = new TextField("Description");
        descriptionField.setRequiredIndicatorVisible(false);
        descriptionField.setWidth("100%");
        try
        {
            descriptionField.setValue((String) m.get(ISpace.DESCRIPTION));
        }
        catch (Exception ex)
        {
        }
        descriptionField.setReadOnly(true);

        linkLabel.setValue(WebdavService.getLink(folder));
        linkLabel.setSizeUndefined();

        permissionsLayout.setWidth("100%");
        permissionsLayout.setMargin(false);
        permissionsLayout.setSpacing(false);

        final Toolbar toolbar = new Toolbar();
        toolbar.setStyleName("b-toolbar");

        toolbar.addButton("DELETE", "", new Button.ClickListener()
        {
            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // Deletion runs only from the yes handler.
                new YesNoDialog(getUI(),
                        "Are you sure?",
                        "User's using this share will be no "
                        + "longer be able to access this.",
                        new YesNoDialog.IYesNoHandler()
                {
                    @Override
                    public void handleYesClicked()
                    {
                        WebdavService.delete(folder);
                        // WebdavMasterView reacts to REFRESH by rebuilding its menu, so the
                        // deleted share drops out of the list.
                        callback.handleEvent(IEvent.EVENT.REFRESH,
                                (Object) folder);
                        Notification.show(folder.getAbsolutePath()
                                            + " removed.");
                    }
                }).setWidth("400px");
            }
        });

        final Label hrLabel = new Label("<hr>", ContentMode.HTML);
        hrLabel.setWidth("100%");

        addComponents(toolbar, enableCheckBox,
                title, descriptionField, pathLabel, linkLabel, hrLabel,
                new Label("Users", ContentMode.HTML));

        // Only users listed under "Eldanex" in the user manager can be chosen.
        final List<Map> list =
                    WebdavService.getUserManager().get("Eldanex");

        // The select's items are the USERID strings, and ADD sends the chosen one back as the user
        // key.
        final List<String> users = new LinkedList<>();
        for (final Map m1 : list)
        {
            users.add((String) m1.get(IUser.USERID));
        }

        final NativeSelect ns =
                    new NativeSelect("Select a User");
        ns.setItems(users);

        ns.addSelectionListener((SingleSelectionListener & Serializable) 
                (SingleSelectionEvent event) -> event.getSelectedItem().get());

        final Button addButton = new Button("ADD");
        addButton.setStyleName("tiny");

        final Toolbar userOptionsToolbar
                    = new Toolbar();
        userOptionsToolbar.add(ns);
        userOptionsToolbar.add(addButton);

        // Grants read access only, then rebuilds the list so the new user's editor shows. With no
        // user selected, Optional.get throws NoSuchElementException and no permission is set.
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            WebdavService.setPermission(folder,
                    ns.getSelectedItem().
                    get().toString(), IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ, true);
            refreshPermissions();
        });

        addComponents(userOptionsToolbar,
                permissionsLayout);

        // Fills the list once when the view is built; after that, only ADD calls it.
        refreshPermissions();
    }

    private void refreshPermissions()
    {
        // Clearing first makes each call a full rebuild, so repeated calls do not stack up
        // duplicate editors.
        permissionsLayout.removeAllComponents();

        try
        {
            // Each key is a user id mapped to that user's permission map and gets one
            // WebdavPermissionEditor. A failure only prints the stack trace, leaving the list
            // empty or partly filled.
            final Map m = WebdavService.getPermissions(folder);
            for (final Object obj : m.keySet())
            {
                final String key = (String) obj;
                final Map perms = (Map) m.get(key);
                final WebdavPermissionEditor wpv = new WebdavPermissionEditor(
                            folder, key, perms);
                permissionsLayout.addComponent(wpv);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
