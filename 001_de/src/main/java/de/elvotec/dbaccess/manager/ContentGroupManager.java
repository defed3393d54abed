/*
 * Stores, finds by guid and deletes ContentGroup objects through the inherited PamObjectManager
 * methods.
 */
package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;

/**
 * Finds content groups by guid.
 */
public class ContentGroupManager extends PamObjectManager<ContentGroup> {

	public ContentGroupManager() {
		super(ContentGroup.class);
	}
}
