/*
 * Builds a per-user permission editor with one row per licensed application module, each row
 * pairing a caption label with a drop-down of permission levels. The constructor checks the
 * session account's app licenses through the shared server service and creates a row only for each
 * licensed module. It preselects each drop-down from the user's stored permission through
 * loadPermissionLevel. The SAVE button repeats the same license checks and calls savePermission
 * for each licensed module, which maps the chosen label back to a PERMISSION and writes it for the
 * user. The four label strings in permissionLevels serve both directions, so their order must stay
 * fixed.
 */
package com.eldanex.server.ui.permissions;

import com.eldanex.base.service.ILicense.APPS_LICENSE;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IPermissions.PERMISSION;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public final class ModulePermissionsLayout extends VerticalLayout {
    private IWebApp app;
    private String userId;
    /**
     * Each row stays null unless the constructor found the matching license. Inside a row,
     * component 0 is the caption label and component 1 the drop-down, which savePermission relies
     * on.
     */
    private HorizontalLayout inboxRow, syncRow, transfersRow, fileSharingRow, fileUploadRow, webdavRow, cloudRow,
            usersRow, devicesRow, reportsRow, settingsRow;
    private Toolbar toolbar = new Toolbar();
    /**
     * Labels are matched by position in both savePermission and loadPermissionLevel: index 0 is
     * ALL, 1 is ADD_MODIFY, 2 is VIEW and 3 is NONE. Reordering or inserting an entry changes
     * which permission every label stands for.
     */
    private List<String> permissionLevels = new LinkedList<>();

    public ModulePermissionsLayout(IWebApp app, String user) {
        this.app = app;
        this.userId = user;

        permissionLevels.add("Create & Delete");
        permissionLevels.add("Create");
        permissionLevels.add("View");
        permissionLevels.add("None");

        // The listener is cast to an intersection type with Serializable so the lambda can be
        // serialized together with the component.
        toolbar.addButton("SAVE", null, (ClickListener & Serializable) e -> {
            try {
                // The Inbox row is saved only when the FileUpload license is held, which is the
                // same condition under which the constructor created it.
                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.FileUpload.name())) {
                    savePermission(inboxRow, APPS_LICENSE.Inbox);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.Sync.name())) {
                    savePermission(syncRow, APPS_LICENSE.Sync);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.Transfers.name())) {
                    savePermission(transfersRow, APPS_LICENSE.Transfers);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.FileSharing.name())) {
                    savePermission(fileSharingRow, APPS_LICENSE.FileSharing);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.FileUpload.name())) {
                    savePermission(fileUploadRow, APPS_LICENSE.FileUpload);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.Webdav.name())) {
                    savePermission(webdavRow, APPS_LICENSE.Webdav);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.Cloud.name())) {
                    savePermission(cloudRow, APPS_LICENSE.Cloud);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.Users.name())) {
                    savePermission(usersRow, APPS_LICENSE.Users);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.Devices.name())) {
                    savePermission(devicesRow, APPS_LICENSE.Devices);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.Reports.name())) {
                    savePermission(reportsRow, APPS_LICENSE.Reports);
                }

                if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                        EldanexServerService.getInstance().getSessionAccountId(app),
                        APPS_LICENSE.Settings.name())) {
                    savePermission(settingsRow, APPS_LICENSE.Settings);
                }

                // Shown only after every licensed row has been saved. An exception from any save
                // skips the modules after it, while the modules already written stay written.
                Notification.show("Module permissions saved");
            } catch (Exception ex) {
                // Any failure in a license check or a save lands here and is shown to the user, so
                // it does not propagate out of the click handler.
                Notification.show("Failed to save permissions because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
            }
        });

        this.addComponent(toolbar);

        Label lblDescription = new Label("Set the permission level for the modules you would like the user to " +
                "be able to access.");
        addComponent(lblDescription);
        setComponentAlignment(lblDescription, Alignment.MIDDLE_CENTER);

        // Rows are added in this display order, which differs from the order used when saving. The
        // Inbox row again depends on the FileUpload license.
        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.FileUpload.name())) {
            inboxRow = createModuleRow(APPS_LICENSE.Inbox);
            addComponent(inboxRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.Cloud.name())) {
            cloudRow = createModuleRow(APPS_LICENSE.Cloud);
            addComponent(cloudRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.Devices.name())) {
            devicesRow = createModuleRow(APPS_LICENSE.Devices);
            addComponent(devicesRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.FileUpload.name())) {
            fileUploadRow = createModuleRow(APPS_LICENSE.FileUpload);
            addComponent(fileUploadRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.Reports.name())) {
            reportsRow = createModuleRow(APPS_LICENSE.Reports);
            addComponent(reportsRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.FileSharing.name())) {
            fileSharingRow = createModuleRow(APPS_LICENSE.FileSharing);
            addComponent(fileSharingRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.Settings.name())) {
            settingsRow = createModuleRow(APPS_LICENSE.Settings);
            addComponent(settingsRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.Sync.name())) {
            syncRow = createModuleRow(APPS_LICENSE.Sync);
            addComponent(syncRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.Transfers.name())) {
            transfersRow = createModuleRow(APPS_LICENSE.Transfers);
            addComponent(transfersRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.Users.name())) {
            usersRow = createModuleRow(APPS_LICENSE.Users);
            addComponent(usersRow);
        }

        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(
                EldanexServerService.getInstance().getSessionAccountId(app), APPS_LICENSE.Webdav.name())) {
            webdavRow = createModuleRow(APPS_LICENSE.Webdav);
            addComponent(webdavRow);
        }
    }

    /**
     * Builds one module row. The parameter app shadows the IWebApp field, so here app is the
     * module, while loadPermissionLevel still reads the field for the session account.
     */
    private HorizontalLayout createModuleRow(APPS_LICENSE app) {
        HorizontalLayout row = new HorizontalLayout();

        // The caption defaults to the upper-cased enum name, so Cloud shows as CLOUD. FileSharing
        // and FileUpload are relabeled SEND and RECEIVE below.
        Label icon = new Label(app.name().toUpperCase());

        if (app == APPS_LICENSE.FileSharing) {
            icon.setValue("SEND");
        } else if (app == APPS_LICENSE.FileUpload) {
            icon.setValue("RECEIVE");
        }

        icon.setWidth("75px");

        ComboBox<String> permissionLevel = new ComboBox<>();

        // Reports, Settings and Webdav offer only the View and None labels (indices 2 and 3).
        // Every other module offers all four labels.
        if (app.equals(APPS_LICENSE.Reports) || app.equals(APPS_LICENSE.Settings) || app.equals(APPS_LICENSE.Webdav)) {
            permissionLevel.setItems(permissionLevels.get(2), permissionLevels.get(3)); // View & None only
        } else {
            permissionLevel.setItems(permissionLevels);
        }

        // Preselects the label for the stored level. Turning off empty selection removes the blank
        // choice, so the user cannot clear the drop-down.
        permissionLevel.setSelectedItem(loadPermissionLevel(app));
        permissionLevel.setEmptySelectionAllowed(false);

        row.addComponents(icon, permissionLevel);
        row.setComponentAlignment(icon, Alignment.MIDDLE_LEFT);

        return row;
    }

    /**
     * Reads the drop-down at component index 1, as placed by createModuleRow, and maps its label
     * to a PERMISSION by its position in permissionLevels. For example, "Create" equals entry 1
     * and becomes ADD_MODIFY. Any label that matches none of entries 0 to 2 falls through to NONE.
     */
    private void savePermission(HorizontalLayout row, APPS_LICENSE license) throws Exception {
        String permissionString = ((ComboBox<String>) row.getComponent(1)).getValue();

        PERMISSION perm;

        if (permissionString.equals(permissionLevels.get(0))) {
            perm = PERMISSION.ALL;
        } else if (permissionString.equals(permissionLevels.get(1))) {
            perm = PERMISSION.ADD_MODIFY;
        } else if (permissionString.equals(permissionLevels.get(2))) {
            perm = PERMISSION.VIEW;
        } else {
            perm = PERMISSION.NONE;
        }

        // Writes the permission under the session account of the IWebApp field, for the user this
        // layout was built for. Exceptions propagate to the SAVE handler, which reports them.
        EldanexServerService.getInstance().getPermissionsService().setPermission(
                EldanexServerService.getInstance().getSessionAccountId(app), userId, license, perm);
    }

    /**
     * Works as the inverse of savePermission: it fetches the stored permission for the module and
     * returns the matching label. A null result yields "View" (entry 2), while NONE or any other
     * enum constant yields "None".
     */
    private String loadPermissionLevel(APPS_LICENSE license) {
        String permissionLevel;

        PERMISSION perm = EldanexServerService.getInstance().getPermissionsService().getPermissionForModule(
                EldanexServerService.getInstance().getSessionAccountId(app), userId, license);

        if (perm == null) {
            permissionLevel = permissionLevels.get(2);
        } else {
            switch (perm) {
                case ALL:
                    permissionLevel = permissionLevels.get(0);
                    break;
                case ADD_MODIFY:
                    permissionLevel = permissionLevels.get(1);
                    break;
                case VIEW:
                    permissionLevel = permissionLevels.get(2);
                    break;
                case NONE:
                default:
                    permissionLevel = permissionLevels.get(3);
                    break;
            }
        }

        return permissionLevel;
    }

}
