/*
 * Handles a reference element in two ways, chosen by its mode attribute. In standard mode, within
 * the valid period, it either asks the XCONTENT iolet to check a content item's conditions and
 * emits a reference element, or, when a stylesheet is given, emits an rde-psx element holding a
 * built key. In read-multipart mode, doProcess validates the attachment settings and flags the
 * element for post-processing. doPostProcess then parses the multipart request, imports each
 * attachment as content, applies cache scope and stores the attachment count in a request
 * parameter. The dynament element's attributes carry the settings from the first phase to the
 * second.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.idea.calendar.PeriodBao;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.apachefileupload.Attachment;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.ImportContentException;
import de.elvotec.xmaps.content.ImportDynaMentHelper;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @version $Revision: 67419 $
 * @see XmlDynamentHelper
 */
@RevisionInfo(revision = "$Revision: 67419 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlReferenceDynaMent extends XmlDynaMent {

	/**
	 * Receives the debug traces written by processValid and processStandardMode.
	 */
	static private final Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

	public static final String DM_REFERENCE = "rde-dm:reference";

	private static final String ATTR_TIMEOUT = "timeout";
	private static final String ATTR_SCOPE = "scope";

	/**
	 * doProcess tests for this value with contains, so it can be combined with other mode tokens.
	 */
	private static final String MODE_READ_MULTIPART = "read-multipart";
	private static final String ATTR_MULTIPART_OP = "op";
	/**
	 * Default op when the attribute is absent; it parses the whole multipart request.
	 */
	private static final String ATTVAL_MULTIPART_OP_FULL = "full";

	private static final String ATTVAL_MULTIPART_OP_NEXT_FIELD = "next-field";
	private static final String ATTVAL_MULTIPART_OP_DISCARD = "discard";

	private static final String ATTR_ATTACHMENT_ATTRIBUTE = "attachment-attribute";
	private static final String ATTR_ATTACHMENT_NAME_PREFIX = "attachment-name-prefix";
	private static final String ATTR_ATTACHMENT_SIZE = "attachment-size";
	private static final String ATTR_MAX_ATTACHMENTS = "max-attachments";

	/**
	 * keep passes true both to parseMultipartRequest and to getAttachmentIterator; discard, the
	 * default, passes false.
	 */
	private static final String ATTR_BUFFER_STREAM = "buffer-stream";
	private static final String ATTVAL_BUFFER_KEEP = "keep";
	private static final String ATTVAL_BUFFER_DISCARD = "discard";

	// POSSIBLE VALUES for mode
	private static final String ATTRIBUTE_MODE_VALUE_EXISTS = "exists";
	private static final String ATTRIBUTE_MODE_VALUE_VALIDPERIOD = "validperiod";
	private static final String ATTRIBUTE_MODE_VALUE_CONSTRAINTS = "constraints";
	private static final String ATTRIBUTE_MODE_VALUE_DATA = "data";
	private static final String ATTRIBUTE_MODE_VALUE_LOCALIZEDDATA = "localizeddata";
	private static final String ATTRIBUTE_MODE_VALUE_GROUP = "group";
	private static final String ATTRIBUTE_MODE_VALUE_GROUPHIERARCHICALLY = "grouphierarchically";
	private static final String ATTRIBUTE_MODE_VALUE_ATTRIBUTES = "attributes";
	private static final String ATTRIBUTE_MODE_VALUE_LOCALIZEDATTRIBUTES = "localizedattributes";

	// mode names mapped to the bit flags sent to the content condition check
	private static final Map<String, Integer> ATTRIBUTE_MODE_VALUES = new HashMap<String, Integer>();
	static {
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_EXISTS, Integer.valueOf(1));
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_VALIDPERIOD, Integer.valueOf(2));
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_CONSTRAINTS, Integer.valueOf(4));
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_DATA, Integer.valueOf(8));
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_LOCALIZEDDATA, Integer.valueOf(16));
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_GROUP, Integer.valueOf(32));
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_GROUPHIERARCHICALLY, Integer.valueOf(64));
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_ATTRIBUTES, Integer.valueOf(128));
		ATTRIBUTE_MODE_VALUES.put(ATTRIBUTE_MODE_VALUE_LOCALIZEDATTRIBUTES, Integer.valueOf(256));
	}

	/**
	 * Each row starts with the attribute name; the constructor merges this table with the standard
	 * dynament attributes.
	 */
	public static final String[][] dmPrivateAttributes = {
		{"mode", "no", "yes", "", "exists;validperiod;constraints;localizeddata"},
		{"content", "no", "yes", "", ""},
		{"text", "no", "yes", "", ""},
		{"stylesheet", "no", "yes", "", ""},
		{"class", "no", "yes", "", ""},
		{"validfrom", "no", "yes", "", ""},
		{"validto", "no", "yes", "", ""},
		{"locale", "no", "yes", "", ""},
		{"locale-policy", "no", "yes", "", ""},
		{"group", "no", "yes", "", ""}, // group of content
		{"scope", "no", "yes", "", ""},
		{"timeout", "no", "yes", "", ""},
		{ATTR_MULTIPART_OP, "no", "yes", "", ""},
		{ATTR_ATTACHMENT_ATTRIBUTE, "no", "yes", "", ""},
		{ATTR_ATTACHMENT_NAME_PREFIX, "no", "yes", "", ""},
		{ATTR_ATTACHMENT_SIZE, "no", "yes", "", ""},
		{ATTR_MAX_ATTACHMENTS, "no", "yes", "", ""},
		{ATTR_BUFFER_STREAM, "no", "yes", "", ""},
		{"path", "no", "yes", "", ""}
	};

	/* (non-Javadoc)
	 * @see de.elvotec.xmaps.dynament.XmlDynaMent#getType()
	 */
	@Override
	public DynaMentConstants.DynamentType getType() {
		return DynaMentConstants.DynamentType.REFERENCE;
	}

	/**
	 * creates a XmlReferenceDynaMent.
	 */
	public XmlReferenceDynaMent() {
		super();

		// Registers the merged table, so these attribute names are accepted for the element along
		// with the standard ones.
		setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
	}

	/**
	 * Returns null when the project/content pair cannot be extracted or when the content check
	 * returns a negative code; in the second case an error is added first.
	 */
	private Element processValid(XmlDynaMentProcessingContext context) {
		String prjid;
		String cntid;
		int errCode = 0;

		Element result = null;
		ProjectContentDivider prjConId = XmlDynamentHelper.extractProjectAndContent(this, context);

		// Returning here happens before the locale parameter is touched, so nothing needs
		// restoring.
		if(prjConId.getErrorCode() != 0) { return result; }

		prjid = prjConId.getProjectId();
		cntid = prjConId.getContentId();

		String text = getProcessedAttribute(context, "text", null);
		String stylesheet = getProcessedAttribute(context, "stylesheet", null);
		String modeStr = getProcessedAttribute(context, "mode", null);
		String group = getProcessedAttribute(context, "group", null);
		String path = getProcessedAttribute(context, "path", null);

		Document document = getDocument(context);

		exchange_requestLogger.debug("DynaMent Reference processValid {}/{} stylesheet={} text={}", prjid, cntid, stylesheet, text);

		boolean doResetLocale = false;
		String oldLocaleParameterString = null;
		// A non-empty locale attribute temporarily replaces the rdeLocale request parameter; the
		// old value is kept and restored at the end of the method, so any new early return after
		// this point must restore it too.
		String localeString = getProcessedAttribute(context, "locale", null);
		if(localeString.length() > 0) {
			oldLocaleParameterString = context.getData().getRequestParameters().getParameter("rdeLocale");
			context.getData().getRequestParameters().setParameter("rdeLocale", localeString);
			doResetLocale = true;
		}

		// Without a stylesheet the content conditions are checked remotely; with one, only a key
		// is built and no check is made here.
		if(stylesheet.length() == 0) {
			int resultcode;
			Integer response;

			IoletRequest checkRequest = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "CheckContentConditions", null);
			checkRequest.setParameter("prjid", prjid);
			checkRequest.setParameter("cntid", cntid);
			if(localeString.length() > 0) {
				// The locale string is converted to a Locale object before it is sent as
				// datalocale.
				checkRequest.setParameter("datalocale", LocaleHelper.getInstance().toLocale(localeString));
			}
			if((group != null) && (group.length() > 0)) {
				checkRequest.setParameter("group", group);
			}
			if((path != null) && (path.length() > 0)) {
				checkRequest.setParameter("path", path);
			}

			String localePolicyString = getProcessedAttribute(context, "locale-policy", null);
			if(localePolicyString.length() > 0) {
				checkRequest.setParameter("datalocale-policy", localePolicyString);
			}

			// Starts at 1, so the exists bit is always set. Tokens may be split by ';' or ',';
			// unknown tokens are skipped. Example: "validperiod,data" gives 1|2|8 = 11.
			int mode = 1;
			StringTokenizer strTok = new StringTokenizer(modeStr, ";,");
			while(strTok.hasMoreTokens()) {
				String token = strTok.nextToken();
				Integer modeValue = ATTRIBUTE_MODE_VALUES.get(token);
				if(modeValue != null) {
					mode |= modeValue.intValue();
				}
			}
			checkRequest.setParameter("mode", mode);
			// The whole request parameter set is passed along, including any rdeLocale override
			// made above.
			checkRequest.setParameter("requestparameters", context.getData().getRequestParameters());

			checkRequest.setParameter("drp", context.forceDocumentRequestProtocol());
			IoletResponse chkXmlResponse = context.handleRequest(checkRequest);

			// The response value is read as an Integer; zero or more means the content passed the
			// check.
			response = (Integer)chkXmlResponse.getValue();

			resultcode = response.intValue();
			if(resultcode >= 0) {
				// Sets the default for the tag attribute to match the element name created below.
				setAttributeDefaultValue(context, "tag", "reference");

				result = document.createElement("reference");

				result.setAttributeNS("http://www.rde-namespace.example/2000/rde/rd", "rde-rd:project", prjid);
				result.setAttributeNS("http://www.rde-namespace.example/2000/rde/rd", "rde-rd:content", cntid);

				// The separator attribute is added only when getProjectUniquess returns false for
				// the project.
				if(!ProjectPropertyUtils.getProjectUniquess(prjid)) {
					result.setAttributeNS("http://www.rde-namespace.example/2000/rde/rd", "rde-rd:xslXmlSeparator", "/" + ProjectPropertyUtils.getXslXmlSeparator());
				}

				// contentType is copied only when the response carries a non-empty value.
				String contentType = (String)chkXmlResponse.getParameter("contentType");
				if((contentType != null) && (contentType.length() > 0)) {
					result.setAttributeNS("http://www.rde-namespace.example/2000/rde/rd", "rde-rd:contentType", contentType);
				}
				result.appendChild(document.createTextNode(text));
			}
			else {
				// negative result codes are content states, each with its own error code
				switch(resultcode) {
					case -1:
						errCode = 14203;
						break;
					case -2:
						errCode = 14213;
						break;
					case -4:
						errCode = 14223;
						break;
					case -8:
						errCode = 14233;
						break;
					case -16:
						errCode = 14243;
						break;
					case -32:
						errCode = 14253;
						break;
					case -64:
						errCode = 14263;
						break;
					case -128:
						errCode = 14273;
						break;
					case -256:
						errCode = 14283;
						break;
				}

				addError(context, errCode);
			}
		}
		else {
			// The PSX key combines project, stylesheet, content, class and three parameters;
			// cachingtime and track-mode are read as raw element attributes, not processed ones.
			String dmclass = getProcessedAttribute(context, "class", null);

			ParameterHandler parameters = new MapParameterHandler();
			parameters.setParameter("cachingtime", context.getDynamentElement().getAttribute("cachingtime"));
			parameters.setParameter("locale", localeString);
			parameters.setParameter("track-mode", context.getDynamentElement().getAttribute("track-mode"));

			String rplStr = PSXInformation.buildKey(prjid, stylesheet, cntid, dmclass, parameters);
			setAttributeDefaultValue(context, "tag", "rde-psx");

			result = document.createElement("rde-psx");
			result.appendChild(document.createTextNode(rplStr));
		}

		// Restores the rdeLocale parameter that was swapped in above, so later elements in the
		// same request see the original locale.
		if(doResetLocale) {
			XmlDynamentHelper.resetParameterLocale(context, oldLocaleParameterString);
			doResetLocale = false;
		}

		return result;
	}

	/**
	 * @param context
	 *          the XmlDynamentProcessingContext
	 * @return the created element, or null
	 */
	@Override
	public Element doProcess(XmlDynaMentProcessingContext context) {
		// Returns the standard-mode element, or null when only read-multipart runs or when
		// standard mode produces nothing.
		Element result = null;
		boolean somethingDone = false;

		String mode = getProcessedAttribute(context, "mode", null);
		// Complexity is noted before the null check, so it is recorded even when mode is null.
		XmlDynamentHelper.noteComplexity(getType(), mode, 1);

		if(mode != null) {
			// When the token is present, the settings are read and validated now, the
			// processing-instruction reference is incremented and the element is marked for
			// post-processing.
			if(mode.contains(MODE_READ_MULTIPART)) {
				processReadMultipartMode(context);
				context.forceDocumentRequestProtocol().incProcessingInstructionReference();
				context.getDynamentProcessingInformation().setPostProcess(true);
				somethingDone = true;
			}
		}

		// Standard mode is skipped only when mode equals read-multipart exactly; for example
		// "read-multipart;exists" runs both parts.
		if(!MODE_READ_MULTIPART.equals(mode)) {
			XmlDynamentHelper.handleAttributeCachingtime(this, context, "reference standard mode", -1);
			result = processStandardMode(context);
		}

		if(somethingDone) {
			// A multipart element forces the minimum leasing time to 0.
			context.forceDocumentRequestProtocol().putMinLeasingtime(0L, "Reference-DynaMent");
		}

		return result;
	}

	@Override
	public Element doPostProcess(XmlWebServerProcessingContext context) {
		Element result = null;

		// Reads the raw attribute, so only a literal read-multipart token in the element triggers
		// the post-processing step.
		String mode = context.getDynamentElement().getAttribute("mode");

		if(mode != null) {
			if(mode.contains(MODE_READ_MULTIPART)) {
				// The settings built in doProcess are not carried over; they are read again from
				// the element's attributes.
				DMData data = getDMData(context);
				result = postProcessReadMultipartMode(data, context);
			}
		}

		return result;
	}

	/**
	 * Produces an element only when the current time lies within validfrom/validto; otherwise it
	 * returns null and adds no error.
	 */
	private Element processStandardMode(XmlDynaMentProcessingContext dmContext) {
		Element result = null;

		String dateFrom = getProcessedAttribute(dmContext, "validfrom", null);
		String dateTo = getProcessedAttribute(dmContext, "validto", null);

		exchange_requestLogger.debug("DynaMent Reference process {} to {}", dateFrom, dateTo);

		if(PeriodBao.isInTime(dateFrom.trim(), dateTo.trim())) {

			// The content check is wrapped in a response-time transaction that ends right after
			// processValid returns.
			ResponseTimeTransaction rtt1 = ResponseTimer.beginTransaction(new Object[]{"XmlReferenceDynaMent.processStandardMode", "Check Content"});

			result = processValid(dmContext);

			ResponseTimer.endTransaction(rtt1);
		}
		return result;
	}

	/**
	 * Looks up the content in two namespaces, content first and then draft. For each cache entry
	 * found, it applies the scope and timeout attributes that processReadMultipartMode copied onto
	 * the element.
	 */
	private void setScope(String name, String project, XmlWebServerProcessingContext dmContext) {
		final String[] spacesString = {"xmaps.content", "xmaps.draft"};
		String key = ObjectNamingKeyUtils.getContentStructuredKey(spacesString[0], name, project);
		for(int loop = 0; loop < 2; loop++) {

			CacheEntry<?> entry = CacheUtils.lookup(key, dmContext.getBaseSession());

			if(entry != null) {
				String scopeStr = dmContext.getDynamentElement().getAttribute(ATTR_SCOPE);
				String timeoutStr = dmContext.getDynamentElement().getAttribute(ATTR_TIMEOUT);
				CacheUtils.setScope(key, dmContext.getBaseSession(), scopeStr, timeoutStr);
			}
			// Prepares the draft key for the second pass; the first pass always uses the content
			// namespace.
			key = ObjectNamingKeyUtils.getContentStructuredKey(spacesString[1], name, project);
		}
	}

	/**
	 * Always returns null; the outcome is reported only through addError.
	 */
	private Element postProcessReadMultipartMode(DMData data, XmlWebServerProcessingContext context) {
		Element result = null;

		DSWebletRequest req = (DSWebletRequest)context.getValue("webletrequest");

		// Falls back to the thread's weblet request only when the context is also an
		// XmlDynaMentProcessingContext.
		if((req == null) && (context instanceof XmlDynaMentProcessingContext)) {
			ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
			req = (DSWebletRequest)threadInfo.getWebletRequest();
		}

		Document document = getDocument(context);

		if(req != null) {
			if(req.isMultipartRequest()) {
				try {
					// discard only frees the multipart buffer and imports nothing. full passes 0
					// and next-field passes 3 to parseMultipartRequest, and both then process the
					// attachments.
					if(data.multipartOp == DMData.MULTIPART_OP_DISCARD) {
						req.freeMultipartBuffer();
					}
					else {
						if(data.multipartOp == DMData.MULTIPART_OP_FULL) {
							req.parseMultipartRequest(0, data.keepBuffer);
						}
						else if(data.multipartOp == DMData.MULTIPART_OP_NEXT_FIELD) {
							req.parseMultipartRequest(3, data.keepBuffer);
						}
						postProcessMultipartAttachments(data, context, req);
					}

				}
				catch(IOException ex) {
					// A parse or free failure is logged and reported as -14501 under an
					// error-14501 element.
					dynament_processingLogger.info("Multipart Attachment Processing exception 1", ex, new Object[]{});
					Element error = document.createElement("error-14501");
					error.appendChild(document.createTextNode("Processing Multipart-Attachment failed"));
					addError(context, -14501, error);
				}
			}
			else {
				// A request that is not multipart is reported with the positive code 14265.
				Element error = document.createElement("info14265");
				error.appendChild(document.createTextNode("The current request is no Multipart-Request"));
				addError(context, 14265, error);
			}
		}
		else {
			// A missing request is reported as -14503, although the element name is error-14501.
			Element error = document.createElement("error-14501");
			error.appendChild(document.createTextNode("No access to WebletRequest"));
			addError(context, -14503, error);
		}
		return result;
	}

	/**
	 * Does nothing unless an attachment attribute is set; that attribute also names the request
	 * parameter that finally receives the count.
	 */
	private void postProcessMultipartAttachments(DMData data, XmlWebServerProcessingContext context, DSWebletRequest req) {
		if((data.attachmentAttribute != null) && (data.attachmentAttribute.length() > 0)) {
			ParameterHandler reqParamHandler = context.getData().getRequestParameters();

			int count = 0;
			String projectId = XmlDynamentHelper.getDefaultProjectID(context, null);

			Document document = getDocument(context);

			ThreadInfo threadInfo = ThreadCenter.getThreadInfo();

			Iterator<Attachment> iterator = req.getAttachmentIterator(data.keepBuffer, false);
			// count grows only for attachments that were processed, so rejected oversized ones do
			// not use up the max-attachments quota. With max 1, the loop ends after the first
			// successful import.
			while((count < data.maxAttachments) && iterator.hasNext()) {
				Attachment attachment = iterator.next();
				// A size of 0 or less turns the check off. Example: attachment-size 5 gives a
				// limit of 5000 bytes, so a 6000-byte attachment is rejected with 14264 and the
				// loop moves on.
				if((data.attachmentSize > 0) && (data.attachmentSize < attachment.getLength())) {
					String message = "Attachment too big: size (" + data.attachmentSize + ") > " + ATTR_ATTACHMENT_SIZE;
					dynament_processingLogger.info("Multipart Attachment {}", message);

					Element error = document.createElement("info-14501");
					error.appendChild(document.createTextNode(message));
					addError(context, 14264, error);
				}
				else {
					// The raw form field for the attachment is removed from the request parameters
					// before the attachment is stored as content.
					reqParamHandler.removeParameter(attachment.getFieldName());
					String contentName;
					// Only the first processed attachment may take its name from cache-id;
					// clearing cacheId makes later attachments use the generated name.
					if((count == 0) && !BasicStringTool.isEmptyString(data.cacheId)) {
						contentName = BasicStringTool.encodeToHexHex(data.cacheId, StringUtils.LIVESERVER_RESERVEDCHARACTERS, '_');
						data.cacheId = null; // reset this
					}
					else {
						String sessionId = context.getBaseSession().getId();
						// The generated name joins prefix, request id, session id, field name and
						// count, so it differs per request, session, field and position; the
						// encoded part follows the attribute name and a dot.
						contentName = data.attachmentAttribute + "."
						              + BasicStringTool.encodeToHexHex(data.attachmentNamePrefix + threadInfo.getId().getRequestId() + sessionId + attachment.getFieldName() + "-"
						                                               + count, StringUtils.LIVESERVER_RESERVEDCHARACTERS, '_');
					}

					try {
						StandardContent content = AttachmentHelper.processAttachment(context.getBaseSession(), reqParamHandler, data.attachmentAttribute, contentName, projectId, attachment);
						if(content != null) {
							// Scope is applied only when processAttachment returned content.
							setScope(contentName, projectId, context);
						}

						Project project = ProjectPropertyUtils.getProject(projectId);

						// Locale order is the project default, then the context locale, then every
						// project locale; duplicates are not removed.
						List<Locale> localeList = new ArrayList<Locale>();
						localeList.add(project.getDefaultLocale());
						localeList.add(context.getLocale());
						localeList.addAll(Arrays.asList(project.getLocales()));

						Element importDmNode = DOMHelper.getChildElementByName(context.getDynamentElement(), "rde-rd:import");

						try {
							// An import failure is reported as -14507 but still counts the
							// attachment, because count is incremented after this try block.
							ImportDynaMentHelper.processImportDm(context.getBaseSession(), content, importDmNode, localeList);
						}
						catch(ImportContentException ex) {
							String msg = ex.getMessage(context.getBaseSession().getResourceBundle(), content.getName());
							Element error = document.createElement("error-14507");
							error.appendChild(document.createTextNode(msg));
							addError(context, -14507, error);
						}
						count++;
					}
					catch(Exception ex) {
						dynament_processingLogger.info("Processing Multipart Attachment failed", ex, new Object[]{});
						Element error = document.createElement("error-14501");
						error.appendChild(document.createTextNode("Processing Multipart-Attachment failed"));
						addError(context, -14501, error);
					}
				}
			}

			// Writes the count as text, for example "2", so later elements can read how many
			// attachments were stored.
			reqParamHandler.setParameter(data.attachmentAttribute, String.valueOf(count));
		}
	}

	@RevisionInfo(revision = "$Revision: 67419 $", name = "$Name: 16.0.0.687_201612052302 $")
	private class DMData {
		private static final int MULTIPART_OP_FULL = 1;
		private static final int MULTIPART_OP_NEXT_FIELD = 2;
		private static final int MULTIPART_OP_DISCARD = 3;

		private String attachmentAttribute = null;
		private String attachmentNamePrefix = null;
		private int multipartOp = MULTIPART_OP_FULL;
		private boolean keepBuffer = false;
		private String cacheId;

		/**
		 * Equals the "10000" default of attachment-size multiplied by 1000.
		 */
		private long attachmentSize = 10000000L;
		private int maxAttachments = 1;
	}

	/**
	 * Reads the processed attributes and reports invalid values as errors; in that case the field
	 * keeps its default.
	 */
	private DMData processReadMultipartMode(XmlDynaMentProcessingContext context) {
		DMData data = new DMData();

		data.attachmentAttribute = getProcessedAttribute(context, ATTR_ATTACHMENT_ATTRIBUTE, null);
		// An empty attribute becomes null, so the non-empty check in
		// postProcessMultipartAttachments treats it as absent.
		if(data.attachmentAttribute.length() == 0) data.attachmentAttribute = null;

		Document document = getDocument(context);

		data.attachmentNamePrefix = getProcessedAttribute(context, ATTR_ATTACHMENT_NAME_PREFIX, null);

		String attachmentSizeStr = getProcessedAttribute(context, ATTR_ATTACHMENT_SIZE, "10000");
		if((attachmentSizeStr != null) && (attachmentSizeStr.length() > 0)) {
			// The attribute is in thousands of bytes: "10000" gives 10,000,000. A non-numeric
			// value makes Long.parseLong throw NumberFormatException.
			data.attachmentSize = Long.parseLong(attachmentSizeStr) * 1000L;
		}

		String maxAttachmentsStr = getProcessedAttribute(context, ATTR_MAX_ATTACHMENTS, "1");
		if((maxAttachmentsStr != null) && (maxAttachmentsStr.length() > 0)) {
			data.maxAttachments = Integer.parseInt(maxAttachmentsStr);
		}

		// Scope and timeout are evaluated here and written back onto the element, because setScope
		// later reads the raw attributes during post-processing.
		String scopeStr = getProcessedAttribute(context, ATTR_SCOPE, null);
		if(!BasicStringTool.isEmptyString(scopeStr)) {
			context.getDynamentElement().setAttribute(ATTR_SCOPE, scopeStr);
		}

		String timeout = getProcessedAttribute(context, ATTR_TIMEOUT, null);
		if(!BasicStringTool.isEmptyString(timeout)) {
			context.getDynamentElement().setAttribute(ATTR_TIMEOUT, timeout);
		}

		// cacheId is kept even when empty; postProcessMultipartAttachments uses it only when
		// isEmptyString is false.
		data.cacheId = getProcessedAttribute(context, "cache-id", null);

		String multipartOpStr = getProcessedAttribute(context, ATTR_MULTIPART_OP, ATTVAL_MULTIPART_OP_FULL);
		if((multipartOpStr != null) && (multipartOpStr.length() > 0)) {
			if(ATTVAL_MULTIPART_OP_FULL.equals(multipartOpStr)) {
				data.multipartOp = DMData.MULTIPART_OP_FULL;
			}
			else if(ATTVAL_MULTIPART_OP_NEXT_FIELD.equals(multipartOpStr)) {
				data.multipartOp = DMData.MULTIPART_OP_NEXT_FIELD;
			}
			else if(ATTVAL_MULTIPART_OP_DISCARD.equals(multipartOpStr)) {
				data.multipartOp = DMData.MULTIPART_OP_DISCARD;
			}
			else {
				// An unknown op adds an error and leaves multipartOp at its full default.
				Element error = document.createElement("error-14504");
				error.appendChild(document.createTextNode("unknown op for mode " + MODE_READ_MULTIPART));
				addError(context, DynaMentConstants.ERROR_INVALID_OP, error);
			}
		}

		String bufferStreamStr = getProcessedAttribute(context, ATTR_BUFFER_STREAM, ATTVAL_BUFFER_DISCARD);

		if(bufferStreamStr.length() > 0) {
			if(ATTVAL_BUFFER_DISCARD.equals(bufferStreamStr)) {
				data.keepBuffer = false;
			}
			else if(ATTVAL_BUFFER_KEEP.equals(bufferStreamStr)) {
				data.keepBuffer = true;
			}
			else {
				// An unknown buffer-stream value adds an error and leaves keepBuffer at false.
				Element error = document.createElement("error-14505");
				error.appendChild(document.createTextNode("unknown value in " + ATTR_BUFFER_STREAM + " attribute"));
				addError(context, DynaMentConstants.ERROR_INVALID_BUFFER_STREAM, error);
			}
		}

		// Discarding the buffer while asking to keep it cannot both be done, so the pair is
		// reported as an error.
		if((data.multipartOp == DMData.MULTIPART_OP_DISCARD) && (data.keepBuffer == true)) {
			Element error = document.createElement("error-14506");
			error.appendChild(document.createTextNode("invalid parameters op='discard' with buffer-stream='keep'"));
			addError(context, DynaMentConstants.ERROR_INVALID_PARAMETERS, error);
		}

		return data;
	}

	/**
	 * Rebuilds the settings from the element's raw attributes during post-processing and reports
	 * no errors. Empty values fall back to the defaults, an unknown op falls back to full, and an
	 * unknown buffer-stream value falls back to discard.
	 */
	private DMData getDMData(XmlWebServerProcessingContext context) {
		DMData data = new DMData();

		Element element = context.getDynamentElement();

		data.attachmentAttribute = element.getAttribute(ATTR_ATTACHMENT_ATTRIBUTE);
		if((data.attachmentAttribute != null) && (data.attachmentAttribute.length() == 0)) data.attachmentAttribute = null;

		data.attachmentNamePrefix = element.getAttribute(ATTR_ATTACHMENT_NAME_PREFIX);
		// Unlike processReadMultipartMode, an empty prefix becomes null here.
		if((data.attachmentNamePrefix != null) && (data.attachmentNamePrefix.length() == 0)) data.attachmentNamePrefix = null;

		String attachmentSizeStr = element.getAttribute(ATTR_ATTACHMENT_SIZE);
		if((attachmentSizeStr != null) && (attachmentSizeStr.length() > 0)) {
			// Uses the same thousands-of-bytes scaling as processReadMultipartMode.
			data.attachmentSize = Long.parseLong(attachmentSizeStr) * 1000L;
		}
		else {
			data.attachmentSize = 10000000L;
		}

		String maxAttachmentsStr = element.getAttribute(ATTR_MAX_ATTACHMENTS);
		if((maxAttachmentsStr != null) && (maxAttachmentsStr.length() > 0)) {
			data.maxAttachments = Integer.parseInt(maxAttachmentsStr);
		}
		else {
			data.maxAttachments = 1;
		}

		// May be an empty string; the first-attachment naming checks it with isEmptyString.
		data.cacheId = element.getAttribute("cache-id");

		String multipartOpStr = element.getAttribute(ATTR_MULTIPART_OP);
		if((multipartOpStr != null) && (multipartOpStr.length() > 0)) {
			if(ATTVAL_MULTIPART_OP_FULL.equals(multipartOpStr)) {
				data.multipartOp = DMData.MULTIPART_OP_FULL;
			}
			else if(ATTVAL_MULTIPART_OP_NEXT_FIELD.equals(multipartOpStr)) {
				data.multipartOp = DMData.MULTIPART_OP_NEXT_FIELD;
			}
			else if(ATTVAL_MULTIPART_OP_DISCARD.equals(multipartOpStr)) {
				data.multipartOp = DMData.MULTIPART_OP_DISCARD;
			}
			else {
				data.multipartOp = DMData.MULTIPART_OP_FULL; // <- op attribute is not checked
			}
		}

		String bufferStreamStr = element.getAttribute(ATTR_BUFFER_STREAM);
		if(bufferStreamStr.length() > 0) {
			if(ATTVAL_BUFFER_DISCARD.equals(bufferStreamStr)) {
				data.keepBuffer = false;
			}
			else if(ATTVAL_BUFFER_KEEP.equals(bufferStreamStr)) {
				data.keepBuffer = true;
			}
			else {
				data.keepBuffer = false; // <- buffer-stream attribute is not checked
			}
		}

		return data;
	}
}
