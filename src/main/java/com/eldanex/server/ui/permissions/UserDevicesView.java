/*
 * Manages which devices one user is allowed to use, shown in a multi-select grid that starts from
 * the user's currently allowed devices. ADD opens a dialog listing all account devices; its
 * callback merges the chosen devices that are not already in the grid, matching on the USERID
 * property without regard to case, then saves the grid's whole list. REMOVE asks for confirmation
 * and, on YES, keeps only the grid entries whose USERID matches no selected entry, redraws the
 * grid with them and saves that list. Both paths write the complete list with setAllowedDevices,
 * so the grid contents decide what is stored.
 */
package com.eldanex.server.ui.permissions;

import com.eldanex.base.service.IUser;
import com.eldanex.server.ui.devices.DevicesView;
import com.eldanex.server.ui.util.ConfirmDialog;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

/**
 * UserDevicesView is responsible for managing allowed user-devices
 *
 */
public final class UserDevicesView extends VerticalLayout {

    private IWebApp webApp;
    private IService service;
    private String userId;
    private Toolbar toolbar;
    /**
     * Grid of the user's allowed devices; its getDevices result is the list written back on every
     * change.
     */
    private DevicesView devicesView;

    /**
     * creates new UI for managing allowed user devices
     */
    public UserDevicesView(final IWebApp aWebApp, final IService aService, final String aUserId) throws Exception {

        toolbar = new Toolbar();
        webApp = aWebApp;
        service = aService;
        userId = aUserId;

        setWidth("100%");

        devicesView = new DevicesView(webApp, service, Grid.SelectionMode.MULTI, UserDeviceLists.getAllowedDeviceProperties(webApp, userId));
        devicesView.setWidth("100%");

        toolbar.addButton("ADD", null, (Button.ClickListener & Serializable) event -> {

            // A fresh grid of every account device is built each time ADD is clicked, so earlier
            // selections are not carried over.
            DevicesView deviceGrid = new DevicesView(webApp, service, Grid.SelectionMode.MULTI, UserDeviceLists.getAccountDevices(webApp));
            GenericDialog d1 = new GenericDialog(getUI(), "SELECT", deviceGrid, false);

            d1.setSizeFull();

            // The callback runs for whatever action the dialog reports and reads the selection
            // from the dialog's grid.
            d1.setCallback((aAction, aData) -> {

                Collection<Map<String, String>> selected = deviceGrid.getSelected();
                Collection<Map<String, String>> existing = devicesView.getDevices();

                for (Map<String, String> selectedDevice : selected) {

                    // Devices are matched by USERID ignoring case, so a selected "Dev1" is not
                    // added when "dev1" is already in the grid.
                    boolean found = false;

                    for (Map<String, String> existingDevice : existing) {

                        // A missing USERID on either map throws here and is swallowed, counting
                        // that pair as no match, so a selected device without a USERID is always
                        // added.
                        try {

                            if (existingDevice.get(IUser.USERID).equalsIgnoreCase(selectedDevice.get(IUser.USERID).toString())) {

                                found = true;
                                break;

                            }

                        } catch (Exception e) {

                        }

                    }

                    if (!found) {

                        devicesView.addDevice(selectedDevice);

                    }

                }

                // The merged list shown in the grid is saved as allowed.
                EldanexServerService.getInstance().getPermissionsService().setAllowedDevices(
                        EldanexServerService.getInstance().getSessionAccountId(aWebApp),
                        aUserId,
                        UserDeviceLists.toItemBeans(devicesView.getDevices())
                );

            });

        });

        toolbar.addButton("REMOVE", null, (Button.ClickListener & Serializable) event -> {

            ConfirmDialog.showConfirmDialog(getUI(), "Remove members", "Do you want to remove selected members?", (aAction, aData) -> {

                // Only a YES answer, in any letter case, changes the list.
                if (aAction.equalsIgnoreCase("YES")) {

                    Collection<Map<String, String>> devices = devicesView.getDevices();
                    Collection<Map<String, String>> selected = devicesView.getSelected();
                    // The kept devices go into a new list rather than being removed from the
                    // grid's own collection.
                    Collection<Map<String, String>> remaining = new LinkedList<>();

                    for (Map<String, String> value : devices) {

                        boolean allowed = true;

                        for (Map<String, String> sel : selected) {

                            try {

                                String id = sel.get(IUser.USERID).toString();

                                // Same case-insensitive USERID match as ADD; a grid entry whose
                                // comparison throws counts as unmatched and is kept.
                                if (id.equalsIgnoreCase(value.get(IUser.USERID))) {

                                    allowed = false;
                                    break;

                                }

                            } catch (Exception e) {

                            }

                        }

                        if (allowed) {

                            remaining.add(value);

                        }

                    }

                    // The grid is redrawn from the kept list before that same list is saved as the
                    // user's allowed devices.
                    devicesView.refresh(remaining);

                    EldanexServerService.getInstance().getPermissionsService().setAllowedDevices(
                            EldanexServerService.getInstance().getSessionAccountId(aWebApp),
                            aUserId,
                            UserDeviceLists.toItemBeans(remaining)
                    );

                }

            });

        });

        addComponents(toolbar, devicesView);

    }

}
