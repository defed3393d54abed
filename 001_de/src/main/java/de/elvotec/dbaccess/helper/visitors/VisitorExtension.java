package de.elvotec.dbaccess.helper.visitors;

import de.elvotec.dbaccess.xmaps.content.StandardContent;

/**
 * Functions of higher layers needed by visitors.
 */
public interface VisitorExtension {

	/**
	 * @return the API bean of a content
	 */
	Object createCoaContentBean(StandardContent standardContent);
}
