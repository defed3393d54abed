/*
 * Declares the hooks for a standard content's logic that its generated model does not hold. These
 * cover naming and type names, XML rendering and search highlighting, locale policy and fallback
 * order, identity and path strings, processed scripts, parameter handlers, flexible attributes and
 * comments. Most hooks take the content object as an explicit first argument, so the
 * implementation works on whichever instance it is handed.
 */
package de.elvotec.dbaccess.xmaps.content;

import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.ParameterHandler;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hooks the persistence layer calls back into for standard contents. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface StandardContentExtension
{
	String getName(String name);

	String getNameFromType(short type);

	Element getMetaData(StandardContent dao, Document document);

	/**
	 * Builds the returned element from the content, the target document and the data to render,
	 * steered by highlight words, the constraints result, the locale and the context, include-mode
	 * and metainfo maps.
	 */
	Element toXmlInfoElement(StandardContent dao, Document document, ContentData data, String aTagname, List<String> highlightWords, String constraintsResult, Locale aLocale, Map<String, String> contextTagsMap, String contextMode, Map<String, String> includeModeMap, String metainfoString, Map<String, String> metainfoMap, String contentinclude_attribute, int type, String rttPrefix, DocumentRecord currentHit, String tagStorageProject);

	Element appendContentAsXmlToElementNode(StandardContent dao, Element contentElement, Locale locale);

	void markSearchPattern(StandardContent dao, Element parent, String aContextMode, String aString, String aPattern, int patternLength);

	void inheritGroupAttributes(StandardContent dao, ContentGroup aGroup, DBIdent dbIdent, TransactionHandler parentHandler);

	ContentData getNoEx(StandardContent dao, Locale locale_, LocalePolicy localePolicy_);

	LocalePolicy getLocalePolicy(StandardContent dao, String projectName, ContentGroup group);

	EventContext getEventContext(StandardContent dao);

	void setProcessedScript(StandardContent dao, String processedScript, Locale locale);

	String getIdentity(StandardContent content);

	/**
	 * Overload that derives an identity from a database ident and a full path rather than from a
	 * content object.
	 */
	String getIdentity(DBIdent dbIdent, String fullpath);

	String getFullPath(StandardContent content);

	/**
	 * Unlike its neighbours, this takes the implementation class, not the StandardContent
	 * interface.
	 */
	String validateName(StandardContentImpl impl, String value);

	String getBlobFileKey(StandardContent dao, ContentData contentData);

	ParameterHandler getParameterHandler(StandardContent dao, Locale locale);

	void createFAttr(StandardContent content, boolean force);

	List<Locale> getEffectiveLocaleOrder(Locale locale, Locale[] locales, LocalePolicy localePolicy);

	ContentComment createContentComment(StandardContent content);

	/**
	 * Overload that builds a comment from a version comment string alone, with no content object.
	 */
	ContentComment createContentComment(String versionComment);

	void forceContentPath(StandardContent content, String contentPath);
}
