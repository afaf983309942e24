/*
 * Yes-handler of the remove confirmation: deletes each selected device by its USERID from the
 * session account, then refreshes the panel.
 */
package com.eldanex.server.ui.devices;

import com.eldanex.base.service.IUser;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Notification;

import java.util.Iterator;
import java.util.Map;

final class RemoveDevicesHandler implements YesNoDialog.IYesNoHandler
{
	private DevicesPanel panel;

	RemoveDevicesHandler(DevicesPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public final void handleYesClicked()
	{
		try
		{
			String userId;
			Iterator<Map<String, Object>> iterator = panel.devicesView.getSelected().iterator();
			while(iterator.hasNext())
			{
				// Each deletion has its own try, so a missing id or a failed delete skips that
				// device without a message and the loop continues.
				try
				{
					userId = iterator.next().get(IUser.USERID).toString();
					EldanexServerService.getInstance().getAccountService().deleteDevice
						(
					   	EldanexServerService.getInstance().getSessionAccountId(panel.app), userId
					    );
				}
				catch(Exception xc) {}
			}

			// Runs even when some deletions failed, so the grid shows what actually remains.
			panel.refresh();
		}
		catch(Exception zd)
		{
			Notification.show("Unable to remove device because " + zd.getMessage(), Notification.Type.ERROR_MESSAGE);
		}
	}
}
