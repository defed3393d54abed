package de.elvotec.idea.bb.event.api;

import de.elvotec.idea.bb.event.model.NamedTreeNode;

/**
 * Creates tree nodes.
 */
public final class NamedTreeNodeFactory {

	private NamedTreeNodeFactory() {
	}

	/**
	 * @return a new node without children and user object
	 */
	public static <T> NamedTreeNode<T> newInstance(String name) {
		// The user object type T is inferred from the call site.
		return new NamedTreeNode<T>(name);
	}
}
