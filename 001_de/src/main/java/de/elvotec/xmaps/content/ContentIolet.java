package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.TextDataBao;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.constraints.ConfirmationCallback;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ContentId;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.utils.ContentManagerHelper;
import de.elvotec.idea.apiutil.common.cache.CoaCacheKeyImpl;
import de.elvotec.idea.apiutil.common.cache.CoaContentCacheKey;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;
import de.elvotec.xmaps.content.displayitem.CreationCallback;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.dynament.TargetIndex;
import de.elvotec.xmaps.dynament.TargetIndexUtils;
import de.elvotec.xmaps.dynament.XmlDynamentProcessor;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The iolet of the contents of a project (alias XCONTENT): reads a stored content for the object
 * naming service (FetchStandardContent), the include and tagging dynaments (GetContent), the
 * rendering (GetDocument) and the attachments (GetRawContent); checks the conditions of a content
 * for the reference dynament and the recently used lists (CheckContentConditions); counts the
 * contents of a content query (CountFilteredContents); locks, reads, updates and deletes a content
 * and its data for the content and container dynaments; notifies the caches of a changed content
 * (NotifyCache), confirms contents for the session's user (ConfirmContentForSession) and rebuilds
 * the redundant structures of users or contents (ReorganizeFlatattributes). A content is named by
 * its project ("prjid") and its full path ("cntid"); an unknown content is answered with the
 * message CNT0003I.
 */
public class ContentIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

	/** message code of an unknown content, as ContentUtilities.deleteContent reports it */
	private static final String CONTENT_NOT_FOUND = "CNT0003I";

	/** the conditions of CheckContentConditions ("mode"), as the reference dynament sends them */
	private static final int MODE_EXISTS = 1;

	private static final int MODE_VALIDPERIOD = 2;

	private static final int MODE_DATA = 8;

	private static final int MODE_LOCALIZEDDATA = 16;

	private static final int MODE_GROUP = 32;

	private static final int MODE_GROUPHIERARCHICALLY = 64;

	/** "returntype" of CheckContentConditions asking for Boolean instead of the result code */
	private static final int RETURNTYPE_BOOLEAN = 4;

	/** The base module, as the other internal iolets of the content repository. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * The content "cntid" of project "prjid" for the object naming service: the final content, or
	 * with "draftMode" the draft if there is one, read for the visit group "visitGroup"; the load
	 * event gets the "requestparameters".
	 *
	 * @return the content, null if there is none
	 */
	public IoletResponse doFetchStandardContent(IoletSession session, IoletRequest request) throws Exception {
		Serializable visitGroup = request.getParameter("visitGroup");
		// Only Boolean.TRUE turns draft mode on; a string "true" counts as false.
		boolean draftMode = Boolean.TRUE.equals(request.getParameter("draftMode"));
		ParameterHandler requestParameters = request.getParameter("requestparameters");
		// The visit group may be any Serializable and is parsed from its text, so "3" and 3 both
		// give 3. A value that is not a number throws NumberFormatException. A missing value gives
		// 0.
		StandardContent content = ContentUtilities.fetchContentFromDatabase(session, request.getParameter("prjid"),
				request.getParameter("cntid"), visitGroup == null ? 0 : Integer.parseInt(visitGroup.toString()),
				draftMode, requestParameters);
		return new IoletResponseImpl(content);
	}

	/**
	 * The final content "cntid" of project "prjid" as it is stored (for attachments and event
	 * actions).
	 *
	 * @return the content, or the message key CNT0003I if there is none
	 */
	public IoletResponse doGetRawContent(IoletSession session, IoletRequest request) throws Exception {
		// Visit group 0 without draft and without request parameters, so the load event gets no
		// request parameters here.
		StandardContent content = ContentUtilities.fetchContentFromDatabase(session, request.getParameter("prjid"),
				request.getParameter("cntid"), 0, false, null);
		if (content == null) {
			return new IoletResponseImpl(CONTENT_NOT_FOUND);
		}
		return new IoletResponseImpl(content);
	}

	/**
	 * The content "cntid" of project "prjid" for an include: the final one, the draft too with
	 * "allow_draft". With "datalocale" (and without "rde-rd:allowAnyLocale") the content must have
	 * data in that locale. Its processed data is its data in "datalocale" (else the session's
	 * locale) with the dynaments run with the "dynamentprocessingdata".
	 *
	 * @return the content, or a message if there is none
	 */
	public IoletResponse doGetContent(IoletSession session, IoletRequest request) throws Exception {
		String prjId = request.getParameter("prjid");
		String cntId = request.getParameter("cntid");
		boolean allowDraft = BasicStringTool.isPositive(request.getParameter("allow_draft"));
		StandardContent content = ContentUtilities.fetchContentFromDatabase(session, prjId, cntId, 0, allowDraft,
				requestParameters(request));
		if (content == null) {
			return notFound(session, prjId, cntId);
		}
		Locale locale = toLocale(request.getParameter("datalocale"));
		// The locale check only applies to a content that has localized values. A content without
		// any data passes even when "datalocale" is given.
		if (locale != null && !BasicStringTool.isPositive(request.getParameter("rde-rd:allowAnyLocale"))
				&& BAO.StandardContent().hasLocalizedValues(content) && !BAO.StandardContent().hasData(content, locale)) {
			return new IoletResponseImpl(new Message(2, 0, CONTENT_NOT_FOUND, prjId + "/" + cntId + " has no data in locale " + locale));
		}
		IoletResponseImpl response = new IoletResponseImpl(content);
		// The protocol is forced before the data is processed so that the dynaments run in
		// processedData write into this response's protocol.
		DocumentRequestProtocol drp = response.forceDocumentRequestProtocol(this);
		drp.putParam("ContentType", String.valueOf(content.getType()));
		content.setProcessedContentData(processedData(session, request, content, locale == null ? session.getLocale() : locale, drp));
		return response;
	}

	/**
	 * @return the data of the content in the locale (else in its default locale) built anew as
	 *         ContentUtilities.buildContentData builds it (XML as a Document), the dynaments of a
	 *         document processed as doGetDocument processes them, with the remaining include depth
	 *         "depth" of the request; the stored data if it is no text
	 */
	private static ContentData processedData(IoletSession session, IoletRequest request, StandardContent content, Locale locale,
			DocumentRequestProtocol drp) {
		ContentData data = BAO.StandardContent().getNoEx(content, locale);
		// Falls back to the default locale. Data can still be null after this.
		if (data == null) {
			data = BAO.StandardContent().getNoEx(content, BAO.StandardContent().getDefaultLocale(content));
		}
		String text = ContentUtilities.getContentDataAsString(data, content.getType());
		if (text == null) {
			return data;
		}
		// The data is built from the text with the locale of the data actually found, which can be
		// the default locale rather than the one asked for.
		ContentData processed = ContentUtilities.buildContentData(text, content.getType(), BAO.ContentData().getLocale(data));
		DynamentProcessingBean bean = request.getParameter("dynamentprocessingdata");
		// Only XML data has its dynaments run. Other text types, and any data when there is no
		// processing bean, are returned as built.
		if (bean != null && processed instanceof XmlContentData) {
			Document document = BAO.XmlContentData().get((XmlContentData) processed);
			XmlDynaMentProcessingContext context = dynamentContext(session, request, content, bean, drp);
			context.putValue("depth", request.getParameter("depth"));
			XmlDynamentProcessor.process(context, document);
			// The processor changes the document in place; setting it back makes the processed
			// data carry the changed document.
			BAO.ContentData().set(processed, document);
		}
		return processed;
	}

	/**
	 * The content at the URL "url" (file:, http:, https:) for the project "prjid", read as the
	 * include dynament reads it (GET, in its own thread): a content "UrlRequestContent" of the type
	 * the answer has (XML, text or binary) with its data in the session's locale; the parameter
	 * "type" is the content type of the answer.
	 *
	 * @return the content, or a message if the URL can not be read
	 */
	public IoletResponse doGetUrlContent(IoletSession session, IoletRequest request) throws Exception {
		String url = request.getParameter("url");
		GetUrlContentRequest urlRequest = new GetUrlContentRequest(null, new Object(), url, "GET", null, -1, null, session.getId(), 0, 0,
				0, 0, "rde-rd:content", session.getLocale());
		// The request runs in its own thread, but join waits for it without a timeout, so this
		// call blocks until the URL is read or fails.
		urlRequest.start();
		urlRequest.join();
		if (urlRequest.getResultException() != null || urlRequest.getResultContent() == null) {
			// When only the content is missing, the exception part of the text reads "null".
			return new IoletResponseImpl(new Message(2, 0, "", url + ": no content " + urlRequest.getResultException()));
		}
		return urlRequest.createStandardContentResponse(session, request.getParameter("prjid"), "rde-rd:content");
	}

	/**
	 * The final content "cntid" of project "prjid" as XML document for the rendering: its data in
	 * the session's locale (else in its default locale) parsed, its dynaments processed with the
	 * request parameters of the "dynamentprocessingdata" (as DynamentCallIolet does; those left for
	 * the weblet context in "rde-rd:dynamentprocessinformations"); the document request protocol
	 * carries the content type ("ContentType").
	 *
	 * @return the document, or a message if there is no content (with the response parameter
	 *         "rdeStandardPropertyPage" content_not_found) or it is no XML
	 */
	public IoletResponse doGetDocument(IoletSession session, IoletRequest request) throws Exception {
		String prjId = request.getParameter("prjid");
		String cntId = request.getParameter("cntid");
		StandardContent content = ContentUtilities.fetchContentFromDatabase(session, prjId, cntId, 0, false,
				requestParameters(request));
		if (content == null) {
			// the rendering shows the project's standard page of this type (Weblet.handleException)
			IoletResponse response = notFound(session, prjId, cntId);
			response.setParameter("rdeStandardPropertyPage", "content_not_found");
			return response;
		}
		Document document = toDocument(content, session.getLocale(), prjId, cntId);
		// Null both when there is no data and when the data does not parse as XML.
		if (document == null) {
			return new IoletResponseImpl(new Message(2, 0, "", prjId + "/" + cntId + ": no XML document"));
		}
		IoletResponseImpl response = new IoletResponseImpl();
		IoletUtils.setNodeValue(response, document);
		DocumentRequestProtocol drp = response.forceDocumentRequestProtocol(this);
		drp.putParam("ContentType", String.valueOf(content.getType()));
		DynamentProcessingBean data = request.getParameter("dynamentprocessingdata");
		// Without processing data the document is returned unprocessed and the response has no
		// "rde-rd:dynamentprocessinformations".
		if (data != null) {
			XmlDynaMentProcessingContext context = dynamentContext(session, request, content, data, drp);
			XmlDynamentProcessor.process(context, document);
			// The cast throws ClassCastException if the informations object is not Serializable.
			response.setParameter("rde-rd:dynamentprocessinformations", (Serializable) context.getDynamentProcessingInformations());
		}
		return response;
	}

	/**
	 * @return the context in which the dynaments of the content "cntid" of project "prjid" run with
	 *         the request parameters of the dynament processing data, as DynamentCallIolet runs them
	 */
	private static XmlDynaMentProcessingContext dynamentContext(IoletSession session, IoletRequest request, StandardContent content,
			DynamentProcessingBean data, DocumentRequestProtocol drp) {
		XmlDynaMentProcessingContext context = new XmlDynaMentProcessingContext();
		context.putValue("session", session);
		context.setCurrentProjectId(request.getParameter("prjid"));
		// The request parameters of the processing data are registered as the request bean, so the
		// dynaments see them as request parameters.
		context.getParameterHandlerList().set(data.getRequestParameters(), NameBean.REQUEST_BEAN);
		context.setDocumentRequestProtocol(drp);
		context.setData(data);
		context.putValue("rde-rd:content", content);
		context.putValue("rde-rd:contentname", request.getParameter("cntid"));
		context.putValue("rde-rd:contenttype", Integer.valueOf(content.getType()));
		return context;
	}

	/**
	 * Checks the conditions "mode" (bits: 1 exists, 2 valid period, 8 data, 16 data in the locale
	 * "datalocale", 32 in the group "group", 64 below the group path "path" or "group") of the
	 * content "cntid" of project "prjid" (drafts too with "allow_draft").
	 *
	 * @return the result code: 0, or the negative bit of the first failed condition; with
	 *         "returntype" 4 Boolean.TRUE if all conditions hold
	 */
	public IoletResponse doCheckContentConditions(IoletSession session, IoletRequest request) throws Exception {
		Serializable modeValue = request.getParameter("mode");
		// Bit 1 is always added, so existence is always checked. A missing "mode" checks existence
		// only. For example "8" gives 9. A mode that is not a number throws NumberFormatException.
		int mode = modeValue == null ? MODE_EXISTS : Integer.parseInt(modeValue.toString()) | MODE_EXISTS;
		StandardContent content = ContentUtilities.fetchContentFromDatabase(session, request.getParameter("prjid"),
				request.getParameter("cntid"), 0, BasicStringTool.isPositive(request.getParameter("allow_draft")), null);
		int result = checkConditions(content, mode, toLocale(request.getParameter("datalocale")),
				request.getParameter("group"), request.getParameter("path"));
		Serializable returnType = request.getParameter("returntype");
		// The result is 0 or negative, so TRUE means every condition held. Any other "returntype"
		// gets the Integer code.
		if (returnType != null && Integer.parseInt(returnType.toString()) == RETURNTYPE_BOOLEAN) {
			return new IoletResponseImpl(Boolean.valueOf(result >= 0));
		}
		return new IoletResponseImpl(Integer.valueOf(result));
	}

	/**
	 * The conditions are checked in the order of their bits, and the first one that fails decides.
	 * For example, with mode 3 a content outside its validity period gives -2.
	 */
	private static int checkConditions(StandardContent content, int mode, Locale locale, String group, String path) {
		if (content == null) {
			return -MODE_EXISTS;
		}
		if ((mode & MODE_VALIDPERIOD) != 0) {
			Period period = content.getValidityPeriod();
			// A content without a validity period always passes this check.
			if (period != null && !BAO.Period().isInTime(period, System.currentTimeMillis())) {
				return -MODE_VALIDPERIOD;
			}
		}
		// Bit 8 asks for data in any locale, not in "datalocale".
		if ((mode & MODE_DATA) != 0 && !BAO.StandardContent().hasLocalizedValues(content)) {
			return -MODE_DATA;
		}
		// Without a locale, bit 16 passes.
		if ((mode & MODE_LOCALIZEDDATA) != 0 && locale != null && !BAO.StandardContent().hasData(content, locale)) {
			return -MODE_LOCALIZEDDATA;
		}
		// A content without a group has the group path "", so the group "" matches it under bit
		// 32.
		String groupPath = groupPath(content.getContentGroup());
		// This is an exact string comparison, so "news/" does not equal "news".
		if ((mode & MODE_GROUP) != 0 && group != null && !group.equals(groupPath)) {
			return -MODE_GROUP;
		}
		// "path" takes precedence over "group" for the hierarchical check.
		String parent = path != null ? path : group;
		if ((mode & MODE_GROUPHIERARCHICALLY) != 0 && parent != null
				&& !(groupPath.equals(parent) || groupPath.startsWith(parent.endsWith("/") ? parent : parent + "/"))) {
			return -MODE_GROUPHIERARCHICALLY;
		}
		return 0;
	}

	/**
	 * Counts the contents of the content query (request value) and sets the count as its extent
	 * size.
	 *
	 * @return the count
	 */
	public IoletResponse doCountFilteredContents(IoletSession session, IoletRequest request) throws Exception {
		ContentQueryImpl query = request.getValue();
		DBIdent dbIdent = DBIdent.getProject(query.getProjectName());
		int count = ManagerFactory.getContentManager(dbIdent).count(dbIdent, null, query.getDbFilter(false), null);
		// The count is set on the query object taken from the request value.
		query.setExtentSize(count);
		return new IoletResponseImpl(Integer.valueOf(count));
	}

	/**
	 * Locks the content "cntid" of project "prjid" for writing by the calling thread, trying once
	 * more for each of "retries".
	 *
	 * @return Boolean.TRUE if the lock is held, else Boolean.FALSE
	 */
	public IoletResponse doLockContent(IoletSession session, IoletRequest request) throws Exception {
		Serializable retries = request.getParameter("retries");
		// The value must be a String or the cast throws. An empty value gives one try, and "3"
		// gives four.
		int tries = 1 + (BasicStringTool.isEmptyString((String) retries) ? 0 : Integer.parseInt(retries.toString().trim()));
		StandardContentURN urn = lockUrn(request);
		// The tries follow each other with no pause between them.
		for (int i = 0; i < tries; i++) {
			try {
				// Only LockNotGrantedException leads to another try; any other exception ends the
				// call.
				lockService().lock(urn, LockType.WRITE);
				return new IoletResponseImpl(Boolean.TRUE);
			} catch (LockNotGrantedException ex) {
				contentLogger.debug("ContentIolet.doLockContent: lock of {} not granted, try={}", urn, i + 1);
			}
		}
		return new IoletResponseImpl(Boolean.FALSE);
	}

	/**
	 * Releases the lock LockContent took on the content "cntid" of project "prjid".
	 */
	public IoletResponse doUnlockContent(IoletSession session, IoletRequest request) throws Exception {
		// This always answers TRUE. The URN is built from "prjid" and "cntid" as LockContent
		// builds it, so both calls need the same values.
		lockService().unlock(lockUrn(request));
		return new IoletResponseImpl(Boolean.TRUE);
	}

	/**
	 * The content "cntid" of project "prjid" to be changed: the draft if there is one, else the
	 * final content.
	 *
	 * @return the content, or a message if there is none
	 */
	public IoletResponse doGetLockedContent(IoletSession session, IoletRequest request) throws Exception {
		String prjId = request.getParameter("prjid");
		String cntId = request.getParameter("cntid");
		// DRAFTPRIORITY returns the draft before the final content.
		StandardContent content = ControllerFactory.getContentController(DBIdent.getProject(prjId)).readContent(session, cntId,
				ContentStatus.DRAFTPRIORITY);
		if (content == null) {
			return notFound(session, prjId, cntId);
		}
		return new IoletResponseImpl(content);
	}

	/**
	 * Stores the changed content "content" in project "prjid" (with the version comment "comment")
	 * in place of its stored version.
	 *
	 * @return Boolean.TRUE, or a message if it is not stored
	 */
	public IoletResponse doUpdateContent2(IoletSession session, IoletRequest request) throws Exception {
		StandardContent content = request.getParameter("content");
		// A null comment keeps the content's current version comment.
		return updateContent(session, request.getParameter("prjid"), content, request.getParameter("comment"));
	}

	/**
	 * Deletes the content "cntid" of project "prjid" (see {@link ContentUtilities#deleteContent}).
	 *
	 * @return "OK", or the message CNT0006I with the report
	 */
	public IoletResponse doDeleteContent(IoletSession session, IoletRequest request) throws Exception {
		return ContentUtilities.deleteContent(session, request);
	}

	/**
	 * The data of the content "cntid" of project (request value) in the locale "datalocale" (else
	 * in its default locale) as XML document, for the content dynament's import; drafts too.
	 *
	 * @return the document, or a message if there is no content or it is no XML
	 */
	public IoletResponse doGetContentDataNode(IoletSession session, IoletRequest request) throws Exception {
		// The project comes from the request value here, not from "prjid".
		String prjId = request.getValue();
		String cntId = request.getParameter("cntid");
		StandardContent content = ControllerFactory.getContentController(DBIdent.getProject(prjId)).readContent(session, cntId,
				ContentStatus.DRAFTPRIORITY);
		if (content == null) {
			return notFound(session, prjId, cntId);
		}
		Locale locale = toLocale(request.getParameter("datalocale"));
		Document document = toDocument(content, locale == null ? session.getLocale() : locale, prjId, cntId);
		if (document == null) {
			return new IoletResponseImpl(new Message(2, 0, "", prjId + "/" + cntId + ": no XML document"));
		}
		IoletResponseImpl response = new IoletResponseImpl();
		IoletUtils.setNodeValue(response, document);
		return response;
	}

	/**
	 * Removes the data of the locale (request value; all data if it is empty) from the content
	 * "cntid" of project "prjid" and stores it as UpdateContent2 does.
	 *
	 * @return Boolean.TRUE, or a message if there is no content or it is not stored
	 */
	public IoletResponse doDeleteContentData(IoletSession session, IoletRequest request) throws Exception {
		String prjId = request.getParameter("prjid");
		String cntId = request.getParameter("cntid");
		StandardContent content = ControllerFactory.getContentController(DBIdent.getProject(prjId)).readContent(session, cntId,
				ContentStatus.DRAFTPRIORITY);
		if (content == null) {
			return notFound(session, prjId, cntId);
		}
		// A null or empty request value removes the data of every locale of the content.
		Locale locale = toLocale(request.getValue());
		if (locale != null) {
			BAO.StandardContent().deleteData(content, locale);
		} else {
			for (Locale contentLocale : BAO.StandardContent().getContentLocales(content)) {
				BAO.StandardContent().deleteData(content, contentLocale);
			}
		}
		// No comment is given, so the version comment stays as it is.
		return updateContent(session, prjId, content, null);
	}

	private static IoletResponse updateContent(IoletSession session, String prjId, StandardContent content, String comment) {
		if (comment != null) {
			content.setVersionComment(comment);
		}
		// The last editor is set to the session's login on every store.
		content.setLastEditor(session.getLogin());
		try {
			// Any failure to store is logged and answered as a message instead of being thrown.
			ControllerFactory.getContentController(DBIdent.getProject(prjId)).updateContent(session, content);
		} catch (Exception ex) {
			contentLogger.info("ContentIolet: content={}/{} not stored", ex, prjId, BAO.StandardContent().getFullPath(content));
			return new IoletResponseImpl(new Message(2, 0, "", ex.toString()));
		}
		return new IoletResponseImpl(Boolean.TRUE);
	}

	/**
	 * Tells the caches of all nodes that the content "cntid" of project "prjid", or the entry of the
	 * cache key "coacachekey", has changed, so that they drop it. The content must exist unless
	 * "check-existence" is false. With "synchronous" the notification is sent and answered, else it
	 * is dispatched.
	 *
	 * @return Boolean.TRUE, or a message if the content does not exist
	 */
	public IoletResponse doNotifyCache(IoletSession session, IoletRequest request) throws Exception {
		CoaCacheKeyImpl key = request.getParameter("coacachekey");
		Action action;
		// A cache key that is not a content key is notified by its internal key alone, with no
		// read from the database.
		if (key != null && !(key instanceof CoaContentCacheKey)) {
			action = new StringAction(key.getInternalKey());
		} else {
			// A content key supplies the project and the path; "prjid" and "cntid" are then
			// ignored.
			String prjId = key != null ? ((CoaContentCacheKey) key).getProjectId() : request.getParameter("prjid");
			String cntId = key != null ? ((CoaContentCacheKey) key).getContentPath() : request.getParameter("cntid");
			StandardContent content = ControllerFactory.getContentControllerNoVersion(DBIdent.getProject(prjId)).readContent(session,
					cntId, ContentStatus.FINALPRIORITY);
			if (content != null) {
				action = DSClusterCommunicationUtils.buildContentAction(prjId, content);
			} else if (BasicStringTool.isNegative(request.getParameter("check-existence"))) {
				action = new ContentAction(prjId, cntId, (short) -1, -1, 0, cntId, false);
			} else {
				return notFound(session, prjId, cntId);
			}
		}
		ActionNotification notification = ClusterCommunicationUtils.createActionNotification();
		notification.add(action);
		// Only Boolean.TRUE makes the call synchronous.
		if (Boolean.TRUE.equals(request.getParameter("synchronous"))) {
			ClusterCommunicationUtils.sendStandardNotification(notification);
		} else {
			ClusterCommunicationUtils.dispatchStandardNotification(notification);
		}
		return new IoletResponseImpl(Boolean.TRUE);
	}

	/**
	 * Confirms the contents the callback "confirmationCallback" names one by one for the session's
	 * user: its result is -1 for a content without constraints, 0 if the constraints grant reading,
	 * 1 if not (or there is no such final content), with the attributes of the content in the
	 * locale of the id.
	 *
	 * @return Boolean.TRUE
	 */
	public IoletResponse doConfirmContentForSession(IoletSession session, IoletRequest request) throws Exception {
		ConfirmationCallback callback = request.getParameter("confirmationCallback");
		ContentId id;
		// The loop runs until the callback returns null, and each id gets exactly one setResult.
		while ((id = callback.nextId()) != null) {
			StandardContent content = ContentUtilities.fetchContentFromDatabase(session, id.getProject(), id.getContentPath(), 0,
					false, null);
			int result;
			ParameterHandler attributes;
			if (content == null) {
				// A missing final content counts as not granted and has no attributes.
				result = 1;
				attributes = new MapParameterHandler();
			} else {
				Constraints constraints = content.getConstraints();
				if (constraints == null || constraints.constraintsIsEmpty()) {
					result = -1;
				} else {
					ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(
							session.getSessionUserData().getUser(), content);
					context.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session)));
					result = BAO.Constraints().grantRead(constraints, context) ? 0 : 1;
				}
				// The attributes are read in the id's locale when it has one, else in the
				// session's locale.
				attributes = BAO.StandardContent().getParameterHandler(content, id.getLocale() == null ? session.getLocale() : id.getLocale());
			}
			callback.setResult(id, result, attributes, null);
		}
		return new IoletResponseImpl(Boolean.TRUE);
	}

	/**
	 * Rebuilds the redundant structures (target indexes) of the users (attribute type "attrType"
	 * USER) or of the contents of the project (request value): "acttarget" names each index with
	 * its action ("name#all#other#none": none, index or all), with "updateDbSchema" the database
	 * indexes are updated first (see {@link TargetIndexUtils#reorganizeFlatAttributes}).
	 *
	 * @return the number of errors; a database script the server may not run itself is answered
	 *         in the parameter "updateTargetScript"
	 */
	public IoletResponse doReorganizeFlatattributes(IoletSession session, IoletRequest request) throws Exception {
		Map<String, Integer> actionMapping = new HashMap<String, Integer>();
		String actions = request.getParameter("acttarget");
		if (actions != null && actions.length() > 0) {
			String[] parts = actions.split("#");
			// The text is read in pairs, so "a#all#b#index" maps a to ALL and b to INDEX. An
			// unknown action gives NONE, a trailing name without an action is ignored, and a
			// repeated name keeps its last action.
			for (int i = 0; i + 1 < parts.length; i += 2) {
				int action = "all".equals(parts[i + 1]) ? TargetIndexUtils.ACTION_ALL
						: "index".equals(parts[i + 1]) ? TargetIndexUtils.ACTION_INDEX : TargetIndexUtils.ACTION_NONE;
				actionMapping.put(parts[i], Integer.valueOf(action));
			}
		}
		TargetIndex.AttrType attrType = request.getParameter("attrType");
		StringWriter script = new StringWriter();
		// The database schema is updated unless "updateDbSchema" is Boolean.FALSE. A missing
		// "attrType" means contents.
		int errors = TargetIndexUtils.reorganizeFlatAttributes(session, request.getValue(), null,
				!Boolean.FALSE.equals(request.getParameter("updateDbSchema")), actionMapping,
				attrType == null ? TargetIndex.AttrType.CONTENT : attrType, script);
		IoletResponseImpl response = new IoletResponseImpl(Integer.valueOf(errors));
		// The script parameter is only set when something was written to it.
		if (script.getBuffer().length() > 0) {
			response.setParameter("updateTargetScript", script.toString());
		}
		return response;
	}

	/**
	 * The item of a search hit (search engine, target and tagging dynaments): the final content
	 * "cntid" of project "prjid" in the "locale" of the hit as element "item-tag" with what the
	 * include modes "include-infos" ask for (context in the "context-mode" with the "highlight"
	 * words, the "context-tags", ...), completed by the creation callback
	 * "cdiCreationCallbackObject". With the constraint mode NO ("rdeConstraintmode") the content's
	 * constraints must grant the session's user reading.
	 *
	 * @return the ContentDisplayItem; Boolean.TRUE if the constraints block the item; a message
	 *         if there is no such content
	 */
	public IoletResponse doGetContentSearchEngineItem(IoletSession session, IoletRequest request) throws Exception {
		String prjId = request.getParameter("prjid");
		String cntId = request.getParameter("cntid");
		StandardContent content = ContentUtilities.fetchContentFromDatabase(session, prjId, cntId, 0, false, null);
		if (content == null) {
			return notFound(session, prjId, cntId);
		}
		// A result the caller has already worked out skips the evaluation here entirely.
		String constraintsResult = request.getParameter("preliminaryConstraintEvaluationResult");
		if (constraintsResult == null) {
			constraintsResult = "not-evaluated";
			// Any constraint mode other than NO leaves the result as "not-evaluated".
			if (request.getParameter("rdeConstraintmode") == DynaMentConstants.IgnoreConstraintsMode.NO) {
				Constraints constraints = content.getConstraints();
				constraintsResult = "no-constraints";
				if (constraints != null && !constraints.constraintsIsEmpty()) {
					ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(session.getSessionUserData().getUser(), content);
					context.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session)));
					constraintsResult = BAO.Constraints().grantRead(constraints, context) ? "matched" : "not-matched";
				}
			}
		}
		// Only "not-matched" blocks the item. The caller gets Boolean.TRUE in place of a display
		// item.
		if ("not-matched".equals(constraintsResult)) {
			return new IoletResponseImpl(Boolean.TRUE);
		}
		CreationCallback callback = request.getParameter("cdiCreationCallbackObject");
		Locale locale = toLocale(request.getParameter("locale"));
		ContentData data = BAO.StandardContent().getNoEx(content, locale == null ? session.getLocale() : locale,
				SearchEngineUtils.getSearchEngineLocalePolicy(prjId, content));
		if (data == null) {
			// Falls back to the default locale. When data is still null, the locale of the
			// request, which may itself be null, is given to the info element.
			data = BAO.StandardContent().getNoEx(content, BAO.StandardContent().getDefaultLocale(content));
		}
		Map<String, String> includeModes = request.getParameter("include-infos");
		String contextMode = request.getParameter("context-mode");
		List<String> highlightWords = request.getParameter("highlight");
		if (callback != null) {
			// The callback may replace the context mode and switch highlighting off.
			contextMode = callback.overrideContextMode(contextMode);
			highlightWords = callback.highlightWords() ? highlightWords : null;
		}
		Document document = DOMHelper.newDocument();
		Element item = BAO.StandardContent().toXmlInfoElement(content, document, data, request.getParameter("item-tag"), highlightWords,
				constraintsResult, data == null ? locale : BAO.ContentData().getLocale(data), request.getParameter("context-tags"),
				contextMode, includeModes == null ? new HashMap<String, String>() : includeModes, null, new HashMap<String, String>(), null, 0);
		ContentDisplayItem displayItem = new ContentDisplayItem();
		IoletResponseImpl response = new IoletResponseImpl(displayItem);
		displayItem.setMetadata(item);
		// The protocol is forced before the callback runs so that the callback can use it.
		displayItem.setDrp(response.forceDocumentRequestProtocol(this));
		if (callback != null) {
			callback.handleCreation(displayItem, item, session, request, content, constraintsResult, document);
		}
		return response;
	}

	/**
	 * Adds to the text data of the final content "cntid" of project "prjid" in "datalocale"
	 * (with "forcedLocalePolicy" searchengine-locale-policy: as the search engine selects it)
	 * what the highlighting of search hits reads and it lacks: its search text, the values of the
	 * "contexttagsmap" tags and, with a "contextmode", the beginning of its context; the content is
	 * stored with them.
	 *
	 * @return Boolean.TRUE if something was added, Boolean.FALSE if not; a message if there is no
	 *         such content
	 */
	public IoletResponse doAddSearchRedundancy(IoletSession session, IoletRequest request) throws Exception {
		String prjId = request.getParameter("prjid");
		String cntId = request.getParameter("cntid");
		ContentController controller = ControllerFactory.getContentController(DBIdent.getProject(prjId));
		StandardContent content = controller.readContent(session, cntId, ContentStatus.FINALONLY);
		if (content == null) {
			return notFound(session, prjId, cntId);
		}
		Locale locale = toLocale(request.getParameter("datalocale"));
		LocalePolicy policy = "searchengine-locale-policy".equals(request.getParameter("forcedLocalePolicy"))
				? SearchEngineUtils.getSearchEngineLocalePolicy(prjId, content) : LocalePolicy.ANY;
		ContentData data = BAO.StandardContent().getNoEx(content, locale == null ? session.getLocale() : locale, policy);
		// The bits say what is missing: 1 the search text, 2 the start of the context, 4 the value
		// of at least one context tag.
		int mode = 0;
		Map<String, String> contextTags = request.getParameter("contexttagsmap");
		// Data that is not text is never changed and gives FALSE.
		if (data instanceof TextData) {
			TextData textData = (TextData) data;
			if (!BAO.TextData().hasSearchTextString(textData)) {
				mode |= 1;
			}
			if (contextTags != null) {
				for (String tag : contextTags.keySet()) {
					if (textData.extractedTagsGet(tag) == null) {
						mode |= 4;
					}
				}
			}
			String contextMode = request.getParameter("contextmode");
			// A context mode of "none" asks for no context.
			if (contextMode != null && !"none".equals(contextMode) && textData.extractedTagsGet(TextDataBao.CONTEXT_START_TAG) == null) {
				mode |= 2;
			}
			if (mode != 0) {
				// All context tags are passed, not only the missing ones. The whole content is
				// stored again after this.
				BAO.TextData().computeSearchTextString(textData, mode, null, contextTags == null ? null : contextTags.keySet().iterator());
				controller.updateContent(session, content);
			}
		}
		return new IoletResponseImpl(Boolean.valueOf(mode != 0));
	}

	/**
	 * Indexes the contents of the projects of the request value (a list of project names) anew:
	 * the collections of the projects are deleted and each final content is queued for the search
	 * engine connectors (ContentManagerHelper.reindexSearchengine), in the background if
	 * "reddot.searchengine.reindex.background" is set.
	 *
	 * @return the number of contents queued
	 */
	public IoletResponse doReindexVerity(IoletSession session, IoletRequest request) throws Exception {
		List<String> projects = (List<String>) request.getValue();
		ContentManagerHelper helper = DSHelperProvider.get(ContentManagerHelper.class);
		int count = 0;
		for (String project : projects) {
			// Empty project names are skipped and add nothing to the count.
			if (!BasicStringTool.isEmptyString(project)) {
				count += helper.reindexSearchengine(SearchEngineUtils.isBackgroundReindexingEnabled(), false, DBIdent.getProject(project), null,
						session, project, null);
			}
		}
		return new IoletResponseImpl(Integer.valueOf(count));
	}

	/**
	 * A failed parse is logged and gives null, so callers answer data that is not XML the same way
	 * as data that is missing.
	 */
	private static Document toDocument(StandardContent content, Locale locale, String prjId, String cntId) {
		ContentData data = BAO.StandardContent().getNoEx(content, locale);
		if (data == null) {
			data = BAO.StandardContent().getNoEx(content, BAO.StandardContent().getDefaultLocale(content));
		}
		String text = data == null ? null : ContentUtilities.getContentDataAsString(data, content.getType());
		try {
			return text == null ? null : XmlDocumentStringHandler.createDocument(text);
		} catch (RuntimeException ex) {
			contentLogger.info("ContentIolet: content={}/{} is no XML", ex, prjId, cntId);
			return null;
		}
	}

	private static IoletResponse notFound(IoletSession session, String prjId, String cntId) {
		// The localized text is used when the session has one; otherwise the message code itself.
		// The message reads "<text>: <project>/<content>".
		String text = session.getResourceBundle() == null ? null : session.getResourceBundle().get(CONTENT_NOT_FOUND);
		return new IoletResponseImpl(new Message(2, 0, CONTENT_NOT_FOUND, (text == null ? CONTENT_NOT_FOUND : text) + ": " + prjId + "/" + cntId));
	}

	/**
	 * @return the request parameters for the load event: "requestparameters", else those of the
	 *         dynament processing data "dynamentprocessingdata"
	 */
	private static ParameterHandler requestParameters(IoletRequest request) {
		Object parameters = request.getParameter("requestparameters");
		Object bean = request.getParameter("dynamentprocessingdata");
		// "requestparameters" takes precedence; the processing data is only used when that is
		// missing.
		if (parameters == null && bean instanceof DynamentProcessingBean) {
			parameters = ((DynamentProcessingBean) bean).getRequestParameters();
		}
		// A value of any other type gives null.
		return parameters instanceof ParameterHandler ? (ParameterHandler) parameters : null;
	}

	private static Locale toLocale(Object locale) {
		if (locale instanceof Locale) {
			return (Locale) locale;
		}
		// A Locale is passed through unchanged. Null or empty text gives null.
		return locale == null || locale.toString().length() == 0 ? null : LocaleHelper.getInstance().toLocale(locale.toString());
	}

	private static String groupPath(ContentGroup group) {
		// A missing group or path gives "", never null.
		return group == null || group.getPath() == null ? "" : group.getPath();
	}

	private static StandardContentURN lockUrn(IoletRequest request) {
		// The URN always uses FINALPRIORITY, whether the draft or the final content is being
		// changed.
		return new StandardContentURN(request.getParameter("prjid"), request.getParameter("cntid"), ContentStatus.FINALPRIORITY);
	}

	private static LockService lockService() {
		return (LockService) Startup.getDiscoverSingleton().get(DSLockService.class);
	}
}
