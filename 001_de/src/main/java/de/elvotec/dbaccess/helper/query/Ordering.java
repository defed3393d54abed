/*
 * Collects the sort criteria of a query as a list of member references, each flagged ascending or
 * descending. The builder methods append to the list and return the same instance, so calls can be
 * chained; criteria stay in call order, and int paths are turned into FieldRef objects first.
 */
package de.elvotec.dbaccess.helper.query;

import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.helper.query.filter.Navigate;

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

	/**
	 * @param memberPath a member id, or a path of member ids (each applied to the previous value)
	 */
	public Ordering ascending(int... memberPath) {
		return ascending(path(memberPath));
	}

	/**
	 * A single id becomes a plain Field; any other length becomes a Navigate over one Field per
	 * id, so an empty path gives a Navigate with no steps. Unlike FilterImpl.path, -1 is not
	 * skipped here.
	 */
	private static FieldRef path(int[] memberPath) {
		if (memberPath.length == 1) {
			return new Field(memberPath[0]);
		}
		FieldRef[] steps = new FieldRef[memberPath.length];
		for (int i = 0; i < memberPath.length; i++) {
			steps[i] = new Field(memberPath[i]);
		}
		return new Navigate(steps);
	}

	public Ordering ascending(FieldRef ref) {
		orders.add(new Order(ref, true));
		return this;
	}

	public Ordering descending(int... memberPath) {
		return descending(path(memberPath));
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
			// A Field criterion prints as "#36 asc", and the Ordering prints the list of these.
			return fieldRef + (ascending ? " asc" : " desc");
		}
	}
}
