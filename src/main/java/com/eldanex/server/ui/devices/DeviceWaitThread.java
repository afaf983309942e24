package com.eldanex.server.ui.devices;

import com.eldanex.server.ui.util.UserDeviceLists;

import java.util.List;

/**
 * Polls every 10 seconds until a new online device is reported, then closes the dialog.
 */
final class DeviceWaitThread extends Thread
{
	private AddDeviceDialog dialog;

	DeviceWaitThread(AddDeviceDialog adl)
	{
		super();
		this.dialog = adl;
	}

	/**
	 * Checks every 10 seconds and exits once more devices are online than when waiting began.
	 */
	public final void run()
	{
		try
		{
			List onLine;
			List before = UserDeviceLists.getOnlineDevices(dialog.app);
			int known = (before == null) ? 0 : before.size();
			while(true)
			{
				Thread.sleep(10 * 1000);
				onLine = UserDeviceLists.getOnlineDevices(dialog.app);

				// A null result is treated like an empty one, and polling continues.
				if(onLine != null)
				{
					if(onLine.size() > known) break;
				}
			}
		}
		catch(Exception t)
		{
			t.printStackTrace();
		}

		this.dialog.stopWaiting();
	}
}
