/*
 * Builds a dashboard view of status cards: devices, recent transfers, inbox, data, count, pending,
 * errors, system and disk. Each card is a DashboardCard given a callback that checks the session
 * account is online, queries a service and hands a title, two text values and an optional
 * component to listener.notifyEvent. Which cards exist depends on a devices license and permission
 * check, on both pending report permissions, and on whether the session user owns the account.
 * refresh() runs every card callback on a worker thread and waits for it, and close() clears each
 * card. Both repeat the same licensed and owner checks that decided which optional cards were
 * built.
 */
package com.eldanex.server.ui.dashboard;

import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.TransferBean;
import com.eldanex.base.service.IOService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.server.ui.UiHelper;
import com.eldanex.service.ext.service.IService;
import com.eldanex.service.ext.systeminfo.ISystemInfoService;
import com.eldanex.vaadin.GridView;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.ResponsiveView;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IPermissions;
import com.byteowls.vaadin.chartjs.ChartJs;
import com.byteowls.vaadin.chartjs.config.BarChartConfig;
import com.byteowls.vaadin.chartjs.config.PieChartConfig;
import com.byteowls.vaadin.chartjs.data.BarDataset;
import com.byteowls.vaadin.chartjs.data.PieDataset;
import com.byteowls.vaadin.chartjs.options.scale.Axis;
import com.byteowls.vaadin.chartjs.options.scale.DefaultScale;
import com.byteowls.vaadin.chartjs.options.scale.LinearScale;
import com.jarektoro.responsivelayout.ResponsiveLayout;
import com.jarektoro.responsivelayout.ResponsiveRow;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dashboard ui 
 */
public final class Dashboard extends ResponsiveView {

	/**
	 * Web application of the session, used to look up the session account id, the session user id
	 * and account ownership.
	 */
	private IWebApp webApp;

	/**
	 * Source of the report, space, errors and system info services, and of the user id passed to
	 * every online check.
	 */
	private IService service;

	private final DashboardCard inboxPanel;
	private final DashboardCard dataPanel;
	/**
	 * Not final and not refreshed directly. The data card's callback reads it when the callback
	 * runs and fills it, so it must be assigned before the first refresh.
	 */
	private DashboardCard emptyPanel;
	private final DashboardCard pendingPanel;
	private final DashboardCard transferPanel;

	private DashboardCard devicePanel;
	private DashboardCard errorPanel;
	private DashboardCard systemPanel;
	private DashboardCard diskPanel;

	/**
	 * Decides whether the devices card is built, refreshed and cleared. If the license or
	 * permission lookup throws, it keeps this default of true.
	 */
	private boolean licensed = true;
	
	/**
	 * Set while refresh() runs, so a second refresh request in that time returns at once.
	 */
	private AtomicBoolean refreshing = new AtomicBoolean(false);

	/**
	 * Construct.
	 * 
	 * @param webApp
	 * @param service
	 */
	public Dashboard(final IWebApp webApp, final IService service) {
		super();

		this.webApp = webApp;
		this.service = service;

		// Spacing and margin for the responsive layout that holds all the cards.
		setSpacing(ResponsiveRow.SpacingSize.SMALL, true);
		setMargin(ResponsiveRow.MarginSize.SMALL, ResponsiveLayout.DisplaySize.LG);
		
		// The toolbar REFRESH item calls the same refresh() that ends the constructor.
		addToolBarItem("REFRESH", (MenuBar.Command & Serializable) item -> {
			refresh();
		});
				
		//
		// determine if devices enabled/licensed
		//
		try{
			long accountId = EldanexServerService.getInstance().getSessionAccountId(webApp);

			// Both must hold: the account has the Devices app license, and the session user has
			// the Devices permission.
			licensed = EldanexServerService.getInstance().getLicenseService().hasAppLicense(accountId, ILicense.APPS_LICENSE.Devices.name())
					&& EldanexServerService.getInstance().getPermissionsService().hasPermission(accountId, 
							EldanexServerService.getInstance().getSessionUserId(webApp), ILicense.APPS_LICENSE.Devices);
		}catch(Exception ignore){
		}
		
		if (this.licensed) {
			//
			// online device status card
			//
			devicePanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
				// Every card callback starts this way: if the account is not online, the card
				// shows "Connection error" with empty values and no component, and no service is
				// queried.
				if (! EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
					listener.notifyEvent("Connection error", "", "", null);
					return;
				}
				
				try {
					final ChartJs pieChart;
					int count = 0;
					int total = 0;
					try{
						final long accountId = EldanexServerService.getInstance().getSessionAccountId(this.webApp);
						// The online count uses the ISONLINE filter with the value "true", and the
						// total uses wildcards for every filter, so each refresh makes two device
						// lookups.
						count = EldanexServerService.getInstance().getAccountService().getDevices(
								accountId, "*", INetwork.ISONLINE, Boolean.TRUE.toString()).size();
						total = EldanexServerService.getInstance().getAccountService().getDevices(
								accountId, "*", "*", "*").size();
					}catch(Exception eAll){
						// On failure, count and total keep 0 and the pie is still built, showing
						// two zero slices.
						Notification.show("Dashboard failed to refresh Inbox because " + eAll.getMessage(), Notification.Type.WARNING_MESSAGE);
					}

					final String titleTop = Integer.toString(count) + " online ";
					final String titleBottom = Integer.toString(total) + " total ";

					{
						final int done = count;
						// Offline is derived as total minus online. For example, 3 online of 5
						// devices gives slices of 3 and 2.
						final int todo = total - count;
						final String[] colors = {"#024E4E", "#750303", "#707070"};
						final PieDataset dataSet = new PieDataset().label("Dataset 1");
						dataSet.backgroundColor(colors);
						
						dataSet.addData(done);
						dataSet.addData(todo);
						final PieChartConfig pieConfig = new PieChartConfig();
						pieConfig
							.data()			
								.labels("Online", "Offline")
								.addDataset(dataSet)
							.and();
						
						pieConfig.options()
							.responsive(true)
							.done();
						
						pieChart = new ChartJs(pieConfig);
					}

					// The pie chart is passed as the card's component, with the online and total
					// counts as its two text values.
					listener.notifyEvent("DEVICES", titleTop, titleBottom, pieChart);
				}catch(Exception e){
					e.printStackTrace();
				}
			});
			addView(devicePanel, 12, 6, 4, 3);
		}

		//
		// recent transfers card
		//
		this.transferPanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
			if (!EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
				listener.notifyEvent("Connection error", "", "", null);
				return;
			}

			try {
				final LinkedHashMap<String, String> map;

				// The map links each column header to an item property key. LinkedHashMap keeps
				// them in the order they are put here: Job, Name, Device, Status, Progress%.
				map = new LinkedHashMap<>();
				map.put("Job", ISpace.SUBJECT);
				map.put("Name", IFile.FILENAME);
				map.put("Device", IFile.OWNER);
				map.put("Status", IFile.STATUS);
				map.put("Progress%", "PROGRESS");

				final GridView gridView = new GridView(map);
				gridView.setSizeFull();
				
				try{
					// Only the first five transfers in the collection's iteration order are shown,
					// which matches the fixed "5 recent" subtitle.
					int maxreturn = 5;
					int total = 0;
					final List<ItemBean> beans = new LinkedList<>();
					final Collection<TransferBean> recentTransfers = this.service.getReportService().getRecentTransfers();
					for (TransferBean bean: recentTransfers) {
						try{
							final ItemBean item = new ItemBean();
							
							item.setProperty(ISpace.SUBJECT, bean.getSubject());
							item.setProperty(IFile.STATUS, bean.getStatus());
							item.setProperty(IFile.FILENAME, bean.getFile());
							// For a transfer whose status is "Sent" in any letter case, the Device
							// column shows the receiving side (to). For every other status it
							// shows the sending side (from).
							if (bean.getStatus().equalsIgnoreCase("Sent")) {
								item.setProperty(IFile.OWNER, bean.getXfer().to);
							}else{
								item.setProperty(IFile.OWNER, bean.getXfer().from);
							}
							item.setProperty("PROGRESS", bean.getProgress());
							beans.add(item);
							
							// The counter rises only after an item is added, so a transfer that
							// throws is skipped and does not use one of the five places.
							total++;
							if (total >= maxreturn) {
								break;
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					
					// With no transfers, one empty ItemBean is added, so the grid gets a single
					// blank row instead of none.
					if (beans.isEmpty()) {
						final ItemBean item = new ItemBean();
						beans.add(item);
					}
					
					gridView.setItemsAsBeans(beans);
				}catch(Exception eAll){
					Notification.show("Dashboard failed to refresh Recent Transfers because " + eAll.getMessage(), Notification.Type.WARNING_MESSAGE);
					eAll.printStackTrace();
				}

				// The grid is passed as the card's component and the title value is null. The
				// value label was removed from this card right after it was built.
				listener.notifyEvent("TRANSFERS", null, "5 recent", gridView);
			}catch(Exception e){
				e.printStackTrace();
			}
		});
		
		//
		// the grid takes the place of the large value label
		//
		this.transferPanel.removeComponent(this.transferPanel.valueLabel);
		addView(this.transferPanel, 12, 12, 8, 9);

		//
		// add inbox card
		//
		inboxPanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
			if (!EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
				listener.notifyEvent("Connection error", "", "", null);
				return;
			}

			try {
				int total = 0;
				int last24 = 0;
				int last7 = 0;
				try {
					// Fetches the received space entries of the session user. Each entry is a map
					// whose MODIFIED value is parsed as epoch milliseconds.
					final List<Map<String, String>> files = this.service.getSpaceService().getSpaceByType(EldanexServerService.getInstance().getSessionUserId(this.webApp), ISpace.SPACE_TYPE_RECEIVED);
					
					total = files.size();
					final long tnow = new Date().getTime();
					// 86400000 ms is 24 hours and 604800000 ms is 7 days, both measured back from
					// now.
					final long ten = tnow - 86400000L;
					final long sev = tnow - 604800000L;
					for (Map<String, String>p : files) {
						try{
							final long modified = Long.parseLong(p.get(ISpace.MODIFIED));
							// The two checks are independent, so a file from 2 hours ago counts in
							// both, and a file from 3 days ago counts only in the 7-day count.
							if (modified >= ten) {
								last24++;
							}
							if (modified >= sev) {
								last7++;
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				} catch (Exception eAll) {
					Notification.show("Dashboard failed to refresh Inbox because " + eAll.getMessage(), Notification.Type.WARNING_MESSAGE);
				}

				// Title, then a two-line value joined by <br>, then the total as the subtitle,
				// with no component.
				listener.notifyEvent("INBOX", Integer.toString(last24) + " in last 24 hrs<br>" + Integer.toString(last7) + " in last 7 days", Integer.toString(total) + " total", null);
			} catch (Exception e) {
				listener.notifyEvent("", "Connection error", "", null);
			}
		});
		this.addView(inboxPanel, 12, 6, 4, 3);

		//
		// add data card
		//
		dataPanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
			if (!EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
				listener.notifyEvent("Connection error", "", "", null);
				return;
			}

			try {
				{
					long sent = 0L;
					long received = 0L;
					long sent2 = 0L;
					long received2 = 0L;
					
					try {
						// Gets the monthly usage entries for the current date and sums four
						// counters over all of them: sent bytes, received bytes, sent count and
						// received count.
						final List<Map<String, String>> stats = this.service.getReportService().getMonthlyDataUsage(LocalDate.now());
						for (Map<String, String> p : stats) {
							// Each counter is parsed in its own try, so a missing key
							// (parseLong(null) throws) or a bad number only skips that one value
							// for that entry.
							try{
								sent += Long.parseLong(p.get(IPreferences.DATA_USAGE_ + IFile.FILE_STATUS_SENT));
							}catch (Exception ignore){
							}

							try{
								received += Long.parseLong(p.get(IPreferences.DATA_USAGE_ + IFile.FILE_STATUS_RECEIVED));
							}catch (Exception ignore){
							}

							try{
								sent2 += Long.parseLong(p.get(IPreferences.DATA_USAGE_COUNT_ + IFile.FILE_STATUS_SENT));
							}catch (Exception ignore){
							}

							try{
								received2 += Long.parseLong(p.get(IPreferences.DATA_USAGE_COUNT_ + IFile.FILE_STATUS_RECEIVED));
							}catch (Exception ignore){
							}
						}
					} catch (Exception eAll) {
						Notification.show("Dashboard failed to refresh Data because " + eAll.getMessage(), Notification.Type.WARNING_MESSAGE);
					}
					
					// Byte totals pass through IOService.bytesToFriendlyString. The subtitle is
					// the month name from Month.toString, such as "MARCH".
					listener.notifyEvent("DATA", IOService.bytesToFriendlyString(sent) + " sent<br>" + IOService.bytesToFriendlyString(received) + " received", LocalDate.now().getMonth().toString(), null);

					//
					// the transfer counts go to the count card
					//
					if (!EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
						// The online state is checked again before the count card is written. If
						// it is now offline, the count card shows "Connection error" even though
						// the data card was already filled.
						this.emptyPanel.notifyEvent("Connection error", "", "", null);
						return;
					}
					try {
						// The transfer counts from the same loop go to the count card, so the
						// count card changes only when this data card refreshes.
						this.emptyPanel.notifyEvent("COUNT", Long.toString(sent2) + " sent<br>" + Long.toString(received2) + " received", LocalDate.now().getMonth().toString(), null);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		addView(dataPanel, 12, 6, 4, 3);
		
		//
		// count card, filled in by the data card
		//
		this.emptyPanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
			
		});
		addView(this.emptyPanel, 12, 6, 4, 3);

		//
		// pending status card
		//
		this.pendingPanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
			if (!EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
				listener.notifyEvent("Connection error", "", "", null);
				return;
			}

			try {
				int pendingSend = 0;
				int pendingReceive = 0;
				try {
					final Map<String, String> results = this.service.getReportService().getTransferCounts();
					// Receive is parsed before send. If receive fails, both stay 0. If only send
					// fails, the parsed receive count is kept. Any Throwable is swallowed.
					pendingReceive = Integer.parseInt(results.get(IFile.COUNTPENDINGRECEIVE));
					pendingSend = Integer.parseInt(results.get(IFile.COUNTPENDINGSEND));
				} catch (Throwable eAll) {
				}

				// The subtitle is an empty string.
				listener.notifyEvent("PENDING", Integer.toString(pendingReceive) + " pending receive<br>" + Integer.toString(pendingSend) + " pending send", "", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		{
			//
			// add pending if permission
			//
			final Collection<IPermissions.REPORTS_PERMISSION> permissions = EldanexServerService.getInstance().getPermissionsService().getReportsPermissions(
					EldanexServerService.getInstance().getSessionAccountId(this.webApp), 
					EldanexServerService.getInstance().getSessionUserId(this.webApp));
			// The pending card is built and refreshed in any case, but it is added to the layout
			// only when the user has both the PENDING_RECEIVE and PENDING_SEND report permissions.
			if (permissions.contains(IPermissions.REPORTS_PERMISSION.PENDING_RECEIVE) && permissions.contains(IPermissions.REPORTS_PERMISSION.PENDING_SEND)) {
				addView(this.pendingPanel, 12, 6, 4, 3);
			}
		}
		
		// This fixed height of 221 pixels is set whether or not the card was added.
		this.pendingPanel.setHeight(221.0f, Sizeable.Unit.PIXELS);
		
		// The errors, system and disk cards are built only for the account owner. refresh() and
		// close() repeat this check, so it has to give the same answer it gave here, since these
		// fields stay null otherwise.
		if (EldanexServerService.getInstance().isAccountOwner(webApp)) {
			//
			// errors card
			//
			errorPanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
				if (! EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
					listener.notifyEvent("Connection error", "", "", null);
					return;
				}

				try {
					{
						long last24Hours = 0L;
						long last7Days = 0L;
						long total = 0L;

						try{
							final Map<String, String> results = this.service.getErrorsService().getStats();

							try{
								// Each of the three error counts is parsed on its own, so a
								// missing value leaves only that count at 0.
								last24Hours = Long.parseLong(results.get(IErrors.PROPS.ERRORS_LAST24HOURS.name()));
							}catch(Exception ex){
								ex.printStackTrace();
							}
							
							try{
								last7Days = Long.parseLong(results.get(IErrors.PROPS.ERRORS_LAST7DAYS.name()));
							}catch(Exception ex){
							}

							try{
								total = Long.parseLong(results.get(IErrors.PROPS.ERRORS_TOTAL.name()));
							}catch(Exception ex){
							}
							
						} catch (Exception eAll) {
							Notification.show("Dashboard failed to refresh Errors because " + eAll.getMessage(), Notification.Type.WARNING_MESSAGE);
						}
						
						listener.notifyEvent("ERRORS", Long.toString(last24Hours) + " in last 24 hrs<br>" + Long.toString(last7Days) + " in last week", Long.toString(total) + " total ", null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			this.addView(errorPanel, 12, 6, 4, 3);

			//
			// system card
			//
			this.systemPanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
				if (! EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
					listener.notifyEvent("Connection error", "", "", null);
					return;
				}
				
				try {
					final CssLayout sysPanel = new CssLayout();

					try{
						// cpu load, free ram and total ram
						final Map<String, String> cpuData = this.service.getSystemInfoService().getCpuStats();
						// The CPU load is parsed from the CPU stats map. If it is missing or not
						// numeric, the whole system block is skipped and the card gets an empty
						// panel.
						Double cpuLoad = Double.parseDouble(cpuData.get(ISystemInfoService.PROPS.CPULOAD.name()));
						
						{
							// 100 is the X axis tick maximum and the value of the Total bar. Both
							// bars share axis "x-left" and stack "stack1".
							final Double max = 100.0;
							final BarChartConfig barConfig = new BarChartConfig();
							barConfig
								.horizontal()
									.data()
										.addDataset(new BarDataset()
												.backgroundColor("#750303").label("Current")
												.addLabeledData("Current", cpuLoad).xAxisID("x-left").stack("stack1"))
										.addDataset(new BarDataset()
												.backgroundColor("#024E4E").label("Total")
												.addLabeledData("Total", max).xAxisID("x-left").stack("stack1"))
									.and()
								.options()
									.maintainAspectRatio(false)
									.animation().duration(0).and()
								.title().display(false).and()
								.legend().display(false).and()
								.tooltips().enabled(false).and()
								.scales()
									.add(Axis.X, new LinearScale()
											.ticks().max(max).display(false).and()
											.gridLines().display(false).drawBorder(false).and()											
											.display(true).id("x-left").stacked(true))
									.add(Axis.Y, new DefaultScale()
										.ticks().display(false).and()
										.maxBarThickness(10)
										.gridLines().display(false).drawBorder(false).and())
								.and()
							.done();
							
							final ChartJs barGraph = new ChartJs(barConfig);
							
							final VerticalLayout cpupanel = new VerticalLayout();
							cpupanel.setWidth("100%");
							cpupanel.setSpacing(false);
							cpupanel.setMargin(new MarginInfo(false, true, false, true));
							// The header shows the raw parsed load, for example "CPU (42.5%)" for
							// a value of 42.5.
							cpupanel.addComponent(new Label("<b>CPU</b>&nbsp;&nbsp;<i>(" + cpuLoad + "%)</i>", ContentMode.HTML));
							cpupanel.addComponent(barGraph);
							barGraph.setWidth("100%");
							
							
							// The CPU panel is added before the RAM values are parsed. If the RAM
							// parse throws, the card still shows the CPU part without the RAM
							// chart.
							sysPanel.addComponent(cpupanel);
							
							final Long freeRam = Long.parseLong(cpuData.get(ISystemInfoService.PROPS.FREERAM.name()));
							final Long totalRam = Long.parseLong(cpuData.get(ISystemInfoService.PROPS.TOTALRAM.name()));
							sysPanel.addComponent(UiHelper.createStorageChart("RAM", freeRam, totalRam));
						}
					} catch (Exception eAll) {
						Notification.show("Dashboard failed to refresh SysInfo because " + eAll.getMessage(), Notification.Type.WARNING_MESSAGE);
						eAll.printStackTrace();
					}

					// The system card passes null for both text values, and its value and subtitle
					// labels are removed below.
					listener.notifyEvent("SYSTEM", null, null, sysPanel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// The value and subtitle labels are removed so that only the title and the content
			// panel remain.
			this.systemPanel.removeComponent(this.systemPanel.valueLabel);
			this.systemPanel.removeComponent(this.systemPanel.subtitleLabel);
			addView(this.systemPanel, 12, 6, 4, 3);

			//
			// disk card
			//
			this.diskPanel = new DashboardCard((final IEvent.EVENT event, final IUIEvents listener) -> {
				if (! EldanexServerService.getInstance().getAccountService().isOnline(EldanexServerService.getInstance().getSessionAccountId(this.webApp), this.service.getUserId())) {
					listener.notifyEvent("Connection error", "", "", null);
					return;
				}

				try {
					final CssLayout sysPanel = new CssLayout();
					try{
						final List<Map<String, String>> drives = this.service.getSystemInfoService().getDrives();
						for (Map<String, String> d: drives) {
							try{
								// Each drive map supplies its free space, its total size and its
								// name (the FILENAME key), and createStorageChart gets all three.
								final Long freeSpace = Long.parseLong(d.get(ISystemInfoService.PROPS.TOTALFREESPACE.name()));
								final Long totalSpace = Long.parseLong(d.get(IFile.TOTALFILESSIZE));

								sysPanel.addComponent(UiHelper.createStorageChart(d.get(IFile.FILENAME), freeSpace, totalSpace));
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					} catch (Exception eAll) {
						Notification.show("Dashboard failed to refresh Disk because " + eAll.getMessage(), Notification.Type.WARNING_MESSAGE);
					}

					// The panel is passed even when no drive could be read, so the card then shows
					// an empty panel.
					listener.notifyEvent("DISK", null, "", sysPanel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			this.diskPanel.removeComponent(this.diskPanel.valueLabel);
			this.diskPanel.removeComponent(this.diskPanel.subtitleLabel);
			addView(this.diskPanel, 12, 6, 4, 3);
		}
		
		// refresh 
		refresh();
	}
	
	@Override
	public final void detach() {
		// The cards are cleared through close() before the component is detached.
		this.close();
		super.detach();
	}

	/**
	 * Refreshes all cards, skipped while a refresh is already running.
	 */
	private void refresh() {
		// The check and the set are two separate steps on the flag. The flag is cleared in the
		// finally block once the worker has finished.
		if (this.refreshing.get()) {
			return;
		}
		this.refreshing.set(true);
		
		//
		// refresh the cards on a worker thread and wait for it to finish
		//
		UI.getCurrent().setPollInterval(5000);

		final Thread runner = new Thread() {
			@Override
			public final void run() {
				try {
					// The cards refresh in this order. The data card also fills the count card,
					// which is why the count card is never refreshed directly.
					inboxPanel.refresh();
					dataPanel.refresh();
					pendingPanel.refresh();
					transferPanel.refresh();
					if (licensed) {
						devicePanel.refresh();
					}
					// Ownership is asked again here rather than stored, so it has to match the
					// result used when the cards were built.
					if (EldanexServerService.getInstance().isAccountOwner(webApp)) {
						errorPanel.refresh();
						systemPanel.refresh();
						diskPanel.refresh();
					}
				} catch (final Throwable ignore) {
				}
			}
		};
		runner.start();
		try {
			// join blocks the calling thread until every card has refreshed, so refresh() returns
			// only after all the work is done.
			runner.join();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			this.refreshing.set(false);
			// UI.getCurrent() is called again here on the calling thread, which is the thread
			// whose UI got the poll interval above.
			UI.getCurrent().setPollInterval(-1);
		}
	}

	@Override
	public final void close() {
		try {
			inboxPanel.clearContent();
			dataPanel.clearContent();
			// The count card is cleared here even though refresh() never touches it directly.
			emptyPanel.clearContent();
			pendingPanel.clearContent();
			transferPanel.clearContent();
			if (licensed) {
				devicePanel.clearContent();
			}
			// Only the cards built under the same license and owner checks are cleared.
			if (EldanexServerService.getInstance().isAccountOwner(webApp)) {
				errorPanel.clearContent();
				systemPanel.clearContent();
				diskPanel.clearContent();
			}
		}catch(Exception eAll){
		}finally{
			// super.close() is in finally, so it still runs if clearing a card throws, and that
			// exception is swallowed.
			super.close();
		}
	}
}
