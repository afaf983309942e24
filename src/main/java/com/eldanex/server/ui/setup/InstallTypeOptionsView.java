/*
 * Lets the user pick one of three installation types from a radio group, with the managed client
 * preselected, and maps the chosen label to the local INSTALL_TYPE enum. Only a NEXT button is
 * added, and it reports to the caller's callback. The wizard calls getInstallType at each
 * navigation decision.
 */
package com.eldanex.server.ui.setup;

import com.eldanex.base.service.ICallback;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.RadioButtonGroup;

import java.io.Serializable;

public final class InstallTypeOptionsView extends CenteredLayoutWithToolbar {

    private RadioButtonGroup<String> installTypeSelector;
    private Label infoLabel;
    
    /**
     * This enum is separate from IEldanex.INSTALL_TYPE; the wizard maps it to that type only when
     * setup finishes.
     */
    public static enum INSTALL_TYPE {
        ELDANEX_MANAGED_CLIENT,
        SELF_MANAGED_CLIENT, 
        SELF_MANAGED_SERVER
    }
    
    public InstallTypeOptionsView(ICallback setupCallBack) {
        this.setMargin(true);
        this.setSpacing(true);
        
        installTypeSelector = new RadioButtonGroup<String>("Choose installation type");
        installTypeSelector.setItems(
                "Acme Managed Client",
                "Self Managed Client", 
                "Self Managed Server");
        installTypeSelector.setSelectedItem("Acme Managed Client");
        infoLabel = new Label("Select 'Self Managed...' options only if you have contacted sales and "
                + "obtained a self managed license. See <a href=\"https://www.acme.example/installation-options/\" target=\"_blank\">Installation Options</a>", 
                ContentMode.HTML);
        infoLabel.setWidth("100%");
        
        this.addComponents(infoLabel, installTypeSelector);
        
        toolbar.addButton("NEXT", "",
                (Button.ClickListener & Serializable) e -> setupCallBack.handleEvent("NEXT", InstallTypeOptionsView.this));
        
        installTypeSelector.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            onInstallTypeChanged(e);
        });        
    }    
    
    public final INSTALL_TYPE getInstallType() {
        // Matching uses the displayed label text, ignoring case, so renaming an item in setItems
        // must be mirrored here. Any label other than the first two maps to SELF_MANAGED_SERVER,
        // and get() throws if nothing is selected.
        if(installTypeSelector.getSelectedItem().get().equalsIgnoreCase("Acme Managed Client")) {
            return INSTALL_TYPE.ELDANEX_MANAGED_CLIENT;
        }else if(installTypeSelector.getSelectedItem().get().equalsIgnoreCase("Self Managed Client")) {
            return INSTALL_TYPE.SELF_MANAGED_CLIENT;
        }
        return INSTALL_TYPE.SELF_MANAGED_SERVER;
    }
        
    private void onInstallTypeChanged(HasValue.ValueChangeEvent event) {
        event.getValue();
    }    
}
