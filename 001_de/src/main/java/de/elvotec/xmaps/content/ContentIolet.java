package de.elvotec.xmaps.content;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * The iolet of the contents of a project (alias XCONTENT): reads a stored content for the object
 * naming service (FetchStandardContent), the include and tagging dynaments (GetContent), the
 * rendering (GetDocument) and the attachments (GetRawContent); checks the conditions of a content
 * for the reference dynament and the recently used lists (CheckContentConditions); counts the
 * contents of a content query (CountFilteredContents); locks, reads, updates and deletes a content
 * for the content and container dynaments. A content is named by its project ("prjid") and its
 * full path ("cntid"); an unknown content is answered with the message CNT0003I.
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
		boolean draftMode = Boolean.TRUE.equals(request.getParameter("draftMode"));
		ParameterHandler requestParameters = request.getParameter("requestparameters");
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
	 * data in that locale.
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
		if (locale != null && !BasicStringTool.isPositive(request.getParameter("rde-rd:allowAnyLocale"))
				&& BAO.StandardContent().hasLocalizedValues(content) && !BAO.StandardContent().hasData(content, locale)) {
			return new IoletResponseImpl(new Message(2, 0, CONTENT_NOT_FOUND, prjId + "/" + cntId + " has no data in locale " + locale));
		}
		IoletResponseImpl response = new IoletResponseImpl(content);
		response.forceDocumentRequestProtocol(this).putParam("ContentType", String.valueOf(content.getType()));
		return response;
	}

	/**
	 * The final content "cntid" of project "prjid" as XML document for the rendering: its data in
	 * the session's locale (else in its default locale) parsed; the document request protocol
	 * carries the content type ("ContentType").
	 *
	 * @return the document, or a message if there is no content or it is no XML
	 */
	public IoletResponse doGetDocument(IoletSession session, IoletRequest request) throws Exception {
		String prjId = request.getParameter("prjid");
		String cntId = request.getParameter("cntid");
		StandardContent content = ContentUtilities.fetchContentFromDatabase(session, prjId, cntId, 0, false,
				requestParameters(request));
		if (content == null) {
			return notFound(session, prjId, cntId);
		}
		ContentData data = BAO.StandardContent().getNoEx(content, session.getLocale());
		if (data == null) {
			data = BAO.StandardContent().getNoEx(content, BAO.StandardContent().getDefaultLocale(content));
		}
		String text = data == null ? null : ContentUtilities.getContentDataAsString(data, content.getType());
		Document document;
		try {
			document = text == null ? null : XmlDocumentStringHandler.createDocument(text);
		} catch (RuntimeException ex) {
			contentLogger.info("ContentIolet.doGetDocument: content={}/{} is no XML", ex, prjId, cntId);
			document = null;
		}
		if (document == null) {
			return new IoletResponseImpl(new Message(2, 0, "", prjId + "/" + cntId + ": no XML document"));
		}
		IoletResponseImpl response = new IoletResponseImpl();
		IoletUtils.setNodeValue(response, document);
		DocumentRequestProtocol drp = response.forceDocumentRequestProtocol(this);
		drp.putParam("ContentType", String.valueOf(content.getType()));
		return response;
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
		int mode = modeValue == null ? MODE_EXISTS : Integer.parseInt(modeValue.toString()) | MODE_EXISTS;
		StandardContent content = ContentUtilities.fetchContentFromDatabase(session, request.getParameter("prjid"),
				request.getParameter("cntid"), 0, BasicStringTool.isPositive(request.getParameter("allow_draft")), null);
		int result = checkConditions(content, mode, toLocale(request.getParameter("datalocale")),
				request.getParameter("group"), request.getParameter("path"));
		Serializable returnType = request.getParameter("returntype");
		if (returnType != null && Integer.parseInt(returnType.toString()) == RETURNTYPE_BOOLEAN) {
			return new IoletResponseImpl(Boolean.valueOf(result >= 0));
		}
		return new IoletResponseImpl(Integer.valueOf(result));
	}

	private static int checkConditions(StandardContent content, int mode, Locale locale, String group, String path) {
		if (content == null) {
			return -MODE_EXISTS;
		}
		if ((mode & MODE_VALIDPERIOD) != 0) {
			Period period = content.getValidityPeriod();
			if (period != null && !BAO.Period().isInTime(period, System.currentTimeMillis())) {
				return -MODE_VALIDPERIOD;
			}
		}
		if ((mode & MODE_DATA) != 0 && !BAO.StandardContent().hasLocalizedValues(content)) {
			return -MODE_DATA;
		}
		if ((mode & MODE_LOCALIZEDDATA) != 0 && locale != null && !BAO.StandardContent().hasData(content, locale)) {
			return -MODE_LOCALIZEDDATA;
		}
		String groupPath = groupPath(content.getContentGroup());
		if ((mode & MODE_GROUP) != 0 && group != null && !group.equals(groupPath)) {
			return -MODE_GROUP;
		}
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
		int tries = 1 + (BasicStringTool.isEmptyString((String) retries) ? 0 : Integer.parseInt(retries.toString().trim()));
		StandardContentURN urn = lockUrn(request);
		for (int i = 0; i < tries; i++) {
			try {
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
		StandardContent content = ControllerFactory.getContentController(DBIdent.getProject(prjId)).readContent(session, cntId,
				ContentStatus.DRAFTPRIORITY);
		if (content == null) {
			return notFound(session, prjId, cntId);
		}
		return new IoletResponseImpl(content);
	}

	/**
	 * Stores the changed content "content" in project "prjid".
	 *
	 * @return Boolean.TRUE, or a message if it is not stored
	 */
	public IoletResponse doUpdateContent2(IoletSession session, IoletRequest request) throws Exception {
		StandardContent content = request.getParameter("content");
		try {
			ControllerFactory.getContentController(DBIdent.getProject(request.getParameter("prjid"))).updateContent(session, content);
		} catch (Exception ex) {
			contentLogger.info("ContentIolet.doUpdateContent2: content={} not stored", ex, BAO.StandardContent().getFullPath(content));
			return new IoletResponseImpl(new Message(2, 0, "", ex.toString()));
		}
		return new IoletResponseImpl(Boolean.TRUE);
	}

	/**
	 * Deletes the content "cntid" of project "prjid" (see {@link ContentUtilities#deleteContent}).
	 *
	 * @return "OK", or the message CNT0006I with the report
	 */
	public IoletResponse doDeleteContent(IoletSession session, IoletRequest request) throws Exception {
		return ContentUtilities.deleteContent(session, request);
	}

	private static IoletResponse notFound(IoletSession session, String prjId, String cntId) {
		String text = session.getResourceBundle() == null ? null : session.getResourceBundle().get(CONTENT_NOT_FOUND);
		return new IoletResponseImpl(new Message(2, 0, CONTENT_NOT_FOUND, (text == null ? CONTENT_NOT_FOUND : text) + ": " + prjId + "/" + cntId));
	}

	private static ParameterHandler requestParameters(IoletRequest request) {
		Object parameters = request.getParameter("requestparameters");
		return parameters instanceof ParameterHandler ? (ParameterHandler) parameters : null;
	}

	private static Locale toLocale(Object locale) {
		if (locale instanceof Locale) {
			return (Locale) locale;
		}
		return locale == null || locale.toString().length() == 0 ? null : LocaleHelper.getInstance().toLocale(locale.toString());
	}

	private static String groupPath(ContentGroup group) {
		return group == null || group.getPath() == null ? "" : group.getPath();
	}

	private static StandardContentURN lockUrn(IoletRequest request) {
		return new StandardContentURN(request.getParameter("prjid"), request.getParameter("cntid"), ContentStatus.FINALPRIORITY);
	}

	private static LockService lockService() {
		return (LockService) Startup.getDiscoverSingleton().get(DSLockService.class);
	}
}
