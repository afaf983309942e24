/*
 * Groups a user's permission editors into four tabs for modules, folders, devices and reports,
 * each built for the same web app and user id. The constructor declares throws Exception, so an
 * exception while building any tab leaves the whole sheet unbuilt.
 */
package com.eldanex.server.ui.permissions;

import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.TabSheet;

public final class UserPermissionsTabs extends TabSheet {

    public UserPermissionsTabs(IWebApp app, IService service, String userId) throws Exception {
        setWidth("50%");

        ModulePermissionsLayout modulesLayout = new ModulePermissionsLayout(app, userId);
        modulesLayout.setCaption("MODULES");
        addTab(modulesLayout);

        FolderAccessView folderAccessLayout = new FolderAccessView(app, service, userId);
        folderAccessLayout.setCaption("FOLDERS");
        addTab(folderAccessLayout);

        UserDevicesView userDeviceSelector = new UserDevicesView(app, service, userId);
        userDeviceSelector.setCaption("DEVICES");
        addTab(userDeviceSelector);

        ReportsPermissionsLayout reportsPermissionsLayout = new ReportsPermissionsLayout(app, userId);
        reportsPermissionsLayout.setCaption("REPORTS");
        addTab(reportsPermissionsLayout);
    }
}
