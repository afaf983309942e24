/*
 * Shows the other users of the session account in a grid, with toolbar buttons to add a user,
 * remove one, reload the list and open a user's permission tabs. ADD and PERMISSIONS open dialogs
 * stored in the shared dialog field, which AddUserForm closes through this view after it finishes.
 * REMOVE builds its own confirmation dialog and removes the selected user from the session account
 * by email. Whether ADD, REMOVE and PERMISSIONS are enabled is worked out once, at construction,
 * from the session user's add or delete permission on the Users license. refreshUsers reloads the
 * grid at construction and after each add or removal.
 */
package com.eldanex.server.ui.permissions;

import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import org.jsoup.nodes.Entities;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * <code>UserManagementView</code> is responsible for displaying a list of users
 * associated with an account
 *
 */
public final class UserManagementView extends VerticalLayout {

    private IWebApp webApp;
    private IService service;
    private Toolbar toolbar;
    /**
     * Protected so AddUserForm in the same package can close it; each ADD or PERMISSIONS click
     * replaces it, so it refers only to the most recently opened dialog.
     */
    protected GenericDialog dialog;
    private Label countLabel;
    private GridView userGrid;

    /**
     * creates new user managementView
     */
    public UserManagementView(final IWebApp aWebApp, final IService aService) {

        webApp = aWebApp;
        service = aService;
        toolbar = new Toolbar();

        dialog = null;

        setMargin(false);
        setWidth("100%");

        countLabel = new Label("");

        // The form receives this view so it can refresh the grid and close the dialog. The dialog
        // is not closable, so the form's CANCEL button is the way out.
        toolbar.addButton("ADD", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {

            try {

                dialog = new GenericDialog(getUI(), "Add User", new AddUserForm(webApp, UserManagementView.this));

                dialog.setClosable(false);
                dialog.setResizable(false);
                dialog.setDraggable(false);
                dialog.setResponsive(true);

            } catch (Exception e) {

                // A failure only writes a log entry; no notification is shown.
                LogService.log("Unable to add users at this time", Level.SEVERE);

            }

        }).setEnabled(
                EldanexServerService.getInstance().getPermissionsService().hasAddPermission(
                        EldanexServerService.getInstance().getSessionAccountId(webApp),
                        EldanexServerService.getInstance().getSessionUserId(aWebApp),
                        ILicense.APPS_LICENSE.Users)
        );

        toolbar.addButton("REMOVE", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {

            try {
                // Without a selection the click only warns and builds no dialog.
                if (userGrid.getSelectedItems().isEmpty()) {
                    Notification.show("No user selected!", Notification.Type.WARNING_MESSAGE);
                    return;
                }

                // The email of the first selected row is captured for the REMOVE handler; the
                // messages below show the USERID value instead.
                final String id = ((Map) userGrid.getSelectedItems().iterator().next()).get(IUser.EMAIL).toString();

                VerticalLayout content = new VerticalLayout();

                Button btnYes = new Button("REMOVE");
                Button btnNo = new Button("CANCEL");
                HorizontalLayout panel = new HorizontalLayout();

                panel.addComponents(btnYes, btnNo);

                Label bigMsg = new Label("Do you want to remove '" + ((Map) userGrid.getSelectedItems().iterator().next()).get(IUser.USERID).toString() + "'?");
                // The label is rendered as HTML, so the user id is escaped before being inserted;
                // bigMsg is plain text and needs no escaping.
                Label smallMsg = new Label("<b class='eldanex v-textfield-error'>WARNING:</b> This will remove all records related to  " + Entities.escape(((Map) userGrid.getSelectedItems().iterator().next()).get(IUser.USERID).toString()), ContentMode.HTML);

                content.addComponents(bigMsg, smallMsg, panel);
                content.setComponentAlignment(panel, Alignment.BOTTOM_RIGHT);

                GenericDialog removeDialog = new GenericDialog(UserManagementView.this.getUI(), "REMOVE", content, false);

                removeDialog.setClosable(true);
                removeDialog.setResizable(false);
                removeDialog.setDraggable(false);
                removeDialog.setResponsive(true);

                // Removes by email from the session account, then reloads the grid before closing;
                // if this throws, the dialog stays open behind the error message.
                btnYes.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event1) -> {

                    try {

                        EldanexServerService.getInstance().getAccountService().removeUser(
                                EldanexServerService.getInstance().getSessionAccountId(UserManagementView.this.webApp), id
                        );

                        UserManagementView.this.refreshUsers();
                        removeDialog.close();

                    } catch (Exception e) {

                        Notification.show("Unable to remove user", Notification.Type.ERROR_MESSAGE);

                    }

                });

                btnNo.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event1) -> {
                    removeDialog.close();
                });

            } catch (Exception e) {

                Notification.show("User could not be removed at this time", Notification.Type.ERROR_MESSAGE);

            }

        }).setEnabled(
                EldanexServerService.getInstance().getPermissionsService().hasDeletePermission(
                        EldanexServerService.getInstance().getSessionAccountId(webApp),
                        EldanexServerService.getInstance().getSessionUserId(webApp),
                        ILicense.APPS_LICENSE.Users)
        );

        toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
            UserManagementView.this.refreshUsers();
        });

        toolbar.addButton("PERMISSIONS", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {

            try {

                if (userGrid.getSelectedItems().isEmpty()) {
                    Notification.show("No user selected!", Notification.Type.WARNING_MESSAGE);
                    return;
                }

                // The tabs are built for the first selected user's email. This button is enabled
                // by the same add permission as ADD.
                dialog = new GenericDialog(getUI(), "Manage Permissions", new UserPermissionsTabs(webApp, service,
                        ((Map) userGrid.getSelectedItems().iterator().next()).get(IUser.EMAIL).toString()));

                dialog.setResizable(false);
                dialog.setDraggable(false);
                dialog.setResponsive(true);
                dialog.setSizeFull();

            } catch (Exception e) {

                Notification.show("Could not edit user permissions", Notification.Type.ERROR_MESSAGE);

            }

        }).setEnabled(
                EldanexServerService.getInstance().getPermissionsService().hasAddPermission(
                        EldanexServerService.getInstance().getSessionAccountId(webApp),
                        EldanexServerService.getInstance().getSessionUserId(webApp),
                        ILicense.APPS_LICENSE.Users)
        );

        // LinkedHashMap keeps the column order Email, First Name, Last Name; keys are headers and
        // values are the item property names.
        Map<String, String> cols = new LinkedHashMap();

        cols.put("Email", IUser.EMAIL);
        cols.put("First Name", IUser.FNAME);
        cols.put("Last Name", IUser.LNAME);

        userGrid = new GridView(cols);

        userGrid.setWidth("100%");

        addComponents(toolbar, userGrid);
        // This must run after userGrid is assigned, because refreshUsers writes into it.
        refreshUsers();
    }

    /**
     * Loads the other users of the session account into the grid. The count text uses the plural
     * only above one: 1 gives "1 Device", 0 gives "0 Device" and 3 gives "3 Devices". On failure
     * it only logs, so the grid keeps its previous rows.
     */
    protected final void refreshUsers() {

        try {

            List<Map<String, String>> users = UserDeviceLists.getOtherUsers(webApp);

            userGrid.setItemsAsMap(users);

            countLabel.setValue(users.size() + (users.size() > 1 ? " Devices" : " Device"));

        } catch (Exception e) {

            LogService.log("Something failed while trying to populate users table", Level.SEVERE);

        }

    }

}
