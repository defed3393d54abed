/*
 * Collects Throwables raised during a content import in a serializable list; callers add errors as
 * they occur, then check isEmpty.
 */
package de.elvotec.webservice.contentimport;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Import errors.
 */
@RevisionInfo( name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 62798 $" )
public class ImportErrorHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Throwable> errors = new ArrayList<Throwable>();

	public void addError(Throwable t) {
		errors.add(t);
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by a caller reach this holder.
	 */
	public List<Throwable> getErrors() {
		return errors;
	}

	public boolean isEmpty() {
		return errors.isEmpty();
	}
}
