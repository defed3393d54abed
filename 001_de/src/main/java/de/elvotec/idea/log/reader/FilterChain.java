/*
 * Joins several criteria with AND: a line or value matches only if every criterion matches, and
 * checking stops at the first one that fails, in list order. An empty chain matches everything.
 * The list is held by reference, so changes made through getFilters, setFilters or listIterator
 * alter later matches.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilterChain implements Criteria {

	private List<Criteria> filters;
	
	public FilterChain() {
		filters = new ArrayList<Criteria>();
	}
	
	@Override
	public boolean matches(TableLine line) {
		Criteria filter;
		Iterator<Criteria> iter = filters.iterator();
		while (iter.hasNext()) {
			filter = iter.next();
			if (!filter.matches(line)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean matches(String value) {
		Criteria filter;
		Iterator<Criteria> iter = filters.iterator();
		while (iter.hasNext()) {
			filter = iter.next();
			if (!filter.matches(value)) {
				return false;
			}
		}
		
		return true;
	}

	public List<Criteria> getFilters() {
		return filters;
	}

	/**
	 * Passing null here makes every later call to matches, add, remove, isEmpty or clear throw
	 * NullPointerException.
	 */
	public void setFilters(List<Criteria> filters) {
		this.filters = filters;
	}
	
	public void add(Criteria criteria) {
		filters.add(criteria);
	}
	
	public void remove(Criteria criteria) {
		filters.remove(criteria);
	}
	
	public boolean isEmpty() {
		return filters.isEmpty();
	}
	
	public void clear() {
		filters.clear();
	}

	public ListIterator<Criteria> listIterator() {
		return filters.listIterator();
	}
}
