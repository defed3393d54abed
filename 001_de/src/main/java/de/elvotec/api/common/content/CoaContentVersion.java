package de.elvotec.api.common.content;

import de.elvotec.api.common.version.CoaVersion;

/**
 * A version of a content.
 */
public interface CoaContentVersion extends CoaVersion {

	/**
	 * Adds the content's path and status to the version data.
	 */
	String getContentPath();

	int getContentStatus();
}
