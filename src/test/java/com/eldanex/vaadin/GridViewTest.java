/*
 * Checks GridView, a Vaadin Grid whose rows are maps. Columns come from a caption-to-key map,
 * items can be given as maps or as ItemBeans, and a multi-selection hands back the row maps
 * themselves.
 */
package com.eldanex.vaadin;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.common.util.ItemBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vaadin.ui.Grid;

import org.junit.jupiter.api.Test;

class GridViewTest {

	/**
	 * The keys ID and NAME match the column map's values, not its captions.
	 */
	static Map<String, Object> row(String id, String name) {
		Map<String, Object> m = new HashMap<>();
		m.put("ID", id);
		m.put("NAME", name);
		return m;
	}

	@Test
	void takesMapsAndReturnsTheSelection() {
		// LinkedHashMap keeps the column order, so Id comes before Name.
		LinkedHashMap<String, String> columns = new LinkedHashMap<>();
		columns.put("Id", "ID");
		columns.put("Name", "NAME");
		GridView grid = new GridView(columns);
		assertEquals(List.of("Id", "Name"), grid.getColumns().stream().map(Grid.Column::getCaption).toList());

		Map<String, Object> a = row("1", "alpha");
		Map<String, Object> b = row("2", "beta");
		grid.setItemsAsMap(List.of(a, b));
		assertEquals(2, grid.getItems().size());
		// Column 1 reads NAME from the second row, giving beta.
		assertEquals("beta", grid.getColumns().get(1).getValueProvider().apply(grid.getItems().toArray(new Map[0])[1]));

		grid.setSelectionMode(Grid.SelectionMode.MULTI);
		grid.asMultiSelect().select(b);
		Set<Map<String, Object>> selected = grid.getSelectedItems();
		assertEquals(1, selected.size());
		assertSame(b, selected.iterator().next(), "the selection is the row map itself");

		grid.addItem(row("3", "gamma"));
		assertEquals(3, grid.getItems().size());
	}

	@Test
	void showsBeansByTheirProperties() {
		// The column key is the name of the bean's NAME property.
		GridView grid = new GridView(Map.of("Name", ItemBean.PROPS.NAME.name()));
		grid.setItemsAsBeans(List.of(new ItemBean("report.pdf", "FILE")));
		// A bean becomes a map row whose NAME entry holds the bean's name.
		Map<String, String> only = grid.getItems().iterator().next();
		assertEquals("report.pdf", String.valueOf(((Map<?, ?>) only).get("NAME")));
	}
}
