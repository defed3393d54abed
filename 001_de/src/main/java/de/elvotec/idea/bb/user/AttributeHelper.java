package de.elvotec.idea.bb.user;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for attribute trees.
 */
public final class AttributeHelper {

	private static final AttributeHelper INSTANCE = new AttributeHelper();

	private AttributeHelper() {
	}

	public static AttributeHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the children of the attribute in their order: children with a child "seq-order"
	 * are sorted by its number, the others keep their place after them.
	 *
	 * @return the children, an empty array for null
	 */
	public static Attribute[] getOrderedChildren(Attribute attr) {
		if (attr == null) {
			return new Attribute[0];
		}
		List<Attribute> children = new ArrayList<Attribute>();
		for (Iterator<Attribute> it = BAO.Attribute().getChildIterator(attr); it.hasNext();) {
			children.add(it.next());
		}
		// A copy in fetch order, so children with the same seq-order keep their original order.
		final List<Attribute> order = new ArrayList<Attribute>(children);
		children.sort((a, b) -> {
			int seqA = seqOrder(a);
			int seqB = seqOrder(b);
			if (seqA != seqB) {
				// seq-order 2, none and 1 sort as 1, 2, none.
				return Integer.compare(seqA, seqB);
			}
			return Integer.compare(order.indexOf(a), order.indexOf(b));
		});
		return children.toArray(new Attribute[children.size()]);
	}

	private static int seqOrder(Attribute attr) {
		String value = BAO.Attribute().getChildValueNoEx(attr, "seq-order");
		if (value != null) {
			try {
				// Trimmed, so " 3 " counts as 3.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// no order
			}
		}
		// A missing or non-numeric order sorts last. A seq-order equal to Integer.MAX_VALUE ties
		// with those children.
		return Integer.MAX_VALUE;
	}

	/**
	 * Sets the value of the child with the path, created if missing.
	 *
	 * @return the child
	 */
	public static Attribute setAttrValue(Attribute attr, String path, String value) {
		return BAO.Attribute().setAttrValue(attr, path, value);
	}

	/**
	 * @return the value of the child with the path, null if it is missing
	 */
	public static String getAttrValue(Attribute attr, String path) {
		return BAO.Attribute().getAttrValue(attr, path);
	}
}
