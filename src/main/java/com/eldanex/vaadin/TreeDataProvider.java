package com.eldanex.vaadin;

import com.vaadin.data.provider.AbstractBackEndHierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;

import java.util.List;
import java.util.stream.Stream;

/**
 * A Vaadin hierarchical data provider over an ITreeProvider: the top level is the children of the provider's
 * root node, and every expand asks the provider for the node's children.
 */
public class TreeDataProvider<T> extends AbstractBackEndHierarchicalDataProvider<T, Object> {

	private static final long serialVersionUID = 1L;

	private final ITreeProvider<T> provider;

	public TreeDataProvider(ITreeProvider<T> provider) {
		this.provider = provider;
	}

	/**
	 * A null parent is the top level, which maps to the provider's root node, so the root itself
	 * is never shown as an item.
	 */
	private Object parentOf(HierarchicalQuery<T, Object> query) {
		return query.getParent() == null ? provider.getRootNode() : query.getParent();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Stream<T> fetchChildrenFromBackEnd(HierarchicalQuery<T, Object> query) {
		List<T> children = provider.getChildNodes(parentOf(query));
		// A null child list reads as no children.
		if (children == null)
			return Stream.empty();
		// The provider returns the whole child list, and Vaadin's window is cut here. For example,
		// offset 50 with limit 50 gives the children at positions 50 to 99.
		return children.stream().skip(query.getOffset()).limit(query.getLimit());
	}

	@Override
	public int getChildCount(HierarchicalQuery<T, Object> query) {
		return provider.getChildCount(parentOf(query));
	}

	@Override
	public boolean hasChildren(T item) {
		return provider.hasChildNode(item);
	}
}
