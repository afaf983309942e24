/*
 * Lets an administrator view and edit the root folders one user may access, reading and writing
 * them through the security service. permittedFolders is a local copy of the saved list: the ADD
 * button and each row's REMOVE button change that copy, and saveFolders sends the whole collection
 * back. After a successful save, reloadFolders rebuilds the rows from the service and refills the
 * copy from the saved result. The copy is loaded in the constructor before reloadFolders runs,
 * because reloadFolders clears and refills it.
 */
package com.eldanex.server.ui.permissions;

import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.DirectorySelector;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

/**
 * FolderAccessView is responsible for managing folders a user is allowed to access
 *
 */
public final class FolderAccessView extends VerticalLayout {

    private IService service;
    private String userId;
    private VerticalLayout folderList;
    /**
     * Mutable working copy of the user's permitted folders; add, remove, clear and addAll are
     * called on it, so the collection the service returns must accept them.
     */
    private Collection<File> permittedFolders;

    /**
     * creates new UI for managing list of permitted folders for user
     */
    public FolderAccessView(final IWebApp aWebApp, final IService aService, final String aUserId) throws Exception {

        folderList = new VerticalLayout();
        service = aService;
        userId = aUserId;
        permittedFolders = service.getSecurityService().getPermittedFolders(userId);

        Label content = new Label("Set the root folders you would like this user to be allowed to access.");

        addComponent(content);
        setComponentAlignment(content, Alignment.MIDDLE_CENTER);

        DirectorySelector sel = new DirectorySelector(aWebApp, "");

        sel.setWidth("100%");

        Button btnAdd = new Button("ADD");

        sel.addComponent(btnAdd);
        sel.setComponentAlignment(btnAdd, Alignment.BOTTOM_LEFT);

        btnAdd.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) -> {

            // The path is trimmed, and an empty or blank entry is ignored without saving.
            String path = sel.sourceField.getValue().trim();

            if (!path.isEmpty()) {

                permittedFolders.add(new File(path));
                // The selector field is cleared before saving, so it is empty whether or not the
                // save succeeds.
                sel.sourceField.setValue("");

                FolderAccessView.this.saveFolders();

            }

        });

        addComponent(sel);

        content = new Label("Current Folder Access");

        addComponent(content);
        setComponentAlignment(content, Alignment.MIDDLE_CENTER);

        folderList.setWidth("100%");
        folderList.setMargin(false);

        addComponent(folderList);

        reloadFolders();

    }

    /**
     * Builds one read-only row per folder; the REMOVE listener keeps its own File, and the
     * collection finds it by File equality, which compares the abstract paths.
     */
    private void addFolderRow(final File aPermittedFolder) {
        HorizontalLayout row = new HorizontalLayout();
        TextField textField = new TextField();
        textField.setReadOnly(true);
        textField.setValue(aPermittedFolder.getAbsolutePath());
        Button btn = new Button("REMOVE");

        btn.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
            permittedFolders.remove(aPermittedFolder);
            FolderAccessView.this.saveFolders();
        });

        row.addComponents(textField, btn);

        folderList.addComponent(row);
    }

    /**
     * Sends the full collection as the user's new folder set. On failure the reload is skipped, so
     * the rows stay as they were while permittedFolders keeps the unsaved change.
     */
    private void saveFolders() {
        try {
            service.getSecurityService().setPermittedFolders(userId, permittedFolders);
            reloadFolders();
        } catch (Exception ex) {
            ex.printStackTrace();
            Notification.show("Failed to add folder because " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void reloadFolders() {

        // Rows are removed first so that a reload never shows a folder twice.
        folderList.removeAllComponents();

        try {
            Collection<File> folders = service.getSecurityService().getPermittedFolders(userId);

            for (File f : folders) {
                addFolderRow(f);
            }

            // The copy is refilled from the service only after all rows are built; if the fetch
            // fails, the list is left empty and the copy keeps its old contents.
            permittedFolders.clear();
            permittedFolders.addAll(folders);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
