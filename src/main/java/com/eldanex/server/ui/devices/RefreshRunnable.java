/*
 * Work item that RefreshCallback passes to the UI's access; it refreshes the panel's grid.
 */
package com.eldanex.server.ui.devices;

final class RefreshRunnable implements Runnable
{
	private RefreshCallback callback;

	RefreshRunnable(RefreshCallback callback)
	{
		this.callback = callback;
	}

	public void run()
	{
		this.callback.panel.refresh();
	}
}
