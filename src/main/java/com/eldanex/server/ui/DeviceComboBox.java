/*
 * Lists the session account's online devices and connects to whichever one is chosen.
 * refreshDevices fills the items and selects the device saved in the user's preferences, or else
 * the first one; the value change fires the constructor's listener, which calls
 * connectSelectedDevice. A successful connection saves the device name under the same preference
 * key, marks it as the session's current device and passes it to the callback as "item_clicked".
 * With no device online, the account owner is sent to a dialog for adding or managing devices.
 */
package com.eldanex.server.ui;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.devices.AddDeviceDialog;
import com.eldanex.server.ui.devices.DevicesPanel;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.data.HasValue;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

final public class DeviceComboBox extends ComboBox<ItemBean> {

    /**
     * Written by the value-change listener before connectSelectedDevice runs; that method reads
     * its name, so it must be non-null there.
     */
    private ItemBean selectedDevice;//cache current selection
    private ICallback callback;
    IWebApp webApp;
    /**
     * Assigned in connectSelectedDevice before the connection check, so after a failed attempt it
     * still holds the service that reported no remote connection.
     */
    private IService service = null;//set when connected

    public DeviceComboBox(IWebApp webApp, ICallback callback) {
        this.webApp = webApp;
        this.callback = callback;
        addStyleName("b-combo-deviceSelection");
        setEmptySelectionAllowed(false);
        setCaption("CURRENT DEVICE:");
        setItemCaptionGenerator(bean -> bean.getName());
        // Each non-null new value starts a connection; a null value, such as a cleared selection,
        // does nothing, and any throwable is discarded here.
        addValueChangeListener((HasValue.ValueChangeListener & Serializable) (event) -> {
            try {
                selectedDevice = (ItemBean) event.getValue();
                if (selectedDevice != null) {
                    connectSelectedDevice();
                }
            } catch (Throwable ee) {
            }
        });
        setWidth("100%");
    }

    /**
     * load device list
     */
    public void refreshDevices() {

        try {
            List<ItemBean> allowedDevices = null;

            // The list is assigned inside the condition; an empty list ends here with an error for
            // any user who is not the account owner, so only the owner reaches the empty-list
            // branch below.
            if ((allowedDevices = UserDeviceLists.getOnlineDevices(webApp)).isEmpty()) {
                if (!EldanexServerService.getInstance().isAccountOwner(webApp)) {
                    Notification.show("No permissions have been set for this user", Notification.Type.ERROR_MESSAGE);
                    return;
                }
            }

            //device selected last time
            String lastSetDevice = EldanexServerService.getInstance().getPreferencesService().get(
                    EldanexServerService.getInstance().getSessionAccountId(webApp),
                    EldanexServerService.getInstance().getSessionUserId(webApp),
                    UserDeviceLists.suffixWithSessionUserId(webApp, "main.leftmenuitem.selecteddevice"),
                    EldanexServerService.getInstance().getSessionUserId(webApp)
            );
            if (allowedDevices == null || allowedDevices.isEmpty()) {

                // The combo is emptied. The owner then gets an add-device dialog if the account
                // allows no devices at all, or the device manager popup if devices exist but none
                // is online; both callbacks rerun refreshDevices.
                setItems(new LinkedList());

                //no devices available, redirect to device manager
                if (UserDeviceLists.getAllowedDeviceBeans(webApp).isEmpty()) {
                    //no devices allowed at all, so offer to add one
                    AddDeviceDialog dlg;
                    (dlg = new AddDeviceDialog(
                            webApp,
                            EldanexServerService.getInstance().getLocalService(
                                    EldanexServerService.getInstance().getSessionAccountId(webApp)
                            )
                    )).setCallback(new ICallback() {
                        @Override
                        public void handleEvent(Object event, Object eventData) {
                            webApp.getApplication().access(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDevices();
                                }
                            });
                        }
                    });
                } else {
                    GenericDialog.showAsPopup("MANAGE DEVICES", new DevicesPanel(webApp, EldanexServerService.getInstance().getLocalService(EldanexServerService.getInstance().getSessionAccountId(webApp))), webApp.getApplication()).setCallback(new ICallback() {
                        @Override
                        public void handleEvent(Object event, Object eventData) {
                            refreshDevices();
                        }
                    });
                }

                Notification.show("No devices are online. At least one device must be online to continue.", Notification.Type.ERROR_MESSAGE);
                return;
            }

            setItems(allowedDevices);

            ItemBean toSet = null;
            // The stored preference is matched case-insensitively against each bean's IUser.USERID
            // property, not its name; e.g. a stored "dev-2" with beans whose ids are "dev-1" and
            // "DEV-2" picks the second.
            for (ItemBean dGroup : allowedDevices) {
                if (dGroup.getProperty(IUser.USERID).toString().equalsIgnoreCase(lastSetDevice)) {
                    toSet = dGroup;
                    break;
                }
            }

            // With no match, the first online device is chosen; the list is non-empty here, so
            // get(0) does not fail.
            if (toSet == null) {
                toSet = allowedDevices.get(0);
            }

            ItemBean current;
            // The value changes only when nothing is selected or the shown name differs from the
            // stored one, so a refresh that finds the stored device already shown does not
            // reconnect.
            if ((current = getValue()) == null || !current.getName().equalsIgnoreCase(lastSetDevice)) {
                if (toSet != null) {
                    setSelectedItem(toSet);
                }
            }
        } catch (Throwable ee) {
            Notification.show("Device selection failed to refresh because " + ee.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Synchronized so that two value changes cannot run connection attempts on this component at
     * once; the spinner covers the whole attempt and is hidden in the finally block whatever
     * happens.
     */
    synchronized public void connectSelectedDevice() {
        AtomicBoolean isConnected = new AtomicBoolean(false);
        webApp.showSpinner();
        try {
            this.service = EldanexServerService.getInstance().getService(EldanexServerService.getInstance().getSessionAccountId(webApp), selectedDevice.getName());
            isConnected.set(service.isRemoteConnected());
            if (!isConnected.get()) {
                throw new Exception("Failed to connect to device " + selectedDevice.getName() + ".\nSwitch to another device or wait for device to reconnect.");
            }
            Notification.show("Connected to device " + selectedDevice.getName(), Notification.Type.WARNING_MESSAGE);

            // The preference write, the current-device update and the callback happen only after
            // the connection check passes, so the stored device is the last one successfully
            // connected.
            EldanexServerService.getInstance().getPreferencesService().set(
                    EldanexServerService.getInstance().getSessionAccountId(webApp),
                    EldanexServerService.getInstance().getSessionUserId(webApp),
                    UserDeviceLists.suffixWithSessionUserId(webApp, "main.leftmenuitem.selecteddevice"),
                    selectedDevice.getName()
            );
            EldanexServerService.getInstance().setCurrentDevice(webApp, selectedDevice.getName());

            callback.handleEvent("item_clicked", selectedDevice);
        } catch (Exception e) {
            LogService.log("EXPN. refreshing " + e.getMessage() + ", st:" + LogService.getStackTrace(e, 10), Level.SEVERE);
            Notification.show(e.getMessage(), Notification.Type.ERROR_MESSAGE);
        } finally {
            webApp.hideSpinner();
        }
    }

    /**
     * Returns the service from the latest connection attempt, or null before any attempt.
     */
    public IService getService() {
        return service;
    }
}
