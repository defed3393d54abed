/*
 * Holds one attribute assignment as four strings that are set once in the constructor and only
 * read afterwards through getters.
 */
package de.elvotec.idea.bb.attrdecl;

import java.io.Serializable;

/**
 * The names of the fields of an attribute assignment (project, path, value and indexing).
 */
public class AttributeAssignmentBean implements Serializable {

	/**
	 * Fixed serialization version; changing it makes instances serialized before the change fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final String project;
	private final String path;
	private final String value;
	private final String indexing;

	/**
	 * No argument is checked, so any field may be null and its getter then returns null.
	 */
	public AttributeAssignmentBean(String project, String path, String value, String indexing) {
		this.project = project;
		this.path = path;
		this.value = value;
		this.indexing = indexing;
	}

	public String getProject() {
		return project;
	}

	public String getPath() {
		return path;
	}

	public String getValue() {
		return value;
	}

	public String getIndexing() {
		return indexing;
	}
}
