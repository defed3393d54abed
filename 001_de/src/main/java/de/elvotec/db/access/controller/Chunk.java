package de.elvotec.db.access.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One chunk (page) of a list, knowing whether it is the first and/or the last one.
 */
public class Chunk<E> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<E> chunk;
	private final boolean firstChunk;
	private final boolean lastChunk;

	public Chunk(List<E> chunk, boolean firstChunk, boolean lastChunk) {
		// A null list becomes an empty one, so getChunk never returns null.
		this.chunk = chunk == null ? new ArrayList<E>() : chunk;
		this.firstChunk = firstChunk;
		this.lastChunk = lastChunk;
	}

	public List<E> getChunk() {
		return chunk;
	}

	public boolean isFirstChunk() {
		return firstChunk;
	}

	public boolean isLastChunk() {
		return lastChunk;
	}

	/**
	 * @return the chunk of the given page out of all entries
	 */
	public static <E> Chunk<E> of(List<E> all, PagingInformation paging) {
		int size = paging == null ? 0 : paging.getPageSize();
		if (size <= 0) {
			// With no page size, one chunk holds a copy of all entries and is both first and last.
			return new Chunk<E>(new ArrayList<E>(all), true, true);
		}
		// A negative page counts as page 0. For example, 25 entries, page size 10, page 2: first
		// 20, end 25, not first, last.
		int first = Math.max(0, paging.getCurrentPage()) * size;
		int end = Math.min(all.size(), first + size);
		// A page past the end gives an empty chunk marked last, and marked first only for page 0.
		List<E> part = first >= all.size() ? new ArrayList<E>() : new ArrayList<E>(all.subList(first, end));
		return new Chunk<E>(part, first == 0, end >= all.size());
	}
}
