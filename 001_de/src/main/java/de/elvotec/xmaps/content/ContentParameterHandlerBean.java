package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.util.ParameterHandler;

import java.util.Locale;

/**
 * implementation of this handler keeps all parameters of jsp form value, gives API to handle them.
 * 
 */

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentParameterHandlerBean extends ParameterHandler {

	/**
	 * Name of the content whose form values this handler holds.
	 */
	String getContentName();

	Locale getLocale();

	void setLocale(Locale locale);

	String getProjectName();

	StandardContent getContent();

};
