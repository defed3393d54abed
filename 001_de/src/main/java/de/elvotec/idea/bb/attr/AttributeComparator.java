package de.elvotec.idea.bb.attr;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders attributes by a sort key taken from the attribute: its name, its value, its path or the
 * value of its "seq-order" child, which the dynamic dialogues write to keep the order of their
 * entries. Equal keys are ordered by name; null sorts first.
 */
public class AttributeComparator implements Comparator<Attribute>, Serializable {

	/**
	 * Fixed so that a serialized comparator stays readable.
	 */
	private static final long serialVersionUID = 1L;

	/** Sort by the name of the attribute. */
	public static final int BY_NAME = 0;

	/** Sort by the (first) value of the attribute. */
	public static final int BY_VALUE = 1;

	/** Sort by the path of the attribute. */
	public static final int BY_PATH = 2;

	/** Sort by the number in the "seq-order" child; attributes without it come last. */
	public static final int BY_SEQ_ORDER = 3;

	/** Name of the child holding the position of a dynamic dialogue entry. */
	public static final String SEQ_ORDER = "seq-order";

	private final int dataSource;

	/**
	 * @param dataSource where the sort key comes from: {@link #BY_NAME}, {@link #BY_VALUE},
	 *                   {@link #BY_PATH} or {@link #BY_SEQ_ORDER}
	 */
	public AttributeComparator(int dataSource) {
		this.dataSource = dataSource;
	}

	public AttributeComparator() {
		this(BY_NAME);
	}

	@Override
	public int compare(Attribute one, Attribute two) {
		// A null attribute sorts before any other; two nulls are equal.
		if (one == null || two == null) {
			return one == null ? (two == null ? 0 : -1) : 1;
		}
		int result;
		// BY_NAME and any unknown data source fall to the default key 0, so only the name decides.
		switch (dataSource) {
			case BY_VALUE:
				result = compareStrings(BAO.Attribute().getValue(one), BAO.Attribute().getValue(two));
				break;
			case BY_PATH:
				result = compareStrings(BAO.Attribute().getPath(one), BAO.Attribute().getPath(two));
				break;
			case BY_SEQ_ORDER:
				result = Integer.compare(getSeqOrder(one), getSeqOrder(two));
				break;
			default:
				result = 0;
				break;
		}
		// Equal keys are ordered by name; equal keys with equal names compare as 0.
		if (result == 0) {
			result = compareStrings(BAO.Attribute().getName(one), BAO.Attribute().getName(two));
		}
		return result;
	}

	private static int getSeqOrder(Attribute attr) {
		// Integer.MAX_VALUE puts a missing or unparsable seq-order after every numbered entry;
		// such entries then sort by name.
		int result = Integer.MAX_VALUE;
		Attribute seqAttr = BAO.Attribute().getChildByNameNoEx(attr, SEQ_ORDER);
		String value = seqAttr == null ? null : BAO.Attribute().getValue(seqAttr);
		if (value != null) {
			try {
				// Blanks around the number are allowed, e.g. " 3 " gives 3.
				result = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// not a number: sorted like a missing order
			}
		}
		return result;
	}

	private static int compareStrings(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return a.compareTo(b);
	}
}
