package de.elvotec.idea.bb.event.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a tree whose children are found by name; each node may hold a user object.
 */
public class NamedTreeNode<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private T userObject;
	private final Map<String, NamedTreeNode<T>> children = new LinkedHashMap<String, NamedTreeNode<T>>();

	public NamedTreeNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public T getUserObject() {
		return userObject;
	}

	public void setUserObject(T userObject) {
		this.userObject = userObject;
	}

	/**
	 * @return the child of the name, null if there is none
	 */
	public synchronized NamedTreeNode<T> getChild(String childName) {
		return children.get(childName);
	}

	/**
	 * @return the node at the path below this node (names separated by the separator), null if
	 *         a part is missing
	 */
	public synchronized NamedTreeNode<T> getChildByPath(String path, char separator) {
		NamedTreeNode<T> node = this;
		// Empty parts are skipped, so "a//b/" walks a, then b. A null or empty path returns this
		// node.
		for (String part : split(path, separator)) {
			node = node.getChild(part);
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	/**
	 * Sets the user object of the node at the path, creating the missing nodes.
	 *
	 * @return the node at the path
	 */
	public synchronized NamedTreeNode<T> forceChildByPath(String path, char separator, T object) {
		NamedTreeNode<T> node = this;
		// Only this node's lock is held for the whole walk. Deeper nodes are locked one call at a
		// time.
		for (String part : split(path, separator)) {
			NamedTreeNode<T> child = node.getChild(part);
			if (child == null) {
				child = new NamedTreeNode<T>(part);
				node.addChild(child);
			}
			node = child;
		}
		// With an empty path this node's own user object is set.
		node.setUserObject(object);
		return node;
	}

	public synchronized void addChild(NamedTreeNode<T> child) {
		// A child with the same name replaces the earlier one, together with its subtree.
		children.put(child.getName(), child);
	}

	/**
	 * @return the child that was removed, null if there was none
	 */
	public synchronized NamedTreeNode<T> removeChild(String childName) {
		return children.remove(childName);
	}

	/**
	 * @return the names of the children (a copy)
	 */
	public synchronized Iterator<String> getChildrenNames() {
		// Iterates a snapshot, so children may be added or removed while the names are read.
		return new ArrayList<String>(children.keySet()).iterator();
	}

	private static Iterable<String> split(String path, char separator) {
		java.util.List<String> parts = new ArrayList<String>();
		if (path != null) {
			// Quoting makes separators such as '.' or '|' literal rather than regex characters.
			// The length check drops the empty parts that split leaves.
			for (String part : path.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
				if (part.length() > 0) {
					parts.add(part);
				}
			}
		}
		return parts;
	}

	@Override
	public String toString() {
		return "NamedTreeNode " + name;
	}
}
