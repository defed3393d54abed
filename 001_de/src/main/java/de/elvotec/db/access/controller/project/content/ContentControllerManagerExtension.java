/*
 * Declares the callbacks a content controller hands a change to. In the controller shown only
 * updateSE and deleteSE with a content are called, through the holder in
 * ContentControllerManagerSETriggerCallback, and only for final contents of project databases.
 */
package de.elvotec.db.access.controller.project.content;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.xmaps.content.StandardContent;

/**
 * Functions of higher layers the content controller triggers after changes: cluster
 * notifications, search engine updates, flat attributes.
 */
public interface ContentControllerManagerExtension {

	/**
	 * Returns an untyped object whose only use in this interface is as an argument to
	 * sendNotification, as with createStringAction.
	 */
	Object createContentAction(String project, String contentId, short contentType, boolean isFinal, int swapType, String fullPath, boolean xsrfRequired);

	Object createStringAction(String string);

	void sendNotification(Object contentAction, Object stringAction, boolean attributeChanged);

	void insertSE(String projectId, StandardContent content);

	void insertSE(String projectId, String newContentPath);

	void updateSE(String projectId, StandardContent content);

	void deleteSE(String projectId, StandardContent content);

	void deleteSE(String projectId, String oldFullPath);

	void deleteFlatAttributes(DBIdent dbIdent, TransactionHandler tha, StandardContent standardContent);
}
