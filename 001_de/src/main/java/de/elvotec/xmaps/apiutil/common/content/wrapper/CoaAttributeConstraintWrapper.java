/*
 * Forwards every CoaAttributeConstraint call to one wrapped constraint. The base wrapper handles
 * the shared check, description and type calls, and this class delegates the attribute path,
 * operator and value getters and setters.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Wrapper for {@link CoaAttributeConstraint}.
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaAttributeConstraintWrapper
extends CoaContentConstraintWrapper
implements CoaAttributeConstraint {
	/**
	 * Wrapper constructor.
	 * 
	 * @param wrapped the wrapped attribute constraint
	 */
	public CoaAttributeConstraintWrapper(CoaAttributeConstraint wrapped) {
		super(wrapped);
		// The same object is also kept under its attribute type because the base class field is
		// private and typed only as CoaContentConstraint. Both fields always point at the
		// constructor argument.
		this.wrapped = wrapped;
	}
	
	private final CoaAttributeConstraint wrapped;
	
	public String getAttributePath() {
		return wrapped.getAttributePath();
	}
	
	public int getOperator() {
		return wrapped.getOperator();
	}
	
	public String getValue() {
		return wrapped.getValue();
	}
	
	public void setAttributePath(String attributePath) {
		wrapped.setAttributePath(attributePath);
	}
	
	public void setOperator(int iOperator) {
		wrapped.setOperator(iOperator);
	}
	
	public void setValue(String value) {
		wrapped.setValue(value);
	}
	
}
