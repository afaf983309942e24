/*
 * Lets the user name and register a new device, then guides its setup and waits for it to come
 * online. On CONFIRM the name is checked and the device is added through the account service. The
 * dialog then grows to show setup steps, a copyable access link and a downloadable access file,
 * turns on 3-second client polling and starts a DeviceWaitThread. That thread compares the
 * online-device count with its starting count and calls stopWaiting when the count grows.
 * stopWaiting is shared by the thread and the close listener: it interrupts the thread, turns
 * polling off and closes the dialog.
 */
package com.eldanex.server.ui.devices;

import com.eldanex.base.service.ICallback;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.jsclipboard.JSClipboard;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialog that registers a named device, then shows its access link and file and waits in the
 * background until one more device reports online.
 */
public final class AddDeviceDialog extends GenericDialog
{
	/**
	 * Package-private because DeviceWaitThread reads dialog.app to fetch the online-device list.
	 */
	IWebApp app;
	private IService service;
	private VerticalLayout layout;
	private TextField nameField;
	private Button confirmButton;
	/**
	 * Null until a confirm gets as far as starting the wait, so stopWaiting must check it before
	 * interrupting.
	 */
	private Thread waitThread;

	public AddDeviceDialog(IWebApp app, IService service)
	{
		super(app.getApplication(), "ADD NEW DEVICE");
		// Closing the dialog stops the wait for the device and the client polling. It listens to
		// the close itself, as the openers set the dialog's callback to their own refresh.
		ICallback stopOnClose = new ICallback()
		{
			@Override
			public final void handleEvent(Object eventSrc, Object eventData)
			{
				stopWaiting();
			}
		};
		addCloseListener(event -> stopOnClose.handleEvent("CLOSE", this));
		this.app = app;
		this.service = service;
		this.setWidth("100%");

		layout = new VerticalLayout();
		layout.setWidth("100%");
		layout.setSpacing(true);
		layout.setMargin(true);

		Label l = new Label
		("To set up a new device, first add it to the management console. " +
		"Use only letters and numbers, no spaces or symbols. For example: MyHomePC or Server2022 or AWS_node_1.");
		l.setSizeFull();
		layout.addComponent(l);

		nameField = new TextField();
		nameField.setPlaceholder("Name your device.");
		// Only caps the length in the field; the character rules are checked on CONFIRM.
		nameField.setMaxLength(64);
		nameField.setSizeFull();
		confirmButton = new Button("CONFIRM");

		confirmButton.addClickListener((Button.ClickListener & Serializable) clickEvent ->
		{
			try
			{
				// Validation runs before any service call, and an invalid name returns with the
				// field still editable so the user can correct it.
				if(!UserDeviceLists.isValidFileName(nameField.getValue()))
				{
					Notification.show("Your device name can't be blank, have spaces, or special symbols.",
						Notification.Type.ERROR_MESSAGE);
					return;
				}
				// The device is registered with an empty property map, so it gets no extra
				// properties at creation.
				Map<String, Object> properties = new HashMap<String, Object>();
				// If this throws, the outer catch reports the failure and the name field and
				// button stay usable for a retry.
				EldanexServerService.getInstance().getAccountService().addDevice
					(EldanexServerService.getInstance().getSessionAccountId(app),
					EldanexServerService.getInstance().getSessionUserId(app), nameField.getValue(), properties);

				// Locked only after a successful add, so this dialog cannot register a second
				// device; further clicks are ignored.
				nameField.setReadOnly(true);
				confirmButton.setEnabled(false);

				VerticalLayout dl = new VerticalLayout();
				dl.setWidth("100%");
				dl.setSpacing(true);
				Label device_info = new Label(
					"You've successfully added the device to the management console. Now, let's set up Sendora on the desired device." + 

					"<br>" +

					"<b>1. Install Sendora:</b> Use the installer and follow the guide " +
					"<a href=\"https://help.sendora.example/installation/download-installers/\" target=\"_blank\">here</a>." +

					"<br>" +

					"<b>2. Configure Sendora:</b> Follow the setup instructions " +
					"<a href=\"https://help.sendora.example/configuration/first-time-setup/\" target=\"_blank\">here</a>." +

					"<br>" +

					"<b>3. Client Mode Setup:</b> If in Client mode setup, supply the access link/file:", ContentMode.HTML);

				device_info.setSizeFull();
				dl.addComponent(device_info);

				// Link and file failures are caught here, separately from add failures, so the
				// device stays registered even if the setup details cannot be shown.
				try
				{
					HorizontalLayout hl1 = new HorizontalLayout();
					hl1.setSpacing(true);
					// The link takes the numeric account id, while the access file call below
					// takes the same id as a string.
					String accessURL = service.getCoreService().getPrivateCloudService().createAccessURL
						(
						EldanexServerService.getInstance().getSessionAccountId(app), 
						nameField.getValue()
						);

					hl1.addComponent(new Label("* Access link."));
					Button copy_button = new Button("COPY TO CLIPBOARD");
					Label label = new Label(accessURL);
					label.setSizeFull();

					JSClipboard clipboard = new JSClipboard();
					// Binds the button to the label so a click copies the label's text, which is
					// the access link.
					clipboard.apply(copy_button, label);

					clipboard.addSuccessListener((JSClipboard.SuccessListener & Serializable) () ->
					{
						Notification.show("Copied to clipboard");
					});

					clipboard.addErrorListener((JSClipboard.ErrorListener & Serializable) () ->
					{
						Notification.show("Failed to copy to clipboard", Notification.Type.ERROR_MESSAGE);
					});

					hl1.addComponents(copy_button, new Label("or, select the link below and use your system copy command."));

					dl.addComponent(hl1);
					dl.addComponent(label);

					HorizontalLayout hl2 = new HorizontalLayout();
					hl2.setSpacing(true);
					hl2.addComponent(new Label("* Access file"));

					Button download_afile = new Button("DOWNLOAD ACCESS FILE");
					File afile = service.getCoreService().getPrivateCloudService().createAccessFile
						(
						Long.toString(EldanexServerService.getInstance().getSessionAccountId(app)), 
						nameField.getValue()
						);

					// A missing file jumps to the catch below before dl is attached at the end of
					// this block, so none of the setup details appear.
					if(!afile.exists()) throw new Exception("Unable to create access file");
					FileResource fr = new FileResource(afile);
					// Extending the button makes a click download the file resource instead of
					// firing a server click.
					FileDownloader fd = new FileDownloader(fr);
					fd.extend(download_afile);
					hl2.addComponent(download_afile);
					dl.addComponent(hl2);

					device_info = new Label(
					"<b>4. Finish:</b> After setting up the device, you can close this window. To see if it's set up correctly, " +
					"click the REFRESH button in the MANAGE DEVICES view. The added device 'Online?' status shoud say true", ContentMode.HTML);

					device_info.setSizeFull();
					dl.addComponent(device_info);
					layout.addComponent(dl);

					ProgressBar pb = new ProgressBar();
					pb.setWidth("200px");
					pb.setValue(0.5f);
					pb.setIndeterminate(true);

					layout.addComponent(new Label("<b>Waiting for the device to connect</b>", ContentMode.HTML));
					layout.addComponent(pb);

					// The background thread changes the UI, and polling every 3000 ms is what lets
					// the browser pick up those changes, such as the dialog closing.
					this.app.getApplication().setPollInterval(3000);
					try
					{
						// The thread holds this dialog and calls stopWaiting once one more device
						// shows up online.
						waitThread = new DeviceWaitThread(this);
						waitThread.start();
					}
					catch(Exception t)
					{
						t.printStackTrace();
					}
				}
				catch(Exception e)
				{
					Notification.show("Error: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
					e.printStackTrace();
				}
			}
			catch(Exception e)
			{
				Notification.show("Failed to add member because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
			}
		});

		HorizontalLayout hl = new HorizontalLayout();
		hl.setWidth("100%");
		hl.setSpacing(true);
		hl.addComponents(nameField, confirmButton);
		hl.setExpandRatio(nameField, 3);
		hl.setExpandRatio(confirmButton, 1);
		layout.addComponent(hl);

		this.setContent(layout);
		this.setWidth("50%");
		this.setHeight("80%");
		this.setDraggable(false);
		this.setResizable(false);
		this.show();
	}

	/**
	 * Runs from the wait thread or from the close listener. Interrupting the thread ends its
	 * sleep, and the thread then calls this method again, so each step here must tolerate a second
	 * run.
	 */
	public void stopWaiting()
	{
		if(this.waitThread != null)
		{
			try
			{
				this.waitThread.interrupt();
			}
			catch(Exception t)
			{
				t.printStackTrace();
			}
		}

		// A poll interval of -1 turns client polling off again.
		app.getApplication().setPollInterval(-1);
		super.close();
	}
}
