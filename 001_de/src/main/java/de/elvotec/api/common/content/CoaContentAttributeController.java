/*
 * Declares operations on content attributes. It copies or moves one attribute from a source
 * content to a destination content, given a source and a destination path. It also offers proxy
 * calls that read attribute values or apply an operation chosen by operationId. Copy and move
 * throw LockNotGrantedException when a needed lock is not granted. The proxy calls address a
 * content either as an object or by project, path and status.
 */
package de.elvotec.api.common.content;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.LockNotGrantedException;

import java.util.Locale;

/**
 * Copies and moves attributes between contents and works on attributes through proxies.
 */
public interface CoaContentAttributeController {

	void copyCoaContentAttribute(CoaSession sessionParam, CoaContent srcContentParam, CoaContent dstContentParam, String healthFileSrcXpath, String healthFileDstXpath) throws LockNotGrantedException;

	void moveCoaContentAttribute(CoaSession sessionParam, CoaContent srcContentParam, CoaContent dstContentParam, String healthFileSrcXpath, String healthFileDstXpath) throws LockNotGrantedException;

	/**
	 * Reads values by project, content path and status instead of by a content object, with a
	 * locale and a locale policy given as a string.
	 */
	String[] proxyGetAttributeValues(CoaSession session, String project, String contentpath, int status, String attributePath, Locale locale, String localePolicyString);

	void proxyOperation(CoaContent content, String attributePath, Locale locale, int operationId, String value);

	/**
	 * Same operation as the form above, but the content is found by session, project, path and
	 * status.
	 */
	void proxyOperation(CoaSession session, String project, String contentpath, int status, String attributePath, Locale locale, int operationId, String value);
}
