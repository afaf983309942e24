/*
 * Builds a read-only stack of labels describing one device from its property map. Each label
 * starts with a caption, and the value is appended only when its key is present, so missing keys
 * leave a bare caption. The online flag is read live from the account service instead of the map,
 * and the network lines come from a per-user service looked up in the constructor. Most lookups
 * swallow their failures so the panel still renders. An exception that reaches the outer catch
 * logs a warning and keeps only the labels added so far.
 */
package com.eldanex.server.ui.devices;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.core.service.EndPoint;
import com.eldanex.server.ui.util.OfflineDevice;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;

public final class DeviceInfoLayout extends VerticalLayout
{
	private IWebApp app;
	/**
	 * Stays null if the lookup below fails, in which case the network block catches the resulting
	 * exception and shows it as text.
	 */
	private IService service;
	private Map<String, String> properties;

	public DeviceInfoLayout(IWebApp app, Map<String, String> properties) throws Exception
	{
		this.app = app;
		this.properties = properties;

		try
		{
			// The service is looked up by the session account and the device's USERID value.
			service = EldanexServerService.getInstance().getService
				(
				EldanexServerService.getInstance().getSessionAccountId(app), properties.get(IUser.USERID)
				);
		}
		catch(Exception xz){}

		final DeviceInfoLayout self = this;
		VerticalLayout vl = new VerticalLayout();
		try
		{
			Label userId = new Label("User Id: ");
			if(properties.get(IUser.USERID) != null)
			{
				String val = userId.getValue();
				val += properties.get(IUser.USERID);
				userId.setValue(val);
			}

			vl.addComponents(userId);

			Label deviceId = new Label("Device Id: ");
			if(properties.get(IUser.DEVICEID) != null)
			{
				String val = deviceId.getValue();
				val += properties.get(IUser.DEVICEID);
				deviceId.setValue(val);
			}

			vl.addComponents(deviceId);

			Label deviceName = new Label("Device Name: ");
			if(properties.get(IUser.SYS_UNAME) != null)
			{
				String val = deviceName.getValue();
				val += properties.get(IUser.SYS_UNAME);
				deviceName.setValue(val);
			}

			vl.addComponents(deviceName);

			// Starts false, and any failure in the lookup below, such as an unknown device or a
			// missing property, leaves it false.
			boolean isOnline = false;
			try
			{
				// parseBoolean gives true only for the text "true" in any letter case, so any
				// other stored value shows as false.
				isOnline = Boolean.parseBoolean
					(
					EldanexServerService.getInstance().getAccountService().getDevice
						(
						EldanexServerService.getInstance().getSessionAccountId(self.app), properties.get(IUser.USERID)
						).getProperty(INetwork.ISONLINE).toString()
					);
			}
			catch(Exception ed){}

			Label isOnlineLabel = new Label("Online: ");
			try
			{
				String val = isOnlineLabel.getValue();
				val += isOnline;
				isOnlineLabel.setValue(val);
			}
			catch(Exception x){}

			vl.addComponent(isOnlineLabel);

			Label lastActive = new Label("Last active date: ");
			if(properties.get("MODIFIED") != null)
			{
				String val = lastActive.getValue();
				// MODIFIED holds epoch milliseconds as text. A non-numeric value throws here,
				// which the outer catch handles, so no later labels are added.
				val += TimeUtil.getSimpleTime(new Date(Long.parseLong(properties.get("MODIFIED"))));
				lastActive.setValue(val);
			}

			vl.addComponents(lastActive);

			Label lastLogin = new Label("Last login date: ");
			if(properties.get(INetwork.LASTLOGINDATE) != null)
			{
				String val = lastLogin.getValue();
				val += properties.get(INetwork.LASTLOGINDATE);
				lastLogin.setValue(val);
			}

			vl.addComponents(lastLogin);

			Label net_info = new Label("Network Information");
			vl.addComponents(net_info);

			Label iip = new Label("Internal IP: ");
			if(properties.get(INetwork.INTERNALIP) != null)
			{
				String val = iip.getValue();
				val += properties.get(INetwork.INTERNALIP);
				iip.setValue(val);
			}

			vl.addComponents(iip);

			Label eip = new Label("External IP: ");
			if(properties.get(INetwork.EXTERNALIP) != null)
			{
				String val = eip.getValue();
				val += properties.get(INetwork.EXTERNALIP);
				eip.setValue(val);
			}

			vl.addComponents(eip);

			Label eldanexPort = new Label("Sendora Port: ");
			if(properties.get(INetwork.HTTPPORT) != null)
			{
				String val = eldanexPort.getValue();
				val += properties.get(INetwork.HTTPPORT);
				eldanexPort.setValue(val);
			}

			vl.addComponents(eldanexPort);

			Label deviceOS = new Label("Device OS: ");
			// The OS is shown only when both name and version are present, joined as "name -
			// version".
			if((properties.get(IUser.SYS_OS_NAME) != null) && (properties.get(IUser.SYS_OS_VER) != null))
			{
				String val = deviceOS.getValue();
				val += properties.get(IUser.SYS_OS_NAME);
				val += " - " + properties.get(IUser.SYS_OS_VER);
				deviceOS.setValue(val);
			}

			vl.addComponents(deviceOS);

			Label type = new Label("Type: ");
			if(properties.get(INetwork.PEERTYPE) != null)
			{
				String val = type.getValue();
				val += properties.get(INetwork.PEERTYPE);
				type.setValue(val);
			}

			vl.addComponents(type);

			Label isLan = new Label("LAN?: ");
			if(properties.get(INetwork.ISLAN) != null)
			{
				String val = isLan.getValue();
				val += properties.get(INetwork.ISLAN);
				isLan.setValue(val);
			}

			vl.addComponents(isLan);

			// Built as HTML because the lines are joined with br tags and indented with
			// non-breaking spaces.
			StringBuilder sb = new StringBuilder();

			try
			{
				sb.append("NW Info:");
				sb.append("<br>");
				sb.append("&nbsp;&nbsp;PMURL: ").append(self.service.getCoreService().getMessageService().getPutMessageUrl
					(
					properties.get(IUser.USERID), properties.get(IUser.DEVICEID), "a"));
				sb.append("<br>");
				sb.append("&nbsp;&nbsp;EP: ").append
					(new EndPoint(self.service.getCoreService(), properties.get(IUser.USERID), properties.get(IUser.DEVICEID)).toString());
			}
			catch(Exception c)
			{
				// On failure the label shows the exception message followed by
				// LogService.getCallTrace(10) instead of the endpoint details.
				sb.append("EXPN:").append(c.getMessage()).append(", ").append(LogService.getCallTrace(10));
			}

			Label nwInfo = new Label(sb.toString(), ContentMode.HTML);
			vl.addComponents(nwInfo);

			Label swInfo = new Label("Software Information");
			vl.addComponents(swInfo);

			// Wraps the same property map to read the build values shown below.
			OfflineDevice od = new OfflineDevice(properties);

			Label version = new Label("Sendora build number: ");		
			version.setValue(od.getVersion());
			vl.addComponents(version);

			Label patchLevel = new Label("MSync build number: ");		
			patchLevel.setValue(od.getPatchLevel());
			vl.addComponents(patchLevel);
		}
		catch(Exception ex)
		{
			LogService.log("Error accessing info for " + properties.get(IUser.USERID), Level.WARNING);
		}

		// Added even after an exception, so a failure leaves a partial list rather than an empty
		// panel.
		addComponents(vl);
	}
}
