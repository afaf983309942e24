package com.eldanex.vaadin;

import com.eldanex.common.util.ItemBean;
import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

/**
 * A list of items on the left (a tree of ItemBeans under a toolbar) and the selected item's view on the right.
 * Clicking an item asks the view provider for its view; a null view leaves the right side as it is. An item's
 * "ICON" property, when set, is a theme resource shown before its name.
 */
public class MasterDetailViewR extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected, so ResponsiveApp in this package can reach the list toolbar.
	 */
	protected Toolbar leftColToolbar = new Toolbar();

	private final TreeData<ItemBean> items = new TreeData<>();
	private final Tree<ItemBean> tree = new Tree<>(new TreeDataProvider<>(items));
	private final VerticalLayout left = new VerticalLayout();
	private final VerticalLayout content = new VerticalLayout();
	private IViewProvider<ItemBean> viewProvider;

	/**
	 * @param leftWidth         width of the list, in percent
	 * @param showLeftToolbar   whether the toolbar above the list is shown
	 * @param resizable         whether the list may grow with its captions (else it keeps leftWidth)
	 * @param scrollableContent whether the view pane scrolls on its own
	 */
	public MasterDetailViewR(int leftWidth, boolean showLeftToolbar, boolean resizable, boolean scrollableContent) {
		setWidth("100%");
		setSpacing(true);
		addStyleName("b-master-detail");

		leftColToolbar.setVisible(showLeftToolbar);
		tree.setWidth("100%");
		tree.setItemCaptionGenerator(ItemBean::getName);
		// ICON holds a theme resource path. Items without it get no icon.
		tree.setItemIconGenerator(item -> item.hasProperty("ICON") ? new ThemeResource(item.getProperty("ICON").toString()) : null);
		// Reacts to clicks, not to selection changes, so clicking the selected item again asks the
		// provider for a fresh view.
		tree.addItemClickListener(e -> showView(e.getItem()));
		left.setMargin(false);
		left.addStyleName("b-master");
		left.addComponents(leftColToolbar, tree);
		// A width of zero or less falls back to 30 percent.
		int share = leftWidth > 0 ? leftWidth : 30;
		// A resizable list takes its natural width; otherwise it fills its share.
		if (resizable)
			left.setWidthUndefined();
		else
			left.setWidth("100%");

		content.setMargin(false);
		content.setWidth("100%");
		content.addStyleName("b-detail");
		if (scrollableContent)
			content.addStyleName("b-scrollable");

		addComponents(left, content);
		// the list's share of the width is its expand ratio: beside an expanding pane, a percent width gets no room
		if (!resizable)
			setExpandRatio(left, share);
		// leftWidth 18 gives ratios 18 and 82. When resizable, the view pane takes all the room
		// the list leaves.
		setExpandRatio(content, resizable ? 1 : 100 - share);
	}

	public void setViewProvider(IViewProvider<ItemBean> viewProvider) {
		this.viewProvider = viewProvider;
	}

	/** Shows a component in the view pane. */
	public void setContent(Component component) {
		// The pane holds at most one component; null just empties it.
		content.removeAllComponents();
		if (component != null)
			content.addComponent(component);
	}

	/** Empties the list and the view pane. */
	public void clear() {
		clearItems();
		setContent(null);
	}

	/** Empties the list. */
	public void clearItems() {
		items.clear();
		tree.getDataProvider().refreshAll();
	}

	/** Adds an item at the top level (parent null) or under parent. An item already listed is not added twice. */
	public void addLeftMenuItem(ItemBean parent, ItemBean item) {
		if (items.contains(item))
			return;
		// A parent that is not listed puts the item at the top level.
		items.addItem(parent != null && items.contains(parent) ? parent : null, item);
		tree.getDataProvider().refreshAll();
	}

	/** Selects the first listed item with this name (ignoring case) and shows its view; no match does nothing. */
	public void clickNavItem(String name) {
		if (name == null)
			return;
		ItemBean found = find(items.getRootItems(), name);
		if (found != null)
			selectItem(found);
	}

	/**
	 * Searches depth-first, each item before its children, so the first match in list order wins.
	 */
	private ItemBean find(Iterable<ItemBean> level, String name) {
		for (ItemBean item : level) {
			if (name.equalsIgnoreCase(item.getName()))
				return item;
			ItemBean sub = find(items.getChildren(item), name);
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** Selects a listed item (opening its parent) and shows its view. */
	public void selectItem(ItemBean item) {
		if (!items.contains(item))
			return;
		// Only the direct parent is opened; higher ancestors stay as they are.
		ItemBean parent = items.getParent(item);
		if (parent != null)
			tree.expand(parent);
		tree.select(item);
		showView(item);
	}

	/** Opens or closes an item's children. */
	public void toggleItem(ItemBean item) {
		if (!items.contains(item))
			return;
		if (tree.isExpanded(item))
			tree.collapse(item);
		else
			tree.expand(item);
	}

	private void showView(ItemBean item) {
		// Without a provider, clicks and selections change nothing on the right.
		if (viewProvider == null || item == null)
			return;
		AbstractComponent view = viewProvider.getView(item);
		if (view != null)
			setContent(view);
	}

	/** The view pane's current component, or null. */
	public Component getContent() {
		return content.getComponentCount() == 0 ? null : content.getComponent(0);
	}
}
