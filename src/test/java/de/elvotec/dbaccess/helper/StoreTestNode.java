package de.elvotec.dbaccess.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A small persistent tree node used by the store tests (class id 9001).
 */
public class StoreTestNode extends DAOBase {
	private static final long serialVersionUID = 1L;

	public static final String[] DAO_MEMBER_NAMES = {"name", "children", "parent", "values"};

	private String name;
	private List<StoreTestNode> children = new ArrayList<StoreTestNode>();
	private StoreTestNode parent;
	private String[] values;

	public StoreTestNode() {
	}

	public StoreTestNode(String name, String... values) {
		this.name = name;
		this.values = values;
	}

	public int getDAOClassId() {
		return 9001;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<StoreTestNode> getChildren() {
		return children;
	}

	public StoreTestNode getParent() {
		return parent;
	}

	public String[] getValues() {
		return values;
	}

	public StoreTestNode appendChild(StoreTestNode child) {
		children.add(child);
		child.parent = this;
		return child;
	}
}
