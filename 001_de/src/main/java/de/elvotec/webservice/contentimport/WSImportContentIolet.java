/*
 * Turns one SOAP import request into a stored project content in two steps. doImportcontent copies
 * the request parameters into a ContentImportDefinition, and importContent reads most settings
 * back from that definition, plus project, mime, preview type and data from the request, to
 * validate, build the content data and store it. Validation stops at the first bad parameter,
 * checked in the order project, type, content. Afterwards doImportcontent may write the outcome
 * into the definition's report and always attaches the definition to the response.
 */
package de.elvotec.webservice.contentimport;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.webservice.WSConstants;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.content.ImportContentConstants;
import de.elvotec.xmaps.content.ImportContentHelper;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The iolet behind the SOAP ContentImport service ({@link ContentImportSoapBindingImpl}, alias
 * WS_IMPORTCONTENT): stores one attached file as the content "group/name" of a project, in the
 * language given, through the content controller. The value is 0 on success, {code, message}
 * for invalid parameters and a message string (reported as code -1) when the import is refused
 * or fails. The import is described by a {@link ContentImportDefinition} of the request's
 * parameters, answered in the response parameter "ContentImportDefinition" with its success or
 * error report ("flag_create_log"), from which the binding builds the report of its reply.
 */
public class WSImportContentIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger webservicesLogger = LoggerFactory.getLogger(LoggerConstants.WEBSERVICES);

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * Parameters: "name", "project", "group", "type" (content type name), "language", "encoding"
	 * (of text contents), "mime", the data in "content" (byte[]) or "attachmentfile" (File),
	 * "flag_archive_prev_version" (inverted by the caller: true = no archive version),
	 * "flag_set_final", "flag_overwrite_content", "flag_indexing" and "previewType" (1 = only bind
	 * the content as preview content of the session, nothing is stored); the definition also takes
	 * "contextTags", "prepareSearchText", "ignore_metaData", "script_before_import" and
	 * "flag_overwrite_group_assignment".
	 */
	public IoletResponse doImportcontent(IoletSession session, IoletRequest request) throws Exception {
		ContentImportDefinition definition = BAO.ContentImportDefinition().newContentImportDefinition(null);
		definition.setContentName(request.getParameter("name"));
		definition.setGroupName(request.getParameter("group"));
		definition.setContentType(request.getParameter("type"));
		definition.setLocaleString(request.getParameter("language"));
		definition.setEncoding(request.getParameter("encoding"));
		// The caller's flag is inverted once more here, so importContent reads noArchive =
		// !getArchive() back as the flag itself: flag true gives archive false, noArchive true and
		// the controller without versions.
		definition.setArchive(!isTrue(request.getParameter("flag_archive_prev_version")));
		definition.setContent_status(isTrue(request.getParameter("flag_set_final")));
		definition.setUpdateContent(isTrue(request.getParameter("flag_overwrite_content")));
		definition.setFull_text(isTrue(request.getParameter("flag_indexing")));
		definition.setContextTags(request.getParameter("contextTags"));
		Object prepareSearchText = request.getParameter("prepareSearchText");
		// Only an Integer is taken; a missing value or any other type, such as the String "2",
		// gives -1.
		definition.setPrepareSearchTextMode(prepareSearchText instanceof Integer ? ((Integer) prepareSearchText).intValue() : -1);
		definition.setIgnore_metaData(isTrue(request.getParameter("ignore_metaData")));
		definition.setScriptAfterImp(request.getParameter("script_before_import"));
		definition.setAssignGroup(isTrue(request.getParameter("flag_overwrite_group_assignment")));
		IoletResponse response = importContent(session, request, definition);
		// With flag_create_log, a success adds the content's full path to the success report. Any
		// other value goes to the error report: for an Object[] such as the {code, message} of
		// invalidParameter its second element, for a String message the string itself.
		if (isTrue(request.getParameter("flag_create_log"))) {
			Serializable value = response.getValue();
			if (Integer.valueOf(WSConstants.RETURN_SUCCESS).equals(value)) {
				BAO.ContentImportDefinition().addToSuccessReport(definition,
						ContentDirectoryPathSeparator.getFullPath(definition.getGroupName() == null ? "" : definition.getGroupName(), definition.getContentName()));
			} else {
				BAO.ContentImportDefinition().addToErrorReport(definition, value instanceof Object[] ? (String) ((Object[]) value)[1] : String.valueOf(value));
			}
		}
		// Set whether or not a log was written, so the binding can always read the definition from
		// the response.
		response.setParameter("ContentImportDefinition", definition);
		return response;
	}

	/**
	 * Reads the settings from the definition, which doImportcontent filled from the same request,
	 * so the flags here are the already inverted or defaulted ones. Returns the first invalid
	 * parameter, a refusal message, or the result of storing or binding the content.
	 */
	private static IoletResponse importContent(IoletSession session, IoletRequest request, ContentImportDefinition definition) throws Exception {
		String name = definition.getContentName();
		String project = request.getParameter("project");
		String group = definition.getGroupName();
		String typeName = definition.getContentType();
		String language = definition.getLocaleString();
		String encoding = definition.getEncoding();
		String mime = request.getParameter("mime");
		boolean noArchive = !definition.getArchive();
		boolean setFinal = definition.getContent_status();
		boolean overwrite = definition.getUpdateContent();
		boolean indexing = definition.getFull_text();
		Object previewType = request.getParameter(ImportContentConstants.PARAM_PREVIEW_TYPE);
		// Preview is on only for the Integer 1; 2, null or a String "1" import normally.
		boolean preview = previewType instanceof Integer && ((Integer) previewType).intValue() == 1;

		// A project that is missing or unknown to ProjectPropertyUtils answers
		// {RETURN_INVALID_PARAMETERS, message ending in "project"}.
		if (project == null || ProjectPropertyUtils.getProject(project) == null) {
			return invalidParameter(session, "project");
		}
		// A negative code means the type name was not resolved.
		short type = ContentUtilities.getContentType(typeName);
		if (type < 0) {
			return invalidParameter(session, "type");
		}

		// The byte array wins over the attachment file; the file is read only when there are no
		// bytes, and with neither the parameter "content" is reported invalid.
		byte[] bytes = request.getParameter("content");
		if (bytes == null) {
			File attachmentFile = request.getParameter("attachmentfile");
			if (attachmentFile == null) {
				return invalidParameter(session, "content");
			}
			// Reads the whole file into memory; an I/O failure propagates out of the iolet as an
			// exception.
			bytes = Files.readAllBytes(attachmentFile.toPath());
		}

		Locale locale = LocaleUtils.toLocale(language, null);
		ContentData data = buildContentData(bytes, type, encoding, mime, name, locale);

		DBIdent dbIdent = DBIdent.getProject(project);
		ContentController contentController = noArchive ? ControllerFactory.getContentControllerNoVersion(dbIdent)
				: ControllerFactory.getContentController(dbIdent);
		// A null group becomes an empty string, as in the success report of doImportcontent, so
		// both use the same path.
		String fullPath = ContentDirectoryPathSeparator.getFullPath(group == null ? "" : group, name);

		// Whether the content exists is decided by this read alone; null leads to creating a new
		// content below.
		StandardContent content = contentController.readContent(session, fullPath, ContentStatus.DRAFTPRIORITY);
		boolean exists = content != null;
		// An existing content is left unchanged unless overwrite is set; a preview uses it even
		// without overwrite.
		if (exists && !overwrite && !preview) {
			webservicesLogger.info("WSImportContentIolet.doImportcontent: content={} exists, not overwritten", fullPath);
			return new IoletResponseImpl("content " + fullPath + " exists in project " + project + " and is not overwritten");
		}
		// Only a new content gets the resolved type; an existing one keeps its own type.
		if (!exists) {
			content = contentController.createContent(session, fullPath, type);
			content.setType(type);
		}
		// Cleared on every import; final status is set afterwards only through
		// ContentUtilities.setFinal when flag_set_final is given.
		content.setFinalStatus(false);
		content.setFullText(indexing);
		BAO.StandardContent().add(content, data);

		// Returns before update, insert and setFinal, so a preview stores nothing and the archive
		// and final flags have no effect.
		if (preview) {
			ImportContentHelper.bindPreviewContent(session, project, content);
			webservicesLogger.info("WSImportContentIolet.doImportcontent: content={} bound as preview", fullPath);
			return new IoletResponseImpl(Integer.valueOf(WSConstants.RETURN_SUCCESS));
		}

		if (exists) {
			// An existing content is updated with archiving unless noArchive is set.
			contentController.updateContent(session, null, fullPath, content, !noArchive);
		} else {
			contentController.insertContent(session, content, false, true);
		}

		// setFinal answers null or a problem array; only a problem whose second element equals
		// _WS_ERROR fails the import with its first element as message, any other problem still
		// ends in success.
		if (setFinal) {
			Object[] problem = ContentUtilities.setFinal(session, dbIdent, fullPath, null, null, noArchive);
			if (problem != null && ImportContentConstants._WS_ERROR.equals(problem[1])) {
				return new IoletResponseImpl((String) problem[0]);
			}
		}
		webservicesLogger.info("WSImportContentIolet.doImportcontent: content={} imported into project={}", fullPath, project);
		return new IoletResponseImpl(Integer.valueOf(WSConstants.RETURN_SUCCESS));
	}

	/**
	 * XML and text contents are built from the text of the bytes in their encoding, all other
	 * types keep the bytes as binary data with the mime type.
	 */
	private static ContentData buildContentData(byte[] bytes, short type, String encoding, String mime, String name,
			Locale locale) throws Exception {
		ContentData data = null;
		// The four listed type codes take the text path and are decoded to a String; every other
		// type is stored as a BLOB.
		if (type == 0 || type == 1 || type == 4 || type == 7) {
			// A null or blank encoding decodes as UTF-8; otherwise the trimmed name is used, so "
			// ISO-8859-1 " works, while an unknown name throws UnsupportedEncodingException.
			String text = encoding == null || encoding.trim().length() == 0 ? new String(bytes, "UTF-8")
					: new String(bytes, encoding.trim());
			data = ContentUtilities.buildContentData(text, type, locale);
		} else {
			data = BAO.ContentData().newBlobContentData();
			BLOB blob = BAO.BLOB().newBLOB(name, mime);
			BAO.BLOB().setData(blob, bytes);
			data.setBlob(blob);
			BAO.ContentData().setLocale(data, locale);
		}
		// A given mime type is set on both paths, after the BLOB already received it through
		// newBLOB.
		if (mime != null) {
			BAO.ContentData().setMimeType(data, mime);
		}
		data.setLastUpdateTime(System.currentTimeMillis());
		return data;
	}

	private static boolean isTrue(Object value) {
		// Only a Boolean TRUE counts; null or the String "true" give false.
		return value instanceof Boolean && ((Boolean) value).booleanValue();
	}

	private static IoletResponse invalidParameter(IoletSession session, String parameter) {
		CisResourceBundle rb = session.getResourceBundle();
		// The message is the two resource texts followed by the parameter name, for example the
		// texts plus "type".
		return new IoletResponseImpl(new Object[] { Integer.valueOf(WSConstants.RETURN_INVALID_PARAMETERS),
				rb.get("WSGE_996E") + rb.get("WSCI_996E") + parameter });
	}
}
