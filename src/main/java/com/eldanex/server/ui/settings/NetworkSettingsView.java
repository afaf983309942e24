/*
 * Edits the network preferences: throttling, monthly data caps, encryption, buffer size and count,
 * the connect timeout, and on server installs the public domain, port and HTTPS flag. The
 * constructor reads every preference in one lookup with a table of defaults, then fills each
 * control, parsing numbers and falling back to a fixed value when parsing fails. SAVE first
 * updates the domain, on server installs, then collects the other fields into one map and writes
 * it with a single set call. Any exception that reaches the outer catch in SAVE stops the
 * preference write and is shown to the user.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.service.ext.service.IPreferences;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.Relay;
import com.eldanex.web.shared.service.RelayManager;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public final class NetworkSettingsView extends CenteredLayoutWithToolbar {
	private IService service;
	/**
	 * Result of the lookup with defaults; it stays null if the lookup throws, which the check
	 * after it treats like an empty result.
	 */
	private Map<String, String> prefs;
	/**
	 * The domain, port and HTTPS controls are added to the layout and saved only when the install
	 * type is SERVER.
	 */
	private TextField domainField = new TextField("Domain");
	private CheckBox httpsBox = new CheckBox("IS HTTPS?");
	private TextField domainPortField = new TextField("Domain Port");	private TextField testUrlField;
	private TextField throttleSpeedField;
	private CheckBox throttleEnabledBox;
	private CheckBox encryptBox;
	private TextField dataInField;
	private TextField dataOutField;
	private ComboBox<String> bufferSizeCombo;
	private ComboBox<String> bufferCountCombo;
	private TextField timeoutField;
	
	public NetworkSettingsView(IService service) {
		this.service = service;
		
		try {
			// Defaults for keys missing from the store; for example, an unset throttle speed reads
			// as "32" and an unset timeout as "10000".
			Map<String, String> deftab = new HashMap<String, String>();
			deftab.put(IPreferences.THROTTLE_SPEED, "32");
			deftab.put(IPreferences.THROTTLE_ENABLED, "false");
			deftab.put(INetwork.ENCRYPTED, "false");
			deftab.put(IPreferences.DATA_IN_MAXUSAGE_PERMONTH, "");
			deftab.put(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH, "");
			deftab.put("SETTING_BUFFER", "");
			deftab.put("SETTING_BUFFER_COUNT", "");
			deftab.put(IPreferences.PROTOCOLTIMEOUT, "10000");
			
			prefs = service.getPreferencesService().get(deftab);
		}catch(Exception e) {
			
		}
		
		// Returning here skips the toolbar setup, so the view offers no SAVE button when settings
		// could not be read.
		if(prefs == null || prefs.isEmpty()) {
			Label l1 = new Label("Could not fetch settings.");
			addComponent(l1);
			setComponentAlignment(l1, Alignment.MIDDLE_CENTER);
			return;
		}
		
		NetworkSettingsView me = this;
	    
	    testUrlField = new TextField("Test URL");
	    
	    // These values come from the core preferences service, not from the prefs map, so they are
	    // not covered by the default table.
	    if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			testUrlField.setWidth("100%");
			testUrlField.setValue(EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getAccessURL());
			addComponent(testUrlField);
			HorizontalLayout domainLayout = new HorizontalLayout();
			domainLayout.setSpacing(true);
			domainField.setWidth("300px");
			domainField.setValue(me.service.getCoreService().getPreferencesService().getPref(INetwork.DOMAIN, ""));
			domainPortField.addStyleName("floating");
			domainPortField.setWidth("300px");
			domainPortField.setValue(me.service.getCoreService().getPreferencesService().getPref(INetwork.DOMAINPORT, ""));
			httpsBox.setValue(me.service.getCoreService().getPreferencesService().getBooleanPref(INetwork.DOMAINHTTPS, false));
			domainLayout.addComponents(domainField, domainPortField, httpsBox);
			domainLayout.setComponentAlignment(httpsBox, Alignment.BOTTOM_LEFT);
			
			me.addComponent(domainLayout);
		}
	    
	    HorizontalLayout layout = new HorizontalLayout();
		
		Label throttleCapLabel = new Label("Throttle speed (kbps)");
		throttleSpeedField = new TextField();
		try {
			// Parsing and reformatting turns "032" into "32"; a value that is not a number leaves
			// the field blank, which makes SAVE fail on parse until it is filled.
			int throttle = Integer.parseInt(me.prefs.get(IPreferences.THROTTLE_SPEED));
			throttleSpeedField.setValue(Integer.toString(throttle));
        }catch(Exception e) {
			
		}
		
		boolean throttleEnabled = false;
		try {
			// A missing value, or any value other than "true" ignoring case, gives false.
			throttleEnabled = Boolean.valueOf(me.prefs.get(IPreferences.THROTTLE_ENABLED));
        }catch(Exception e) {
			
		}
		
		throttleEnabledBox = new CheckBox("Enable throttle", throttleEnabled);
		layout.addComponents(throttleCapLabel, throttleSpeedField);
		
		me.addComponents(throttleEnabledBox, layout);
		
		layout = new HorizontalLayout();
		Label dataMaxCaption = new Label("Maximum data in per month (MB)");
		int maxDataIn = 0;
		try {
			// The default for this key is an empty string, which fails to parse, so an unset cap
			// shows as 0; the data-out cap below works the same way.
			maxDataIn = Integer.parseInt(me.prefs.get(IPreferences.DATA_IN_MAXUSAGE_PERMONTH));
		}catch(Exception e) {
			
		}
		
		dataInField = new TextField();
		dataInField.setValue(Integer.toString(maxDataIn));
		layout.addComponents(dataMaxCaption, dataInField);
		me.addComponent(layout);
		
		layout = new HorizontalLayout();
		dataMaxCaption = new Label("Maximum data out per month (MB)");
		int maxDataOut = 0;
		try {
			maxDataOut = Integer.parseInt(me.prefs.get(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH));
		}catch(Exception e) {
			
		}
		
		dataOutField = new TextField();
		dataOutField.setValue(Integer.toString(maxDataOut));
		layout.addComponents(dataMaxCaption, dataOutField);
		me.addComponent(layout);
		
		encryptBox = new CheckBox("Encrypt file transfers");
		boolean isEnc = false;
		try {
			isEnc = Boolean.parseBoolean(prefs.get(INetwork.ENCRYPTED));
		}catch(Exception e) {
			
		}
		
		encryptBox.setValue(isEnc);
		addComponent(encryptBox);
		
	    Label l1 = new Label("Advanced Settings");
	    addComponent(l1);
	    
	    layout = new HorizontalLayout();
		Label tempL = new Label("Buffer size (bytes)");
		bufferSizeCombo = new ComboBox<>();
		bufferSizeCombo.setEmptySelectionAllowed(false);
		bufferSizeCombo.setItems(Arrays.asList(INetwork.bufferSizeInKB));
		// The stored string is used as the selection as it is; the choices come from
		// INetwork.bufferSizeInKB.
		bufferSizeCombo.setValue(me.prefs.get("SETTING_BUFFER"));
		bufferSizeCombo.addValueChangeListener((HasValue.ValueChangeListener<String> & Serializable)evt -> {});
		layout.addComponents(tempL, bufferSizeCombo);
		
		me.addComponent(layout);
		
		layout = new HorizontalLayout();
		tempL = new Label("Buffer count");
		bufferCountCombo = new ComboBox<>();
		bufferCountCombo.setEmptySelectionAllowed(false);
		bufferCountCombo.setItems(Arrays.asList(INetwork.buffersCount));
		bufferCountCombo.setValue(me.prefs.get("SETTING_BUFFER_COUNT"));
		layout.addComponents(tempL, bufferCountCombo);
		
		me.addComponent(layout);
		
		layout = new HorizontalLayout();
		tempL = new Label("Device connect timeout (in milliseconds)");
		// This default applies only when parsing fails. A missing key normally yields the 10000
		// default from the lookup above.
		long authTimeout = IPreferences.PROTOCOLTIMEOUT_DEFAULT;
		try {
			authTimeout = Long.parseLong(me.prefs.get(IPreferences.PROTOCOLTIMEOUT));
		}catch(Exception ex) {
			
		}
		
		timeoutField = new TextField();
		timeoutField.setValue(Long.toString(authTimeout));
		layout.addComponents(tempL, timeoutField);
		me.addComponent(layout);
	    
        // Order matters: the domain update runs before the other fields are checked, so it can
        // already be applied when a later field makes the save fail.
        toolbar.addButton("SAVE", null, (Button.ClickListener & Serializable) evt -> {
        	try{
        		// Domain failures are logged and do not stop the preference save below. A
        		// non-numeric port stops the save before anything is updated and the error is
        		// shown; a blank port means the HTTP port.
        		if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
        			if(!domainPortField.getValue().isEmpty())
        				Integer.parseInt(domainPortField.getValue());
        			try {
        				EldanexServerService.getInstance().getCoreService().getPrivateCloudService().updateDomainInfo(domainField.getValue(), domainPortField.getValue(), httpsBox.getValue());
        				// The relay is built from the account ID property, the domain as typed and
        				// the port as the cloud service reports it after the update.
        				RelayManager.getInstance().addInfraRelay(new Relay(EldanexProperties.getProperty(IUser.ACCOUNTID)+"", domainField.getValue(), EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainPort(), httpsBox.getValue()));
        				// Reloads the access URL so the test field shows the address built from
        				// the new domain settings.
        				testUrlField.setValue(EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getAccessURL());
        			}catch(Exception ex) {
        				LogService.log("Failed to save network settings because "+ex.getMessage(), Level.SEVERE);
        			}
        		}
        		
        		Map<String, String> cTab = new HashMap<String, String>();
            	cTab.put(IPreferences.THROTTLE_ENABLED, Boolean.toString(throttleEnabledBox.getValue()));
            	// A non-numeric throttle aborts the whole save even when throttling is off; with
            	// throttling on, 20 aborts with the 32 kb/s message while 32 and above pass.
            	int throttle = Integer.parseInt(throttleSpeedField.getValue());
            	if(throttleEnabledBox.getValue() && throttle < 32)
            		throw new Exception("Throttle cannot be less than 32 kb/s");
            	
            	cTab.put(IPreferences.THROTTLE_SPEED, Integer.toString(throttle));
            	cTab.put(INetwork.ENCRYPTED, Boolean.toString(encryptBox.getValue()));
            	try {
            		// An invalid cap shows an error but does not stop the save: the key is left
            		// out of the map, "Settings saved" still appears, and the data-out cap below
            		// works the same way.
            		cTab.put(IPreferences.DATA_IN_MAXUSAGE_PERMONTH, Integer.toString(Integer.parseInt(dataInField.getValue())));
            	}catch(Exception ne) {
            		Notification.show("Invalid data in value",Notification.Type.ERROR_MESSAGE);
            	}
            	
            	try {
            		cTab.put(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH, Integer.toString(Integer.parseInt(dataOutField.getValue())));
            	}catch(Exception ne) {
            		Notification.show("Invalid data out value",Notification.Type.ERROR_MESSAGE);
            	}
            	
            	try {
            		cTab.put("SETTING_BUFFER", bufferSizeCombo.getValue());
            	}catch(Exception ne) {
            		Notification.show("Invalid buffer size value",Notification.Type.ERROR_MESSAGE);
            	}
            	
            	try {
            		cTab.put("SETTING_BUFFER_COUNT", bufferCountCombo.getValue());
            	}catch(Exception ne) {
            		
            	}
            	
            	// The timeout is stored as typed, without parsing; a non-numeric value reloads as
            	// IPreferences.PROTOCOLTIMEOUT_DEFAULT, because the parse in the constructor
            	// fails.
            	cTab.put(IPreferences.PROTOCOLTIMEOUT, timeoutField.getValue());
            	// All collected keys are written in one call, after every check above has passed.
            	me.service.getPreferencesService().set(cTab);
            	Notification.show("Settings saved", Notification.Type.HUMANIZED_MESSAGE);
            }catch(Exception ex){
            	Notification.show("Failed to save because "+ex.getMessage(), Notification.Type.ERROR_MESSAGE);
            }
        });
	}
}
