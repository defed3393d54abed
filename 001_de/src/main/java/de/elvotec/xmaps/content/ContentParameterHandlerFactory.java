/*
 * Declares a DSHelper that creates ContentParameterHandler instances. The overloads differ in how
 * much of the content, locale, project id, id and session they take, plus one boolean flag each.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentParameterHandlerFactory extends DSHelper {
	ContentParameterHandler newInstance(boolean direction);

	ContentParameterHandler newInstance(StandardContent content, boolean direction);

	ContentParameterHandler newInstance(StandardContent content, Locale locale, boolean overWriteNew);

	/**
	 * Takes the project id directly in addition to the content and locale.
	 */
	ContentParameterHandler newInstance(StandardContent content, Locale locale, String projectid, boolean overWrite);

	/**
	 * The fullest form, which also takes an id and a CoaSession.
	 */
	ContentParameterHandler newInstance(StandardContent content, Locale locale, boolean overWrite, String id, String projectId, CoaSession coaSession);

}
