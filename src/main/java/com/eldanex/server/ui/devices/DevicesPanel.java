/*
 * Devices management page: a toolbar above a multi-select DevicesView grid filled with each user's
 * online status. Toolbar actions work on the grid selection. They add one device through
 * AddDeviceDialog, whose callback refreshes the grid through RefreshCallback, or several through
 * AddDevicesView, and remove selected devices after a yes/no confirmation. Others show details for
 * an online device, refresh the grid, or download an access file or show a copyable link for the
 * first selected device. The add, add-several and remove buttons are enabled only when the session
 * user has add permission for Devices.
 */
package com.eldanex.server.ui.devices;

import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IUser;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.jsclipboard.JSClipboard;
import com.vaadin.server.FileResource;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class DevicesPanel extends VerticalLayout
{
	/**
	 * Package-private so RefreshCallback and RemoveDevicesHandler can reach the application.
	 */
	IWebApp app;
	private IService service;
	/**
	 * Holds the most recent details dialog, and each DETAILS click replaces it.
	 */
	private GenericDialog detailsDialog;
	private Label statusLabel;
	private MenuBar menuBar;
	/**
	 * Package-private because RemoveDevicesHandler reads its selection.
	 */
	DevicesView devicesView;

	public DevicesPanel(IWebApp app, IService service)
	{
		this.app = app;
		this.service = service;
		this.detailsDialog = null;
		this.setWidth("100%");
		this.setMargin(false);

		devicesView = new DevicesView
			(
			app, service, Grid.SelectionMode.MULTI, UserDeviceLists.getUsersWithOnlineStatus(app)
			);

		Toolbar t = new Toolbar();
		statusLabel = new Label("");
		t.add(statusLabel);

		Button addButton = t.addButton
			("ADD DEVICE", "", (Button.ClickListener & Serializable) listener ->
			{
				// The dialog shows itself in its constructor and gets the session's local service
				// instead of this panel's service field. The callback set afterwards refreshes
				// this grid.
				new AddDeviceDialog
					(
					app, EldanexServerService.getInstance().getLocalService(EldanexServerService.getInstance().
					getSessionAccountId(app))

					).setCallback(new RefreshCallback(this));
			});

		Button addDevicesButton = t.addButton
			("ADD DEVICES", null, (Button.ClickListener & Serializable) listener ->
			{
				try
				{
					new AddDevicesView(this.app, this);
				}
				catch(Exception x)
				{
					Notification.show("Failed to add member because " + x.getMessage(),
						Notification.Type.ERROR_MESSAGE);
				}
			});

		Button removeButton = t.addButton
			("REMOVE", null, (Button.ClickListener & Serializable) listener ->
				{
					try
					{
						// With nothing selected this warns and returns without opening the
						// confirmation.
						if(devicesView.getSelected().isEmpty())
						{
							Notification.show("Select member to download PC File", Notification.Type.WARNING_MESSAGE);
							return;
						}
						// The handler performs the deletions only after the user answers yes.
						new YesNoDialog(getUI(), "Remove devices", "Are you sure?", new RemoveDevicesHandler(this)).setWidth("400px");
					}
					catch(Exception s)
					{
						Notification.show("Device could not be removed!", Notification.Type.ERROR_MESSAGE);
					}
				});

		Button detailsButton = t.addButton
			("DETAILS", null, (Button.ClickListener & Serializable) listener ->
				{
					try
					{
						Map<String, String> properties = new HashMap<String, String>();
						// An empty selection is thrown and shown as the generic details error in
						// the catch below.
						if(devicesView.getSelected().isEmpty()) throw new Exception("Select a device");

						// Only the first selected row is used even in multi-select. Each value is
						// converted with toString, so a null value throws and ends in the catch
						// below.
						for(Map.Entry<String, Object> m : ((Map<String, Object>) devicesView.getSelected().iterator().next()).entrySet())
						{
							properties.put(m.getKey(), m.getValue().toString());
						}

						// Details open only for devices reported online; offline ones get an error
						// instead.
						if(UserDeviceLists.isOnline(properties))
						{
							DeviceInfoLayout infoLayout = new DeviceInfoLayout(app, properties);
							detailsDialog = new GenericDialog(getUI(), "DETAILS", infoLayout, false);
							detailsDialog.setResizable(false);
							detailsDialog.setDraggable(false);
							detailsDialog.setResponsive(true);
							detailsDialog.setSizeFull();
						}
						else
						{
							Notification.show("Device is offline", Notification.Type.ERROR_MESSAGE);
						}
					}
					catch(Exception zx)
					{
						Notification.show("Unable to show device details", Notification.Type.ERROR_MESSAGE);
					}
				});

		Button refreshButton = t.addButton
			("REFRESH", null, (Button.ClickListener & Serializable) listener ->
				{
					refresh();
				});

		menuBar = new MenuBar();
		menuBar.setSizeUndefined();

		MenuBar.MenuItem accessMenuItem = menuBar.addItem("ACCESS FILE");
		// Both items share menuCommand, which branches on the item text. As a field initializer it
		// runs before this constructor body, so it is already set here although it is declared
		// below.
		accessMenuItem.addItem("DOWNLOAD FILE", menuCommand);
		accessMenuItem.addItem("COPY LINK", menuCommand);

		t.add(menuBar);

		Button help = t.addButton
			("HELP", null, (Button.ClickListener & Serializable) listener ->
				{
					app.getApplication().getPage().open("https://help.sendora.example/devices/add-new-device", "_blank");
				});

		this.addComponent(t);

		// Add-several, remove and add all use the same add-permission check for Devices.
		addDevicesButton.setEnabled(EldanexServerService.getInstance().getPermissionsService().hasAddPermission
			(
			EldanexServerService.getInstance().getSessionAccountId(app),
			EldanexServerService.getInstance().getSessionUserId(app), ILicense.APPS_LICENSE.Devices
			));

		removeButton.setEnabled(EldanexServerService.getInstance().getPermissionsService().hasAddPermission
			(
			EldanexServerService.getInstance().getSessionAccountId(app),
			EldanexServerService.getInstance().getSessionUserId(app), ILicense.APPS_LICENSE.Devices
			));

		addButton.setEnabled(EldanexServerService.getInstance().getPermissionsService().hasAddPermission
			(
			EldanexServerService.getInstance().getSessionAccountId(app),
			EldanexServerService.getInstance().getSessionUserId(app), ILicense.APPS_LICENSE.Devices
			));

		this.addComponent(devicesView);
	}

	public final void refresh()
	{
		// Reloads the grid with a fresh list of users and online status; RefreshRunnable calls
		// this too.
		this.devicesView.refresh(UserDeviceLists.getUsersWithOnlineStatus(app));
	}

	private MenuBar.Command menuCommand = new MenuBar.Command()
	{
		public void menuSelected(MenuBar.MenuItem selectedItem)
		{
			String menuName = selectedItem.getText();

			try
			{
				if(devicesView.getSelected().isEmpty())
				{
					Notification.show("Select member to download PC File", Notification.Type.WARNING_MESSAGE);
					return;
				}

				// Uses the first selected row's USERID. If the key is missing, toString throws and
				// the outer catch reports that the file could not be generated.
				String userId = ((Map) devicesView.getSelected().iterator().next()).get(IUser.USERID).toString();
				if(userId != null)
				{
					// Compared case-insensitively, and any other item, which here means COPY LINK,
					// falls through to the link branch.
					if(menuName.equalsIgnoreCase("DOWNLOAD FILE"))
					{
						try
						{
							File file = service.getCoreService().getPrivateCloudService().createAccessFile
								(
								Long.toString(EldanexServerService.getInstance().getSessionAccountId(app)), userId
								);
						    
						    // When the file is missing, the method falls to the warning below
						    // instead of opening anything.
						    if(file.exists())
						    {
						    	FileResource resource = new FileResource(file);
						    	resource.setCacheTime(-1);
						    	Page.getCurrent().open(resource, "_blank", true);
						    	return;
						    }

							Notification.show("PC file not generated, Unable to download", Notification.Type.WARNING_MESSAGE);
						}
						catch(Exception ex)
						{
							Notification.show("Failed to generate access files", Notification.Type.WARNING_MESSAGE);
						}

						return;
					}

					String accessURL = service.getCoreService().getPrivateCloudService().createAccessURL
						(
						EldanexServerService.getInstance().getSessionAccountId(app), 
						userId
						);

					// Shows the link in a small dialog whose toolbar holds a button that copies
					// the label's text.
					Label label = new Label(accessURL, ContentMode.HTML);
	    			label.setSizeFull();
					final GenericDialog dialog = new GenericDialog(getUI(), "Access Link", label, false, true);

					Button copyButton = new Button("COPY TO CLIPBOARD");

					JSClipboard clipboard = new JSClipboard();
					clipboard.apply(copyButton, label);

					clipboard.addSuccessListener((JSClipboard.SuccessListener & Serializable) () ->
					{
						Notification.show("Copied to clipboard");
					});

					clipboard.addErrorListener((JSClipboard.ErrorListener & Serializable) () ->
					{
						Notification.show("Failed to copy to clipboard", Notification.Type.ERROR_MESSAGE);
					});

					dialog.addToolbarItem(copyButton);
					dialog.setWidth("400px");
					dialog.setHeight("300px");
					return;
				}
				
				Notification.show("Unable to get name, selected member name is null", Notification.Type.WARNING_MESSAGE);
			}
			catch(Exception ec)
			{
				Notification.show("PC file could not be generated at this time", Notification.Type.ERROR_MESSAGE);
			}
		}
	};
}
