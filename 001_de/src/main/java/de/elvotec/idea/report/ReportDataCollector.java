/*
 * Gathers the tracking data of one request and renders it as XML strings, one document per report
 * connector. Callers first fill the collector with simple values, attributes by source, included
 * and module contents, content groups, per-content attributes and user groups. They then call
 * createXml or createFingerprintXml for each ConnectorData, which decides which items, attributes
 * and groups are written. createXml also writes into the collector's own state: it adds
 * request-content attributes to the attribute store and overwrites simple data entries, so later
 * calls see those changes. Every text value is passed through the ESAPI encoder before it is
 * appended.
 */
package de.elvotec.idea.report;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.locale.LocalePolicyUtils;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

/**
 * Collects data together with some modules for the current request. Afterwards
 * these data can be accessed as an XML-document. The code does not copy each
 * entered string to prefent memory problems if reports with many pages were
 * entered. Instead the code uses the passed objects. This way callers must not
 * change any entered object!!!
 */

@RevisionInfo(
        revision = "$Revision: 68851 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class ReportDataCollector {
    // --- Constants
    private static Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);
    /**
     * Root element of both document kinds; the same name without its angle brackets is also placed
     * in ELEMENTS_WITHOUT_TEXTVALUES.
     */
    private static final String DOC_ROOT_TAG = "<report-data>";
    private static final String DOC_ROOT_CLOSING_TAG = "</report-data>";
    private static final String TAG_ATTRIBUTES = "<attributes>";
    private static final String CLOSING_TAG_ATTRIBUTES = "</attributes>";
    /**
     * The three attribute tag parts are joined around the encoded source and path, giving for
     * source S and path P the opening tag <attribute source="S" path="P">.
     */
    private static final String ATTRIBUTE_TAG_PART_1 = "<attribute source=\"";
    private static final String ATTRIBUTE_TAG_PART_2 = "\" path=\"";
    private static final String ATTRIBUTE_TAG_PART_3 = "\">";
    private static final String ATTRIBUTE_CLOSING_TAG = "</attribute>";
    private static final String TAG_INCLUDED_CONTENTS = "<included-contents>";
    private static final String CLOSING_TAG_INCLUDED_CONTENTS = "</included-contents>";
    /**
     * Template with four brace placeholders; createIncludedContentElements replaces each one with
     * an attribute-encoded value, escaping the braces in its regex patterns because braces are
     * regex metacharacters.
     */
    private static final String TAG_CONTENT = "<content " + "name=\"{name}\" " + "project=\"{project}\" "
            + "group-path=\"{group-path}\" " + "track-mode=\"{track-mode}\">";
    private static final String CLOSING_TAG_CONTENT = "</content>";

    /**
     * Attribute source names get tag pairs in the tag maps just like the data item names, since
     * the static block feeds this array to createTagsFromArray too.
     */
    private static final String[] ATTRIBUTES_SOURCES = {AttributeConstants.SOURCE_USER,
            AttributeConstants.SOURCE_REQUEST, AttributeConstants.SOURCE_CONTENT,
            AttributeConstants.SOURCE_SESSION};

    /**
     * substring(1, length - 1) strips the brackets from "<report-data>", so the array holds
     * "report-data" and "attributes".
     */
    private static final String[] ELEMENTS_WITHOUT_TEXTVALUES =
            {DOC_ROOT_TAG.substring(1, DOC_ROOT_TAG.length() - 1), "attributes"};

    public static final Set<String> ELEMENTS_WITHOUT_TEXTVALUES_SET =
            new HashSet<String>(Arrays.asList(ELEMENTS_WITHOUT_TEXTVALUES));

    // Data that must be reported
    private static final String[] STANDARD_DATA = {
            "request-url", "session-id", "request-timestamp", "content-id",
            "request-no", "request-id", "project", "content-group", "msheadline",
            "mspage", "msproject", "mslanguagevariant", "mslinkfrom", "user-country"
    };

    /**
     * createSimpleDataElements writes a key in this set whenever it is present in simpleData,
     * without asking the connector.
     */
    private static final Set<String> STANDARD_DATA_SET =
            new HashSet<String>(Arrays.asList(STANDARD_DATA));

    // Data that can be reported
    private static final String[] OPTIONAL_DATA = {"login", "referer", "user-language",
            "host-ip", "content-category"};

    /**
     * createSimpleDataElements writes a key in this set only if the connector enables that option;
     * "referer" follows its own rule based on the connector and the firstCall flag.
     */
    private static final Set<String> OPTIONAL_DATA_SET =
            new HashSet<String>(Arrays.asList(OPTIONAL_DATA));

    // Tags for all datas
    public static final Map<String, String> DATA_ITEM_TAGS;
    /**
     * Both maps are keyed by item name and filled once in the static block;
     * appendSimpleDataElement and createContentCategoryElement take their tags from here, and
     * every name they pass belongs to one of the three arrays.
     */
    public static final Map<String, String> DATA_ITEM_CLOSING_TAGS;

    static {
        // The maps are built in locals and assigned at the end, so each final field is set exactly
        // once; for example "project" maps to "<project>" in the opening map and "</project>" in
        // the closing map.
        Map<String, String> dataItemTags = new HashMap<String, String>();
        Map<String, String> dataItemClosingTags = new HashMap<String, String>();
        createTagsFromArray(STANDARD_DATA, dataItemTags, dataItemClosingTags);
        createTagsFromArray(OPTIONAL_DATA, dataItemTags, dataItemClosingTags);
        createTagsFromArray(ATTRIBUTES_SOURCES, dataItemTags, dataItemClosingTags);
        DATA_ITEM_TAGS = dataItemTags;
        DATA_ITEM_CLOSING_TAGS = dataItemClosingTags;
    }

    // --- Member variables
    private Map<String, String> simpleData;
    /**
     * Stored as passed, without a copy; getReportConnectors hands back this same set.
     */
    private Set<String> reportConnectors;
    /**
     * Attribute store grouped by source; createXml adds the request content's own attributes to it
     * under the content source before writing.
     */
    private Attributes attributes;
    /**
     * Can be replaced, even by null, through setIncludedContentInformation, so every reader of
     * this field checks it for null first.
     */
    private List<IncludedContentInformation> includedContents;
    /**
     * Filled only by addPsxInformation; its entries are written after those of includedContents
     * inside the same included-contents element.
     */
    private List<IncludedContentInformation> psxModules;
    /**
     * Keys are a project id and a content id joined by exactly one slash, values are group paths;
     * addContentGroupInfo and getContentGroupFromMap build the key the same way.
     */
    private Map<String, String> contentGroups;
    /**
     * Project of the request; it forms the key for the request content's attributes and selects
     * the reporting attributes and locales in addContentAttributes.
     */
    private String projectId;
    /**
     * addContentAttributes reads this to choose the effective attribute locale, so set it before
     * calling that method.
     */
    private Locale userLocale;
    /**
     * Callers fill this list through the reference returned by getUserGroups;
     * createUserGroupElements writes the entries that the connector marks active.
     */
    private List<String> userGroups;
    // Redirected content whose id is reported instead of the requested one
    private String lastRedirectContent;
    /**
     * Keyed by "projectId:contentId", for example "p1:42"; each handler holds the attribute values
     * copied from one content in addContentAttributes.
     */
    private Map<String, ParameterHandler> contentAttributes;
    // Indicates whether the "content-category" attribute must be reported
    private boolean reportContentCategory = false;

    /**
     * ESAPI encoder used for all element text and attribute values written to the XML.
     */
    private final Encoder encoder = ESAPI.encoder();

    /**
     * Builds an opening and a closing tag for each name and puts them under that name; a name
     * repeated across arrays simply overwrites the same pair.
     */
    private static void createTagsFromArray(String[] tagNames, Map<String, String> openingTags,
                                            Map<String, String> closingTags) {
        for (String tagName : tagNames) {
            StringBuilder sb = new StringBuilder("<");
            sb.append(tagName);
            sb.append('>');
            openingTags.put(tagName, sb.toString());
            sb = new StringBuilder("</");
            sb.append(tagName);
            sb.append('>');
            closingTags.put(tagName, sb.toString());
        }
    }

    // --- Constructors
    public ReportDataCollector(String projectId, Set<String> reportConnectors) {
        // The collections start empty; reportConnectors is shared with the caller rather than
        // copied.
        this.projectId = projectId;
        simpleData = new HashMap<String, String>();
        attributes = new Attributes();
        includedContents = new LinkedList<IncludedContentInformation>();
        psxModules = new LinkedList<IncludedContentInformation>();
        contentGroups = new HashMap<String, String>();
        contentAttributes = new HashMap<String, ParameterHandler>();
        userGroups = new ArrayList<String>();
        this.reportConnectors = reportConnectors;
    }

    // --- Methods

    public void putValue(String key, String value) {
        // Overwrites any earlier value for the key; an empty value still produces an empty element
        // when the key is a standard or enabled optional item.
        simpleData.put(key, value);
    }

    public String getValue(String key) {
        return simpleData.get(key);
    }

    /**
     * @param src  may not be null
     * @param attr may not be null
     */
    public void putAttribute(String src, String attr, String value) {
        // Overwrites an earlier value for the same source and path.
        attributes.put(src, attr, value);
    }

    /**
     * Returns a set of report connectors that handle the current request.
     *
     * @return a set of strings that contains site setup IDs of the report connectors
     * (can never be null)
     */
    public Set<String> getReportConnectors() {
        return reportConnectors;
    }

    /*
     * @return Returns the userGroups.
     */
    public List<String> getUserGroups() {
        // Returns the live list, so anything a caller adds here appears in later createXml output.
        return userGroups;
    }

    /**
     * Creates the fingerprint xml-document for the passed connector.
     *
     * @param connector of connector data
     * @return the xml-data
     */
    public String createFingerprintXml(ConnectorData connector) {
        // Writes a fixed set of seven items without consulting the connector beyond its site name;
        // appendSimpleElement drops each item whose value is null or empty.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append(DOC_ROOT_TAG);
        sb.append('\n');
        appendSimpleElement(sb, "rdeSite", connector.getSite());
        appendSimpleElement(sb, "session-id", simpleData.get("session-id"));
        appendSimpleElement(sb, "request-timestamp", simpleData.get("request-timestamp"));
        appendSimpleElement(sb, "request-no", simpleData.get("request-no"));
        appendSimpleElement(sb, "fingerprint", simpleData.get("fingerprint"));
        appendSimpleElement(sb, "newvisitor", simpleData.get("newvisitor"));
        appendSimpleElement(sb, "project", simpleData.get("project"));

        sb.append(DOC_ROOT_CLOSING_TAG);

        return sb.toString();
    }

    /**
     * firstCall only matters for the referer item; the sections are written in a fixed order:
     * flags, simple data, attributes, included contents, user groups. Each call modifies the
     * collector's state, as the helper methods note.
     */
    public String createXml(boolean firstCall, ConnectorData connector) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append(DOC_ROOT_TAG);
        sb.append('\n');

        appendSimpleElement(sb, "acknowledge",
                Boolean.toString(connector.isAcknowledgeEnabled()));

        appendSimpleElement(sb, "site", connector.getSite());

        // Only the presence of the "firstCall" key counts; its stored value is ignored and "true"
        // is always written.
        if (simpleData.containsKey("firstCall")) {
            appendSimpleElement(sb, "firstCall", "true");
        }
        // attributepath carries the same site value as the site element above.
        appendSimpleElement(sb, "attributepath", connector.getSite());

        // Append simple datas
        createSimpleDataElements(firstCall, connector, sb);

        // Append Attributes
        appendAttributesElement(connector, sb);

        // Add included Contents
        createIncludedContentElements(connector, sb);

        // Add user groups
        createUserGroupElements(connector, sb);

        sb.append(DOC_ROOT_CLOSING_TAG);

        return sb.toString();
    }

    /**
     * Skips null and empty values entirely, unlike appendSimpleDataElement, which writes an
     * element for any value it receives.
     */
    private void appendSimpleElement(StringBuilder result, String elementName, String value) {
        if ((value != null) && (value.length() != 0)) {
            result.append('<');
            result.append(elementName);
            result.append('>');
            result.append(validateAndEncodeForXml(elementName, value));
            result.append("</");
            result.append(elementName);
            result.append(">\n");
        }
    }

    /**
     * Angle brackets only trigger a warning in the track log; the text is encoded and returned
     * either way. A null input gives null.
     */
    private String validateAndEncodeForXml(String owner, String text) {
        String result = null;
        if (text != null) {
            if ((text.indexOf('<') > -1) || (text.indexOf('>') > -1)) {
                trackLogger.warn("malicious modifed text found: {} - {}",
                        new Object[]{owner, text});
            }
            result = encoder.encodeForXML(text);
        }
        return result;
    }

    /**
     * Same as validateAndEncodeForXml but watches for quote characters, which matter inside
     * attribute values, and uses the attribute encoder.
     */
    private String validateAndEncodeForXmlAttribute(String owner, String text) {
        String result = null;
        if (text != null) {
            if ((text.indexOf('\"') > -1) || (text.indexOf('\'') > -1)) {
                trackLogger.warn("malicious modifed text found: {} - {}",
                        new Object[]{owner, text});
            }
            result = encoder.encodeForXMLAttribute(text);
        }
        return result;
    }

    /**
     * The attributes element is written only if some source exists, but it can still come out
     * empty when the connector rejects every attribute.
     */
    private void appendAttributesElement(ConnectorData connector, StringBuilder sb) {
        // Add the additional attributes of the request content to this.attributes
        addContentAttributesOfRequestContent();

        // Must come after addContentAttributesOfRequestContent, because that call adds entries to
        // the same store this iterator walks.
        Iterator<Map.Entry<String, Map<String, String>>> iter = attributes.getAllAttributes();
        if (iter.hasNext()) {
            sb.append(TAG_ATTRIBUTES);
            sb.append('\n');

            while (iter.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = iter.next();
                Map<String, String> attrData = entry.getValue();
                for (Map.Entry<String, String> attrEntry : attrData.entrySet()) {
                    String path = attrEntry.getKey();
                    // The outer entry key is the source name, the inner key the attribute path;
                    // the connector decides on each pair.
                    String src = entry.getKey();

                    // Check whether current attribute has to be reported
                    if (connector.reportAttribute(src, path)) {
                        String value = attrEntry.getValue();
                        appendAttributeElement("attributes", sb, src, path, value);
                    }
                }
            }

            sb.append(CLOSING_TAG_ATTRIBUTES);
            sb.append('\n');
        }
    }

    /**
     * Copies the request content's stored attributes into the attribute store under the content
     * source. The lookup key must match the "projectId:contentId" form used by
     * addContentAttributes.
     */
    private void addContentAttributesOfRequestContent() {
        String contentId = simpleData.get("content-id");
        // String concatenation turns a missing content-id into the key "projectId:null", which
        // then finds no handler.
        String key = projectId + ":" + contentId;
        ParameterHandler paramHandler = contentAttributes.get(key);
        trackLogger.trace("project={}, contentId={}, handler={}",
                new Object[]{projectId, contentId, paramHandler});
        if (paramHandler != null) {
            // Get all additional attributes defined in the request content
            for (String attrName : paramHandler) {
                String attrValue = paramHandler.getParameter(attrName);
                trackLogger.trace("add {}={}", new Object[]{attrName, attrValue});
                // Null and empty values are not added, so such attributes never reach the
                // attributes element.
                if ((attrValue != null) && (attrValue.length() != 0)) {
                    attributes.put(AttributeConstants.SOURCE_CONTENT, attrName,
                            attrValue);
                }
            }
        }
    }

    /**
     * Encodes source and path as attribute values and the value as element text; owner only labels
     * any warning in the track log.
     */
    private void appendAttributeElement(String owner, StringBuilder builder, String source,
                                        String path, String value) {
        builder.append(ATTRIBUTE_TAG_PART_1);
        builder.append(validateAndEncodeForXmlAttribute(owner, source));
        builder.append(ATTRIBUTE_TAG_PART_2);
        builder.append(validateAndEncodeForXmlAttribute(owner, path));
        builder.append(ATTRIBUTE_TAG_PART_3);
        builder.append('\n');
        // The value sits on its own line between the tags, so the element's text includes the
        // surrounding newline characters.
        builder.append(validateAndEncodeForXml(owner, value));
        builder.append('\n');
        builder.append(ATTRIBUTE_CLOSING_TAG);
        builder.append('\n');
    }

    /**
     * Enriches simpleData from the request content's attributes, applies the redirect target,
     * writes the standard and allowed optional items, and finally adds the content group element.
     */
    private void createSimpleDataElements(boolean firstCall, ConnectorData connector,
                                          StringBuilder sb) {
        // If content category data must be reported add the attribute value
        // First get relevant data for the content
        addContentCategoryAttrValueOfRequestContent(connector);

        // Add CMS data
        addCMSAttrValueOfRequestContent();

        // The redirect target replaces "content-id" before the entry set is iterated, so both the
        // written element and the content-group lookup that follows use it.
        String lastRedirectContentId = getLastRedirectContent();
        // The redirect target replaces "content-id" in simpleData before iteration, so both the
        // written element and the content-group lookup use it; the replacement persists for later
        // calls.
        if (lastRedirectContentId != null) {
            simpleData.put("content-id", lastRedirectContentId);
        }
        // simpleData is a HashMap, so the order of the written elements is not fixed.
        for (Map.Entry<String, String> entry : simpleData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (STANDARD_DATA_SET.contains(key)) {
                appendSimpleDataElement(key, value, sb);
            }
            else if (OPTIONAL_DATA_SET.contains(key)) {
                // Referer is written for every request if the connector enables all referers,
                // otherwise only when firstCall is true.
                if ("referer".equals(key)) {
                    if (connector.isAllRefererEnabled()) {
                        appendSimpleDataElement(key, value, sb);
                    }
                    else if (firstCall) {
                        appendSimpleDataElement(key, value, sb);
                    }
                }
                else if (connector.isReportOptionEnabled(key)) {
                    appendSimpleDataElement(key, value, sb);
                }
                else {
                    // Reached for an optional key that the connector does not enable; the item is
                    // left out of the document.
                    trackLogger.debug("unknown report data element name={}", new Object[]{key});
                }
            }
        }

        // Add content group element
        String contentId = simpleData.get("content-id");
        String projectName = simpleData.get("project");
        // Looked up after the loop so a redirected content id is used; an unknown group gives ""
        // and therefore an empty content-group element.
        String contentGroup = getContentGroup(projectName, contentId);
        appendSimpleDataElement("content-group", contentGroup, sb);
    }

    /**
     * Runs before the simple data loop so that "content-category" is present in simpleData when
     * the loop checks the optional items.
     */
    private void addContentCategoryAttrValueOfRequestContent(ConnectorData connector) {
        // If the content category must be reported
        if (connector.isReportOptionEnabled("content-category")) {
            // Add the attribute to this.simpleData
            String attrValue = getAttrValue(projectId, simpleData.get("content-id"),
                    "rdeReporting.contentCategory");
            // An existing "content-category" entry is kept when the content has no value for the
            // attribute.
            if ((attrValue != null) && (attrValue.length() != 0)) {
                simpleData.put("content-category", attrValue);
            }
        }
    }

    /**
     * Copies five reporting attributes of the request content into the matching standard keys,
     * regardless of connector settings. A missing or empty attribute leaves any earlier simpleData
     * value unchanged.
     */
    private void addCMSAttrValueOfRequestContent() {
        // Add rdeReporting.msheadline value always
        String attrValue = getAttrValue(projectId, simpleData.get("content-id"),
                "rdeReporting.msheadline");
        if ((attrValue != null) && (attrValue.length() != 0)) {
            simpleData.put("msheadline", attrValue);
        }

        // Add rdeReporting.msproject value always
        attrValue = getAttrValue(projectId, simpleData.get("content-id"),
                "rdeReporting.msproject");
        if ((attrValue != null) && (attrValue.length() != 0)) {
            simpleData.put("msproject", attrValue);
        }
        // Add mspage value always
        attrValue = getAttrValue(projectId, simpleData.get("content-id"),
                "rdeReporting.mspage");
        if ((attrValue != null) && (attrValue.length() != 0)) {
            simpleData.put("mspage", attrValue);
        }
        // Add mslanguagevariant value always
        attrValue = getAttrValue(projectId, simpleData.get("content-id"),
                "rdeReporting.mslanguagevariant");
        if ((attrValue != null) && (attrValue.length() != 0)) {
            simpleData.put("mslanguagevariant", attrValue);
        }
        // Add mslinkfrom value always
        attrValue = getAttrValue(projectId, simpleData.get("content-id"),
                "rdeReporting.mslinkfrom");
        if ((attrValue != null) && (attrValue.length() != 0)) {
            simpleData.put("mslinkfrom", attrValue);
        }
    }

    /**
     * Looks up the handler stored for "prjId:contentId" and returns the named parameter, or null
     * if either is missing.
     */
    private String getAttrValue(String prjId, String contentId, String name) {
        String result = null;
        String key = prjId + ":" + contentId;
        ParameterHandler paramHandler = contentAttributes.get(key);
        if (paramHandler != null) {
            result = paramHandler.getParameter(name);
        }
        return result;
    }

    /**
     * Writes an element for every value it gets; the tags come from the static maps, so tagName
     * must be one of the configured item names.
     */
    private void appendSimpleDataElement(String tagName, String value, StringBuilder result) {
        result.append(DATA_ITEM_TAGS.get(tagName));
        result.append(validateAndEncodeForXml(tagName, value));
        result.append(DATA_ITEM_CLOSING_TAGS.get(tagName));
        result.append('\n');
    }

    /**
     * The usergroups element appears only if the connector reports groups and the list is
     * non-empty; it can still be empty when the connector marks no group active.
     */
    private void createUserGroupElements(ConnectorData connector, StringBuilder result) {
        if (connector.isUserGroups() && !userGroups.isEmpty()) {
            result.append("<usergroups>\n");
            for (String group : userGroups) {
                // Groups the connector does not mark active are skipped one by one.
                if (connector.isUserGroupActive(group))
                    result.append("  <usergroup>")
                            .append(validateAndEncodeForXml("userGroups", group))
                            .append("</usergroup>\n");
            }
            result.append("</usergroups>\n");
        }
    }

    /**
     * Writes one content element per included content, then per module, inside an
     * included-contents element that is always written, even when both lists are empty.
     */
    private void createIncludedContentElements(ConnectorData connector, StringBuilder result) {
        List<IncludedContentInformation> allIncludedContents =
                new LinkedList<IncludedContentInformation>();
        // includedContents may have been set to null through setIncludedContentInformation;
        // psxModules is never replaced, so it needs no check.
        if (includedContents != null) {
            allIncludedContents.addAll(includedContents);
        }
        allIncludedContents.addAll(psxModules);

        // Create XML elements
        result.append(TAG_INCLUDED_CONTENTS);
        result.append('\n');
        for (IncludedContentInformation element : allIncludedContents) {
            // Create the basic content tag
            String contentStr = TAG_CONTENT;
            // For a content "c1" with no project, group path or track mode the result is <content
            // name="c1" project="" group-path="" track-mode="">.
            contentStr =
                    contentStr.replaceAll("\\{name\\}", validateAndEncodeForXmlAttribute(
                            "includeContent-contentId", element.getContentId()));
            String project = element.getProjectId();
            // Null project, group path and track mode become "" so the placeholders are always
            // replaced.
            project = (project != null) ? project : "";
            String groupPath = element.getGroupPath();
            groupPath = (groupPath != null) ? groupPath : "";
            String trackMode = element.getSemanticTrackMode();
            trackMode = (trackMode != null) ? trackMode : "";

            contentStr =
                    contentStr.replaceAll("\\{project\\}", validateAndEncodeForXmlAttribute(
                            "includeContent-project", project));
            contentStr =
                    contentStr.replaceAll("\\{group-path\\}", validateAndEncodeForXmlAttribute(
                            "includeContent-groupPath", groupPath));
            contentStr =
                    contentStr.replaceAll("\\{track-mode\\}", validateAndEncodeForXmlAttribute(
                            "includeContent-trackMode", trackMode));
            result.append(contentStr);
            result.append('\n');

            // add content category information of the included content
            String contentCategoryElem =
                    createContentCategoryElement(connector, element.getContentId(), project);
            result.append(contentCategoryElem);

            // add information about reportable attributes if needed
            if (element.getReportAttributes()) {
                String attributesElement = createIncludedContentAttributesElement(connector, element);
                result.append(attributesElement);
            }

            // Create closing tag
            result.append(CLOSING_TAG_CONTENT);
            result.append('\n');
        }
        result.append(CLOSING_TAG_INCLUDED_CONTENTS);
        result.append('\n');
    }

    /**
     * Returns "" unless the connector enables content categories and the content has a non-empty
     * category attribute.
     */
    private String createContentCategoryElement(ConnectorData connector, String contentId,
                                                String projectId) {
        StringBuilder result = null;
        if (connector.isReportOptionEnabled("content-category")) {
            String contentCategoryAttr =
                    getAttrValue(projectId, contentId, "rdeReporting.contentCategory");
            if ((contentCategoryAttr != null) && (contentCategoryAttr.length() != 0)) {
                result = new StringBuilder(DATA_ITEM_TAGS.get("content-category"));
                result.append(validateAndEncodeForXml("contentCategory", contentCategoryAttr));
                result.append(DATA_ITEM_CLOSING_TAGS.get("content-category"));
                result.append('\n');
            }
        }
        return (result != null) ? result.toString() : "";
    }

    /**
     * Returns "" when no handler exists for the content or no attribute passes the connector and
     * value checks. Otherwise it returns an attributes element with one attribute element for each
     * reported attribute.
     */
    private String createIncludedContentAttributesElement(ConnectorData connector,
                                                          IncludedContentInformation contentInfo) {
        StringBuilder result = null;
        // A content without a project id gives the key "null:contentId", which matches nothing
        // stored under a real project.
        String key = contentInfo.getProjectId() + ":" + contentInfo.getContentId();
        ParameterHandler paramHandler = contentAttributes.get(key);

        if (paramHandler != null) {
            // Get all additional attributes defined in the included content
            for (String attrName : paramHandler) {
                if (connector.reportAttribute(AttributeConstants.SOURCE_CONTENT, attrName)) {
                    String attrValue = paramHandler.getParameter(attrName);
                    if ((attrValue != null) && (attrValue.length() != 0)) {
                        // The opening attributes tag is created lazily with the first reported
                        // attribute, so an empty attributes element is never returned.
                        if (result == null) {
                            result = new StringBuilder(TAG_ATTRIBUTES);
                        }
                        result.append('\n');
                        appendAttributeElement("includeContentAttributes", result,
                                AttributeConstants.SOURCE_CONTENT, attrName,
                                attrValue);
                    }
                }
            }
            if (result != null) {
                result.append(CLOSING_TAG_ATTRIBUTES);
                result.append('\n');
            }
        }
        return (result != null) ? result.toString() : "";
    }

    /**
     * Adds a new included content element to the list of included contents.
     *
     * @param trackMode       track mode value of the content
     */
    public void addIncludedContentInformation(ProjectContentDivider projectCntDiv,
                                              String trackMode, String contentGroupPath) {
        // Returns null for track mode "none"; results that were never marked changed are dropped
        // too.
        IncludedContentInformation contentInfo = createIncludedContentInfo(projectCntDiv, trackMode, contentGroupPath);
        // Do not add empty elements
        if (contentInfo != null && contentInfo.isChanged()) {
            includedContents.add(contentInfo);
        }

    }

    /**
     * Creates an included content element according to the passed track mode.
     *
     * @param trackMode       track mode value of the content
     * @return the element IncludedContentInformation
     */
    private IncludedContentInformation createIncludedContentInfo(ProjectContentDivider projectCntDiv,
                                                                 String trackMode, String contentGroupPath) {
        // Reads content id, URL flag and project from the divider; the overload below takes these
        // values directly and always treats the content as internal.
        IncludedContentInformation result = null;

        // The raw value "none" is caught before building the mode set; a set that contains "none"
        // among other modes is rejected as well.
        if (!"none".equals(trackMode)) {
            ReportConnectorHelper reportHelper = ReportConnectorHelper.getInstance();
            // The mode set is passed on to addSemanticTrackMode, which removes entries from it in
            // place.
            Set<String> trackModes = reportHelper.createTrackModeValuesSet(trackMode);
            if (!trackModes.contains("none")) {
                result = new IncludedContentInformation();
                // Only setContentId marks the element changed, so "name" or "structure" must be
                // present for the element to be kept.
                if (trackModes.contains("name")) {
                    result.setContentId(projectCntDiv.getContentId());
                }

                if (trackModes.contains("structure")) {
                    result.setContentId(projectCntDiv.getContentId());
                    // For a URL the content counts as external and keeps no project id or group
                    // path, so its output shows empty project and group-path values.
                    result.setInternalContent(!projectCntDiv.getIsUrl());
                    // For internal content add the projectId and group path
                    if (result.isInternalContent()) {
                        result.setProjectId(projectCntDiv.getProjectId());
                        result.setGroupPath(contentGroupPath);
                    }
                }

                // report the included Content Attributes
                if (trackModes.contains("attributes")) {
                    result.setReportAttributes(true);
                }

                // Add semantic track mode if present
                if (result.isChanged()) {
                    result.addSemanticTrackMode(result, trackModes);
                }
            }
        }
        return result;
    }

    /**
     * Creates an included content element according to the passed track mode.
     *
     * @param trackMode        the track mode of the included content
     */
    private IncludedContentInformation createIncludedContentInfo(String contentId, String contentGroupPath,
                                                                 String projectId, String trackMode) {
        IncludedContentInformation result = null;

        if (!"none".equals(trackMode)) {
            ReportConnectorHelper reportHelper = ReportConnectorHelper.getInstance();
            Set<String> trackModes = reportHelper.createTrackModeValuesSet(trackMode);
            if (!trackModes.contains("none")) {
                result = new IncludedContentInformation();
                if (trackModes.contains("name")) {
                    result.setContentId(contentId);
                }

                if (trackModes.contains("structure")) {
                    result.setContentId(contentId);
                    result.setInternalContent(true);
                    result.setProjectId(projectId);
                    result.setGroupPath(contentGroupPath);
                }

                // report the included Content Attributes
                if (trackModes.contains("attributes")) {
                    result.setReportAttributes(true);
                }

                // Add semantic track mode if present
                if (result.isChanged()) {
                    result.addSemanticTrackMode(result, trackModes);
                }
            }
        }

        return result;
    }


    /**
     * Modules are collected separately from included contents and written after them; an element
     * without the "name" or "structure" mode is dropped.
     */
    public void addPsxInformation(String contentId, String contentGroupPath, String projectId, String trackMode) {
        IncludedContentInformation contentInfo = createIncludedContentInfo(contentId, contentGroupPath,
                projectId, trackMode);
        // Do not add empty elements
        if (contentInfo != null && contentInfo.isChanged() == true) {
            psxModules.add(contentInfo);
        }
    }

    /**
     * Returns the live list when present, and an immutable empty list when the field was set to
     * null.
     */
    public List<IncludedContentInformation> getIncludedContentInformation() {
        List<IncludedContentInformation> result = includedContents;
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Stores the passed list itself; a null argument is allowed, and later additions through
     * addIncludedContentInformation go into the caller's list.
     */
    public void setIncludedContentInformation(List<IncludedContentInformation> includedContents) {
        this.includedContents = includedContents;
    }

    /**
     * A null group path stores nothing; content ids "/a" and "a" under project "p" both give the
     * key "p/a".
     */
    public void addContentGroupInfo(String projectId, String groupPath, String contentId) {
        if (groupPath != null) {
            if (contentId.startsWith("/")) {
                contentGroups.put(projectId + contentId, groupPath);
            }
            else {
                contentGroups.put(projectId + "/" + contentId, groupPath);
            }
        }
    }

    public String getContentGroup(String projectId, String contentId) {
        String result = getContentGroupFromMap(contentGroups, projectId, contentId);
        return result;
    }

    public String getContentGroupFromMap(Map<String, String> contentGroupMap, String projectId,
                                         String contentId) {
        String result = null;
        if (contentGroupMap != null) {
            // A contentId that starts with "/" is joined without an extra slash, matching the key
            // stored by addContentGroupInfo.
            String key = ((contentId != null) && contentId.startsWith("/"))
                    ? projectId + contentId : projectId + "/" + contentId;
            result = contentGroupMap.get(key);
        }
        // Never returns null: a missing map or key gives "".
        return (result != null) ? result : "";
    }

    /**
     * Null or empty values are ignored, so an earlier redirect target stays in place.
     */
    public void setLastRedirectContent(String lastRedirectContent) {
        if ((lastRedirectContent != null) && (lastRedirectContent.length() > 0)) {
            this.lastRedirectContent = lastRedirectContent;
        }
    }

    /**
     * Returns the stored target, or null when none has been set.
     */
    private String getLastRedirectContent() {
        String result = null;
        if ((lastRedirectContent != null) && (lastRedirectContent.length() != 0)) {
            result = lastRedirectContent;
        }
        return result;
    }

    public String getRequestNoAsString() {
        return simpleData.get("request-no");
    }

    /**
     * Copies the reporting attributes of one content into contentAttributes under
     * "projectId:identity". It first writes the delivered and requested locales onto the content
     * when the connector configuration asks for them. Repeated calls for the same content merge
     * into the existing handler.
     */
    public void addContentAttributes(Session session, StandardContent content,
                                     Locale requestedLocale, Locale dataLocale) {
        trackLogger.debug("content.getDbIdent()={}", new Object[]{content.getDbIdent()});
        // A content without a database ident is skipped, and no attributes are stored for it.
        if (content.getDbIdent() != null) {
            String key = content.getDbIdent().getProjectId() + ":"
                    + BAO.StandardContent().getIdentity(content);
            DBDataStore dataStore =
                    Startup.getDiscoverSingleton().get(DBDataStore.class);
            ReportConnectors connectors = dataStore.get(ReportConnectors.class);

            // Attribute names configured for content attributes of this collector's project; a "*"
            // key means that every attribute of the content is reported.
            Map<String, String> attributesToReport =
                    connectors.getAttributes(projectId, AttributeConstants.SOURCE_CONTENT);

            Project project = ProjectPropertyUtils.getProject(projectId);
            Locale[] projectLocales = project.getLocales();
            Locale prjDefaultLocale = project.getDefaultLocale();
            // The effective locale is chosen from the user locale, the project locales and the
            // project default with policy ANY, so userLocale should be set before this call.
            Locale attrLocale =
                    LocalePolicyUtils.getEffectiveLocale(userLocale, projectLocales, prjDefaultLocale, LocalePolicy.ANY);
            // Add rdeContentDeliveredLocale to content attributes if reporting
            // is enabled
            if (attributesToReport.containsKey("rdeContentDeliveredLocale")) {
                // Sets the attribute on the content, passing the effective locale and the string
                // form of the data locale, so that the handler below can read it back.
                BAO.StandardContent().setAttributeValue(content, "rdeContentDeliveredLocale",
                        LocaleUtils.toString(attrLocale),
                        LocaleUtils.toString(dataLocale));
            }

            // Add rdeContentRequestedLocale to content attributes if reporting
            // is enabled
            if (attributesToReport.containsKey("rdeContentRequestedLocale")) {
                BAO.StandardContent().setAttributeValue(content, "rdeContentRequestedLocale",
                        LocaleUtils.toString(attrLocale),
                        LocaleUtils.toString(requestedLocale));
            }

            // The source handler reads the content's attributes; its locale is set to dataLocale
            // before any value is read.
            LocalePolicyContentParameterHandler srcHandler =
                    new LocalePolicyContentParameterHandler(content, false);

            // Check whether there were attributes stored or not
            ParameterHandler destHandler = contentAttributes.get(key);
            if (destHandler == null) {
                // Create a new ParameterHandler object
                destHandler = new MapParameterHandler();
            }
            srcHandler.setLocale(dataLocale);

            // The six reporting attributes are always copied, whatever the configuration says; the
            // flag records whether any value was found.
            boolean attributeStored =
                    getAttributeOfAllLocales(srcHandler, destHandler, "rdeReporting.contentCategory", false);
            attributeStored = getAttributeOfAllLocales(srcHandler, destHandler, "rdeReporting.msheadline", attributeStored);
            attributeStored = getAttributeOfAllLocales(srcHandler, destHandler, "rdeReporting.mspage", attributeStored);
            attributeStored = getAttributeOfAllLocales(srcHandler, destHandler, "rdeReporting.msproject", attributeStored);
            attributeStored = getAttributeOfAllLocales(srcHandler, destHandler, "rdeReporting.mslanguagevariant", attributeStored);
            attributeStored = getAttributeOfAllLocales(srcHandler, destHandler, "rdeReporting.mslinkfrom", attributeStored);

            // If all attributes should be reported
            Iterator<String> iter;
            // With "*" every attribute the source handler iterates over is copied; otherwise only
            // the configured names are copied.
            if (attributesToReport.containsKey("*")) {
                iter = srcHandler.iterator();
            }
            else {
                iter = attributesToReport.keySet().iterator();
            }
            while (iter.hasNext()) {
                String attr = iter.next();
                attributeStored = getAttributeOfAllLocales(srcHandler, destHandler, attr, attributeStored);
            }

            // At least one attribute was stored => store ParameterHandler object
            if (attributeStored) {
                contentAttributes.put(key, destHandler);
            }
        }
    }

    /**
     * Copies one named value from source to destination if it is non-null and ORs the result into
     * the running flag. For example, a flag of true with a missing value returns true, and a flag
     * of false with a found value returns true.
     */
    private boolean getAttributeOfAllLocales(ParameterHandler srcHandler, ParameterHandler destHandler,
                                             String attrName, boolean attributeStored) {
        boolean currentResult = false;
        String attrValue = srcHandler.getParameter(attrName);
        if (attrValue != null) {
            destHandler.setParameter(attrName, attrValue);
            currentResult = true;
            trackLogger.trace("attrName={},value={}",
                    new Object[]{attrName, attrValue});
        }
        else {
            trackLogger.info("attrName={} value is empty",
                    new Object[]{attrName});
        }
        return attributeStored || currentResult;
    }

    /**
     * Returns the live map; changes made through it affect later createXml output.
     */
    public Map<String, ParameterHandler> getContentAttributeInfo() {
        return contentAttributes;
    }

    /**
     * A non-null map replaces the field without a copy; null clears the current map in place,
     * which also empties a map that an earlier call handed in.
     */
    public void setContentAttributeInfo(Map<String, ParameterHandler> contentAttributeInfo) {
        if (contentAttributeInfo != null) {
            contentAttributes = contentAttributeInfo;
        }
        else {
            contentAttributes.clear();
        }
    }

    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

    public Locale getUserLocale() {
        return userLocale;
    }

    /**
     * Holds the flag for callers; the XML output instead follows the connector's content-category
     * option.
     */
    public void setReportContentCategory(boolean reportContentCategory) {
        this.reportContentCategory = reportContentCategory;
    }

    public boolean getReportContentCategory() {
        return reportContentCategory;
    }

    /**
     * Null is ignored, so the existing groups stay; otherwise the passed map is used directly.
     */
    public void setContentGroups(Map<String, String> contentGroups) {
        if (contentGroups != null) {
            this.contentGroups = contentGroups;
        }
    }

    public Map<String, String> getContentGroups() {
        return contentGroups;
    }

    /**
     * One included or module content as it will be written: content id, project, group path,
     * semantic track mode and whether its attributes are reported. Only setting a content id, or
     * the full constructor, marks the element changed; the collector drops unchanged elements.
     */
    @RevisionInfo(
            revision = "$Revision: 68851 $",
            name = "$Name: 16.0.0.687_201612052302 $")
    public static class IncludedContentInformation {
        // --- Constants
        private static Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

        // --- Member variables
        private String contentId;
        private boolean internalContent;
        private String projectId;
        private String groupPath;
        /**
         * Set by setContentId and by the full constructor; the other setters leave it untouched.
         */
        private boolean changed = false;
        private String semanticTrackMode;
        private boolean reportAttributes = false;

        // --- Constructors
        public IncludedContentInformation() {
        }

        /**
         * Creates an element that is already marked changed, even when every argument is null.
         */
        public IncludedContentInformation(String projectId, String groupPath, String contentId,
                                          String semanticTrackMode) {
            this.projectId = projectId;
            this.groupPath = groupPath;
            this.contentId = contentId;
            this.semanticTrackMode = semanticTrackMode;

            changed = true;
        }

        // --- Methods
        public void setContentId(String contentId) {
            this.contentId = contentId;
            changed = true;
        }

        public String getContentId() {
            return contentId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getProjectId() {
            return projectId;
        }

        public void setGroupPath(String groupPath) {
            this.groupPath = groupPath;
        }

        public String getGroupPath() {
            return groupPath;
        }

        public void setInternalContent(boolean internalContent) {
            this.internalContent = internalContent;
        }

        public boolean isInternalContent() {
            return internalContent;
        }

        public boolean isChanged() {
            return changed;
        }

        public void setSemanticTrackMode(String semanticTrackMode) {
            this.semanticTrackMode = semanticTrackMode;
        }

        public String getSemanticTrackMode() {
            return semanticTrackMode;
        }

        @Override
        public String toString() {
            return "contentId=" + contentId;
        }

        public void setReportAttributes(boolean reportAttributes) {
            this.reportAttributes = reportAttributes;
        }

        public boolean getReportAttributes() {
            return reportAttributes;
        }

        /**
         * Removes the internal track modes from the passed set in place; exactly one remaining
         * mode becomes the semantic track mode. With more than one, nothing is set and the modes
         * are only traced, and with none, nothing happens.
         */
        private void addSemanticTrackMode(IncludedContentInformation contentInfo, Set<String> trackModes) {
            trackModes.removeAll(ReportConnectorHelper.INTERNAL_TRACK_MODES);
            ReportConnectorHelper helper = ReportConnectorHelper.getInstance();
            if (trackModes.size() > 1 && trackLogger.isTraceEnabled()) {
                trackLogger
                        .trace("More than one semantic track mode found in attribute track-mode modes={}, content={}",
                                new Object[]{helper.trackModesToString(trackModes), contentInfo.getContentId()});
            }
            else if (trackModes.size() == 1) {
                contentInfo.setSemanticTrackMode(trackModes.iterator().next());
            }
        }
    }

    /**
     * Two-level map from source name to attribute path to value, used for the attributes section
     * of the report.
     */
    @RevisionInfo(
            revision = "$Revision: 68851 $",
            name = "$Name: 16.0.0.687_201612052302 $")
    public static class Attributes {
        // --- Member variables
        private final Map<String, Map<String, String>> sources;

        // --- Constructors
        public Attributes() {
            sources = new HashMap<String, Map<String, String>>();
        }

        // --- Methods
        public void put(String src, String attr, String value) {
            // The inner map is created on the first put for a source; putting it back each time is
            // harmless for an existing one.
            Map<String, String> sourceAttributes = sources.get(src);

            if (sourceAttributes == null) {
                sourceAttributes = new HashMap<String, String>();
            }

            sourceAttributes.put(attr, value);
            sources.put(src, sourceAttributes);
        }

        /**
         * Iterates over the live entries, so puts made during iteration are not allowed by
         * HashMap.
         */
        public Iterator<Map.Entry<String, Map<String, String>>> getAllAttributes() {
            return sources.entrySet().iterator();
        }

        /**
         * Returns an immutable empty map for an unknown source instead of null.
         */
        public Map<String, String> getAttributes(String src) {
            Map<String, String> result = sources.get(src);
            if (result == null) {
                result = Collections.emptyMap();
            }
            return result;
        }
    }
}
