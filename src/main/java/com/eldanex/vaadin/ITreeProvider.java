package com.eldanex.vaadin;

import java.util.List;

/**
 * The nodes of a tree, fetched on demand: a root node and the children of any node.
 */
public interface ITreeProvider<T> {

	Object getRootNode();

	List getChildNodes(Object parent);

	int getChildCount(Object parent);

	/**
	 * Lets a tree draw an expander without listing the children.
	 */
	boolean hasChildNode(Object parent);

	void deleteNode(Object node);

	void updateNode(Object node);
}
