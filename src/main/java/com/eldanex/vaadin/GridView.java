package com.eldanex.vaadin;

import com.eldanex.common.util.ItemBean;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A grid of map rows. The columns come from a caption-to-key map (in its order); each cell shows the row's
 * value for the key as text.
 */
public class GridView extends Grid<Map<String, Object>> {

	private static final long serialVersionUID = 1L;

	public GridView(Map<String, String> captionsToKeys) {
		setWidth("100%");
		for (Map.Entry<String, String> e : captionsToKeys.entrySet()) {
			final String key = e.getValue();
			// A missing or null value shows as an empty cell.
			addColumn(row -> {
				Object v = row.get(key);
				return v == null ? "" : v.toString();
			}).setCaption(e.getKey());
		}
		// An empty list gives the grid a ListDataProvider from the start, so getItems and addItem
		// work before any rows are set.
		setItems(new ArrayList<>());
	}

	/** Shows the given maps as the rows (the maps themselves, not copies). */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void setItemsAsMap(Collection<? extends Map> rows) {
		// The list is new, but the rows are the caller's maps, so changes to them show after a
		// refresh.
		setItems(new ArrayList<Map<String, Object>>((Collection) rows));
	}

	/** Shows the properties of each bean as a row. */
	public void setItemsAsBeans(List<ItemBean> beans) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (ItemBean bean : beans)
			rows.add(bean.getProperties());
		setItems(rows);
	}

	/** The rows shown. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Collection<Map<String, String>> getItems() {
		DataProvider<Map<String, Object>, ?> dp = getDataProvider();
		// Only a list-backed grid can report its rows; any other provider gives an empty
		// collection.
		if (dp instanceof ListDataProvider)
			return new ArrayList(((ListDataProvider) dp).getItems());
		return Collections.emptyList();
	}

	/** Adds one row at the end. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void addItem(Map row) {
		// Each added row rebuilds the whole list and resets the grid's items.
		List rows = new ArrayList(getItems());
		rows.add(row);
		setItems(rows);
	}
}
