/*
 * Delegates each CoaContentConstraint call to a wrapped constraint and offers a factory that turns
 * a constraint into a read-only wrapper picked by its type code. unmodifiable reads getType()
 * once, casts the constraint to the matching sub-interface and wraps it. ReadOnlyTransformer
 * offers the same conversion as a commons-collections Transformer, so whole collections of
 * constraints can be converted in one pass.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContentConstraint;
import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.api.common.content.CoaPermissionConstraint;
import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;

import org.apache.commons.collections.Transformer;

/**
 * Base wrapper for {@link CoaContentConstraint}.
 * 
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentConstraintWrapper
implements CoaContentConstraint {
	
	/**
	 * Wrapper constructor.
	 * 
	 * @param wrapped the wrapped content constraint
	 */
	public CoaContentConstraintWrapper(CoaContentConstraint wrapped) {
		this.wrapped = wrapped;
	}

	private final CoaContentConstraint wrapped;
	
	public int check(CoaSession user) {
		return wrapped.check(user);
	}

	public String getDescription() {
		return wrapped.getDescription();
	}

	public int getType() {
		return wrapped.getType();
	}

	public void setDescription(String description) {
		wrapped.setDescription(description);
	}

	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	public static class ReadOnlyTransformer implements Transformer {
		public Object transform(Object input) {
			// The input must be a CoaContentConstraint or null. A null input yields null, and any
			// other object fails the cast with ClassCastException.
			CoaContentConstraint result = unmodifiable((CoaContentConstraint) input);
			
			return result;
		}
	}

	/**
	 * ReadOnlyTransformer holds no fields, so this one shared instance serves every caller.
	 */
	public static Transformer UNMODIFIABLE_TRANSFORMER = new ReadOnlyTransformer();
	
	/**
	 * Returns a readonly wrapper for given content constraint.
	 * 
	 * @param constraint the content constraint
	 * @return the wrapped content constraint
	 */
	public static CoaContentConstraint unmodifiable(CoaContentConstraint constraint) {
		CoaContentConstraint result = constraint;
		// A null constraint is returned as null without calling getType().
		if (result != null) {
			// constraint types: 0 attribute, 3 expression, 4 writable attribute, 8 permission
			switch (result.getType()) {
			case 0 :
				// Each cast assumes the type code matches the interface. For example, a constraint
				// reporting 3 must implement CoaExpressionConstraint, or the cast throws
				// ClassCastException.
				result = new CoaAttributeConstraintWrapperReadOnly((CoaAttributeConstraint) result);
				break;
			case 3 :
				result = new CoaExpressionConstraintWrapperReadOnly((CoaExpressionConstraint) result);
				break;
			case 4 :
				result = new CoaWritableAttributeConstraintWrapperReadOnly((CoaWritableAttributeConstraint) result);
				break;
			case 8 :
				result = new CoaPermissionConstraintWrapperReadOnly((CoaPermissionConstraint) result);
				break;
			// Any other type code returns the argument itself, which stays modifiable.
			default :
				break;
			}
		}
		
		return result;
	}
}
