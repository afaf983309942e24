/*
 * Pairs a folder text field with a button that opens a dialog holding a single-select file tree.
 * The dialog's SELECT button copies the URI of the chosen tree item into the field and closes the
 * dialog; setFolder and getFolder read and write the field directly.
 */
package com.eldanex.server.ui;

import com.eldanex.base.service.IFile;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;

public final class FolderSelector extends HorizontalLayout {

    private TextField folderField = new TextField("Folder");
    private FileSelectionLayout fileList;

    public FolderSelector(IWebApp webApp, IService service) {
        folderField.setWidth("100%");
        Button selectFolder = new Button("SELECT FOLDER");
        setWidth("100%");
        addComponents(folderField, selectFolder);
        // The field and the button share the row width in a 5 to 1 proportion.
        setExpandRatio(folderField, 5);
        setExpandRatio(selectFolder, 1);
        setComponentAlignment(folderField, Alignment.MIDDLE_CENTER);
        setComponentAlignment(selectFolder, Alignment.BOTTOM_CENTER);
        selectFolder.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
            try {
                GenericDialog fileSelectionDlg = new GenericDialog(webApp.getApplication(), "SELECT FOLDER");

                CenteredLayoutWithToolbar mainLayout = new CenteredLayoutWithToolbar();

                // Needs a selected item in the tree; the listener reads fileList when clicked, so
                // it uses the layout created further down in this same click.
                mainLayout.toolbar.addButton("SELECT", null, (Button.ClickListener & Serializable) (Button.ClickEvent event1) -> {
                    folderField.setValue(fileList.getFirstSelectedFile().get(IFile.URI));
                    fileSelectionDlg.close();
                });

                fileList = new FileSelectionLayout(webApp, service, true);
                mainLayout.addComponent(fileList);

                fileSelectionDlg.setComponent(mainLayout);
                fileSelectionDlg.setSizeFull();

            } catch (Exception e) {
                // Any failure while building the dialog is only printed; the field keeps its
                // value.
                e.printStackTrace();
            }
        });

    }

    public void setFolder(String folderPath) {
        this.folderField.setValue(folderPath);
    }

    public String getFolder() {
        return this.folderField.getValue();
    }
}
