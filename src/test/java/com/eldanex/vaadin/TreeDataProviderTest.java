/*
 * Checks that TreeDataProvider answers Vaadin hierarchical queries from an ITreeProvider. A null
 * parent stands for the root node's children, other parents are passed through, and a query's
 * offset and limit cut the returned list. Nodes is a fixed map-backed tree that logs each parent
 * whose children were fetched, so the test can see which node the provider used for the top level.
 */
package com.eldanex.vaadin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.vaadin.data.provider.HierarchicalQuery;

import org.junit.jupiter.api.Test;

class TreeDataProviderTest {

	/** A two-level tree that records which nodes were asked for children. */
	static final class Nodes implements ITreeProvider<String> {
		/**
		 * Only "root" and "a" have entries, so any other node, such as "b", gets an empty child
		 * list and a count of zero.
		 */
		final Map<String, List<String>> children = Map.of("root", List.of("a", "b", "c"), "a", List.of("a1"));
		final List<Object> asked = new ArrayList<>();

		@Override
		public Object getRootNode() {
			return "root";
		}

		@Override
		public List getChildNodes(Object parent) {
			asked.add(parent);
			return children.getOrDefault(parent, List.of());
		}

		@Override
		public int getChildCount(Object parent) {
			return children.getOrDefault(parent, List.of()).size();
		}

		@Override
		public boolean hasChildNode(Object parent) {
			return children.containsKey(parent);
		}

		@Override
		public void deleteNode(Object node) {
		}

		@Override
		public void updateNode(Object node) {
		}
	}

	@Test
	void asksTheTreeProviderForChildren() {
		Nodes nodes = new Nodes();
		TreeDataProvider<String> provider = new TreeDataProvider<>(nodes);

		assertEquals(List.of("a", "b", "c"), provider.fetchChildren(new HierarchicalQuery<>(null, null)).collect(Collectors.toList()));
		assertEquals(List.of("root"), nodes.asked, "the top level is the root node's children");
		assertEquals(3, provider.getChildCount(new HierarchicalQuery<>(null, null)));

		assertTrue(provider.hasChildren("a"));
		assertFalse(provider.hasChildren("b"));
		assertEquals(List.of("a1"), provider.fetchChildren(new HierarchicalQuery<>(null, "a")).collect(Collectors.toList()));
		// Offset 1 and limit 5 over the three top-level nodes skip "a", and only two nodes remain,
		// so both "b" and "c" come back.
		assertEquals(List.of("b", "c"), provider.fetchChildren(new HierarchicalQuery<>(1, 5, null, null, null, null))
				.collect(Collectors.toList()), "offset and limit of the query are kept");
	}
}
