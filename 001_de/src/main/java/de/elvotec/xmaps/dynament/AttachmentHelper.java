package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.TempFileUtils;
import de.elvotec.db.access.controller.email.AttachmentType;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbsupport.jdo.helper.BlobData;
import de.elvotec.dbsupport.jdo.helper.ByteArrayBlobData;
import de.elvotec.dbsupport.jdo.helper.FileBlobData;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.Mime;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.Requestor;
import de.elvotec.util.bind.FileResource;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.MimeHeader;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * helper class to work with attachments
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttachmentHelper {

	/** constructor is not for public use */
	private AttachmentHelper() {
		// do not use
	}

	/** Logger for this class */
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);

	/** element-name for attachments */
	private static final String ELEM_ATTACHMENT = "rde-rd:attachment";

	/** attribute-name for content-id */
	private static final String ATTR_DM_ATT_ID = "content-id";

	/** attribute-name for character-encoding */
	private static final String ATTR_DM_ENCODING = "encoding";

	/** attribute-name for mime-type */
	private static final String ATTR_DM_MIME_TYPE = "mime-type";

	/** attribute-name for attachment-type */
	private static final String ATTR_DM_ATT_TYPE = "type";

	/** type-name for embedded-type */
	private static final String TYPE_EMBEDDED = "embedded";

	/** type-name for content-type */
	private static final String TYPE_CONTENT = "content";

	/** type-name for named-type */
	private static final String TYPE_NAMED = "named";

	/** attribute-name for link */
	private static final String ATTR_DM_REFERENCE = "ref";

	/** attribute-name for content-id */
	private static final String ATTR_DM_CONTENT = "content";

	/** attribute-name for project-id */
	private static final String ATTR_DM_PROJECT = "project";

	/** attribute-name for language */
	private static final String ATTR_DM_LANG = "language";

	/** attribute-name for locale */
	private static final String ATTR_DM_LOCALE = "locale";

	/** warning-code: default character-encoding is unsupported */
	private static final int WARN_ATT_UNSUPPORTED_ENCODING = 0;

	/** warning-code: parsing of a attachment failed */
	private static final int WARN_ATT_PREPARE_ATTACHMENT_FAILED = 1;

	/** warning-code: missing content */
	private static final int WARN_ATT_CONTENT_ERROR = 2;

	/** error-code: missing parameter */
	private static final int ERROR_ATT_MISSING_PARAMETER = 0;

	/**
	 * Returns an iterator for the headers of an <code>AttachmentPart</code>.
	 *
	 * @param attachmentPart
	 *            AttachmentPart to handle
	 * @return HeaderIterator for the headers of the given <code>AttachmentPart</code>
	 */
	private static HeaderIterator getHeaderIterator(final AttachmentPart attachmentPart) {
		return new HeaderIterator() {
			/** headers to iterate */
			Iterator headers = attachmentPart.getAllMimeHeaders();

			/** current header */
			MimeHeader header = null;

			/**
			 * @see HeaderIterator#hasNext()
			 */
			@Override
			public boolean hasNext() {
				return this.headers.hasNext();
			}

			/**
			 * @see HeaderIterator#next()
			 */
			@Override
			public String next() {
				// currentValue is valid only after next; calling it first returns from a null
				// header and fails.
				this.header = (MimeHeader) this.headers.next();
				return this.header.getName();
			}

			/**
			 * @see HeaderIterator#currentValue()
			 */
			@Override
			public String currentValue() {
				return this.header.getValue();
			}
		}; // iterator
	} // getHeaderIterator

	/**
	 * Returns an iterator for the headers of an <code>Attachment</code>.
	 *
	 * @param attachment
	 *            Attachment to handle
	 * @return HeaderIterator for the headers of the given <code>Attachment</code>
	 */
	private static HeaderIterator getHeaderIterator(final de.elvotec.idea.bb.div.apachefileupload.Attachment attachment) {
		return new HeaderIterator() {
			/** headers to iterate */
			Iterator headers = attachment.getHeaders();

			/** additional headers to iterate */
			String[] additionalHeaders = {
					attachment.getFileName(), String.valueOf(attachment.getLength()), attachment.getFieldName()
			};

			/** index of the next additional header to return */
			int additionalHeaderIndex = 0;

			/** keys for additional headers */
			String[] additionalHeaderKeys = {
					"file-name", "file-size", "field-name"
			};

			/** value of the current header */
			String currentValue = null;

			/** next header */
			Map.Entry header = null;

			/**
			 * @see HeaderIterator#hasNext()
			 */
			@Override
			public boolean hasNext() {
				// The three synthetic headers file-name, file-size and field-name are returned
				// first, then the real upload headers.
				return this.additionalHeaderIndex < this.additionalHeaderKeys.length || this.headers.hasNext();
			}

			/**
			 * @see HeaderIterator#next()
			 */
			@Override
			public String next() {
				String key;

				if (this.additionalHeaderIndex < this.additionalHeaderKeys.length) {
					key = this.additionalHeaderKeys[this.additionalHeaderIndex];
					this.currentValue = this.additionalHeaders[this.additionalHeaderIndex];

					this.additionalHeaderIndex++;
				} else {
					this.header = (Map.Entry) this.headers.next();
					key = (String) this.header.getKey();
					this.currentValue = (String) this.header.getValue();
				}
				return key;
			}

			/**
			 * @see HeaderIterator#currentValue()
			 */
			@Override
			public String currentValue() {
				return this.currentValue;
			}
		}; // iterator
	} // getHeaderIterator

	/**
	 * Parses an <code>AttachmentPart</code> and creates an XMaps content from it.
	 *
	 * @param requestor
	 *            Requestor
	 * @param handler
	 *            ParameterHandler to create new Parmeter in
	 * @param attachmentAttributeName
	 *            name to use for the content attribute
	 * @param entryCacheId
	 *            cache-id to use for this attachment
	 * @param projectId
	 *            default project_id
	 * @param attachment
	 *            attachment to handle
	 * @return Standard content entity
	 */
	public static StandardContent processAttachment(final Requestor requestor, final ParameterHandler handler,
			final String attachmentAttributeName, final String entryCacheId, final String projectId,
			final AttachmentPart attachment) throws Exception {

		// create content
		final StandardContent content = createStandardContent(projectId, entryCacheId, attachment);

		// create attribute and bind content
		prepareAttributeAndBindContent(requestor, handler, attachmentAttributeName, entryCacheId, projectId, content,
				getHeaderIterator(attachment), null);

		return content;
	} // processAttachment

	/**
	 * Parses an <code>Attachment</code> and creates an XMaps content from it.
	 *
	 * @param requestor
	 *            Requestor
	 * @param handler
	 *            ParameterHandler to create new Parmeter in
	 * @param attachmentAttributeName
	 *            name to use for the content attribute
	 * @param entryCacheId
	 *            cache-id to use for this attachment
	 * @param projectId
	 *            default project_id
	 * @param attachment
	 *            attachment to handle
	 * @return Standard content entity
	 */
	public static StandardContent processAttachment(final Requestor requestor, final ParameterHandler handler,
			final String attachmentAttributeName, final String entryCacheId, final String projectId,
			final de.elvotec.idea.bb.div.apachefileupload.Attachment attachment) throws Exception {

		String fileType = attachment.getFileName();

		int extIndex = -1;

		// A name without a dot, or a null name, gives an empty extension.
		if (fileType != null) {
			extIndex = fileType.lastIndexOf('.');
		}

		if (extIndex == -1) {
			fileType = "";
		} else {
			fileType = fileType.substring(extIndex + 1);
		}

		InputStream inputStream = null;
		StandardContent contentEntity = null;

		try {
			inputStream = attachment.getBodyData();

			contentEntity = AttachmentHelper.createStandardContent(projectId, entryCacheId,
					cutFileName(attachment.getFileName()), fileType, inputStream, null, attachment.getContentType());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		if (contentEntity != null) {
			// create attribute and bind content
			prepareAttributeAndBindContent(requestor, handler, attachmentAttributeName, entryCacheId, projectId,
					contentEntity, getHeaderIterator(attachment), attachment.getFieldName());
		}
		return contentEntity;
	} // processAttachment

	/**
	 * cut the given filename to its basename (without path information)
	 *
	 * @param filename
	 *            Filename
	 * @return basename
	 */
	private static String cutFileName(final String filename) {
		String result = filename;

		// Both separators are stripped in turn so Windows and Unix client paths reduce to the base
		// name; a null file name fails here.
		int index = result.lastIndexOf('\\');

		if (index != -1)
			result = result.substring(index + 1);

		index = result.lastIndexOf('/');

		if (index != -1)
			result = result.substring(index + 1);

		return result;
	} // cutFileName

	/**
	 * create a parameter for the attachment
	 *
	 * @param requestor
	 *            Requestor
	 * @param handler
	 *            ParameterHandler
	 * @param attachmentAttributeName
	 *            attribute-name
	 * @param entryCacheId
	 *            cache-id
	 * @param projectId
	 *            project_id
	 * @param content
	 *            content
	 * @param headers
	 *            iterator for headers
	 * @param attributeCopy
	 *            value of an optional attribute, which is to be coppied from the headers
	 */
	private static void prepareAttributeAndBindContent(final Requestor requestor, final ParameterHandler handler,
			final String attachmentAttributeName, final String entryCacheId, final String projectId,
			final StandardContent content, final HeaderIterator headers, final String attributeCopy) {

		// create attribute
		createAttributeFromHeaders(handler, attachmentAttributeName, entryCacheId, headers, attributeCopy,
				BAO.StandardContent().getTypeName(content));

		// create content for ONS
		final ObjectNamingService ons = ObjectNamingService.getInstance();
		// Marked final before binding so the ONS gets the finished content.
		content.setFinalStatus(true);

		// Bound with request scope below, so the attachment is visible only for the current
		// request.
		ons.bindContent(content, projectId, -1L, CacheConstants.CreationPenalty.IMPOSSIBLE);
		CacheUtils.setScope(ObjectNamingKeyUtils.getContentStructuredKey(content, projectId), requestor,
				CacheConstants.CacheScope.REQUEST);
	} // prepareAttributeAndBindContent

	/**
	 * Creates a content-entity from an <code>AttachmentPart</code>.
	 *
	 * @param projectId
	 *            default project_id
	 * @param entryCacheId
	 *            cache-id to use for this attachment
	 * @param attachment
	 *            attachment to handle
	 * @return Standard content entity
	 */
	public static StandardContent createStandardContent(final String projectId, final String entryCacheId,
			final AttachmentPart attachment) throws Exception {
		InputStream encodedInStream = null;

		try {
			encodedInStream = attachment.getDataHandler().getInputStream();

			final String contentExtension = Mime.getInstance().mimeTypeToExtension(attachment.getContentType());

			return createStandardContent(projectId, entryCacheId, entryCacheId, contentExtension, encodedInStream, null,
					attachment.getContentType());
		} finally {
			IOUtils.closeQuietly(encodedInStream);
		} // try-catch
	} // createStandardContent

	/**
	 * Creates a content-entity from an <code>InputStream</code>.
	 *
	 * @param projectId
	 *            default project_id
	 * @param entryCacheId
	 *            cache-id to use for this attachment
	 * @param fileName
	 *            name of the file
	 * @param fileExtension
	 *            file-extension of the file
	 * @param inputStream
	 *            transfer-encoded <code>InputStream</code>
	 * @param encoding
	 *            desired character-encoding
	 * @param externalContentType
	 *            content-type to use
	 * @return Standard content entity
	 */
	public static StandardContent createStandardContent(final String projectId, final String entryCacheId,
			final String fileName, final String fileExtension, final InputStream inputStream, String encoding,
			final String externalContentType) throws IOException {

		ContentData contentData = null;
		StandardContent contentEntity = null;

		if (inputStream != null) {
			final String mime_type = EncodingHelper.getMimeTypeFromContentType(externalContentType);

			if (encoding == null) {
				encoding = EncodingHelper.getEncodingFromContentType(externalContentType);
			}

			short type = Mime.getInstance().getCisTypeFromMimeType(externalContentType);

			// unknown mime type: fall back to the file extension
			if (type == 9) {
				type = Mime.getInstance().getCisTypeFromExtension(fileExtension);
			}

			// Types 4 and 7 become text content and 0 and 1 become XML content, both decoded to a
			// String with the given encoding; every other type is stored as a binary BLOB without
			// decoding. createDataHandler reads types 0, 1, 4 and 7 back as TextData, so these
			// groups must stay in step.
			switch (type) {
			case 4:
			case 7: {
				// A null encoding makes inputStreamToString fall back to the platform default
				// charset, so text attachments without a charset in the content type decode
				// differently across servers.
				final String contentAsString = inputStreamToString(inputStream, encoding);

				contentData = BAO.TextContentData().newTextContentData(contentAsString);

				final BLOB blob = contentData.getBlob();
				blob.setMimeType(mime_type);
				blob.setName(fileName);

				break;
			}

			case 0:
			case 1: {
				final String contentAsString = inputStreamToString(inputStream, encoding);

				contentData = BAO.XmlContentData().newXmlContentData(contentAsString, false);

				final BLOB blob = contentData.getBlob();
				blob.setMimeType(mime_type);
				blob.setName(fileName);

				break;
			}

			default: {
				final BLOB blob = BAO.BLOB().newBLOB(fileName, "");
				BAO.BLOB().setMimeType(blob, mime_type);
				final BlobData blobData = createBlobData(inputStream, entryCacheId, fileExtension);
				BAO.BLOB().setData(blob, blobData);

				contentData = BAO.BlobContentData().newBlobContentData(blob);
				break;
			}

			} // switch

			// contentData is null only when the input stream is null, so a null stream yields a
			// null content and the callers skip binding.
			if (contentData != null) {
				// The cache id doubles as the content name, so it must be unique within the
				// project or binding replaces an earlier attachment.
				contentEntity = BAO.StandardContent().newStandardContent(type, entryCacheId, "attachment", projectId);
				final Project project = ProjectPropertyUtils.getProject(projectId);

				BAO.ContentData().setLocale(contentData, project.getDefaultLocale());
				BAO.StandardContent().add(contentEntity, contentData);
				BAO.ContentData().setMimeType(contentData, mime_type);

			} // if

		} // if

		return contentEntity;
	} // createStandardContent

	/**
	 * Copies the stream into blob data, kept in memory for small data and in a temporary file otherwise.
	 *
	 * @param inputStream
	 *            stream to read
	 * @param entryCacheId
	 *            cache-id used as prefix of the temporary file
	 * @param fileExtension
	 *            extension of the temporary file
	 * @return blob data holding the stream content
	 * @throws IOException
	 *             if reading or writing fails
	 */
	private static BlobData createBlobData(final InputStream inputStream, final String entryCacheId,
			String fileExtension) throws IOException {
		BlobData data = null;
		if (fileExtension == null) {
			fileExtension = "att";
		}

		// Streams up to this many bytes (default 50 KB, 51200 bytes) stay in memory; larger ones
		// spill to the temp file. The property value is cast to Integer, so a non-integer setting
		// fails here with a ClassCastException.
		final int streamSize = (Integer) SysProp.getSystemPropertyOrDefault("reddot.xmaps.content.stream.size",
				(1024 * 50));
		final File tempDir = FileNames.getTempDir();
		FileUtils.forceMkdir(tempDir);
		// The temp file is created before copying even when the data ends up in memory, so small
		// attachments still leave an empty file in the temp directory.
		final File tempFile = TempFileUtils.createTempFile(entryCacheId, fileExtension, tempDir);

		DeferredFileOutputStream dfous = null;
		try {
			dfous = new DeferredFileOutputStream(streamSize, tempFile);
			IOUtils.copy(inputStream, dfous);
			dfous.flush();

			// Checked after flush so that the threshold decision reflects all copied bytes.
			if (dfous.isInMemory()) {
				data = new ByteArrayBlobData(dfous.getData());
			} else {
				final File file = dfous.getFile();

				final MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider
						.get(MaintenanceSessionPoolHelper.class);

				final Session webletSession = sessionPoolHelper.getWebletSession(WebletSessionPoolType.IDEA);

				// Binding the file to the weblet session ties its lifetime to that session;
				// without a session the file is not bound and stays in the temp directory.
				if (webletSession != null) {
					final ResourceBinder binder = ResourceBinder.getInstance();
					binder.bind(webletSession.getId(), new FileResource(file));
				}

				data = new FileBlobData(file);
			}

		} finally {
			IOUtils.closeQuietly(dfous);
		}
		return data;
	}

	/**
	 * Returns an <code>InputStream</code> as a Java String.
	 *
	 * @param inputStream
	 *            <code>InputStream</code> to convert
	 * @param encoding
	 *            desired character-encoding
	 * @return String-representation of the <code>inputStream</code>
	 */
	public static String inputStreamToString(final InputStream inputStream, final String encoding) throws IOException {
		String str = null;

		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			IOUtils.copy(inputStream, out);
			out.flush();
		} finally {
			IOUtils.closeQuietly(out);
		}

		final byte[] bytes = out.toByteArray();

		if (encoding == null) {
			str = new String(bytes);
		} else {
			str = new String(bytes, encoding);
		}
		return str;
	} // inputStreamToString

	/**
	 * creates an attribute from some header values are parsed, too
	 *
	 * @param handler
	 *            ParameterHandler
	 * @param attachmentAttributeName
	 *            name to use for the content attribute
	 * @param entryCacheId
	 *            cache-id to use for this attachment
	 * @param headers
	 *            headers to use
	 * @param attributeCopy
	 *            value of an optional attribute, which is to be coppied from the headers
	 * @param contentTypeName
	 *            content-type of the underlaying content
	 */
	private static void createAttributeFromHeaders(final ParameterHandler handler,
			final String attachmentAttributeName, final String entryCacheId, final HeaderIterator headers,
			final String attributeCopy, final String contentTypeName) {

		// The prefixed alias is made only for a non-empty attribute name and when the cache id is
		// not already prefixed with it, so the same parameters are never written twice under
		// "name.name.id".
		final boolean cacheid_isSet = ((attachmentAttributeName != null) && (attachmentAttributeName.length() > 0))
				&& !entryCacheId.startsWith(attachmentAttributeName + ".");

		final String attachmentAttributeAsPrefix = cacheid_isSet
				? new StringBuilder(attachmentAttributeName).append(".").append(entryCacheId).toString() : null;

		// The cache id is registered as a parameter holding itself, so templates can test for the
		// attachment by its id.
		handler.setParameter(entryCacheId, entryCacheId);

		if (attributeCopy != null) {
			handler.setParameter(attributeCopy, entryCacheId);
		}

		createAttribute(handler, entryCacheId, attributeCopy, "ls-content-type", contentTypeName);

		if (cacheid_isSet) {
			handler.setParameter(attachmentAttributeAsPrefix, attachmentAttributeAsPrefix);
			createAttribute(handler, attachmentAttributeAsPrefix, attributeCopy, "ls-content-type",
					contentTypeName);
		}

		if (headers != null) {
			while (headers.hasNext()) {
				// Get header
				final String name = StringUtils.toLowerCase(headers.next()).trim();
				// Get value
				final String value = headers.currentValue();

				if ((name != null) && (value != null)) {
					createAttribute(handler, entryCacheId, attributeCopy, name, value);
					// Headers with ';'-separated parts additionally yield one parameter per part,
					// e.g. "content-disposition-filename" for content-disposition: form-data;
					// filename="a.txt".
					createHeaderPartAttributes(handler, entryCacheId, name, value, attributeCopy);

					if (cacheid_isSet) {
						// The prefixed alias passes null as attributeCopy, so the field-name copy
						// is written only once, through the unprefixed calls.
						createAttribute(handler, attachmentAttributeAsPrefix, null, name, value);
						createHeaderPartAttributes(handler, attachmentAttributeAsPrefix, name, value, null);
					}
				}
			}
		}
	} // createAttributeFromHeaders

	/**
	 * Parses the header value and creates seperet attributes from its tokens.
	 *
	 * @param handler
	 *            ParameterHandler to create new Parmeter in
	 * @param entryCacheId
	 *            cache-id to use for this attachment
	 * @param headerName
	 *            name of the header
	 * @param headerValue
	 *            value to parse
	 * @param attributeCopy
	 *            value of an optional attribute, which is to be coppied from the headers
	 */
	private static void createHeaderPartAttributes(final ParameterHandler handler, final String entryCacheId,
			final String headerName, final String headerValue, final String attributeCopy) {

		// if the value is no header with parts (like x; y; z=abc), nothing is
		// to do with this method
		if (headerValue.indexOf(';') == -1)
			return;

		// Delimiters are returned as tokens so the loop can tell '=', ';' and quotes apart; the
		// first part before any '=' (like "form-data") ends with ';' with a null value and creates
		// no parameter.
		final StringTokenizer tokenizer = new StringTokenizer(headerValue, ";=\"'", true);

		String name = null;
		String value = null;

		// Quoted values are read up to the matching quote, so headers like
		// name="test;xml" can be parsed.
		// Headers like name=test;xml can't be parsed.

		while (tokenizer.hasMoreTokens()) {
			// name before '=':
			name = tokenizer.nextToken().trim();

			if (!tokenizer.hasMoreTokens())
				break;

			String delimiter = tokenizer.nextToken();

			// check for '=':
			if ("=".equals(delimiter)) {
				if (!tokenizer.hasMoreTokens())
					break;

				value = tokenizer.nextToken().trim();

				// A value that is only ';' means an empty value such as "x=;", so it is treated as
				// the separator.
				if (";".equals(value)) {
					delimiter = value;
				} else {
					if (("\"".equals(value)) || ("'".equals(value))) {
						// Reads up to the matching quote using that quote as the only delimiter,
						// so ';' and '=' inside quotes stay part of the value.
						value = tokenizer.nextToken(value).trim();

						// A quote with no closing quote discards the pending pair, so truncated
						// values never become parameters.
						if (!tokenizer.hasMoreTokens()) {
							name = null;
							value = null;
							break;
						}

						// Consumes the closing quote and restores the normal delimiter set for the
						// rest of the header.
						tokenizer.nextToken(";=\"'");
					}

					if (!tokenizer.hasMoreTokens())
						break;

					delimiter = tokenizer.nextToken();
				} // if

			} // if

			if (";".equals(delimiter)) {
				// create attribute from name an value and continue
				if (name != null && value != null && value.length() > 0)
					createAttribute(handler, entryCacheId, attributeCopy, headerName + "-" + name, value);

				name = null;
				value = null;
			} else
				// can't parse further
				break;

		} // while

		// The last pair has no trailing ';' and is written here after the loop.
		if (name != null && value != null && value.length() > 0)
			createAttribute(handler, entryCacheId, attributeCopy, headerName + "-" + name, value);
	} // createHeaderPartAttributes

	/**
	 * Creates a parameter.
	 *
	 * @param handler
	 *            ParameterHandler to create new Parmeter in
	 * @param entryCacheId
	 *            cache-id to use for this attachment
	 * @param attributeCopy
	 *            value of an optional attribute, which is to be coppied from the headers
	 * @param name
	 *            name of the attribute to create
	 * @param value
	 *            value to use
	 */
	private static void createAttribute(final ParameterHandler handler, final String entryCacheId,
			final String attributeCopy, final String name, final String value) {
		handler.setParameter(entryCacheId + "." + name, value);

		if (attributeCopy != null) {
			handler.setParameter(attributeCopy + "." + name, value);
		}
	} // createAttribute

	/**
	 * Reads an upload attachment as byte array.
	 *
	 * @param attachment
	 *            Upload attachment to read
	 * @return byte array with attachment data
	 */
	public static byte[] getAttachmentAsByteArray(final de.elvotec.idea.bb.div.apachefileupload.Attachment attachment)
			throws IOException {
		final InputStream inputStream = attachment.getBodyData();
		byte[] retVal;
		try {
			int offset = 0;
			final int streamLength = (int) attachment.getLength();
			retVal = new byte[(int) attachment.getLength()];

			// Reads repeatedly because a single read may return fewer bytes than asked; stops at
			// end of stream or once the declared length is filled. The length is cast to int, so
			// attachments over 2 GB overflow the array size.
			int length = inputStream.read(retVal, offset, retVal.length - offset);

			while ((offset < streamLength) && (length != -1)) {
				offset += length;
				length = inputStream.read(retVal, offset, retVal.length - offset);
			} // while
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return retVal;
	}

	/**
	 * prepare the attachment to pass through the request pipeline.
	 *
	 * @param webserverContext
	 *            context to initiate the server-request
	 * @param iDynaMent
	 *            current dynament
	 * @param warnCodeOffset
	 *            offset for the warning-code
	 * @param errorCodeOffset
	 *            offset for the error-code
	 *
	 * @return Prepared Attachments
	 */
	public static Collection<DataHandler> prepareAttachments(final XmlWebServerProcessingContext webserverContext,
			final XmlDynaMent iDynaMent, final int warnCodeOffset, final int errorCodeOffset) {
		Collection<DataHandler> attachments = Collections.<DataHandler> emptyList();
		final NodeList childNodes = webserverContext.getDynamentElement().getElementsByTagName(ELEM_ATTACHMENT);
		// With no attachment elements the immutable empty list is returned, so callers must not
		// add to the result.
		if (childNodes.getLength() > 0) {
			attachments = new ArrayList<>();
			for (int i = 0; i < childNodes.getLength(); i++) {
				final Element attachment = (Element) childNodes.item(i);

				if (webserverContext.getDebugProcessInformation() != null) {
					webserverContext.getDynamentProcessingInformation().addChild(webserverContext, attachment, true);
				}

				// Each attachment is handled in its own try so one failing attachment is reported
				// as a warning and the rest still get processed.
				try {
					DataHandler handler = null;

					final String attachmentType = attachment.getAttribute(ATTR_DM_ATT_TYPE);
					if (TYPE_EMBEDDED.equals(attachmentType)) {
						handler = processEmbeddedAttachment(attachment);
					} else if (TYPE_CONTENT.equals(attachmentType)) {
						handler = processContentAttachment(webserverContext, attachment, iDynaMent, warnCodeOffset);
					} else if (TYPE_NAMED.equals(attachmentType)) {
						// Any other or missing type attribute adds nothing and reports nothing.
						handler = processNamedAttachment(webserverContext, attachment, iDynaMent, errorCodeOffset);
					}
					if (handler != null) {
						attachments.add(handler);
					}

				} catch (final UnsupportedEncodingException ex) {
					XmlDynamentHelper.reportError(iDynaMent, webserverContext,
							warnCodeOffset + WARN_ATT_UNSUPPORTED_ENCODING, "Warn",
							"Unsupported File Encoding '" + ex.getMessage() + "'");

					logger.info("processing attachment failed: unsupported encoding", ex);
				} catch (final Exception ex) {
					XmlDynamentHelper.reportError(iDynaMent, webserverContext,
							warnCodeOffset + WARN_ATT_PREPARE_ATTACHMENT_FAILED, "Warn",
							"Preparing attachment failed (see log for details)");

					logger.info("processing attachment failed", ex);
				}
			}
		}
		return attachments;
	}

	/**
	 * prepare the attribute as a blob an pass it through the request.
	 * 
	 * @param context
	 *            processing context
	 * @param attachment
	 *            current attachment
	 * @param dynament
	 *            current dynament
	 * @param errorCodeOffset
	 *            offset for the error-code
	 * 
	 * @return Prepared Attachment
	 * 
	 */
	public static DataHandler processNamedAttachment(final XmlProcessingContext context, final Element attachment,
			final XmlDynaMent dynament, final int errorCodeOffset) throws UnsupportedEncodingException {
		DataHandler dataHandler = null;
		final String ref = attachment.getAttribute(ATTR_DM_REFERENCE);

		String defaultProject = XmlDynamentHelper.getDefaultProjectID(context, null);

		// The default project is written back onto the element so the later byte-array overload
		// and createDataHandler read it from the attribute.
		attachment.setAttribute(ATTR_DM_PROJECT, defaultProject);

		logger.debug("AttachmentHelper.processNamedAttachment defaultProject, ref:{}", ref);

		if (!BasicStringTool.isEmptyString(ref)) {

			/* resolve ref in the default project */
			String key = ObjectNamingKeyUtils.getContentStructuredKey("xmaps.content", ref, defaultProject);
			final CacheEntry<StandardContent> cacheEntry = CacheUtils.lookup(key, context.getBaseSession());
			// lookup is assumed to return an entry; only its value is checked for null.
			final StandardContent content = cacheEntry.getValue();

			if (content != null) {
				dataHandler = createDataHandler(context, attachment, content, ref);
			} else {
				logger.debug("AttachmentHelper.processNamedAttachment unknown content - content not in ons");
			}
		} else {
			XmlDynamentHelper.reportError(dynament, context, errorCodeOffset + ERROR_ATT_MISSING_PARAMETER, "Error",
					"Missing parameter 'ref'");
		}
		return dataHandler;
	}

	/**
	 * prepare the attachment to pass through the request pipeline.
	 * 
	 * @param blobData
	 *            blob as stream of bytes
	 * @param attachment
	 *            current attachment
	 * @param name
	 *            attachment attribute name
	 * @param type
	 *            mime type
	 * 
	 * @return Prepared Attachment
	 */
	public static DataHandler processNamedAttachment(final byte[] blobData, final Element attachment,
			final String name, final String type) throws IOException {
		DataHandler result = null;

		// Without inline bytes the content is looked up by ref in the ONS; non-empty bytes are
		// wrapped directly and the element is only used for ref and project when empty.
		if ((blobData == null) || (blobData.length == 0)) {
			final String ref = attachment.getAttribute(ATTR_DM_REFERENCE);
			final String projectId = attachment.getAttribute(ATTR_DM_PROJECT);
			logger.debug("AttachmentHelper.processNamedAttachment projectId:{}, ref:{}", projectId, ref);
			if ((ref != null) && (ref.length() > 0)) {
				final ObjectNamingService ons = ObjectNamingService.getInstance();
				StandardContent content = ons.lookupContent(ref, projectId, true);

				if (content != null) {
					result = createDataHandler(null, attachment, content, ref);
				} else {
					logger.debug("AttachmentHelper.processNamedAttachment unknown content - content not in ons");
				}
			}
		} else {
			final String mimeType = type;
			final ByteArrayDataSource bid = new ByteArrayDataSource(blobData, mimeType);
			bid.setName(name);
			result = new DataHandler(bid);
		}
		return result;
	}

	/**
	 * prepare and create a DataHandler from content in ONS
	 * 
	 * @param context
	 *            processing context
	 * @param attachment
	 *            current attachment
	 * @param content
	 *            a valid StandardContent{@link StandardContent} object
	 * @param contentName
	 *            name to use for the attachment
	 * 
	 * @return Prepared Attachment
	 */
	public static DataHandler createDataHandler(final XmlProcessingContext context, final Element attachment,
			final StandardContent content, final String contentName) throws UnsupportedEncodingException {

		logger.debug("AttachmentHelper.createDataHandler from content {}", contentName);

		DataHandler dataHandler = null;
		String localeString = attachment.getAttribute(ATTR_DM_LOCALE);

		// The locale attribute wins over language; with neither, the content's default locale is
		// used. getAttribute returns "" for absent DOM attributes, hence the length checks.
		if ((localeString == null) || (localeString.length() == 0)) {
			localeString = attachment.getAttribute(ATTR_DM_LANG);
		}

		Locale locale;
		if ((localeString != null) && (localeString.length() != 0)) {
			locale = LocaleUtils.toLocale(localeString);
		} else {
			locale = BAO.StandardContent().getDefaultLocale(content);
		}

		final ContentData contentData = BAO.StandardContent().get(content, locale);

		if (contentData != null) {

			String mimeType = Mime.getMimeTypeForCisType(content.getType());
			// The content name's file extension may refine the mime type derived from the CIS
			// type.
			mimeType = Mime.getInstance().resolveFilename(content.getName(), mimeType);

			switch (content.getType()) {

			case 0:
			case 1:
			case 4:
			case 7: {

				logger.debug("AttachmentHelper.createDataHandler - text content data");
				final String contentString = BAO.TextData().getText((TextData) contentData);
				dataHandler = createDataHandler(contentString, attachment, contentName, mimeType);

				break;
			}

			default: {

				logger.debug("AttachmentHelper.createDataHandler - blob content data");

				final BLOB r = contentData.getBlob();
				final String blobMimeType = r.getMimeType();
				// A mime type stored on the blob overrides the one derived from type and file
				// name.
				if (!BasicStringTool.isEmptyString(blobMimeType)) {
					mimeType = blobMimeType;
				}
				final byte[] contentBytes = BAO.BLOB().getData(r);

				dataHandler = createDataHandler(contentBytes, attachment, contentName, mimeType);

				break;
			}

			} // switch
		} else {
			logger.debug("AttachmentHelper.createDataHandler - no content data");
		}
		return dataHandler;

	}

	/**
	 * prepare the attachment to pass through the request pipeline.
	 * 
	 * @param webserverContext
	 *            processing context
	 * @param attachment
	 *            current attachment
	 * @param iDynaMent
	 *            current dynament
	 * @param warnCodeOffset
	 *            offset for the warning-code
	 * 
	 * @return Prepared Attachment
	 * 
	 */
	private static DataHandler processContentAttachment(final XmlProcessingContext webserverContext,
			final Element attachment, final XmlDynaMent iDynaMent, final int warnCodeOffset)
					throws UnsupportedEncodingException {
		DataHandler dataHandler = null;
		final String contentName = attachment.getAttribute(ATTR_DM_CONTENT);
		final StandardContent content = getContent(webserverContext, attachment, iDynaMent, warnCodeOffset);
		if (content != null) {
			dataHandler = createDataHandler(webserverContext, attachment, content, contentName);
		}
		return dataHandler;
	}

	/**
	 * Loads the content, which is to be added as attachment, by its id and it projectId
	 * 
	 * @param webserverContext
	 *            processing context
	 * @param attachment
	 *            current attachment
	 * @param iDynaMent
	 *            current dynament
	 * @param warnCodeOffset
	 *            offset for the warning-code
	 * @return the content or <code>null</code>, if it could not be loaded
	 */
	private static StandardContent getContent(final XmlProcessingContext webserverContext,
			final Element attachment, final XmlDynaMent iDynaMent, final int warnCodeOffset) {
		final String contentId = attachment.getAttribute(ATTR_DM_CONTENT);
		String projectId = attachment.getAttribute(ATTR_DM_PROJECT);

		// An absent project attribute reads as "", so the default project is used and written back
		// onto the element for createDataHandler.
		if (projectId.length() == 0) {
			projectId = XmlDynamentHelper.getDefaultProjectID(webserverContext, null);
			attachment.setAttribute(ATTR_DM_PROJECT, projectId);
		}

		return getContent(webserverContext, projectId, contentId, iDynaMent, warnCodeOffset);
	}

	/**
	 * Loads the content from the database
	 * 
	 * @param webserverContext
	 *            processing context
	 * @param projectId
	 *            project of the content
	 * @param contentId
	 *            id of the content
	 * @param iDynaMent
	 *            current dynament
	 * @param warnCodeOffset
	 *            offset for the warning-code
	 * @return the content or <code>null</code>, if it could not be loaded
	 */
	private static StandardContent getContent(final XmlProcessingContext webserverContext,
			final String projectId, final String contentId, final XmlDynaMent iDynaMent, final int warnCodeOffset) {
		StandardContent result = null;

		final IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetRawContent", null);
		req.setParameter("prjid", projectId);
		req.setParameter("cntid", contentId);

		final IoletResponse response = webserverContext.handleRequest(req);
		final Serializable responseValue = response.getValue();
		// The iolet returns either the content or a String message key, which is translated
		// through the session's resource bundle when one is available before being reported.
		if (responseValue instanceof StandardContent) {
			result = (StandardContent) responseValue;
		} else if (responseValue instanceof String) {
			String message = (String) responseValue;
			final CisResourceBundle rb = webserverContext.getBaseSession().getResourceBundle();
			if (rb != null) {
				message = rb.get(message);
			}
			XmlDynamentHelper.reportError(iDynaMent, webserverContext, warnCodeOffset + WARN_ATT_CONTENT_ERROR,
					"Warn", "content:'" + contentId + "' project:'" + projectId + "' - error:" + message);
			logger.info("unknown content {}", message);
		} else {
			XmlDynamentHelper.reportError(iDynaMent, webserverContext, warnCodeOffset + WARN_ATT_CONTENT_ERROR,
					"Warn", "unknown content: content:'" + contentId + "' project:'" + projectId + "'");
			logger.info("unknown content content:'{}' project:'{}'", contentId, projectId);
		}
		return result;
	}

	/**
	 * prepare the attachment to pass through the request pipeline.
	 *
	 * @param attachment
	 *            current attachment
	 *
	 * @return Prepared Attachment
	 */
	public static DataHandler processEmbeddedAttachment(final Element attachment) throws UnsupportedEncodingException {
		final StringBuilder content = new StringBuilder();

		// All children from the first relevant one onward are serialised, so embedded markup is
		// kept as text, not only its text nodes.
		for (Node node = DOMHelper.getFirstRelevantChild(attachment); node != null; node = node.getNextSibling()) {
			content.append(DOMHelper.toString(node));
		} // for

		final String contentString = content.toString().trim();

		return createDataHandler(contentString, attachment, "embedded", null);
	}

	/**
	 * creates a <code>DataHandler</code> from a <code>String</code>.
	 *
	 * @param content
	 *            content of the attachment
	 * @param attachment
	 *            attachment-node to use
	 * @param contentName
	 *            content-id to use for the <code>DataHandler</code>
	 * @param mimeType
	 *            default mime-type to use, if no mime-type has already been set
	 * @return <code>DataHandler</code> for the given attachment content
	 * @throws UnsupportedEncodingException
	 *             on wrong defined encoding
	 */
	private static DataHandler createDataHandler(final String content, final Element attachment,
			final String contentName, String mimeType) throws UnsupportedEncodingException {

		final String desiredEncoding = attachment.getAttribute(ATTR_DM_ENCODING);

		byte[] contentData;

		if (mimeType == null || mimeType.length() == 0) {
			mimeType = "text/plain";
		}

		// Without an encoding attribute the platform default charset is used and no charset is
		// added to the mime type; an unknown encoding name throws UnsupportedEncodingException,
		// reported as its own warning by prepareAttachments.
		if ((desiredEncoding == null) || (desiredEncoding.length() <= 0)) {
			contentData = content.getBytes();
		} else {
			contentData = content.getBytes(desiredEncoding);

			// An existing charset parameter is kept, even if it differs from the encoding used for
			// the bytes.
			if (!mimeType.contains("charset")) {
				mimeType += "; charset=" + desiredEncoding;
			}
		} // if

		return createDataHandler(contentData, attachment, contentName, mimeType);
	} // createDataHandler

	/**
	 * creates a <code>DataHandler</code> from a byte array.
	 *
	 * @param contentData
	 *            content of the attachment
	 * @param attachment
	 *            attachment-node to use
	 * @param contentName
	 *            content-id to use for the <code>DataHandler</code>
	 * @param mimeType
	 *            default mime-type to use, if no mime-type has already been set
	 * @return <code>DataHandler</code> for the given attachment content
	 */
	private static DataHandler createDataHandler(final byte[] contentData, final Element attachment,
			final String contentName, String mimeType) {

		if (mimeType == null || mimeType.length() == 0) {
			mimeType = "text/plain";
		}

		final String desiredMimeType = attachment.getAttribute(ATTR_DM_MIME_TYPE);

		// An explicit mime-type attribute overrides every mime type derived earlier, including an
		// added charset.
		if ((desiredMimeType != null) && (desiredMimeType.length() > 0)) {
			mimeType = desiredMimeType;
		}

		String contentId = attachment.getAttribute(ATTR_DM_ATT_ID);

		// An empty content-id is turned into null so the Attachment gets no content id rather than
		// an empty one.
		if ((contentId != null) && (contentId.length() == 0)) {
			contentId = null;
		}

		final String project = attachment.getAttribute(ATTR_DM_PROJECT);
		final String localString = attachment.getAttribute(ATTR_DM_LOCALE);
		final String encoding = attachment.getAttribute(ATTR_DM_ENCODING);

		// Get reference attribute:
		final String reference = attachment.getAttribute(ATTR_DM_REFERENCE);

		// Get content attribute:
		final String content = attachment.getAttribute(ATTR_DM_CONTENT);

		// Get type attribute:
		final String type = attachment.getAttribute(ATTR_DM_ATT_TYPE);

		logger.debug("AttachmentHelper.createDataHandler - content:{} type:{} reference:{} project:{}", content, type,
				reference, project);

		final Attachment att = new Attachment(contentId, contentData, contentName, mimeType, project);
		att.setLocaleString(localString);
		att.setEncoding(encoding);
		att.setReference(reference);
		att.setContent(content);
		att.setType(type);

		// type is read from a DOM attribute and is "" when absent, so this equals call never sees
		// null.
		if (type.equals(AttachmentType.EMBEDDED.getTypeString())) {
			att.setEmbeddedContent(attachment.getTextContent());
		}

		return new DataHandler(att);
	} // createDataHandler

	/**
	 * Interface to retrieve header-names and header-values.
	 *
	 * Used to work with headers from different types of attachments.
	 */
	@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
	private interface HeaderIterator {
		/**
		 * Checks, if a new header is available.
		 *
		 * @return <code>true</code>, if a new header is available
		 */
		public boolean hasNext();

		/**
		 * Retrieves the next header-name.
		 *
		 * @return header-name
		 */
		public String next();

		/**
		 * Retrieves the current header-value.
		 *
		 * @return header-value
		 */
		public String currentValue();
	} // HeaderIterator
}
