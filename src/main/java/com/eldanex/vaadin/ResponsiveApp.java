package com.eldanex.vaadin;

import com.eldanex.common.util.ItemBean;
import com.vaadin.server.Resource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

/**
 * An application shell: a header bar (logo, welcome text, and a menu on the right under the user's name), a
 * navigation tree of ItemBeans on the left with its own toolbar, and the selected item's view. Clicking an item
 * asks the IViewProvider for its view; a null view leaves the content as it is.
 */
public class ResponsiveApp extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	private final HorizontalLayout header = new HorizontalLayout();
	private final Image logo = new Image();
	private final Label welcome = new Label();
	private final MenuBar rightMenu = new MenuBar();
	private final MasterDetailViewR body;
	private MenuBar.MenuItem rightRoot;
	private String rightTitle;

	/**
	 * @param headerHeight height of the header bar in pixels; 0 hides the header
	 * @param showLeftMenu whether the navigation tree is shown
	 * @param responsive   whether the navigation folds away on narrow screens (theme style b-responsive)
	 */
	@SuppressWarnings("unchecked")
	public ResponsiveApp(int headerHeight, boolean showLeftMenu, boolean responsive, IViewProvider viewProvider) {
		setWidth("100%");
		setMargin(false);
		setSpacing(false);
		addStyleName("b-app");
		if (responsive)
			addStyleName("b-responsive");

		header.setWidth("100%");
		header.addStyleName("b-app-header");
		header.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
		// A height of zero or less hides the header.
		if (headerHeight > 0)
			header.setHeight(headerHeight, Unit.PIXELS);
		else
			header.setVisible(false);
		// The logo stays hidden until setLogo gets a resource.
		logo.setVisible(false);
		logo.addStyleName("b-logo");
		welcome.addStyleName("b-welcome");
		rightMenu.addStyleName("b-right-menu");
		header.addComponents(logo, welcome, rightMenu);
		// The welcome text takes the free width, which pushes the menu to the right edge.
		header.setExpandRatio(welcome, 1);
		header.setComponentAlignment(rightMenu, Alignment.MIDDLE_RIGHT);

		// The list takes 18 percent, its toolbar starts hidden, and the view pane scrolls.
		body = new MasterDetailViewR(18, false, false, true);
		body.setViewProvider(viewProvider);
		// Component 0 is the list column, which MasterDetailViewR adds first.
		body.getComponent(0).setVisible(showLeftMenu);

		addComponents(header, body);
	}

	public void setLogo(Resource resource) {
		logo.setSource(resource);
		logo.setVisible(resource != null);
	}

	public void setWelcomeMessage(String message) {
		welcome.setValue(message);
		// The placeholder appears only when the pane is empty. Later calls change the header text
		// but not a placeholder already shown.
		if (body.getContent() == null) {
			Label l = new Label(message);
			l.addStyleName("b-welcome");
			body.setContent(l);
		}
	}

	/** Empties the navigation, the right menu and the content. */
	public void clear() {
		body.clear();
		rightMenu.removeItems();
		// Dropping the root means the next addRightMenuItem creates it again with the current
		// title.
		rightRoot = null;
	}

	public void clearLeftMenu() {
		body.clearItems();
	}

	public Toolbar getLeftMenuToolbar() {
		return body.leftColToolbar;
	}

	public void addLeftMenuItem(ItemBean parent, ItemBean item) {
		body.addLeftMenuItem(parent, item);
	}

	public void toggleLeftMenuItem(ItemBean item) {
		body.toggleItem(item);
	}

	public void selectLeftMenuItem(ItemBean item) {
		body.selectItem(item);
	}

	public void setContent(Component component) {
		body.setContent(component);
	}

	/** Sets the caption of the right menu (e.g. the user's name); its items open below it. */
	public void setRightMenuTitle(String title) {
		rightTitle = title;
		// A title set before any item is stored and used when the root is created.
		if (rightRoot != null)
			rightRoot.setText(title);
	}

	public MenuBar.MenuItem addRightMenuItem(String id, String caption, Resource icon, MenuBar.Command command) {
		if (rightRoot == null)
			rightRoot = rightMenu.addItem(rightTitle != null ? rightTitle : "MENU", null);
		MenuBar.MenuItem item = rightRoot.addItem(caption, icon, command);
		// setStyleName replaces any earlier style, leaving only b-menu-<id>.
		item.setStyleName("b-menu-" + id);
		return item;
	}

	public MenuBar.MenuItem addRightMenuItem(String id, String caption, Resource icon, MenuBar.Command command, MenuBar.MenuItem parent) {
		// A null parent puts the item under the root menu.
		if (parent == null)
			return addRightMenuItem(id, caption, icon, command);
		MenuBar.MenuItem item = parent.addItem(caption, icon, command);
		item.setStyleName("b-menu-" + id);
		return item;
	}

	/** Opens a component in a large dialog over the app. */
	public GenericDialog showAsPopup(String title, Component component, UI ui) {
		return GenericDialog.showAsPopup(title, component, ui);
	}
}
