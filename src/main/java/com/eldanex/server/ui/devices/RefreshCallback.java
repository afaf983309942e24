/*
 * Callback given to AddDeviceDialog that refreshes a DevicesPanel's grid through the UI's access,
 * so the refresh runs under the session lock.
 */
package com.eldanex.server.ui.devices;

import com.eldanex.base.service.ICallback;

final class RefreshCallback implements ICallback
{
	final DevicesPanel panel;

	RefreshCallback(DevicesPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public final void handleEvent(Object eventSrc, Object eventData)
	{
		panel.app.getApplication().access(new RefreshRunnable(this));
	}
}
