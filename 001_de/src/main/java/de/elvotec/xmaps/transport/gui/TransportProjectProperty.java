/*
 * Builds a tree of check states for one dialog tab, its sub-dialogs and their child attributes,
 * and turns the checked part into an attribute tree. Each node holds a checkMode: 2 for checked, 0
 * for unchecked, and 1, which only updateCheckMode sets, when a node's children disagree. Callers
 * find nodes by dot-separated path to read or change their mode, then run updateCheckMode on the
 * root so parents follow their children. updateFromAttribute loads modes from an existing
 * attribute tree, and createTransportAttribute writes every node with a mode above 0 below a
 * transport attribute.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 64711 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TransportProjectProperty {
	/**
	 * Both joins names into path and serves as the StringTokenizer delimiter in getChildByPath, so
	 * a lookup splits paths exactly where the constructors joined them.
	 */
	private static final String SEPARATOR = ".";
	private final String name;
	private final String path;
	/**
	 * Set only by the tab constructor and stays null for sub nodes; createTransportAttribute
	 * forces each entry as a path under the tab attribute.
	 */
	private List<String> standardAttrPath;
	private final List<TransportProjectProperty> childs;
	private int checkMode;

	/**
	 * Root node whose path is the bare tab name. Sub nodes are built only when at least one
	 * sub-dialog attribute has children, but then one node is added for every sub-dialog name.
	 * Without standard paths and without children, the tab ends unchecked, as it also does for a
	 * null dialogHelper.
	 */
	public TransportProjectProperty(AttributeDialogHelper dialogHelper, String tabulatorName) {
		name = tabulatorName;
		checkMode = 2;
		path = tabulatorName;
		childs = new ArrayList<>();

		if (dialogHelper != null) {
			standardAttrPath = dialogHelper.getStandardParametersPath(tabulatorName);
			if (hasSubDialogWithChilds(dialogHelper, tabulatorName)) {
				List<String> tempChilds = dialogHelper.getSubDialogNameList(tabulatorName);
				if (tempChilds != null) {
					Iterator<String> iter = tempChilds.iterator();
					while (iter.hasNext()) {
						// Children start with the root's current mode, which is still 2 at this
						// point.
						childs.add(new TransportProjectProperty(tabulatorName, iter.next(), checkMode, dialogHelper.getEditAttribute()));
					}
				}
			}
		}
		if ((standardAttrPath == null || standardAttrPath.isEmpty()) && (childs.isEmpty())) {
			checkMode = 0;
		}
	}

	/**
	 * Sub node with path aPath + "." + aName, for example "Tab.Sub". It adds one child per child
	 * of the attribute named aName under editAttr, such as "Tab.Sub.X". Those children get a null
	 * editAttr, so the tree never goes deeper than two levels below the tab.
	 */
	public TransportProjectProperty(String aPath, String aName, int checkMode, Attribute editAttr) {
		name = aName;
		this.checkMode = checkMode;
		path = aPath + SEPARATOR + name;
		childs = new ArrayList<>();
		if (editAttr != null) {
			Attribute child = BAO.Attribute().getAttributeByNameNoEx(editAttr, name);
			if (child != null && !child.childsIsEmpty()) {
				Iterator<Attribute> iter = child.childsIterator();
				while (iter.hasNext()) {
					Attribute attr = iter.next();
					childs.add(new TransportProjectProperty(path, attr.getName(), checkMode, null));
				}
			}
		}
	}

	/**
	 * Linear search that returns the first child with an equal name, or null if none matches.
	 */
	private TransportProjectProperty getChildByName(String name) {
		TransportProjectProperty child = null;
		Iterator<TransportProjectProperty> iter = childs.iterator();
		while (iter.hasNext()) {
			TransportProjectProperty tempChild = iter.next();
			if (name.equals(tempChild.getName())) {
				child = tempChild;
				break;
			}
		}
		return child;
	}

	/**
	 * Returns this node on an exact path match. Otherwise the first token is skipped without being
	 * checked against this node's name. For "Tab.Sub.X" it skips "Tab", finds child "Sub" and then
	 * recurses for "X". A null or unmatched path gives null. An empty path, or one made only of
	 * dots, makes nextToken throw NoSuchElementException.
	 */
	public TransportProjectProperty getChildByPath(String childPath) {
		TransportProjectProperty child = null;
		if (childPath != null) {
			if (path.equals(childPath)) {
				child = this;
			}
			else {
				StringTokenizer st = new StringTokenizer(childPath, SEPARATOR);
				st.nextToken(); // first is always the object name
				if (st.hasMoreTokens()) {
					String val = st.nextToken();
					child = getChildByName(val);
					if (child != null && st.hasMoreTokens()) {
						child = child.getChildByPath(st);
					}
				}
			}
		}
		return child;
	}

	/**
	 * Each recursion level takes one token from the shared tokenizer, so the levels walk the path
	 * in order.
	 */
	private TransportProjectProperty getChildByPath(StringTokenizer st) {
		String val = st.nextToken();
		TransportProjectProperty child = getChildByName(val);
		if (child != null) {
			if (st.hasMoreTokens()) {
				// parse next token
				child = child.getChildByPath(st);
			}
		}
		return child;
	}

	private String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void setCheckMode(int mode) {
		checkMode = mode;
	}

	public int getCheckMode() {
		return checkMode;
	}

	/**
	 * An unknown path gives 0, which looks the same as an unchecked node.
	 */
	public int getCheckMode(String childPath) {
		int result = 0;
		TransportProjectProperty tpp = getChildByPath(childPath);
		if (tpp != null) {
			result = tpp.getCheckMode();
		}
		return result;
	}

	public boolean isChecked() {
		return checkMode == 2;
	}

	/**
	 * Changes only the addressed node and not its descendants or ancestors, so call
	 * updateCheckMode on the root afterwards to refresh the parents.
	 */
	public void setChecked(String childPath, boolean isChecked) {
		TransportProjectProperty tpp = getChildByPath(childPath);
		if (tpp != null) {
			tpp.setCheckMode(isChecked ? 2 : 0);
		}
	}

	/**
	 * Works as a toggle: a node in mode 0 checks its whole subtree, and a node in mode 1 or 2
	 * unchecks it.
	 */
	public void setChildsChecked(String childPath) {
		TransportProjectProperty tpp = getChildByPath(childPath);
		if (tpp != null) {
			tpp.setChildsChecked(tpp.getCheckMode() == 0);
		}

	}

	private void setChildsChecked(boolean isChecked) {
		setCheckMode(isChecked ? 2 : 0);
		if (childs != null && !childs.isEmpty()) {
			Iterator<TransportProjectProperty> iter = childs.iterator();
			while (iter.hasNext()) {
				iter.next().setChildsChecked(isChecked);
			}
		}
	}

	/**
	 * Runs post-order, and every child is updated before the parent decides. A leaf keeps its own
	 * mode. Children with modes 2 and 2 give 2, children with 0 and 0 give 0, and children with 2
	 * and 0 give 1. A child in mode 1 sets both flags and so forces 1.
	 */
	public int updateCheckMode() {
		if (childs != null && !childs.isEmpty()) {
			boolean isPositive = false;
			boolean isNegative = false;
			Iterator<TransportProjectProperty> iter = childs.iterator();
			while (iter.hasNext()) {
				int tempMode = iter.next().updateCheckMode();
				if (tempMode == 2) {
					isPositive = true;
					continue;
				}
				if (tempMode == 0) {
					isNegative = true;
				}
				else {
					isPositive = true;
					isNegative = true;
				}
			}
			if (isPositive != isNegative) {
				if (isPositive) {
					checkMode = 2;
				}
				else {
					checkMode = 0;
				}
			}
			else {
				checkMode = 1;
			}
		}
		return checkMode;
	}

	/**
	 * Mode 1 counts as included, so a partly selected tab is written with only its non-zero
	 * children. The method returns the given transportAttr, not the tab attribute.
	 */
	public Attribute createTransportAttribute(Attribute transportAttr) {
		if (checkMode > 0) {
			String attrName = name;
			Attribute tabAttr = BAO.Attribute().forceAttributePath(transportAttr, attrName, false);
			if (standardAttrPath != null && !standardAttrPath.isEmpty()) {
				Iterator<String> iter = standardAttrPath.iterator();
				while (iter.hasNext()) {
					BAO.Attribute().forceAttributePath(tabAttr, iter.next());
				}
			}
			if (childs != null && !childs.isEmpty()) {
				Iterator<TransportProjectProperty> iter = childs.iterator();
				while (iter.hasNext()) {
					iter.next().createTransportSubAttribute(tabAttr);
				}
			}
		}
		return transportAttr;
	}

	/**
	 * Unlike the tab level, this level creates a new attribute and appends it instead of forcing a
	 * path, and then recurses into the non-zero children.
	 */
	public Attribute createTransportSubAttribute(Attribute transportAttr) {
		if (checkMode > 0) {
			Attribute attr = BAO.Attribute().newAttribute(name);
			BAO.Attribute().appendChild(transportAttr, attr);
			if (childs != null && !childs.isEmpty()) {
				Iterator<TransportProjectProperty> iter = childs.iterator();
				while (iter.hasNext()) {
					iter.next().createTransportSubAttribute(attr);
				}
			}
		}
		return transportAttr;
	}

	/**
	 * Returns true as soon as one sub-dialog name matches an attribute with children in the edit
	 * attribute. It returns false for a null or empty name list. dialogHelper must not be null.
	 */
	public static boolean hasSubDialogWithChilds(AttributeDialogHelper dialogHelper, String tabulatorName) {
		boolean result = false;
		List<String> subDialList = dialogHelper.getSubDialogNameList(tabulatorName);
		if (subDialList != null && !subDialList.isEmpty()) {
			Attribute attr = dialogHelper.getEditAttribute();
			Iterator<String> iter = subDialList.iterator();
			while (iter.hasNext()) {
				Attribute child = BAO.Attribute().getAttributeByNameNoEx(attr, iter.next());
				if (child != null && !child.childsIsEmpty()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A node is checked only if an attribute with its name lies directly under prepareAttr.
	 * Children are matched under that found attribute, so a missing parent sets its whole subtree
	 * to 0. Only the top call recomputes the mixed states, once all descendants are set, because
	 * children are called with false.
	 */
	public void updateFromAttribute(Attribute prepareAttr, Attribute editAttr, boolean updateCheckMode) {
		Attribute attr = null;
		if (prepareAttr != null) {
			attr = BAO.Attribute().getChildByNameNoEx(prepareAttr, name);
		}
		// Parents get 2 here as well, and updateCheckMode later replaces that value with 0 or 1
		// based on their children.
		checkMode = attr == null ? 0 : 2;
		if (childs != null && !childs.isEmpty()) {
			Iterator<TransportProjectProperty> iter = childs.iterator();
			while (iter.hasNext()) {
				iter.next().updateFromAttribute(attr, editAttr, false);
			}
		}
		if (updateCheckMode) {
			updateCheckMode();
		}
	}
}
