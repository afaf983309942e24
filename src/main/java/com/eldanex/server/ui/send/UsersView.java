package com.eldanex.server.ui.send;

import com.eldanex.server.ui.devices.DevicesView;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Grid;

import java.util.List;
import java.util.Map;

/**
 * The USERS tab of a send job: its members, with the device details of the session account, read
 * only.
 */
public final class UsersView extends DevicesView {

    /**
     * The grid allows no selection. Members get the session account's device properties added by
     * withDeviceProperties before the grid receives them.
     */
    public UsersView(IWebApp webApp, IService service, String spaceId, List<Map<String, String>> members) {
        super(webApp, service, Grid.SelectionMode.NONE,
                UserDeviceLists.withDeviceProperties(EldanexServerService.getInstance().getSessionAccountId(webApp), members));
    }
}
