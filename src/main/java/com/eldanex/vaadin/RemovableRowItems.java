/*
 * Lists ItemBeans as rows, each showing the item's name across the width and an X button at the
 * right. Pressing X first removes that row from the layout, then tells the listener, when set,
 * which item went. getItems rebuilds the item list from the Row children present, in their order.
 */
package com.eldanex.vaadin;

import com.eldanex.common.util.ItemBean;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of items, one row each with its name and a remove button. The listener is told each item the user
 * removes. The items are the rows present, so removeAllComponents() empties the list.
 */
public class RemovableRowItems extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	@FunctionalInterface
	public interface IRemoveListener {
		void itemRemoved(ItemBean item);
	}

	private final IWebApp webApp;
	private final IRemoveListener listener;

	private final class Row extends HorizontalLayout {
		private static final long serialVersionUID = 1L;
		/**
		 * Kept on the row so that getItems can read it back.
		 */
		final ItemBean item;

		Row(ItemBean item) {
			this.item = item;
			setWidth("100%");
			setMargin(false);
			Label name = new Label(item.getName());
			Button remove = new Button("X");
			remove.addStyleNames(ValoTheme.BUTTON_SMALL, ValoTheme.BUTTON_BORDERLESS);
			remove.addClickListener(e -> {
				// The row is removed before the listener runs, so getItems called from the
				// listener no longer holds this item.
				RemovableRowItems.this.removeComponent(this);
				if (listener != null)
					listener.itemRemoved(item);
			});
			addComponents(name, remove);
			setExpandRatio(name, 1);
			setComponentAlignment(remove, Alignment.MIDDLE_RIGHT);
		}
	}

	public RemovableRowItems(IWebApp webApp, IRemoveListener listener) {
		this.webApp = webApp;
		this.listener = listener;
		setMargin(false);
		setSpacing(false);
		addStyleName("b-removable-rows");
	}

	/**
	 * No duplicate check is made: an item added twice gives two rows and appears twice in
	 * getItems.
	 */
	public void addRow(ItemBean item) {
		addComponent(new Row(item));
	}

	public Collection<ItemBean> getItems() {
		List<ItemBean> items = new ArrayList<>();
		// Only Row children count; any other component in the layout is skipped.
		for (Component c : this)
			if (c instanceof Row)
				items.add(((Row) c).item);
		return items;
	}
}
