package com.weldero.deliveryserver.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key of a {@link TwoLevelStore}: a major and a minor key.
 *
 * @param <K1> the type of the major key
 * @param <K2> the type of the minor key
 */
public class TwoLevelKey<K1, K2> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final K1 majorKey;
	private final K2 minorKey;

	public TwoLevelKey(K1 majorKey, K2 minorKey) {
		this.majorKey = majorKey;
		this.minorKey = minorKey;
	}

	public K1 getMajorKey() {
		return majorKey;
	}

	public K2 getMinorKey() {
		return minorKey;
	}

	@Override
	public boolean equals(Object obj) {
		// Any TwoLevelKey with equal keys matches, including subclasses and keys declared with
		// other type arguments.
		if (!(obj instanceof TwoLevelKey)) {
			return false;
		}
		TwoLevelKey<?, ?> other = (TwoLevelKey<?, ?>) obj;
		// Null keys are allowed, and two nulls count as equal.
		return Objects.equals(majorKey, other.majorKey) && Objects.equals(minorKey, other.minorKey);
	}

	@Override
	public int hashCode() {
		// Uses the same two keys as equals(), so equal keys hash alike.
		return Objects.hash(majorKey, minorKey);
	}

	@Override
	public String toString() {
		// Not unique: ("a:b", "c") and ("a", "b:c") both print "a:b:c".
		return majorKey + ":" + minorKey;
	}
}
