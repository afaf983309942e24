/*
 * Shows a read-only HTML summary of the wizard's current choices, read at construction from the
 * wizard's package-private step views, with PREVIOUS and FINISH buttons that report to the
 * caller's callback.
 */
package com.eldanex.server.ui.setup;

import com.eldanex.base.service.ICallback;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.io.Serializable;

public final class SummaryView extends CenteredLayoutWithToolbar {

    public SummaryView(ICallback setupCallBack, SetupWizardView setupWizardView) {
        this.setMargin(true);
        this.setSpacing(true);
        
        toolbar.addButton("PREVIOUS", "",
                (Button.ClickListener & Serializable) e -> setupCallBack.handleEvent("PREVIOUS", SummaryView.this));
        // FINISH reports NEXT, the label the wizard's callback handles to complete setup.
        toolbar.addButton("FINISH", "",
                (Button.ClickListener & Serializable) e -> setupCallBack.handleEvent("NEXT", SummaryView.this));
        
        StringBuilder summary = new StringBuilder();
        summary.append("<b>Install type: </b>").append(setupWizardView.installTypeView.getInstallType());
        summary.append("<br><b>System location: </b>").append(setupWizardView.directorySelectionView.systemFolderSelector.sourceField.getValue());
        summary.append("<br><b>Data location: </b>").append(setupWizardView.directorySelectionView.dataFolderSelector.sourceField.getValue());
        try {
            // The heading is appended before getDeviceIdentifier runs. When that call throws, an
            // error notification is shown and the summary ends after the Device info heading; the
            // view is still built, so the user can go back.
            summary.append("<br><b>Device info: </b>").append(setupWizardView.deviceConnectionView.getDeviceIdentifier());
        } catch (Exception ex) {
            Notification.show("Problem: " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
        
        Label summaryLabel = new Label(summary.toString(), ContentMode.HTML);
        summaryLabel.setWidth("100%");
        this.addComponent(summaryLabel);
    }
    
}
