package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.DeclarableObject;

/**
 * Abstract implementation of {@link DeclarableObject}.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractDeclarableObject implements DeclarableObject {

	/**
	 * Attribute class name.
	 */
	protected String objClassName;

	/**
	 * Creates a new instance of AbstractDeclarableObject.
	 *
	 */
	public AbstractDeclarableObject() {
	}

	/**
	 * Creates a new instance of AbstractDeclarableObject.
	 *
	 * @param objClassName Class name.
	 */
	public AbstractDeclarableObject(String objClassName) {
		// The name passed here is what getObjectClassName returns; subclasses pass a fixed marker
		// name.
		this.objClassName = objClassName;
	}

	/**
	 * Returns the class name.
	 *
	 * @return The name of the class.
	 * @see de.elvotec.idea.bb.declaration.DeclarableObject#getObjectClassName()
	 */
	public String getObjectClassName() {
		// Null when the no-argument constructor was used, since nothing else sets the field.
		return this.objClassName;
	}
}
