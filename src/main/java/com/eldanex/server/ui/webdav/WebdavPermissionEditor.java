/*
 * Shows one user's read, write and delete permissions for a given folder as three checkboxes,
 * preloaded from a map of string flags. Listeners keep read checked whenever write or delete is
 * checked. SAVE passes all three values to WebdavService.setPermission. DELETE removes the user's
 * access to that folder.
 */
package com.eldanex.server.ui.webdav;

import com.eldanex.webdav.service.IWebdav;
import com.eldanex.webdav.service.WebdavService;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("serial")
public final class WebdavPermissionEditor extends VerticalLayout {

	/**
	 * Kept as fields because each checkbox's listener reads or sets the other boxes.
	 */
	CheckBox readBox;
	CheckBox writeBox;
	CheckBox deleteBox;

	public WebdavPermissionEditor(final File parent, final String user, Map<String, String> permissions) {
		setWidth("100%");
		setSpacing(false);
		setMargin(false);
		final HorizontalLayout bottom = new HorizontalLayout();
		bottom.setSpacing(true);
		bottom.setMargin(true);
		readBox = new CheckBox("Allow read");
		writeBox = new CheckBox("Allow write");
		deleteBox = new CheckBox("Allow delete");
		bottom.addComponents(new Label(user), readBox, writeBox, deleteBox);
		addComponent(bottom);

		// Write and delete both require read access
		readBox.addValueChangeListener(new HasValue.ValueChangeListener<Boolean>() {

			@Override
			public void valueChange(HasValue.ValueChangeEvent<Boolean> event) {
				// Clearing write and delete fires their listeners too, but those only act when a
				// box becomes true, so the cascade stops here.
				if (!readBox.getValue()) {
					writeBox.setValue(false);
					deleteBox.setValue(false);
				}
			}
		});

		writeBox.addValueChangeListener(new HasValue.ValueChangeListener<Boolean>() {

			@Override
			public void valueChange(HasValue.ValueChangeEvent<Boolean> event) {
				// Setting read fires the read listener, which does nothing because read is now
				// true.
				if (writeBox.getValue()) {
					readBox.setValue(true);
				}
			}
		});

		deleteBox.addValueChangeListener(new HasValue.ValueChangeListener<Boolean>() {

			@Override
			public void valueChange(HasValue.ValueChangeEvent<Boolean> event) {
				if (deleteBox.getValue()) {
					readBox.setValue(true);
				}
			}
		});

		// Boxes are loaded read, write, delete and each setValue fires the listeners, so write or
		// delete can override read: {READ:"false", WRITE:"true"} ends with read and write checked.
		// parseBoolean returns true only for "true" in any case, so "yes" yields false, and a
		// missing key leaves the box unchecked.
		if (permissions.containsKey(IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ.name())) {
			try {
				readBox.setValue(Boolean.parseBoolean(permissions.get(IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ.name())));
			} catch (Exception ex) {}
		}
		if (permissions.containsKey(IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_WRITE.name())) {
			try {
				writeBox.setValue(Boolean.parseBoolean(permissions.get(IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_WRITE.name())));
			} catch (Exception ex) {}
		}
		if (permissions.containsKey(IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_DELETE.name())) {
			try {
				deleteBox.setValue(Boolean.parseBoolean(permissions.get(IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_DELETE.name())));
			} catch (Exception ex) {}
		}

		final Button save = new Button("SAVE");
		final Button delete = new Button("DELETE");
		save.setStyleName(ValoTheme.BUTTON_TINY);
		delete.setStyleName(ValoTheme.BUTTON_TINY);
		bottom.addComponents(save, delete);
		bottom.setComponentAlignment(save, Alignment.MIDDLE_CENTER);
		bottom.setComponentAlignment(delete, Alignment.MIDDLE_CENTER);
		// Saves all three box values together; on failure an error message is shown to the user.
		save.addClickListener((Button.ClickListener & Serializable) event -> {
			try {
				WebdavService.setPermission(parent, user, readBox.getValue(), writeBox.getValue(), deleteBox.getValue());
			} catch (Exception ex) {
				Notification.show("Failed to save:" + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
			}
		});
		// Only the stored access is removed; this editor stays on screen with its current values.
		delete.addClickListener((Button.ClickListener & Serializable) event -> {
			try {
				WebdavService.removeUserAccess(parent, user);
				Notification.show("Deleted");
			} catch (Exception ex) {
				Notification.show("Failed to delete:" + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
			}
		});
	}

}
