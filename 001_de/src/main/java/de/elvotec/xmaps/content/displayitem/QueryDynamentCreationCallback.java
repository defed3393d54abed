/*
 * Creation callback for search-engine queries: it reports the "SearchEngine" timing prefix, turns
 * highlighting on, turns thin creation off and keeps the context mode. Its content-based
 * handleCreation sends a follow-up "AddSearchRedundancy" request to the XCONTENT iolet when the
 * processed content is text data with a nonzero redundancy mode. That request forwards ids, locale
 * and the highlight, context and include settings of the original request. The dynament-result
 * variant does nothing.
 */
package de.elvotec.xmaps.content.displayitem;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.connector.TargetDynamentResultItem;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 63275 $", name = "$Name: 16.0.0.687_201612052302 $")
public class QueryDynamentCreationCallback implements CreationCallback {

	/**
	 * Used only to report a failed redundancy request.
	 */
	private static Logger logger = LoggerFactory.getLogger(LoggerConstants.QUERY);

	private static final long serialVersionUID = -5100270310797001651L;
	private static final String TRANSACTION_READING_POINT = "SearchEngine";
	/* (non-Javadoc)
	 * @see de.elvotec.xmaps.content.displayitem.CreationCallback#getRttPrefix()
	 */
	@Override
	public String getRttPrefix() {
		return TRANSACTION_READING_POINT;
	}
	
	/* (non-Javadoc)
	 * @see de.elvotec.xmaps.content.displayitem.CreationCallback#highlightWords()
	 */
	@Override
	public boolean highlightWords() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see de.elvotec.xmaps.content.displayitem.CreationCallback#supportsThinCreation()
	 */
	@Override
	public boolean supportsThinCreation() {
		return false;
	}
	
	@Override
	public void handleCreation(final ContentDisplayItem contentDisplayItem, final Element resultElement, final IoletSession session,
			final IoletRequest request, final StandardContent content, final String constraintsResult, final Document document) {
		// These parameter names match the ones ContentDisplayItemCacheFetcher sets on its request,
		// so renaming a key on one side breaks the other.
		final String prjID = (String) request.getParameter("prjid");
		final String cntID = (String) request.getParameter("cntid");
		final String localeString = (String) request.getParameter("locale");
		final List<String> highlightWords = (List<String>) request.getParameter("highlight");
		// content is dereferenced unconditionally and must not be null.
		final ContentData contentData = content.getProcessedContentData();
		final Map<String, String> contextTagsMap = (Map<String, String>) request.getParameter("context-tags");
		final String contextMode = (String) request.getParameter("context-mode");
		final Map<String, String> includeModeMap = (Map<String, String>) request.getParameter("include-infos");

		Locale locale = null;
		// A null or empty locale falls back to the session locale; any other string is converted
		// by LocaleHelper.
		if ((localeString == null) || (localeString.length() == 0)) {
			locale = session.getLocale();
		} else {
			locale = LocaleHelper.getInstance().toLocale(localeString);			
		}

		// Add redundant info for highlighting in other xcontent processes
		if ((contentData instanceof TextData) && (((TextData) contentData).getAddedRedundancyMode() != 0)) {
			IoletRequest cntRequest = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "AddSearchRedundancy", null);
			cntRequest.setParameter("prjid", prjID);
			cntRequest.setParameter("cntid", cntID);
			cntRequest.setParameter("datalocale", locale);
			cntRequest.setParameter("forcedLocalePolicy", "searchengine-locale-policy");

			// Optional values are set only when present, so the receiving iolet sees them as
			// absent rather than null.
			if (highlightWords != null) {
				cntRequest.setParameter("highlightwords", (Serializable) highlightWords);
			}
			if (contextTagsMap != null) {
				cntRequest.setParameter("contexttagsmap", (Serializable) contextTagsMap);
			}
			if (contextMode != null) {
				cntRequest.setParameter("contextmode", contextMode);
			}
			if (includeModeMap != null) {
				cntRequest.setParameter("includeModeMap", (Serializable) includeModeMap);
			}
			// errors are logged and processing continues
			try {
				session.executeIoletRequest(cntRequest);
			} catch (Exception ex) {
				logger.critical("QueryDynamentCreationCallback.handleCreation:", ex);
			}
		}
	}

	/**
	 * Dynament results get no redundancy step.
	 */
	@Override
	public void handleCreation(ContentDisplayItem contentDisplayItem, Element resultElement, IoletSession session, IoletRequest request,
			Map<String, String> requestedAttributePaths, TargetDynamentResultItem resultItem, String constraintsResult, Document document) {
		// nothing to do
	}
	
	@Override
	public String overrideContextMode(String contextMode) {
		return contextMode;
	}
}
