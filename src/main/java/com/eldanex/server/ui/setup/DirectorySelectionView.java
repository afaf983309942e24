/*
 * Offers two directory pickers, one for data and one for system files, and prefills them before
 * adding PREVIOUS and NEXT buttons that report to the caller's callback. In test mode the prefill
 * comes from the install directory; otherwise it comes from saved properties or fixed defaults.
 * The selectors are public so the wizard and the summary can read the chosen paths later.
 */
package com.eldanex.server.ui.setup;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IPreferences;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.DirectorySelector;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.Button;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public final class DirectorySelectionView extends CenteredLayoutWithToolbar {

    /**
     * SetupWizardView reads these when finishing and SummaryView reads them for display; nothing
     * here validates their values.
     */
    public DirectorySelector dataFolderSelector, systemFolderSelector;
    
    public DirectorySelectionView(IWebApp webApp, ICallback setupCallBack) throws IOException {
        this.setMargin(true);
        this.setSpacing(true);
        
        dataFolderSelector = new DirectorySelector(webApp, "Data folder");
        systemFolderSelector = new DirectorySelector(webApp, "System folder");
        
        // Test mode is switched on by the presence of the eldanex.testMode system property,
        // whatever its value. Without a usable install directory, the selectors keep their initial
        // values.
        if(System.getProperty("eldanex.testMode") != null) {
            String installDir = EldanexProperties.getProperty(IPreferences.INSTALLDIR);
            if(installDir != null && !installDir.isEmpty()) {
                dataFolderSelector.setValue(new File(installDir, "eldanex-data").getAbsolutePath());
                systemFolderSelector.setValue(new File(installDir, "eldanex-system").getAbsolutePath());
            }
        }else {
            // Otherwise saved paths are reused, with fixed defaults under /Eldanex resolved against
            // the current drive or root.
            if(EldanexProperties.hasProperty(IPreferences.DOWNLOADPATH)) {
                dataFolderSelector.setValue(EldanexProperties.getProperty(IPreferences.DOWNLOADPATH));
            }else {
                // getCanonicalPath can throw IOException, which is why the constructor declares
                // it.
                dataFolderSelector.setValue(new File("/Eldanex/eldanex-data").getCanonicalPath());
            }            
            if(EldanexProperties.hasProperty(IPreferences.SYSTEMPATH)) {
                systemFolderSelector.setValue(EldanexProperties.getProperty(IPreferences.SYSTEMPATH));
            }else {
                systemFolderSelector.setValue(new File("/Eldanex/eldanex-system").getCanonicalPath());
            }
        }
        
        toolbar.addButton("PREVIOUS", "",
                (Button.ClickListener & Serializable) e -> setupCallBack.handleEvent("PREVIOUS", DirectorySelectionView.this));
        toolbar.addButton("NEXT", "",
                (Button.ClickListener & Serializable) e -> setupCallBack.handleEvent("NEXT", DirectorySelectionView.this));
        
        this.addComponents(dataFolderSelector, systemFolderSelector);
    }
}
