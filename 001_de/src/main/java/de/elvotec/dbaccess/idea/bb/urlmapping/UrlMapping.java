package de.elvotec.dbaccess.idea.bb.urlmapping;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Mapping of a request path to another path or weblet.
 */
public interface UrlMapping extends DAO
{
	String getPathFrom();

	void setPathFrom(String value);

	String getPathTo();

	void setPathTo(String value);

	String getWebletTo();

	void setWebletTo(String value);

	boolean getActive();

	void setActive(boolean value);
}
