/*
 * Lets the user type a server folder path or pick one in a dialog. BROWSE opens a folders-only
 * FolderBrowser at the nearest existing folder of the typed path. SELECT writes the chosen
 * folder's absolute path into the field and closes the dialog. UP closes the dialog and reopens it
 * one level higher.
 */
package com.eldanex.vaadin;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.File;

/**
 * A folder path field with a BROWSE button that picks a server folder in a FolderBrowser dialog.
 */
public class DirectorySelector extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	public TextField sourceField = new TextField();

	private final IWebApp webApp;

	public DirectorySelector(IWebApp webApp, String caption) {
		this.webApp = webApp;
		setWidth("100%");
		setMargin(false);
		sourceField.setCaption(caption);
		sourceField.setWidth("100%");
		Button browse = new Button("BROWSE", e -> browse());
		addComponents(sourceField, browse);
		setExpandRatio(sourceField, 1);
		setComponentAlignment(browse, Alignment.BOTTOM_LEFT);
	}

	private void browse() {
		// The typed path is made absolute and cut back one level at a time until it names an
		// existing folder, so a typed /data/in/a.txt starts at /data/in. With no existing ancestor
		// it ends at null, and the home folder is used.
		File start = new File(sourceField.getValue().trim()).getAbsoluteFile();
		while (start != null && !start.isDirectory())
			start = start.getParentFile();
		browse(start == null ? new File(System.getProperty("user.home")) : start);
	}

	/** Opens the folder dialog at start; UP reopens it one level higher. */
	private void browse(File start) {
		FolderBrowser browser = new FolderBrowser(webApp, start, FolderBrowser.FOLDERS_ONLY, false, null);
		GenericDialog dialog = new GenericDialog(webApp != null ? webApp.getApplication() : getUI(), "SELECT FOLDER", browser, true, true);
		dialog.setWidth("60%");
		dialog.setHeight("70%");
		dialog.addToolbarItem(new Button("SELECT", e -> {
			// With nothing selected, getSelectedFolder returns the browser's root, so SELECT takes
			// the folder the dialog opened at.
			sourceField.setValue(browser.getSelectedFolder().getAbsolutePath());
			dialog.close();
		}));
		dialog.addToolbarItem(new Button("UP", e -> {
			// A filesystem root has no parent, so UP does nothing there and the dialog stays open.
			File parent = start.getParentFile();
			if (parent != null) {
				dialog.close();
				browse(parent);
			}
		}));
	}

	public String getValue() {
		return sourceField.getValue();
	}

	public void setValue(String value) {
		sourceField.setValue(value == null ? "" : value);
	}
}
