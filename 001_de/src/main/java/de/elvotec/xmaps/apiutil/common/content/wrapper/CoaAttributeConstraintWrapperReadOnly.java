package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Wrapper for {@link CoaAttributeConstraint}.
 * Throws UnsupportedOperationException if one of the setter methods are called.
 * 
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaAttributeConstraintWrapperReadOnly
extends CoaAttributeConstraintWrapper {
	/**
	 * Declared but unused; each setter builds the same message inline, so change both places
	 * together.
	 */
	private static final String IS_READONLY = "CoaContentConstraint is readonly";

	/**
	 * Wrapper constructor.
	 * 
	 * @param wrapped the wrapped content constraint
	 */
	public CoaAttributeConstraintWrapperReadOnly(CoaAttributeConstraint wrapped) {
		// Getters still delegate; only the setters below are blocked.
		super(wrapped);
	}
	
	
	/**
	 * Throws an UnsupportedOperationException if called.
	 */
	public void setDescription(String description) {
		// Overrides the base setter so the description is also blocked, not only the
		// attribute-specific fields.
		throw new UnsupportedOperationException("CoaContentConstraint is readonly");
	}

	/**
	 * Throws an UnsupportedOperationException if called.
	 */
	public void setAttributePath(String attributePath) {
		// Rejects rather than ignores, so callers learn that their write was refused.
		throw new UnsupportedOperationException("CoaContentConstraint is readonly");
	}

	/**
	 * Throws an UnsupportedOperationException if called.
	 */
	public void setOperator(int iOperator) {
		throw new UnsupportedOperationException("CoaContentConstraint is readonly");
	}

	/**
	 * Throws an UnsupportedOperationException if called.
	 */
	public void setValue(String value) {
		throw new UnsupportedOperationException("CoaContentConstraint is readonly");
	}
	
}
