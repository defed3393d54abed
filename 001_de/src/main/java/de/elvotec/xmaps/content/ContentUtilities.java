/*
 * Static helpers for content handling: they map content type names to numbers, read configuration,
 * build web forms and message dialogs, load content, build content data, and delete or release
 * content. config fills the static flags and the session pool helper that the loading path reads
 * later, so it must run before getContentSimple. A load runs from fetchContentFromDatabase to
 * fetchContentFromDatabaseOne, which checks the object cache and falls back to a database read.
 * Each hit is then detached by replicateContent and given blob cache keys. The result is checked
 * by checkContent, retried on failure, and finally passed through the content load event.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.cache.CoaObjectCacheController;
import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBDetachVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.blob.BLOBImpl;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.ContentChangeInfo;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.StandardContentImpl;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbsupport.jdo.helper.DbBlob;
import de.elvotec.idea.apiutil.common.cache.CoaObjectCacheControllerImpl;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfoUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormButton;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlParser;
import de.elvotec.util.ContentDirectoryNamingValidator;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;
import de.elvotec.xmaps.project.CommonProjectConstants;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@RevisionInfo(
		revision = "$Revision: 67491 $",
		name = "$Name: 16.0.0.687_201612052302 $"
)
public final class ContentUtilities implements ContentConstants, CommonProjectConstants {

	/**
	 * Shared by every method here; warnings and debug output from the fetch retry loop and from
	 * delete and release failures go to the content logger category.
	 */
	private static Logger logger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

	/**
	 * Set only by config, not by reconfig; it stays null until config runs, and getContentSimple
	 * dereferences it to borrow and return pooled sessions.
	 */
	private static MaintenanceSessionPoolHelper sessionPoolHelper;

	/**
	 * Initializes the configuration.
	 */
	public static void config(ServiceConfigContext context) {
		// initialize restricted content name chars
		BitSet forbidden = new BitSet();
		// A null default means the property is either absent or set; an empty or missing value
		// selects the built-in forbidden set below rather than allowing every character.
		String charList = context.getProperty("reddot.xmaps.content.namechars.disallowed", null);
		if (BasicStringTool.isEmptyString(charList)) {
			// BitSet.set(from, to) excludes the upper bound, so this forbids code points 0 through
			// 31, the control characters.
			forbidden.set(0, 32); // set first 32 special chars to be forbidden
			// set further chars to be forbidden
			forbidden.set('!');
			forbidden.set('"');
			forbidden.set('#');
			forbidden.set('%');
			forbidden.set('&');
			forbidden.set('*');
			forbidden.set('+');
			forbidden.set(',');
			forbidden.set('/');
			forbidden.set(':');
			forbidden.set(';');
			forbidden.set('<');
			forbidden.set('=');
			forbidden.set('>');
			forbidden.set('?');
			forbidden.set('\'');
			forbidden.set('\\');
			forbidden.set('^');
			forbidden.set('`'); // 96
			forbidden.set('´'); // 180
			forbidden.set('|');
			forbidden.set('~');
			forbidden.set('§');
			forbidden.set('°');
			forbidden.set('$');
			forbidden.set('\n');
		} else {
			// A configured list replaces the built-in set entirely; each character of the property
			// value is forbidden as it stands, so a value such as "/:" forbids only those two
			// characters.
			for (int i = 0; i < charList.length(); i++) {
				char c = charList.charAt(i);
				forbidden.set(c);
			}
		}

		// The finished set is handed to the directory naming validator; from then on, naming
		// checks that use the validator follow this set.
		ContentDirectoryNamingValidator.setForbiddenCharacters(forbidden);

		// Each flag counts as enabled when BasicStringTool.isPositive accepts its property value;
		// the defaults give isolation off, read locking off and reference adjustment on.
		defaultContentIsolation = BasicStringTool.isPositive(context.getProperty("reddot.fetchcontent.isolation", "false"));
		contentReadLock = BasicStringTool.isPositive(context.getProperty("reddot.lock.content.on.read", "false"));
		importDynamentReferenceAdjustmentEnabled = BasicStringTool.isPositive(context.getProperty("reddot.idea.import.reference.adjust", "true"));

		// Looked up once here and cached in the static field used by getContentSimple.
		sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
	}

	/**
	 * Re-reads only the three boolean flags; the forbidden name characters and the session pool
	 * helper keep the values that config set.
	 */
	public static void reconfig(ServiceConfiguration context) {
		defaultContentIsolation = BasicStringTool.isPositive(context.getProperty("reddot.fetchcontent.isolation", "false"));
		contentReadLock = BasicStringTool.isPositive(context.getProperty("reddot.lock.content.on.read", "false"));
		importDynamentReferenceAdjustmentEnabled = BasicStringTool.isPositive(context.getProperty("reddot.idea.import.reference.adjust", "true"));
	}

	////////////////////////////////////
	/////////// Content Types //////////
	////////////////////////////////////

	private static final Map<String, Short> contentTypes = new TreeMap<String, Short>();

	static {
		// Each type name is stored twice, as given and lower-cased, both mapping to its array
		// index; a name that is already lower case just overwrites its own entry with the same
		// index.
		for (short i = 0; i < CONTENT_TYPES.length; i++) {
			Short myShort = i;
			contentTypes.put(CONTENT_TYPES[i], myShort);
			contentTypes.put(StringUtils.toLowerCase(CONTENT_TYPES[i]), myShort);
		}
	}

	/**
	 * Return the content type number representing a content type name.
	 *
	 * @return the content type number, -1 if unknown
	 */
	public static short getContentTypeFromName(String contentType) {
		// Plain alias of getContentType with identical behaviour, including -1 for null or unknown
		// names.
		return getContentType(contentType);
	}

	/**
	 * Return the content type number representing a content type name.
	 *
	 * @param contentType String containing the content type name (either upper or lower case)
	 * @return short containing the content type number
	 */
	public static short getContentType(String contentType) {

		// -1 is the result for a null name and for any name that matches neither stored spelling.
		short result = -1;

		if (contentType != null) {

			// The exact spelling is tried first; a miss is retried lower-cased, so mixed case such
			// as "Abc" finds the entry stored under "abc".
			Short ct = contentTypes.get(contentType);
			if (ct == null) {
				ct = contentTypes.get(StringUtils.toLowerCase(contentType));
			}
			if (ct != null) {
				result = ct.shortValue();
			}
		}

		return result;
	}

	/**
	 * Instance method on a class used through static members; the iterator runs over both the
	 * original and lower-cased spellings in the map's sorted key order.
	 */
	public Iterator<String> contentTypeIterator() {
		return contentTypes.keySet().iterator();
	}

	/**
	 * Return the content type name of a content as a string
	 *
	 * @param type Content Type as short
	 * @return the content type name
	 */
	public static String getContentTypeName(short type) {
		// Both null flags false: -1 yields "DUMMY" and an out-of-range number yields an "Unknown
		// Type[...]" label, so the result is never null.
		return getContentTypeName(type, false);
	}

	/**
	 * Return the content type name of a content as a string
	 *
	 * @param type Content Type as short
	 * @return the content type name
	 */
	public static String getContentTypeName(short type, boolean defaultAsNull) {
		// A single flag drives both cases, so passing true makes -1 and out-of-range numbers both
		// return null.
		return getContentTypeName(type, defaultAsNull, defaultAsNull);
	}

	/**
	 * Return the content type name of a content as a string
	 *
	 * @param type Content Type as short
	 * @return the content type name
	 */
	public static String getContentTypeName(short type, boolean defaultAsNull, boolean dummyAsNull) {
		String typeName = null;

		// -1 is handled separately from other invalid numbers, so it can be named "DUMMY" even
		// when out-of-range numbers are suppressed.
		if (type == -1) {
			if (!dummyAsNull) {
				typeName = "DUMMY";
			}
		} else if (type >= 0 && type < CONTENT_TYPES.length) {
			typeName = CONTENT_TYPES[type];
		} else if (!defaultAsNull) {
			// Any number outside 0 to CONTENT_TYPES.length-1 other than -1 lands here, for example
			// 99 gives "Unknown Type[99]" unless defaultAsNull is set.
			typeName = "Unknown Type[" + type + "]";
		}
		return typeName;
	}

	/**
	 * Add selectable ContentTypes to WebFormSelect
	 */
	public static void addSelectableContentTypes(WebFormSelect typeSelect, int mode, CisResourceBundle rsrc) {
		// The mode bits: 2 lower-cases the option values, 1 lets the loop go past the first
		// selectable type; mode 0 adds just the first type with its original spelling, mode 3 adds
		// all of them lower-cased.
		for (int i = 0; i < SELECTABLE_CONTENT_TYPES.length; i++) {
			short contentType = SELECTABLE_CONTENT_TYPES[i];
			String option = getContentTypeName(contentType);
			if ((mode & 2) > 0 && option != null) {
				option = StringUtils.toLowerCase(option);
			}
			// The option label comes from the resource bundle via the dialog key indexed by the
			// type number, so every selectable type needs an entry in CONTENT_TYPE_DIALOG_KEYS.
			typeSelect.addOption(option, rsrc.get(CONTENT_TYPE_DIALOG_KEYS[contentType]));
			if ((mode & 1) == 0) {
				break;
			}
		}
	}

	/**
	 * return array with selectable ContentTypes
	 */
	public static String[][] getContentTypes(int mode, CisResourceBundle rsrc) {
		int len = SELECTABLE_CONTENT_TYPES.length;
		// Rows are allocated for every selectable type even when mode bit 1 is clear; in that case
		// only row 0 is filled and the other rows keep two null entries.
		String[][] optList = new String[len][2];
		for (int i = 0; i < len; i++) {
			short contentType = SELECTABLE_CONTENT_TYPES[i];
			String option = getContentTypeName(contentType);
			if ((mode & 2) > 0 && option != null) {
				option = StringUtils.toLowerCase(option);
			}
			optList[i][0] = option;
			optList[i][1] = rsrc.get(CONTENT_TYPE_DIALOG_KEYS[contentType]);
			// Same mode rule as addSelectableContentTypes: without bit 1 the loop stops after the
			// first selectable type.
			if ((mode & 1) == 0) {
				break;
			}
		}
		return optList;
	}

	/**
	 * Fetches a content through the object naming service.
	 */
	public static StandardContent fetchContent(Session session, String project, String content, WebletRequestParameterHandler requestParameters) {
		// The context carries the content path, project and request parameters for the naming
		// service, which resolves the base key built from content and project.
		ObjectFetchingContextImpl ofcContext = new ObjectFetchingContextImpl(2, session);
		ofcContext.setObjectPath(content);
		ofcContext.setProjectId(project);
		ofcContext.setRequestParameters(requestParameters);
		String key = ObjectNamingKeyUtils.getContentBaseKey(content, project);
		// The cast assumes the naming service returns a StandardContent for a content base key.
		StandardContent result = (StandardContent) ObjectNamingService.getInstance().fetch(key, ofcContext);
		return result;

	}

	/**
	 * Returns only text content; for others the binary content is indicated
	 */
	public static String getText(StandardContent content, Locale locale, boolean prettyPrint, String xpathExpression, boolean blobInfo) {
		// The empty string is returned when the locale has no data or when the type is none of the
		// handled ones and blobInfo is false.
		String text = "";
		if (BAO.StandardContent().hasData(content, locale)) {
			// Types 0 and 1 are read as XML text; pretty printing wins over the XPath expression,
			// which is applied only when pretty printing is off and the expression is non-empty.
			if (content.getType() == 0 || content.getType() == 1) {
				TextData data = (TextData) BAO.StandardContent().get(content, locale);
				if (data != null) {
					text = BAO.XmlContentData().getText(data);
					if (prettyPrint) {
						Node node = XmlDocumentStringHandler.<Node>createDocument(text);
						text = DOMHelper.prettyPrint(node);
					} else if (!BasicStringTool.isEmptyString(xpathExpression)) {
						Node node = XmlDocumentStringHandler.<Node>createDocument(text);
						LSXPath xpath = LSXPathFactory.newXPath();
						// The XPath result replaces the whole text, so the caller gets only the
						// evaluated string value, not the document.
						text = xpath.<String>evaluateString(xpathExpression, node);
					}
				}
			} else if (content.getType() == 7 || content.getType() == 4) {
				TextData textData = (TextData) BAO.StandardContent().get(content, locale);
				if (textData != null) {
					text = BAO.TextData().getText(textData);
				}
			} else if (blobInfo) {
				StringBuilder blobText = new StringBuilder();
				ContentData contentData = BAO.StandardContent().get(content, locale);
				if (contentData != null) {
					BLOB blob = contentData.getBlob();
					// Size and MIME type are appended without a separator, giving a result of the
					// form "size:1024mime-type:image/png".
					blobText.append("size:").append(blob.getSize());
					blobText.append("mime-type:").append(blob.getMimeType());
				}
				text = blobText.toString();
			}
		}
		return text;
	}

	public static String getFull(Session session, StandardContent content, boolean prettyPrint) {
		StringBuilder sb = new StringBuilder();

		// Attribute

		sb.append("-----\n");
		sb.append("Attributes:\n");
		sb.append("-----\n");

		SortedMap<String, String> sortedAttributes = new TreeMap<String, String>();

		// Attributes are collected into a TreeMap keyed by locale plus attribute path so the
		// output is sorted; entries with an empty locale key or an empty path are skipped.
		Iterator<Map.Entry<String, de.elvotec.dbaccess.fattr.FAttrOwner>> entryIter = content.fattrEntryIterator();
		while (entryIter.hasNext()) {
			Map.Entry<String, de.elvotec.dbaccess.fattr.FAttrOwner> entry = entryIter.next();
			String locale = entry.getKey();

			if (!"".equals(locale)) {
				de.elvotec.dbaccess.fattr.FAttrOwner fo = entry.getValue();
				Iterator<Attribute> attrIter = fo.attributesIterator();
				while (attrIter.hasNext()) {
					Attribute attr = attrIter.next();
					if (!"".equals(attr.getPath())) {
						String key = locale + attr.getPath();
						// Values are rendered as a single string, with 0 and true as further
						// arguments to getValuesAsString.
						String values = BAO.Attribute().getValuesAsString(attr, 0, true);
						sortedAttributes.put(key, values);
					}
				}
			}
		}

		for (Map.Entry<String, String> entry : sortedAttributes.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
		}

		// Content

		sb.append("-----\n");
		sb.append("Data:\n");
		sb.append("-----\n");

		ContentLocalizedValueSet locvalues = content.getLocvalues();
		if (locvalues != null) {
			// Locales are sorted so the data sections come out in a stable order; each one is
			// rendered through getText with pretty printing and blob info on, and appended with no
			// separator between locales.
			SortedSet<String> sortedLocales = new TreeSet<String>();
			CollectionUtils.addAll(sortedLocales, locvalues.locvaluesKeyIterator());
			for (String localeStr : sortedLocales) {
				Locale locale = LocaleHelper.getInstance().toLocale(localeStr);
				String text = getText(content, locale, true, null, true);
				sb.append(text);
			}
		}

		String result = sb.toString();
		return result;

	}

	public static void showGroupAttribute(WebletSession session, WebFormTable table, CisResourceBundle rsrc, int row) {

		// The group is read from the weblet session under the content group key; when absent only
		// the label, an empty name, the select action and the assign checkbox are drawn.
		ContentGroup group = (ContentGroup) session.getValue("session.contentgroup.group");

		// Columns 0 to 3 of the given row hold label, group name, select action and assign
		// checkbox; the group details go into columns 4 and 5 of fixed rows 0 to 4.
		table.createCell(rsrc.get("lblGroup"), "ioWebFormFieldLabel", 0, row);
		table.createCell((group != null ? group.getName() : ""), 1, row);
		table.createCell(new WebFormAction(session, "select", "btGroup", rsrc.get("btnSelect"), (String[][]) null, rsrc.get("butSelect")), 2, row);
		table.createCell(new WebFormCheckbox("paramAssign", "yes"), "ioWebFormInput", 3, row);

		if (group != null) {
			table.createCell(rsrc.get("lblAddContentToGroup"), 4, row);
			table.createCell(rsrc.get("lblGroupValue") + ": " + group.getName(), "ioWebFormFieldLabel", 4, 0);

			// A leasing time of -1 or lower hides the row; otherwise milliseconds are shown as
			// whole minutes by integer division, for example 150000 becomes "2".
			if (group.getLeasingTime() > -1) {
				String leasing = String.valueOf(group.getLeasingTime() / (1000 * 60));
				table.createCell(new WebFormButton(session, "btLeas", "<"), 4, 1);
				table.createCell(leasing, 5, 1);
			}

			if (BAO.ContentGroup().isFullText(group)) {
				table.createCell(rsrc.get("strYes"), 4, 2);
			} else {
				table.createCell(rsrc.get("strNo"), 4, 2);
			}

			if (BAO.ContentGroup().getContentDefinitionID(group) != null) {
				String definition = BAO.ContentGroup().getContentDefinitionID(group);
				table.createCell(new WebFormButton(session, "btDef", "<"), 4, 3);
				table.createCell(definition, 5, 3);
			}

			// The validity row appears only when the period exists and appToString gives text,
			// which needs at least one of its two dates.
			if (BAO.ContentGroup().getValidityPeriod(group) != null) {
				String appearance = appToString(session, BAO.ContentGroup().getValidityPeriod(group));
				if (appearance != null) {
					table.createCell(new WebFormButton(session, "btApp", "<"), 4, 4);
					table.createCell(appearance, 5, 4);
				}
			}

		}
	}

	/**
	 * Builds "begin <to-label> end" from the period, using an underscore placeholder for a missing
	 * side; it returns null when the period is null or has neither date.
	 */
	private static String appToString(WebletSession session, Period period) {
		String appearance;
		if (period != null) {
			CisResourceBundle rsrc = session.getResourceBundle();
			Date dateBegin = BAO.Period().getDateFrom(period);
			Date dateEnd = BAO.Period().getDateTo(period);
			appearance = "";
			// Each side is handled on its own, so a period with only an end date yields the
			// placeholder, the to-label, then the formatted end.
			if (dateBegin == null) {
				appearance += "___________   ";
			} else {
				appearance += "    " + getFormTime(session, dateBegin.getTime()) + "    ";
			}
			appearance += rsrc.get("lblTo");
			if (dateEnd == null) {
				appearance += "   ___________";
			} else {
				appearance += "    " + getFormTime(session, dateEnd.getTime()) + "    ";
			}
			// The string is built before this test, but a period with no dates is still reported
			// as null so callers skip the row.
			if (dateBegin == null && dateEnd == null) {
				return null;
			}
		} else {
			return null;
		}
		return appearance;
	}

	private static String getFormTime(WebletSession session, long time) {

		// A new DateFormat is made on each call with a short date and medium time in the user's
		// GUI locale; DateFormat instances are not thread-safe, so none is shared.
		DateFormat formatDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, session.getGuiLocale());
		return (formatDate.format(new Date(time)));
	}

	public static MessageWebletParam getMessageParamForInherit(CisResourceBundle rsrc, String code) {

		// Builds a question message with three radio options sharing one status parameter; values
		// 0, 1 and 2 map to the selected, all and none labels, and 0 is preselected.
		Message message = new Message(3, 0, "XCG0002Q", rsrc.get(code));
		MessageWebletParam msgParam = new MessageWebletParam(1, message);
		msgParam.addRadioButton("", "cis.messageoption.param.contentgroup.status", "0", "yes", "lblSelected");
		msgParam.addRadioButton("", "cis.messageoption.param.contentgroup.status", "1", "", "lblAll");
		msgParam.addRadioButton("", "cis.messageoption.param.contentgroup.status", "2", "", "lblNone");

		return msgParam;
	}

	public static MessageWebletParam getMessageParamForUpdate(CisResourceBundle rsrc, String code, boolean isGroup, String action) {
		String codePrefix = "";
		// action must be non-null since equals is called on it; copy and move actions switch the
		// labels to their "Cnt"-suffixed variants.
		if (action.equals("Copycontent") || action.equals("Movecontent")) {
			codePrefix = "Cnt";
		}

		Message message = new Message(3, 0, "XCG0003Q", rsrc.get("winSetting"));
		MessageWebletParam msgParam = new MessageWebletParam(1, message);
		msgParam.addCheckBox("", "cis.messageoption.param.contentgroup.archive", "yes", "yes", "lblDontArchiveChanges");
		// The subgroup contents checkbox, labelled by code, appears only for groups when the
		// action is neither copy nor move.
		if (isGroup && codePrefix.length() == 0) {
			msgParam.addCheckBox("", "cis.messageoption.param.contentgroup.subgroup.contents", "yes", "", code);
		}
		msgParam.addCheckBox("", "cis.messageoption.param.contentgroup.archive.truncate", "yes", "yes", "lblArchiveTruncate");
		msgParam.addLabel("lblSetFinalContent" + codePrefix);
		// The three status radio buttons share one parameter name, so exactly one of 0, 1 or 2 is
		// submitted, with 0 preselected.
		msgParam.addRadioButton("", "cis.messageoption.param.contentgroup.status.content", "0", "yes", "lblOnlyFinalReleas" + codePrefix);
		msgParam.addRadioButton("", "cis.messageoption.param.contentgroup.status.content", "1", "", "lblAll" + codePrefix);
		msgParam.addRadioButton("", "cis.messageoption.param.contentgroup.status.content", "2", "", "lblNone" + codePrefix);

		return msgParam;
	}

	// read content from database

	/**
	 * Utility method to fetch a content without exception handling and returning null instead of content with DUMMY type.
	 *
	 * @see fetchContentFromDatabase
	 */
	public static StandardContent getContentSimple(String project, String content, int visitGroup) {
		// A session is borrowed from the pool and returned in the finally block even if the fetch
		// throws; this relies on config having set sessionPoolHelper.
		IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
		StandardContent result = null;
		try {
			result = fetchContentFromDatabase(session, project, content, visitGroup, false, null);
			// Content of type -1, the dummy type, is reported as null here rather than returned.
			if (result != null && result.getType() == -1) {
				result = null;
			}
		} finally {
			sessionPoolHelper.returnIoletSession(session);
		}
		return result;
	}

	/**
	 * Fetch Content from Database. - Read a content from database (and log and retry);
	 */
	public static StandardContent fetchContentFromDatabase(IoletSession session, String prjID, String cntID, int visitGroup, boolean acceptDraft, ParameterHandler requestParameters) {
		StandardContent content = null;

		// Up to three attempts are made; any Throwable, including a validation failure in
		// checkContent, clears the result and leads to another try.
		int loops = 3;
		for (int loop = 0; loop < loops; loop++) {

			// Retries wait 100 ms first; an interruption during the wait is only printed and the
			// attempt goes ahead.
			if (loop > 0) { // wait before any retry
				try {
					Thread.sleep(100);
				} /* 100 msec */
				catch (InterruptedException e) {
					e.printStackTrace(Console.ignore);
				}
			}

			try {
				// Every attempt after the first asks for isolated reading, so retries run at the
				// raised isolation level even when it is not configured by default.
				content = fetchContentFromDatabaseOne(session, prjID, cntID, visitGroup, acceptDraft, loop > 0);
				if (content != null) {
					checkContent(prjID, cntID, content); // throws IllegalStateException
				}
				// A null result also ends the loop, so a missing content is not retried; only
				// exceptions cause another attempt.
				break;
			} catch (Throwable t) {
				content = null;
				// On the last attempt the retry hint is empty, so the log shows no "try again" for
				// the final failure.
				logger.warn("*** error fetching content={} project={} loop={} message={}", cntID, prjID, (loop < loops - 1) ? " try again" : "", t.getMessage());
				logger.debug("*** error fetching content={} project={} {}", t, cntID, prjID, (loop < loops - 1) ? " try again" : "");
			}
		}

		// The load event runs once, after the loop, and only for content that passed the checks.
		if (content != null) {
			content = fireOnContentLoadEvent(session, content, requestParameters);
		}

		return content;
	}

	private static void checkContent(String prjId, String cntId, StandardContent content) {
		// All three checks throw IllegalStateException so the retry loop in
		// fetchContentFromDatabase treats incomplete content like any other failed read.
		if (content.getContentGroup() == null) {
			throw new IllegalStateException("Content with no contentGroup");
		}
		// The interceptor is fetched from the content and cast to the StandardContentImpl
		// interceptor type before its fattr is tested.
		StandardContentImpl.Interceptor ic = (StandardContentImpl.Interceptor) DAOBase.getInterceptor(content, 0);
		if (ic.getFattr() == null) {
			throw new IllegalStateException("Content with no contentGroup");
		}
		ContentLocalizedValueSet locValues = content.getLocvalues();
		if (locValues == null) {
			throw new IllegalStateException("Content with no locValues");
		}
		// Data checks run last because they read locValues, which the previous step ensures is
		// non-null.
		checkContentData(prjId, cntId, content);

	}

	private static void checkContentData(String prjId, String cntId, StandardContent content) {

		int type = content.getType();
		/**
		 * only check html/xml/xsl
		 */
		if (type == 7 || type == 0 || type == 1) {
			ContentLocalizedValueSet locValues = content.getLocvalues();
			final int locValuesSize = locValues.locvaluesSize();
			if (locValuesSize > 0) {
				boolean onlyEmptyContentData = true;
				Iterator<ContentData> cdIter = locValues.locvaluesIterator();
				while (cdIter.hasNext()) {
					// Entries are cast to TextData, which holds for the three checked types.
					TextData data = (TextData) cdIter.next();
					String text = data.getText();
					de.elvotec.dbsupport.jdo.helper.DbBlob dbBlob = ((BLOBImpl) data.getBlob()).getBlobData();
					// A corrupt blob throws, triggering a retry; the scan stops at the first
					// non-empty text, so entries after it are not checked for corruption.
					if (dbBlob.getCorrupt()) {
						throw new IllegalStateException("Corrupt blob found");
					} else if (!BasicStringTool.isEmptyString(text)) {
						onlyEmptyContentData = false;
						break;
					}
				}
				// Empty data is only logged, not rejected, so such content is still returned to
				// the caller.
				if (onlyEmptyContentData) {
					logger.warn("ContentIolet.checkContentData - html/xml/xsl content with only empty content data detected prj: {}, cnt: {}", prjId, cntId);
				}
			} else {
				logger.warn("ContentIolet.checkContentData - html/xml/xsl content without content data detected prj: {}, cnt: {}", prjId, cntId);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static StandardContent fireOnContentLoadEvent(IoletSession session, StandardContent content, ParameterHandler requestParameters) {
		StandardContent result = content;
		EventContext eventCtx = BAO.StandardContent().getEventContext(content);
		// Request parameters are placed into the event context before firing so event actions can
		// see them.
		eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.RequestParameters", requestParameters);
		eventCtx = FireEventUtils.fireEvent(session, "de.elvotec.idea.bb.event.OnContentLoadEvent", eventCtx);
		// A replacement content is taken from the event only when no action reported an error and
		// the event left a content in the context; otherwise the loaded content is returned
		// unchanged.
		if (!eventCtx.hasEventActionErrorMessages()) {
			StandardContent processedContent = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
			if (processedContent != null) {
				result = processedContent;
			}
		}
		return result;
	}

	private static StandardContent fetchContentFromDatabaseOne(IoletSession session, String prjID, String cntID, int visitGroup, boolean acceptDraft, boolean isolated) {
		StandardContent content = null;
		// The object cache is consulted first; a hit is detached and returned without opening a
		// database transaction.
		content = lookupInCoaContentCache(session, prjID, cntID, acceptDraft);
		if (content != null) {
			content = replicateContent(content, visitGroup);
		} else {

			DBIdent dbIdent = DBIdent.getProject(prjID);
			ResponseTimeTransaction rttTrans = ResponseTimer.beginTransaction("ContentUtilities.fetchContentFromDatabaseOne", "complete Transaction");
			ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
			TransactionHandler tha = null;

			try {
				// Drafts allowed means the draft is preferred when present; otherwise only the
				// released version is requested.
				ContentStatus contentStatus = acceptDraft ? ContentStatus.DRAFTPRIORITY : ContentStatus.FINALONLY;
				tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);

				// The optional read lock is taken before the transaction begins and is controlled
				// by the configured read lock flag.
				if (contentReadLock) {
					tha.lock(new StandardContentURN(prjID, cntID, contentStatus), LockType.READ);
				}

				tha.beginIfFirst();

				// Level 4 is set when this is a retry or when isolation is on by default.
				if (isolated || defaultContentIsolation) {
					TransactionHandlerUtils.setIsolationLevel(tha, 4);
				}

				ResponseTimeTransaction rttDB = ResponseTimer.beginTransaction("ContentUtilities.fetchContentFromDatabaseOne");
				StandardContent storedContent = contentManager.readContent(dbIdent, tha, cntID, contentStatus, null);
				if (storedContent != null) {
					// Even after the read, content that is not final is dropped unless drafts were
					// accepted, so the result is null.
					if (acceptDraft || BAO.StandardContent().isFinal(storedContent)) {
						// Detaching and cache key setup run inside the try, before cleanup ends
						// the transaction.
						content = replicateContent(storedContent, visitGroup);
					}
				}
				ResponseTimer.endTransaction(rttDB);

			} finally {

				// Cleanup runs whether the read succeeded or threw, so the transaction handler is
				// released on every path.
				TransactionHandlerUtils.cleanup(tha);

				ResponseTimer.endTransaction(rttTrans);
			}
		}
		return content;
	}

	private static StandardContent lookupInCoaContentCache(IoletSession session, String prjID, String cntID, boolean acceptDraft) {
		StandardContent result = null;

		InternalCoaContent coaContent = null;
		CoaObjectCacheController controller = CoaObjectCacheControllerImpl.getInstance();
		// Draft and final lookups differ only in the last lookup argument, -2 for drafts and -1
		// for final.
		if (acceptDraft) {
			try {
				coaContent = (InternalCoaContent) controller.lookupContent(session, prjID, cntID, -2);
			} catch (CoaCacheException e) {
				// Note: this is only an optimization
				// so do not interrupt at this stage
				logger.info("", e);
			}
		} else {
			try {
				coaContent = (InternalCoaContent) controller.lookupContent(session, prjID, cntID, -1);
			} catch (CoaCacheException e) {
				// Note: this is only an optimization
				// so do not interrupt at this stage
				logger.info("", e);
			}
		}

		if (coaContent != null) {
			// The wrapper returned by the cache is unwrapped to the underlying StandardContent.
			result = coaContent.getRealContent();
		}

		return result;
	}

	/**
	 * replicate content, cut-off unnecessary content
	 */
	private static StandardContent replicateContent(StandardContent storedContent, int visitGroup) {

		StandardContent result = null;

		ResponseTimeTransaction rttReplicate = null;
		try {
			rttReplicate = ResponseTimer.beginTransaction("ContentUtilities.replicateContent");

			// The visitor detaches the content graph for the given visit group, reads text content
			// data and stops on corruption; a corrupt result becomes an IllegalStateException for
			// the retry loop.
			DBDetachVisitor visitor = new DBDetachVisitor();
			visitor.setVisitGroupId(visitGroup);
			visitor.setReadTextContentData(true);
			visitor.setBreakIfCorrupted(true);
			visitor.detach(storedContent, null);

			if (visitor.isCorrupted()) {
				throw new IllegalStateException("Corrupt content found");
			}
			// The passed object itself is returned, not a copy, so changes below apply to the
			// caller's instance, including a cached one.
			result = storedContent;

			if (result.getContentGroup() != null) {
				// Child groups of the content's group are cleared, so the returned group carries
				// no subgroup list.
				result.getContentGroup().childGroupsClear();
			}

		} finally {
			ResponseTimer.endTransaction(rttReplicate);
		}

		// Runs after the timing transaction is closed and only when detaching succeeded.
		setCacheKey4ContentData(result);

		return result;
	}

	/**
	 * set cache key for each ContentData blob
	 */
	private static void setCacheKey4ContentData(StandardContent content) {
		// Each blob gets a structured cache key built from the content and its data, plus the
		// content's cache mode; data entries without a blob are skipped.
		ContentLocalizedValueSet clvs = content.getLocvalues();
		if (clvs != null) {
			Iterator<ContentData> iter = clvs.locvaluesIterator();
			while (iter.hasNext()) {
				ContentData contentData = iter.next();
				BLOBImpl blob = (BLOBImpl) contentData.getBlob();
				if (blob != null) {
					DbBlob blobData = blob.getBlobData();
					String cacheKey = ObjectNamingKeyUtils.getContentDataStructuredKey(content, contentData);
					blobData.setCacheKey(cacheKey);
					int cacheMode= content.getCacheMode();
					blobData.setCacheMode(cacheMode);
				}
			}
		}
	}

	//////////////////////////////////////
	////////// COA support ///////////////
	//////////////////////////////////////
	public static ContentData buildContentData(String contentText, short contentType, Locale locale) {
		ContentData result = null;
		// Types 0 and 1 become XML data, 4 and 7 text data; any other type leaves result null
		// before setLocale is called.
		switch (contentType) {
		case 0:
			result = BAO.XmlContentData().newXmlContentData();
			try {
				// Type 0 tries three ways: the string handler, then a separate XmlParser, then a
				// small "error" document whose comment holds the first exception's escaped
				// message, so unparsable text still gives data.
				BAO.ContentData().set(result, XmlDocumentStringHandler.<Document>createDocument(contentText));
			} catch (Throwable t) {
				logger.warn("", t);
				try {
					XmlParser parser = new XmlParser();
					parser.parse(contentText);
					Document parsedDoc = parser.getDocument();
					BAO.ContentData().set(result, parsedDoc);
				} catch (Throwable t2) {
					logger.info("", t2);
					Document document = DOMHelper.newDocument("error");
					String message = "Can not create XmlContentData:" + BasicStringTool.escapeIllegalXmlChars(t.getMessage());
					document.getDocumentElement().appendChild(document.createComment(message));
					result = BAO.XmlContentData().newXmlContentData(DOMHelper.toString(document, false));
				}
			}
			break;
		case 1:
			// Type 1 has no fallback; a parse failure from the string handler propagates to the
			// caller.
			result = BAO.XmlContentData().newXmlContentData();
			BAO.ContentData().set(result, XmlDocumentStringHandler.<Document>createDocument(contentText));
			break;
		case 4:
		case 7:
			result = BAO.TextContentData().newTextContentData(contentText);
			break;
		default:
			break;
		}
		// The locale is set for every branch, including the XML fallback document.
		BAO.ContentData().setLocale(result, locale);
		return result;
	}

	public static String getContentDataAsString(ContentData data, short type) {
		String result = null;
		// Null data, or a type other than 0, 1, 4 or 7, returns null.
		if (data != null) {
			switch (type) {
			case 0:
			case 1:
				XmlContentData r = (XmlContentData) data;
				// For XML data a parsed DOM, when present, is serialized without indentation;
				// otherwise the stored text is returned.
				if (r.getDocDOM() == null) {
					result = BAO.XmlContentData().getText(r);
				} else {
					result = DOMHelper.toString(r.getDocDOM(), false);
				}
				break;
			// Type 4 always uses the stored text, while type 7 prefers its DOM like XML does.
			case 4:
				result = BAO.TextData().getText((TextData) data);
				break;
			case 7:
				if (((TextData) data).getDocDOM() == null) {
					result = BAO.TextData().getText((TextData) data);
				} else {
					result = DOMHelper.toString(((TextData) data).getDocDOM(), false);
				}
				break;
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Prepare IoletRequest for fetching a content.
	 */
	public static IoletRequest prepareGetContent(Session session, String projectId, String contentId) throws Exception {
		// The divider splits or reads the project and content ids; when it reports a URL the
		// request targets URL content and carries the content id as the url parameter.
		ProjectContentDivider prjCntId = new ProjectContentDivider(projectId, contentId, true);
		IoletRequest request;
		if (prjCntId.getIsUrl()) {
			request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetUrlContent", null);
			request.setParameter("url", prjCntId.getContentId());
		} else {
			request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetContent", null);
		}

		// Project, content id and a depth of 1 are added only when a project id is known, for both
		// request kinds.
		if (prjCntId.getProjectId() != null) {
			request.setParameter("prjid", prjCntId.getProjectId());
			request.setParameter("cntid", prjCntId.getContentId());
			request.setParameter("depth", 1);
		}

		return request;
	}

	//////////////////////////////////////
	////////// Delete Content ////////////
	//////////////////////////////////////
	public static IoletResponse deleteContent(IoletSession session, IoletRequest request) throws Exception {

		String report = null;
		CisResourceBundle rsrc = session.getResourceBundle();
		String prjID = (String) request.getParameter("prjid");
		String cntID = (String) request.getParameter("cntid");
		String locale = (String) request.getParameter("datalocale");
		boolean deleteAndRelease = IoletUtils.getParameterAsBoolean(request, "deleteandrelease", false);

		DBIdent dbIdent = DBIdent.getProject(prjID);
		// Deletion from this entry point never removes the whole content once locales empty it
		// (fullDelete false) and uses the controller without archiving (noarchive true).
		Object[] deleteContentReturn = deleteContent(session, dbIdent, cntID, null, rsrc, locale, deleteAndRelease, false, true);
		if (deleteContentReturn != null) {
			report = (String) deleteContentReturn[0];
		}
		IoletResponse response = null;
		// A null report means success: "OK" with message type 2; otherwise the report and the type
		// from the returned array go into a CNT0006I message.
		if (report == null) {
			response = new IoletResponseImpl("OK");
			response.setParameter("ws_messageType", 2);
		} else {
			response = new IoletResponseImpl(new Message(0, 1, "CNT0006I", report));
			response.setParameter("ws_messageType", (Serializable) deleteContentReturn[1]);
		}

		return response;
	}

	/**
	 * Returns null on success, or a two-element array of report text and web service message type;
	 * deletion errors are not thrown to the caller.
	 */
	public static Object[] deleteContent(IoletSession session, DBIdent dbIdent, String cntID, ProcessInfo processInfo, CisResourceBundle rsrc, String locales, boolean deleteAndRelease, boolean fullDelete,
			boolean noarchive) {

		ContentController cc;
		// noarchive picks the controller without versioning, so the deletion leaves no archived
		// version.
		if (noarchive) {
			cc = ControllerFactory.getContentControllerNoVersion(dbIdent);
		} else {
			cc = ControllerFactory.getContentController(dbIdent);
		}

		try {

			// The existence check reads the final version first, falling back to the draft when
			// there is none.
			StandardContent content = cc.readContent(session, cntID, ContentStatus.FINALPRIORITY);

			if (content == null) {

				if (logger.isDebugEnabled()) {
					logger.debug("{}doDeleteContent", rsrc.get("CNT0003I"));
				}
				if (processInfo != null) {
					processInfo.addToReport("<" + cntID + "> " + rsrc.get("CNT0003I") + "\n");
				}

				return new Object[] { "<" + cntID + "> " + rsrc.get("CNT0003I") + "\n", ImportContentConstants._WS_ERROR };
			} else {

				// Without locales the whole content is deleted by its full path.
				if (BasicStringTool.isEmptyString(locales)) {
					cc.deleteContent(session, BAO.StandardContent().getFullPath(content));
				} else {

					// With locales the draft is read and those localized values are removed; if no
					// draft is found nothing changes and success is returned.
					StandardContent draft = cc.readContent(session, cntID, ContentStatus.DRAFTPRIORITY);
					if (draft != null) {

						BAO.StandardContent().removeLocalizedValues(draft, locales);
						// Only when fullDelete is set and no localized values remain is the
						// content removed; otherwise the draft is saved, final when
						// deleteAndRelease is true.
						if (fullDelete && !BAO.StandardContent().hasLocalizedValues(draft)) {
							cc.deleteContent(session, BAO.StandardContent().getFullPath(draft));
						} else {
							draft.setFinalStatus(deleteAndRelease);
							cc.updateContent(session, draft);
						}
					}
				}

				return null;
			}

		} catch (LockNotGrantedException lex) {

			logger.debug("*** error with deleteContent", lex);
			if (processInfo != null) {
				processInfo.addToReport(TransactionHandlerUtils.getLockedMessage(cntID, "CNT0001E", session) + "\n");
			}
			return new Object[] { (TransactionHandlerUtils.getLockedMessage(cntID, "CNT0001E", session) + "\n"), ImportContentConstants._WS_ERROR };
		} catch (Exception ex) {

			logger.debug("*** error with deleteContent", ex);
			if (processInfo != null) {
				processInfo.addToReport("<" + cntID + "> exception: " + ex.toString() + "\n");
			}
			return new Object[] { "<" + cntID + "> exception: " + ex.toString() + "\n", ImportContentConstants._WS_ERROR };
		}

	}

	//////////////////////////////////////
	////////// Set Final ////////////
	//////////////////////////////////////

	/**
	 * to set final
	 */
	@SuppressWarnings("unchecked")
	public static IoletResponse setFinal(IoletSession aSession, IoletRequest aRequest) throws Exception {
		Message message = null;
		// A missing or unparsable locale gives null, which selects whole-content release for every
		// id instead of per-locale part release.
		Locale locale = LocaleUtils.toLocale((String) aRequest.getParameter("datalocale"), null);
		ProcessInfo processInfo = ProcessInfoUtils.getCurrentProcessInfo(aSession, (String) aRequest.getParameter("cps.process.key"));
		if (processInfo != null) processInfo.setStatus("AsynchRunning");
		CisResourceBundle rsrc = aSession.getResourceBundle();
		if (processInfo != null) processInfo.setProgressHeader(rsrc.get("progressReleaseCnt"));
		int countProcessed = 0;
		int countProblems = 0;

		String projectId = (String) aRequest.getParameter("prjid");
		StringBuilder messageBuffer = null;
		// The text buffer is used only without a process; with one, progress and results go to the
		// process report instead.
		if (processInfo == null) {
			messageBuffer = new StringBuilder();
		}

		DBIdent dbIdent = DBIdent.getProject(projectId);
		Object[] setFinalResult = null;
		boolean hasErrorsForWebService = false;
		try {

			// The request must carry a set of content ids under "updateset"; a null set fails at
			// iterator().
			Set<String> finalSet = (Set<String>) aRequest.getParameter("updateset");
			Iterator<String> iter = finalSet.iterator();
			while (iter.hasNext()) {

				String report = null;
				String contentId = iter.next();
				countProcessed++;

				if (locale == null) {

					// Without a locale each id is released through setFinal with no locales and
					// with archiving, whose null result means success.
					setFinalResult = setFinal(aSession, dbIdent, contentId, processInfo, null, false);
					if (setFinalResult != null) {
						report = (String) setFinalResult[0];
					}
				} else {

					try {
						setFinalResult = null;

						// With a locale the attribute and content data parts for that locale are
						// released together with metadata, events and constraints.
						ContentChangeInfo contentChangeInfo = BAO.ContentChangeInfo().newContentChangeInfo();
						contentChangeInfo.changedAttributeLocalesAdd(locale);
						contentChangeInfo.changedContentDataLocalesAdd(locale);
						contentChangeInfo.setChangedMetadata(true);
						contentChangeInfo.setChangedEvents(true);
						contentChangeInfo.setChangedConstraints(true);

						setContentPartsFinal(aSession, dbIdent, contentId, contentChangeInfo);
					} catch (NoSuchObjectException ex) {

						logger.trace("", ex);
						if (processInfo != null) processInfo.addToReport("<" + contentId + "> - unknown content\n");
						setFinalResult = new Object[] { "<" + contentId + "> - unknown content", ImportContentConstants._WS_ERROR };
						report = (String) setFinalResult[0];
						message = new Message(0, 0, "", report);
					} catch (LockNotGrantedException ex) {

						logger.debug("*** error with setFinal", ex);
						if (processInfo != null) processInfo.addToReport("lock not granted");
						logger.info("lock not granted to release content name={}", contentId);
						setFinalResult = new Object[] { "<" + contentId + "> is locked \n", ImportContentConstants._WS_ERROR };
						report = (String) setFinalResult[0];
						message = new Message(0, 0, "", report);
					}

				}

				if (report == null) {
					if (processInfo != null) processInfo.addToReport("set to final status: content=" + contentId + " OK\n");
					else {
						// On success without a process an OK line is still appended, so the buffer
						// is empty only when the id set was empty.
						messageBuffer.append("set to final status: content=").append(contentId).append(" OK\n");
					}
				} else {
					countProblems++;
					if (messageBuffer != null) messageBuffer.append(report);
					// message keeps only the latest problem report, which is what the process
					// response returns.
					message = new Message(0, 0, "", report);
					if (!hasErrorsForWebService) {
						// Once a result's type code equals 1 the flag stays set for the rest of
						// the loop.
						hasErrorsForWebService = ((Integer) setFinalResult[1]).intValue() == 1;
					}
				}

				if (processInfo != null) {
					processInfo.setProgressDetail(countProcessed + "  " + rsrc.get("progressProcCnt"));
					processInfo.setProgressStatusLine(countProblems + "  " + rsrc.get("progressProblemCnt"));
				}
			}
		} finally {
			if (processInfo != null) processInfo.setStatus("AsynchDone");
		}

		IoletResponse response;
		// In process mode the response type comes from the last item's result: if the last content
		// succeeded, setFinalResult is null and the info type is used even after earlier failures.
		if (processInfo != null) {

			if (message != null) {
				response = new IoletResponseImpl(message);
				if (setFinalResult != null) {
					response.setParameter("ws_messageType", (Integer) setFinalResult[1]);
				} else {
					response.setParameter("ws_messageType", ImportContentConstants._WS_INFO);
				}
			} else {
				response = new IoletResponseImpl(Boolean.TRUE);
			}

		} else if (messageBuffer.length() == 0) {

			response = new IoletResponseImpl(Boolean.TRUE);
		} else {
			response = new IoletResponseImpl(new Message(0, 1, "CNT0006I", messageBuffer.toString()));
			response.setParameter("ws_messageType", hasErrorsForWebService ? ImportContentConstants._WS_ERROR : ImportContentConstants._WS_INFO);
		}

		return response;
	}

	/**
	 * Returns null on success or a two-element array of report text and message type; with locales
	 * the listed parts are released, otherwise the draft is made final.
	 */
	public static Object[] setFinal(IoletSession aSession, DBIdent dbIdent, String contentId, ProcessInfo processInfo, String locales, boolean noarchive) {

		ContentController cc;
		if (noarchive) {
			cc = ControllerFactory.getContentControllerNoVersion(dbIdent);
		} else {
			cc = ControllerFactory.getContentController(dbIdent);
		}

		if (!BasicStringTool.isEmptyString(locales)) {
			try {
				ContentChangeInfo contentChangeInfo = BAO.ContentChangeInfo().newContentChangeInfo();
				contentChangeInfo.setChangedConstraints(true);
				contentChangeInfo.setChangedEvents(true);
				contentChangeInfo.setChangedMetadata(true);

				// Locales may be separated by semicolons or commas, and empty entries are skipped,
				// so "de;;en" adds two locales.
				String[] localeStr = locales.split(";|,");
				for (int i = 0; i < localeStr.length; i++) {
					if (!BasicStringTool.isEmptyString(localeStr[i])) {
						Locale locale = LocaleHelper.getInstance().toLocale(localeStr[i]);
						contentChangeInfo.changedAttributeLocalesAdd(locale);
						contentChangeInfo.changedContentDataLocalesAdd(locale);
					}
				}

				// Any exception from releasing the parts becomes an error array rather than being
				// thrown.
				cc.releaseContentParts(aSession, contentId, contentChangeInfo);

			} catch (Exception ex) {

				logger.debug("*** error with deleteContent", ex);
				return new Object[] { "<" + contentId + "> exception\n", ImportContentConstants._WS_ERROR };
			}
		} else {

			// The draft is preferred; null means no version exists at all.
			StandardContent content = cc.readContent(aSession, contentId, ContentStatus.DRAFTPRIORITY);
			if (content == null) {

				if (processInfo != null) processInfo.addToReport("No final Content for Content ID= " + contentId + "\n");
				logger.info("no content to release name={}", contentId);
				return new Object[] { "No final Content for Content ID= " + contentId + "\n", ImportContentConstants._WS_ERROR };
			} else {

				// Content already final means no draft is pending; this is reported with the info
				// type, not as an error.
				if (content.getFinalStatus()) {

					if (processInfo != null) processInfo.addToReport("<" + BAO.StandardContent().getIdentity(content) + "> is Final and no Draft exists \n");
					return new Object[] { "<" + BAO.StandardContent().getIdentity(content) + "> is Final and no Draft exists \n", ImportContentConstants._WS_INFO };
				} else {
					try {

						// The status is set on the read object and then written back through the
						// controller chosen by noarchive.
						content.setFinalStatus(true);
						cc.updateContent(aSession, content);
					} catch (LockNotGrantedException ex) {

						logger.debug("*** error with setFinal", ex);
						if (processInfo != null) processInfo.addToReport(TransactionHandlerUtils.getLockedMessage(content, "CNT0001E", aSession) + "\n");
						logger.info("lock not granted to release content name={}", contentId);
						return new Object[] { "<" + BAO.StandardContent().getIdentity(content) + "> is locked \n", ImportContentConstants._WS_ERROR };
					} catch (Exception ex) {

						logger.debug("*** error with deleteContent", ex);
						return new Object[] { "<" + contentId + "> exception\n", ImportContentConstants._WS_ERROR };
					}
				}
			}
		}

		return null;
	}

	//////////////////////////////////////
	////////// Set Content Parts Final ////////////
	//////////////////////////////////////

	/**
	 * to set final ContentParts specified by contentChangeInfo
	 */
	public static IoletResponse setContentPartsFinal(IoletSession session, IoletRequest request) throws Exception {
		// Here the prjid parameter must already be a DBIdent, not a project id string as in the
		// other request handlers.
		DBIdent dbIdent = (DBIdent) request.getParameter("prjid");
		String cntId = (String) request.getParameter("cntid");
		// The parts to release come from the request value, and the change info returned by the
		// controller becomes the response value.
		ContentChangeInfo contentChangeInfo = (ContentChangeInfo) request.getValue();

		ContentChangeInfo newContentChangeInfo = setContentPartsFinal(session, dbIdent, cntId, contentChangeInfo);
		return new IoletResponseImpl(newContentChangeInfo);
	}

	/**
	 * to set final ContentParts specified by contentChangeInfo
	 */
	private static ContentChangeInfo setContentPartsFinal(IoletSession session, DBIdent dbIdent, String cntId, ContentChangeInfo contentChangeInfo) {
		// Always uses the versioning controller; a NoSuchObjectException or
		// LockNotGrantedException it throws reaches the caller, which for setFinal turns them into
		// reports.
		ContentController contentController = ControllerFactory.getContentController(dbIdent);
		ContentChangeInfo newContentChangeInfo = contentController.releaseContentParts(session, cntId, contentChangeInfo);
		return newContentChangeInfo;
	}

	/**
	 * @return whether dynamic references are adjusted during import or not
	 */
	public static boolean isImportDynamentReferenceAdjustmentEnabled() {
		// Holds false until config or reconfig reads the property, whose own default is true.
		return importDynamentReferenceAdjustmentEnabled;
	}

	/**
	 * full isolation when fetching content
	 */
	private static boolean defaultContentIsolation = false;

	/**
	 * base content readlocked
	 */
	private static boolean contentReadLock = false;

	/**
	 * if true, dynamic reference are checked and adjusted during import
	 */
	private static boolean importDynamentReferenceAdjustmentEnabled = false;
}
