package com.weldero.deliveryserver.util;

import java.util.LinkedList;

/**
 * A linked list of entries (kept in the order added).
 *
 * @param <E> the entry type
 */
public class LinkedEntryList<E> extends LinkedList<E> {

	private static final long serialVersionUID = 1L;
}
