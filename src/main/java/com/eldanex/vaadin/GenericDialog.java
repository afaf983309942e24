package com.eldanex.vaadin;

import com.eldanex.base.service.ICallback;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

/**
 * A window with a title, an optional toolbar and one component, shown on the given UI as soon as it is built.
 * The callback, when set, is told "CLOSE" when the window closes (by the user or by close()).
 */
public class GenericDialog extends Window {

	private static final long serialVersionUID = 1L;

	private final UI ui;
	private final VerticalLayout layout = new VerticalLayout();
	private final Toolbar toolbar = new Toolbar();
	private ICallback<String, Object> callback;

	public GenericDialog(UI ui, String title) {
		this(ui, title, null, true, false);
	}

	public GenericDialog(UI ui, String title, Component component) {
		this(ui, title, component, true, false);
	}

	public GenericDialog(UI ui, String title, Component component, boolean modal) {
		this(ui, title, component, modal, false);
	}

	/**
	 * @param modal       whether the rest of the page is blocked while the dialog is open
	 * @param withToolbar whether the toolbar row is shown from the start (addToolbarItem shows it too)
	 */
	public GenericDialog(UI ui, String title, Component component, boolean modal, boolean withToolbar) {
		super(title);
		// A null ui falls back to the current UI. If that is null too, show() does nothing.
		this.ui = ui != null ? ui : UI.getCurrent();
		setModal(modal);
		addStyleName("b-dialog");
		center();
		layout.setWidth("100%");
		toolbar.setVisible(withToolbar);
		// The toolbar stays at index 0 even when hidden, so the content is always at index 1.
		layout.addComponent(toolbar);
		setContent(layout);
		if (component != null)
			setComponent(component);
		// Fires on every close, whether by the user or by code.
		addCloseListener(e -> {
			if (callback != null)
				callback.handleEvent("CLOSE", this);
		});
		// The dialog is shown during construction, so anything a caller or subclass sets
		// afterwards changes an open window.
		show();
	}

	/** Opens the component in a large dialog. */
	public static GenericDialog showAsPopup(String title, Component component, UI ui) {
		GenericDialog dialog = new GenericDialog(ui, title, component);
		dialog.setWidth("80%");
		dialog.setHeight("80%");
		return dialog;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void setCallback(ICallback callback) {
		this.callback = callback;
	}

	/** Replaces the dialog's component (below the toolbar). */
	public void setComponent(Component component) {
		// Only one content component is kept: the one at index 1 is replaced.
		if (layout.getComponentCount() > 1)
			layout.removeComponent(layout.getComponent(1));
		layout.addComponent(component);
		layout.setExpandRatio(component, 1);
	}

	public void addToolbarItem(Component component) {
		toolbar.setVisible(true);
		toolbar.add(component);
	}

	/** Adds the dialog to its UI, unless it is already shown. */
	public void show() {
		// Guards against adding the same window twice.
		if (ui != null && !ui.getWindows().contains(this))
			ui.addWindow(this);
	}
}
