package com.eldanex.vaadin;

import com.vaadin.ui.AbstractComponent;

/**
 * Builds the view for a selected item (a menu entry, a list row). A null view leaves the current one in place.
 */
public interface IViewProvider<T> {

	AbstractComponent getView(Object item);

	/**
	 * Also passes the handler that receives the view's form actions.
	 */
	AbstractComponent getView(Object item, IFormActionHandler formActionHandler);
}
