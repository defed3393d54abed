/*
 * Builds the cacheable display item for one search hit when the cache has none. fetchObject reads
 * the hit, search arguments and settings from the ObjectFetchingContext. For internal hits whose
 * include modes ask for more than metainfo, xmlfields or facet, it asks the XCONTENT iolet
 * "GetContentSearchEngineItem" to render the item. It also records as task keys the content keys
 * whose change should drop the cached result. Afterwards, if a metainfo mode is requested, or an
 * external hit needs a base tag, it creates or extends the item's metadata element; the returned
 * item can still be null.
 */
package de.elvotec.xmaps.content.displayitem;

import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.ons.ObjectFetcher;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.rendering.drp.IncludeContentData;
import de.elvotec.xmaps.searchengine.SearchArgs;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to implement a cache-aware search-engine item generation.
 * 
 */

@RevisionInfo(revision = "$Revision: 65791 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentDisplayItemCacheFetcher extends ObjectFetcher {

	/**
	 * Used only for the stack trace of a failed iolet call; every other message goes to the logger
	 * taken from the context under "logCategory".
	 */
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/**
	 * Fetches a ONSEntryValue that contains the xml-information for the current item.
	 * 
	 * @see ContentDisplayItem
	 */
	@Override
	public Object fetchObject(ObjectFetchingContext context) {
		// Get all needed attributes from the context which are required
		// for a proper fetching of the needed information.
		ContentDisplayItem resultElement = null;
		// Set when the iolet reports the item as blocked or returns no metadata; it skips the
		// metainfo step, which would otherwise call appendChild on a null metadata element.
		boolean skipThisSEItem = false;

		// Begun only when the iolet call is actually made.
		ResponseTimeTransaction rttGetItem = null;

		Session aSession = (Session) context.getSession();

		// context.getValue("") provides the properties that are given during
		// the creation
		// of the fetching-context with the key values
		// (context.setValue("currentHit",
		// currentHit);)
		DocumentRecord currentHit = (DocumentRecord) context.getValue("currentHit");
		// Each value is read under a fixed key and cast unchecked; currentHit, searchArgs and
		// logCategory are dereferenced on every path, so the caller must always set them.
		Document document = (Document) context.getValue("document");
		List<String> highlightWords = (List<String>) context.getValue("highlightWords");
		SearchArgs searchArgs = (SearchArgs) context.getValue("searchArgs");
		String rttPrefix = (String) context.getValue("rttPrefix");
		Logger logger = (Logger) context.getValue("logCategory");
		DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode = (DynaMentConstants.IgnoreConstraintsMode) context.getValue("ignoreConstraintsMode");
		Map<String, String> attributePaths = (Map<String, String>) context.getValue("attributePaths");
		String itemtag = (String) context.getValue("itemtag");
		Locale[] localePolicyList = (Locale[]) context.getValue("localePolicyList");
		String tagStorageProject = (String) context.getValue("searchEngineTagStorageProject");

		String contentKey = currentHit.getCntID();
		String projectKey = currentHit.getPrjID();

		// A new set replaces any earlier task keys, and the hit's own content is registered in
		// both key variants before the call, so these keys are in place even when the call is
		// skipped or fails.
		Set<String> taskKeys = new HashSet<String>();
		context.setTaskKeys(taskKeys);

		context.getTaskKeys().add(ObjectNamingKeyUtils.getContentStructuredKey(projectKey, contentKey, true));
		context.getTaskKeys().add(ObjectNamingKeyUtils.getContentStructuredKey(projectKey, contentKey, false));

		String localeKey = currentHit.getLangID();

		// A hit with project "p1" but no content id counts as external, so no iolet call is made
		// for it.
		boolean external = currentHit.isExternal() || (contentKey == null) || (projectKey == null);

		// when only non-text-content-types are requested, the item-tag is not
		// generated

		// / BEGIN get SearchEngineItem ///

		Map<String, String> includeModeMap = searchArgs.getIncludeModeMap();
		// Example: include modes {metainfo, facet} need no rendered content and skip the call;
		// {metainfo, text} make it.
		if (!external && !searchEngineInfoOnlyRequested(includeModeMap)) {
			// only in this case we need to fetch (possibly text-)content

			rttGetItem = ResponseTimer.beginTransaction(new Object[] {
					"ContentDisplayItemCacheFetcher.fetchObject", rttPrefix, "Content Get DisplayItem WS" });

			if (logger.isTraceEnabled()) {
				logger.trace("Fulltext getContentElement projectId=" + projectKey + " name=" + contentKey + " doHighlight=" + searchArgs.getDoHighlight()
						+ " ignoreConstraints=" + ignoreConstraintsMode + " contextTags=" + searchArgs.getContextTagsString() + " contextMode="
						+ searchArgs.getContextMode());
			}

			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetContentSearchEngineItem", null);
			request.setParameter("cdiCreationCallbackObject", searchArgs.getCreationCallback());

			request.setParameter("prjid", projectKey);
			request.setParameter("cntid", contentKey);
			// The depth string is parsed outside the try block, so a non-numeric depth throws
			// NumberFormatException out of fetchObject.
			request.setParameter("depth", Integer.parseInt(searchArgs.getDepth()));
			request.setParameter("attributePaths", (Serializable) attributePaths);
			request.setParameter("localePolicyList", localePolicyList);
			request.setParameter("rdeConstraintmode", ignoreConstraintsMode);
			request.setParameter("context-mode", searchArgs.getContextMode());
			request.setParameter("include-infos", (Serializable) includeModeMap);
			request.setParameter("item-tag", itemtag);
			request.setParameter("depth", Integer.parseInt(searchArgs.getDepth()));
			request.setParameter("locale", localeKey);

			request.setParameter("context-tags", (Serializable) searchArgs.getContextTagsMap());
			// highlighting only when requested and words are present
			if (BasicStringTool.isPositive(searchArgs.getDoHighlight()) && (highlightWords != null) && !highlightWords.isEmpty()) {
				request.setParameter("highlight", (Serializable) highlightWords);
			}
			request.setParameter("currentHit", currentHit);
			request.setParameter("searchEngineTagStorageProject", tagStorageProject);
			// These context values are passed through unchanged; a value of another type fails
			// here with ClassCastException.
			request.setParameter("preliminaryConstraintEvaluationResult", (String) context.getValue("preliminaryConstraintEvaluationResult"));

			request.setParameter("doCacheCDI", (Boolean) context.getValue("doCacheDisplayItemCacheInfo"));
			request.setParameter("redundantAttrPaths", (Serializable) context.getValue("redundantAttributePaths"));

			try {
				IoletResponse response = aSession.handleRequest(request);

				// The response has three outcomes: a message means no item, and the metainfo step
				// may still build a bare one; OK means blocked by policy and skips that step;
				// anything else carries the ContentDisplayItem.
				if (IoletUtils.isMessage(response)) {
					// no item generated (e.g. sniplet does not offer any
					// item)
					if (logger.isTraceEnabled()) {
						logger.trace("Fulltext getContentChunk for session=" + aSession.getId() + "getContent response message:" + response.getValue().toString());
					}
				} else if (IoletUtils.isOK(response)) {
					// no item generated (e.g. blocked due to
					// policy-reasons)
					if (logger.isDebugEnabled()) {
						logger.debug("Fulltext getContentChunk for session=" + aSession.getId() + "getContent was blocked due to policy-reasons:" + projectKey
								+ "/" + contentKey + "/" + localeKey);
					}
					skipThisSEItem = true;
				} else {
					resultElement = (ContentDisplayItem) response.getValue();
					// add the keys for the base contentElements to the
					// TaskKeys (invalidate the cache entry/maintained index
					// with this elements later)
					taskKeys.add(ObjectNamingKeyUtils.getContentStructuredKey(projectKey, contentKey, true));
					taskKeys.add(ObjectNamingKeyUtils.getContentStructuredKey(projectKey, contentKey, false));

					// add the included content_data_ids for invalidating
					// with this index
					List<IncludeContentData> includedContent = resultElement.getDrp().getIncludedContentXML();

					if (includedContent != null && !includedContent.isEmpty()) {
						for (IncludeContentData includedContentData : includedContent) {
							taskKeys.add(ObjectNamingKeyUtils.getContentStructuredKey(includedContentData.getProjectId(), includedContentData.getCntId(), true));
							taskKeys.add(ObjectNamingKeyUtils.getContentStructuredKey(includedContentData.getProjectId(), includedContentData.getCntId(), false));
						}
					}
					includedContent = resultElement.getDrp().getIncludedContentXSL();
					if (includedContent != null && !includedContent.isEmpty()) {
						for (IncludeContentData includedContentData : includedContent) {
							taskKeys.add(ObjectNamingKeyUtils.getContentStructuredKey(includedContentData.getProjectId(), includedContentData.getCntId(), true));
							taskKeys.add(ObjectNamingKeyUtils.getContentStructuredKey(includedContentData.getProjectId(), includedContentData.getCntId(), false));
						}
					}

					if (resultElement.getMetadata() == null) {
						skipThisSEItem = true;
					}
				}
			} catch (Exception ex) {
				// Any failure is logged only at trace level and the method carries on with the
				// metainfo step.
				if (logger.isTraceEnabled()) {
					logger.trace("Fulltext getContentChunk for session=" + aSession.getId() + toString());
					logLogger.trace("Fulltext getContentChunk", ex);
				}
			}
		}

		// / END get SearchEngineItem ///

		// / BEGIN add some information if requested ///

		if (!skipThisSEItem) {
			// Look for "metainfo" include modes
			String tagMetaInfo = includeModeMap.get("metainfo");
			boolean doShowOnlyExternalBaseInfosWithoutMetainfos = false;

			// External hits get a bare item element even without a metainfo mode, unless the item
			// tag is "notag".
			if (external && (tagMetaInfo == null) && !"notag".equals(itemtag)) {
				// only for items without references
				doShowOnlyExternalBaseInfosWithoutMetainfos = true;
			}

			if ((tagMetaInfo != null) || doShowOnlyExternalBaseInfosWithoutMetainfos) {
				if (doShowOnlyExternalBaseInfosWithoutMetainfos) {
					// "notag" makes the metadata element itself the metainfo target instead of a
					// new child.
					tagMetaInfo = "notag";
				}

				ResponseTimeTransaction rttGetItemAddition = ResponseTimer.beginTransaction(new Object[] {
						"ContentDisplayItemCacheFetcher.fetchObject", rttPrefix, " Content Get DisplayItem WS Addition" });

				// Reached for external hits, iolet messages and failed calls: a fresh item with an
				// empty request protocol and an element named itemtag, created in the context
				// document.
				if (resultElement == null) {
					resultElement = new ContentDisplayItem();
					// ...and set the drp for future enhancements.
					resultElement.setDrp(DocumentRequestProtocolFactory.newInstance(null));
					resultElement.setMetadata(DOMHelper.createElementNS(document, itemtag));
				}

				Element metaInfoElement = null;
				// For tagMetaInfo "meta", a <meta> element is built in the context document and
				// imported into the metadata's own document. The imported copy is then looked up
				// by name, since importNode returns a new node.
				if (!"notag".equals(tagMetaInfo) && !"".equals(tagMetaInfo)) {
					metaInfoElement = DOMHelper.createElementNS(document, tagMetaInfo);
					resultElement.getMetadata().appendChild(resultElement.getMetadata().getOwnerDocument().importNode(metaInfoElement, true));
					metaInfoElement = (Element) resultElement.getMetadata().getElementsByTagName(tagMetaInfo).item(0);
				} else {
					metaInfoElement = resultElement.getMetadata();
				}

				ResponseTimer.endTransaction(rttGetItemAddition);
			}
		}

		// / END add some information if requested ///

		if (logger.isTraceEnabled()) {
			logger.trace("Fulltext getContentElement name=" + contentKey + " result="
					+ (resultElement == null ? "none" : (resultElement.getMetadata() == null ? "no-data" : resultElement.getMetadata().toString())));
		}

		ResponseTimer.endTransaction(rttGetItem);
		return resultElement;
	}

	/**
	 * Works on a copy of the keys so the caller's map is untouched; an empty map also returns
	 * true.
	 */
	private boolean searchEngineInfoOnlyRequested(Map<String, String> includeModeMap) {
		Set<String> includeModes = new HashSet<String>(includeModeMap.keySet());
		includeModes.remove("metainfo");
		includeModes.remove("xmlfields");
		includeModes.remove("facet");
		return includeModes.isEmpty();
	}

}
