package de.elvotec.api.common.content;

/**
 * The identity of a content: its project and path.
 */
public interface CoaContentInfo {

	/**
	 * Project and path together name a content.
	 */
	String getProjectId();

	String getPath();
}
