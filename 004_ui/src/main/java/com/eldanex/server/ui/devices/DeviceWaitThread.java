package com.eldanex.server.ui.devices;

import com.eldanex.server.ui.util.UserDeviceLists;

import java.util.List;

/**
 * Polls every 10 seconds until an online device is reported, then closes the dialog.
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
	 * Checks every 10 seconds and exits on the first non-empty list. Any online device counts, not
	 * only the new one.
	 */
	public final void run()
	{
		try
		{
			List onLine;
			while(true)
			{
				Thread.sleep(10 * 1000);
				onLine = UserDeviceLists.getOnlineDevices(dialog.app);

				// A null result is treated like an empty one, and polling continues.
				if(onLine != null)
				{
					if(!onLine.isEmpty()) break;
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
