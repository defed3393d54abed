package de.elvotec.dbaccess.helper.query;

import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The sort order of a query: a list of members, each ascending or descending.
 */
public class Ordering implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Order> orders = new ArrayList<Order>();

	public Ordering ascending(int memberId) {
		return ascending(new Field(memberId));
	}

	public Ordering ascending(FieldRef ref) {
		orders.add(new Order(ref, true));
		return this;
	}

	public Ordering descending(int memberId) {
		return descending(new Field(memberId));
	}

	public Ordering descending(FieldRef ref) {
		orders.add(new Order(ref, false));
		return this;
	}

	public Iterator<Order> orderIterator() {
		return orders.iterator();
	}

	public void clear() {
		orders.clear();
	}

	@Override
	public String toString() {
		return orders.toString();
	}

	/**
	 * One sort criterion.
	 */
	public static class Order implements Serializable {
		private static final long serialVersionUID = 1L;
		private final FieldRef fieldRef;
		private final boolean ascending;

		public Order(FieldRef fieldRef, boolean ascending) {
			this.fieldRef = fieldRef;
			this.ascending = ascending;
		}

		public FieldRef getFieldRef() {
			return fieldRef;
		}

		public boolean isAscending() {
			return ascending;
		}

		@Override
		public String toString() {
			return fieldRef + (ascending ? " asc" : " desc");
		}
	}
}
