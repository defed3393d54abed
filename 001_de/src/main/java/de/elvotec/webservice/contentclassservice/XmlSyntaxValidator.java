/*
 * Checks XML fragments against an element schema read from an XML configuration string and records
 * what it finds in a ContentClassXmlReport. The constructor parses the schema into a list of
 * element configurations, each with maps of attribute and child definitions. validateXml parses
 * one fragment and picks the closest configuration by a weighted edit-distance score over the
 * element name and its key attributes. It then runs attribute checks that append numbered errors
 * and wrap the offending text of the report's escaped source in marker spans. collectCandidates
 * scans a larger text backwards for prefixed tags whose names are close to a configured name and
 * returns one report per fragment. The element list is built once by the constructor and only read
 * afterwards.
 */
package de.elvotec.webservice.contentclassservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.idea.util.i18n.CisResourceBundleImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Instances hold only the parsed element list and the message bundle, both set during
 * construction, so one instance can serve repeated validateXml calls.
 */
@RevisionInfo(revision = "$Revision: 65178 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlSyntaxValidator {

	/**
	 * Receives the tracing of matching and validation, plus any parse or resource-bundle
	 * exception, logged at info level.
	 */
	private static final Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);
	/**
	 * Used while loading attribute and child definitions; a definition that cannot be built is
	 * logged here and skipped.
	 */
	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	// -------------------
	// Global Errors
	// -------------------

	public static final int ERR_IGNORED = -7500;
	/**
	 * Codes are negative and grouped by kind; getMessage turns a code such as -7501 into the
	 * resource key rmtValErr7501.
	 */
	public static final int ERR_XML_PARSE = -7501;
	public static final int ERR_PARSER_EX = -7502;
	public static final int ERR_UNEXPECTED_IO = -7503;
	// ---------------------------------
	// Element Errors
	// ---------------------------------
	public static final int ERR_UNKNOWN_ELEMENT = -7511;
	/**
	 * Reported when the best-scoring configuration's name is close to the parsed root name but not
	 * equal to it.
	 */
	public static final int ERR_MISSPELLED_ELEMENT = -7512;
	// ---------------------------------
	// Attribute Errors
	// ---------------------------------
	public static final int ERR_UNKNOWN_ATTR = -7521;
	public static final int ERR_MISSPELLED_ATTR = -7522;
	/**
	 * Reported when no attribute of the element lies within MAX_LEV_DIST edits of a required
	 * attribute's name.
	 */
	public static final int ERR_MISSING_ATTR = -7523;
	// --------------------------------------------
	// Attribute Value Errors
	// -------- 7531: Not allowed value
	// -------- 7532: Misspelled value in attribute, within a certain distance
	// --------------------------------------------
	public static final int ERR_UNKNOWN_VALUE = -7531;
	public static final int ERR_MISSPELLED_VALUE = -7532;
	// Dynament dynamic errors ----------------------------------------------
	public static final int ERR_VARIABLE_DYNAMENT = -7599;

	// ---------------------------------
	// Constants
	// ---------------------------------
	public static final int MAX_LEV_DIST = 2;

	// Tags
	public static final String ERR_NUMBER_VAR = "{number}";
	/**
	 * markTextPart replaces the {number} placeholder with the error's 1-based number, which ties
	 * each marked span to its entry in the report's error array.
	 */
	public static final String MARK_START = "<span class=\"cpsValError\" nr=\"{number}\">";
	public static final String MARK_END = "</span>";
	/**
	 * Sentinel part value: appendNewError replaces it with the whole report source, so a parse
	 * error marks everything.
	 */
	private static final String PART_ALL = "[rde-rd:ALL]";

	// --------------------------------
	// Validator cache
	// --------------------------------

	private static final Map<String, XmlSyntaxValidator> validatorCache = MemoryManager.register(
			XmlSyntaxValidator.class.getName(), new ConcurrentHashMap<>());

	/**
	 * Returns the shared map itself, so a change made through it is seen by every caller; nothing
	 * in this class adds entries to it.
	 */
	public static Map<String, XmlSyntaxValidator> getCache() {
		return validatorCache;
	}

	// --------------------------------
	// Configuration Elements
	// --------------------------------

	@RevisionInfo(revision = "$Revision: 65178 $", name = "$Name: 16.0.0.687_201612052302 $")
	private class XmlElementConfigSchema {
		/**
		 * Filled by the constructor from one schema element: key and name come from its
		 * attributes, and title and cmsMode from the text of the first descendant fieldname and
		 * cmsmode elements.
		 */
		public String key;
		public String name;
		public boolean processable;
		public String cmsMode;
		public String title;
		/**
		 * When set, validateXml records an ERR_IGNORED entry, skips all checks and still returns
		 * true.
		 */
		public boolean ignore;
		/**
		 * Keyed by each definition's name attribute; a later definition with the same name
		 * replaces an earlier one.
		 */
		public Map<String, XmlElementConfigNodeSchema> attributes;
		public Map<String, XmlElementConfigNodeSchema> children;

		/**
		 * getElementsByTagName and getFirstNodeByName search all descendants, so nested blocks are
		 * found too, and for the single-valued fields the first match in document order is used.
		 */
		public XmlElementConfigSchema(Element elementSchema) throws Exception {

			name = elementSchema.getAttribute("name");
			key = elementSchema.getAttribute("key");
			processable = isProcessable(elementSchema);

			// cms mode
			cmsMode = getTextValue(XmlSyntaxValidator.getFirstNodeByName(elementSchema, "rde-dm:cmsmode"));
			title = getTextValue(XmlSyntaxValidator.getFirstNodeByName(elementSchema, "rde-dm:fieldname"));

			// Visibility
			ignore = false;
			String visibility = getTextValue(XmlSyntaxValidator.getFirstNodeByName(elementSchema, "rde-dm:visibility"));
			if (visibility != null) {
				// Only the word ignore, in any letter case, turns validation off; any other text,
				// or a missing visibility element, leaves it on.
				ignore = visibility.equalsIgnoreCase("ignore");
			}

			// load sub elements
			attributes = new HashMap<String, XmlElementConfigNodeSchema>();
			// Every rde-dm:attributes block below the element contributes, so several blocks merge
			// into one map.
			createElementChildNodeList(elementSchema.getElementsByTagName("rde-dm:attributes"), attributes);
			children = new HashMap<String, XmlElementConfigNodeSchema>();
			createElementChildNodeList(elementSchema.getElementsByTagName("rde-dm:childparameters"), children);

		}

		private boolean isProcessable(Element elementSchema) {
			String processableStr = elementSchema.getAttribute("processable");
			return BasicStringTool.isPositive(processableStr);
		}

		/**
		 * Walks the relevant children of each list node and builds one definition per element
		 * child; a definition whose constructor throws is logged and left out, so loading
		 * continues with the next one.
		 */
		private void createElementChildNodeList(NodeList nodeList, Map<String, XmlElementConfigNodeSchema> map) {
			int i;
			for (i = 0; i < nodeList.getLength(); i++) {
				Node childList = nodeList.item(i);
				Node child = DOMHelper.getFirstRelevantChild(childList);
				while (child != null) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						try {
							XmlElementConfigNodeSchema cfg = new XmlElementConfigNodeSchema((Element) child);
							map.put(cfg.name, cfg);
						} catch (Exception ex) {
							logLogger.info("", ex);
						}
					}
					child = DOMHelper.getNextRelevantSibiling(child);
				}
			}
		}

		/**
		 * Written to the trace log by init for each loaded configuration.
		 */
		public String toString() {
			String report = "<" + name + ">";
			report += " key='" + key + "'";
			report += " title='" + title + "'";
			report += " cmsMode='" + cmsMode + "'";
			return report;
		}
	}

	// ---------------------------------------
	// XmlElementConfigNode
	// ---------------------------------------
	@RevisionInfo(revision = "$Revision: 65178 $", name = "$Name: 16.0.0.687_201612052302 $")
	public static class XmlElementConfigNodeSchema {
		private final static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
		// value of the name attribute
		public String name;
		// title
		public String title;
		// allowed values, separated by '|'
		public String allowedValues;
		// value of the key attribute: 0 = no key attribute, otherwise key weight (at most 3)
		public int configKey;
		// flag: type attribute is required|readonly
		public boolean isRequired;

		/**
		 * Builds one attribute or child definition from a schema node; title comes from the first
		 * descendant fieldname element.
		 */
		public XmlElementConfigNodeSchema(Element nodeSchema) throws Exception {

			// name
			name = nodeSchema.getAttribute("name");
			title = getTextValue(XmlSyntaxValidator.getFirstNodeByName(nodeSchema, "rde-dm:fieldname"));

			// is required
			String type = nodeSchema.getAttribute("type");

			// key weight
			configKey = 0;
			// DOM returns an empty string for a missing attribute, which fails parseInt; the
			// exception is logged and configKey stays 0, meaning not a key. Values above 3 are
			// capped, so the factor 4 - configKey used in matching stays at least 1; for example
			// key=5 becomes 3, giving factor 1.
			String key = nodeSchema.getAttribute("key");
			if (key != null) {
				try {
					configKey = Integer.parseInt(key);
					if (configKey > 3) {
						configKey = 3;
					}
				} catch (Exception ex) {
					logLogger.info("", ex);
				}
			}

			// A definition of type readonly counts as required, both in the required-attribute
			// check and in the missing-key penalty during matching.
			isRequired = "required".equals(type) || "readonly".equals(type);

			// values
			allowedValues = "";

			// count makes the separator go only between joined values, so values a, b and c give
			// a|b|c; a child with no relevant children yields null text and is skipped.
			int count = 0;
			// load sub elements
			NodeList list = nodeSchema.getElementsByTagName("rde-dm:values");
			for (int i = 0; i < list.getLength(); i++) {
				// process all children of a single node
				Node child = DOMHelper.getFirstRelevantChild(list.item(i));
				while (child != null) {
					String text = getTextValue(child);
					if (text != null) {
						if (count > 0) {
							allowedValues += "|";
						}
						allowedValues += getTextValue(child);
						count++;
					}
					child = DOMHelper.getNextRelevantSibiling(child);
				}
			}

		}

		/**
		 * Used in the schema HTML report to describe each child definition.
		 */
		public String toString() {
			String report = name + "('" + title + "')";
			report += " = '" + allowedValues + "'";
			report += "  ";
			if (configKey > 0) {
				report += " confKey[" + configKey + "]";
			}
			if (isRequired) {
				report += " required";
			}
			return report;
		}
	}

	/**
	 * Built once by init; the matching, candidate and report methods all iterate it in schema
	 * order, and that order decides ties.
	 */
	private List<XmlElementConfigSchema> elementConfigList = null;
	/**
	 * Stays null if the bundle cannot be loaded; getMessage then returns the built-in default
	 * texts.
	 */
	private CisResourceBundle rsrc = null;

	/**
	 * Creates a validator from the given schema source.
	 */
	public XmlSyntaxValidator(String schema) throws Exception {

		// resource
		rsrc = null;
		// A missing bundle is only logged, whereas a schema that fails to parse throws out of the
		// constructor.
		try {
			// --------------------------------------------------------------
			// Resource .. for message presentation
			// --------------------------------------------------------------
			rsrc = CisResourceBundleImpl.getBundle();
		} catch (Exception ex) {
			contentLogger.info("XmlSyntaxValidator", ex);
		}

		// -------------------------------------------------
		// create Document schema ..
		// -------------------------------------------------
		DocumentBuilderFactory domFact = DOMHelper.getBuilderFactory().newInstance(false, false);
		DocumentBuilder domBuilder = domFact.newDocumentBuilder();
		Document xmlSchema = null;
		if (domBuilder != null) {
			// Parse document
			StringReader reader = new StringReader(schema);
			InputSource input = new InputSource(reader);
			// Parse exceptions propagate to the caller, and init runs only on a parsed document.
			xmlSchema = domBuilder.parse(input);

			// process schema
			init(xmlSchema);
		}
	}

	/**
	 * Penalties that checkElementMatch adds together; lower totals mean better matches. One edit
	 * in the element name costs 4.0, the same as a missing required key attribute with factor 1.
	 */
	private static final float WEIGHT_NAME_MISSPELLED = 4.0f;
	private static final float WEIGHT_KEY_ATTR_MISSING = 4.0f;
	private static final float WEIGHT_KEY_ATTR_MISSPELLED = 1.0f;
	private static final float WEIGHT_KEY_VALUE_MISSPELLED = 0.5f;
	private static final float WEIGHT_KEY_VALUE_UNKNOWN = 2.0f;

	/**
	 * Builds the element configuration list from the schema document.
	 */
	private void init(Document schema) {

		// -------------------------
		// process root
		// -------------------------

		// create config list
		elementConfigList = new ArrayList<XmlElementConfigSchema>();

		// The schema is read at two levels: each element child of the root is a group, and each
		// element child of a group becomes one configuration; text and other node kinds are
		// skipped at both levels.
		Element rootElement = schema.getDocumentElement();
		Node typeNode = null;
		Node confNode = null;

		typeNode = DOMHelper.getFirstRelevantChild(rootElement);
		while (typeNode != null) {
			// process element list
			if (typeNode.getNodeType() == Node.ELEMENT_NODE) {
				// process element list
				confNode = DOMHelper.getFirstRelevantChild(typeNode);
				while (confNode != null) {
					// process element list
					if (confNode.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) confNode;

						try {
							XmlElementConfigSchema config = new XmlElementConfigSchema(element);
							elementConfigList.add(config);

							contentLogger.trace("XmlSyntaxValidator-init {}", config.toString());

						} catch (Exception ex) {
							// A configuration that fails to build is logged and left out of the
							// list, and the loop moves on to the next sibling.
							contentLogger.info("XmlSyntaxValidator", ex);
						}
					}
					confNode = DOMHelper.getNextRelevantSibiling(confNode);

				}
			}
			typeNode = DOMHelper.getNextRelevantSibiling(typeNode);
		}
	}

	/**
	 * validateXml
	 */
	public boolean validateXml(String element, ContentClassXmlReport report) {

		// Starts true and is cleared by every error except the dynamic-key and ignored cases,
		// which add a report entry but leave the result unchanged.
		boolean validateResult = true;

		// -------------------------------------
		// Collect source infos
		// -------------------------------------
		String element4html = element;
		// Ampersands must be escaped before the other two characters. Otherwise the "&" produced
		// by "&lt;" or "&gt;" would be escaped again, turning "<" into "&amp;lt;".
		element4html = StringTool.replace(element4html, "&", "&amp;");// first!!!
		element4html = StringTool.replace(element4html, "<", "&lt;");
		element4html = StringTool.replace(element4html, ">", "&gt;");
		// appendNewError places its marks in this escaped copy, so the report source must be set
		// before any error is appended.
		report.setSource(element4html);

		// -----------------------------------
		// step1: Parse XML file
		// -----------------------------------
		Document xmlDoc = null;
		try {
			xmlDoc = parseXml(element);
		} catch (SAXException ex) {
			// PART_ALL marks the entire source because a parse error has no single position to
			// point at.
			String message = getMessage(ERR_XML_PARSE, "Parse Error: {message}.");
			message = StringTool.replace(message, "{message}", ex.getMessage());
			appendNewError(report, ERR_XML_PARSE, element, PART_ALL, message);
			validateResult = false;
			contentLogger.info("XmlSyntaxValidator", ex);
		} catch (IOException ex) {
			String message = getMessage(ERR_UNEXPECTED_IO, "Unexpected IO error.");
			// An empty part is found at index 0 of both sources, so the error gets start and end 0
			// and an empty span is inserted at the start of the report source.
			appendNewError(report, ERR_UNEXPECTED_IO, element, "", message);
			validateResult = false;
			contentLogger.info("XmlSyntaxValidator", ex);
		} catch (Exception ex) {
			String message = getMessage(ERR_PARSER_EX, "Unexpected exception.");
			appendNewError(report, ERR_PARSER_EX, element, "", message);
			validateResult = false;
			contentLogger.info("XmlSyntaxValidator", ex);
		}

		if (xmlDoc != null) {
			// -----------------------------------
			// step2: Check root element
			// - Is element included in configuration ?
			// - Is element variable (Dynament) ?
			// -----------------------------------
			Element xmlRoot = xmlDoc.getDocumentElement();

			// get match in element config
			XmlElementConfigSchema config = findMatchingElement(xmlRoot);

			// no matching element in configuration
			if (config == null) {
				// No configuration name lies within MAX_LEV_DIST edits of the root name, so the
				// root counts as unknown.
				String message = getMessage(ERR_UNKNOWN_ELEMENT, "Unknown element '{name}'.");
				message = StringTool.replace(message, "{name}", xmlRoot.getNodeName());
				appendNewError(report, ERR_UNKNOWN_ELEMENT, element, xmlRoot.getNodeName(), message);
				validateResult = false;
			}
			// check for variable elements -> error message
			else if (hasVariableKeyAttribute(xmlRoot, config)) {
				// A key attribute holding a [# marker cannot be matched against fixed values; the
				// entry is added, but validateResult is not cleared.
				String message = getMessage(ERR_VARIABLE_DYNAMENT,
						"Not possible to find a match. The DynaMent is externally configurable.");
				appendNewError(report, ERR_VARIABLE_DYNAMENT, element, "", message);

			}
			// get element from configuration
			else {
				// From here on, the report carries the configuration's key, name and title rather
				// than what the fragment spelled, so a misspelled root is reported under its
				// configured name.
				report.setKey(config.key);
				report.setName(config.name); // correct name in report
				report.setTitle(config.title);

				// is element to be ignored
				if (config.ignore) {

					if (contentLogger.isTraceEnabled()) {
						String logString = "Ignoring Element '" + config.title + "' ... ";
						contentLogger.trace("XmlSyntaxValidator-validateXml {}", logString);
					}

					String message = getMessage(ERR_IGNORED, "Skipped validation (disabled for this element).");
					appendNewError(report, ERR_IGNORED, element, "", message);
					validateResult = true;
				} else {

					if (contentLogger.isTraceEnabled()) {
						String logString = "Validating Element '" + config.title + "' ... ";
						contentLogger.trace("XmlSyntaxValidator-validateXml {}", logString);
					}

					// ...............................................................
					// ck 1: Validate element name
					// ...............................................................
					if (!config.name.equals(xmlRoot.getNodeName())) {
						// Reached when the root matched a configuration within the edit limit but
						// not exactly, for example rde-dm:atribute against rde-dm:attribute.
						String message = getMessage(ERR_MISSPELLED_ELEMENT, "Misspelled name '{name}'. Expecting '{name2}'.");
						message = StringTool.replace(message, "{name}", xmlRoot.getNodeName());
						message = StringTool.replace(message, "{name2}", config.name);
						appendNewError(report, ERR_MISSPELLED_ELEMENT, element, xmlRoot.getNodeName(), message);
						validateResult = false;
					}

					// ...............................................................
					// ck 2: Validate required attributes of element
					// ...............................................................
					boolean result1 = checkAttributesRequired(report, xmlRoot, element, config);

					// ...............................................................
					// ck 3: Validate used attributes of element
					// ...............................................................
					boolean result2 = checkAttributesUsed(report, xmlRoot, element, config);

					// ...............................................................
					// ck 4: Validate required child elements of element
					// ...............................................................
					boolean result3 = checkChildrenRequired(report, xmlRoot, element, config);

					// ...............................................................
					// ck 5: Validate used child elements of element
					// ...............................................................
					boolean result4 = checkChildrenUsed(report, xmlRoot, element, config);

					// All four checks run even when an earlier one fails, so every problem is
					// recorded in one pass before the results are combined.
					validateResult = validateResult && result1 && result2 && result3 && result4;
				}
			}
		}
		return validateResult;
	}

	/**
	 * Checks whether the value of a key attribute is dynamic (contains "[#").
	 */
	private boolean hasVariableKeyAttribute(Element xmlRoot, XmlElementConfigSchema configSchema) {

		// Only attributes with configKey above 0 are inspected; an attribute missing from the
		// element reads as an empty string, which holds no [# marker.
		boolean isVariable = false;
		for (Entry<String, XmlElementConfigNodeSchema> entry : configSchema.attributes.entrySet()) {

			// get config
			XmlElementConfigNodeSchema attrConfig = entry.getValue();
			if (attrConfig.configKey > 0) {
				String value = xmlRoot.getAttribute(attrConfig.name);
				isVariable = value.contains("[#");
			}
		}

		return isVariable;
	}

	/**
	 * checkAttributesRequired Check for required attributes.
	 */
	private boolean checkAttributesRequired(ContentClassXmlReport report, Element xml, String xmlSource, XmlElementConfigSchema config) {
		// A required attribute counts as present if any attribute name lies within MAX_LEV_DIST
		// edits, so a misspelled name is reported by checkAttributesUsed rather than as missing
		// here.
		boolean successful = true;

		for (Entry<String, XmlElementConfigNodeSchema> entry : config.attributes.entrySet()) {

			// get config
			XmlElementConfigNodeSchema attrConfig = entry.getValue();

			// required ?
			if (attrConfig.isRequired) {
				// check if misspelled
				// is there a misspelled name in element
				String foundAttr = findAttributeCandidateInElement(attrConfig.name, xml);

				// append error if element can not be found ..
				if (foundAttr == null) {
					String message = getMessage(ERR_MISSING_ATTR, "Missing required attribute '{name}'.");
					message = StringTool.replace(message, "{name}", attrConfig.name);
					// No part is passed, so the error gets no position and nothing in the source
					// is marked.
					appendNewError(report, ERR_MISSING_ATTR, xmlSource, null, message);
					successful = false;
				}
			}
		}

		return successful;
	}

	/**
	 * Check for used attributes
	 */
	private boolean checkAttributesUsed(ContentClassXmlReport report, Element xml, String xmlSource, XmlElementConfigSchema config) {
		// Each attribute of the element must map to a definition within two edits and, if spelled
		// exactly, must hold an allowed value; namespace declarations are exempt.
		boolean successful = true;

		NamedNodeMap attributes = xml.getAttributes();
		for (int index = 0; index < attributes.getLength(); index++) {
			Node xmlNode = attributes.item(index);
			String xmlName = xmlNode.getNodeName();
			String xmlValue = xmlNode.getNodeValue();

			// ignore namespace definition
			if (!xmlName.startsWith("xmlns:")) {
				// check if misspelled
				// is there a misspelled name in element
				XmlElementConfigNodeSchema attrConfig = findAttributeCandidateInMap(xmlName, config.attributes);
				// There are three outcomes: an exact name has its value checked, a near name is
				// reported as misspelled without a value check, and an attribute with no near
				// definition is reported as unexpected.
				if (attrConfig != null) {
					// check atomic
					if (attrConfig.name.equals(xmlName)) {
						// check attribute value
						int valueDistance = checkValue(xmlValue, attrConfig.allowedValues);
						// 1,2: misspell
						if (valueDistance > 0) {
							// checkValue returns -1 when there are no allowed values and 0 for a
							// match, and the > 0 test skips both; 1 or 2 edits is a misspelling, 3
							// or more an unknown value. With allowed values red|green, gren gives
							// 1 and blue gives 4.
							if (valueDistance <= MAX_LEV_DIST) {
								String message = getMessage(ERR_MISSPELLED_VALUE, "Misspelled value '{value}' in attribute '{name}'.");
								message = StringTool.replace(message, "{value}", xmlValue);
								message = StringTool.replace(message, "{name}", xmlName);
								// The value text is the part marked, so the span goes around its
								// first occurrence in the source.
								appendNewError(report, ERR_MISSPELLED_VALUE, xmlSource, xmlValue, message);
								successful = false;
							}
							// 3: not allowed
							else {
								String message = getMessage(ERR_UNKNOWN_VALUE, "Unexpected value '{value}' in attribute '{name}'.");
								message = StringTool.replace(message, "{value}", xmlValue);
								message = StringTool.replace(message, "{name}", xmlName);
								appendNewError(report, ERR_UNKNOWN_VALUE, xmlSource, xmlValue, message);
								successful = false;
							}
						}
					} else {
						String message = getMessage(ERR_MISSPELLED_ATTR, "Misspelled attribute '{name}'. Expecting '{name2}'.");
						message = StringTool.replace(message, "{name}", xmlName);
						message = StringTool.replace(message, "{name2}", attrConfig.name);
						// Appending = narrows the mark to the attribute name as it is written
						// before its value.
						appendNewError(report, ERR_MISSPELLED_ATTR, xmlSource, xmlName + "=", message);
						successful = false;
					}
				}
				// add error if attribute cannot be found ..
				else {
					String message = getMessage(ERR_UNKNOWN_ATTR, "Unexpected attribute '{name}'.");
					message = StringTool.replace(message, "{name}", xmlName);
					appendNewError(report, ERR_UNKNOWN_ATTR, xmlSource, xmlName + "=", message);
					successful = false;
				}

			}
		}
		return successful;
	}

	/**
	 * Check for required children
	 */
	private boolean checkChildrenRequired(ContentClassXmlReport report, Element xml, String xmlSource, XmlElementConfigSchema config) {
		return true;
	}

	/**
	 * Check for used childs
	 */
	private boolean checkChildrenUsed(ContentClassXmlReport report, Element xml, String xmlSource, XmlElementConfigSchema config) {
		return true;
	}

	/**
	 * findAttributeCandidateInElement Find attribute candidate in element. Return attribute name if attribute could be found
	 */
	private String findAttributeCandidateInElement(String expectedAttr, Element xmlElement) {
		// Returns the attribute name closest to the expected one within MAX_LEV_DIST edits; an
		// exact name has distance 0, and among equal distances the first attribute in the
		// element's attribute map is kept.
		String result = null;
		int currentDistance = 0;

		// find matching attribute
		NamedNodeMap nodes = xmlElement.getAttributes();
		for (int i = 0; i < nodes.getLength(); i++) {
			String name = nodes.item(i).getNodeName();
			int distance = compareNames(name, expectedAttr);

			// is matching ?
			if (distance <= MAX_LEV_DIST) {
				// The result == null test admits the first candidate; without it, currentDistance
				// starting at 0 would reject every candidate with a distance above 0.
				if ((result == null) || (distance < currentDistance)) {
					currentDistance = distance;
					result = name;
				}
			}
		}

		return result;
	}

	/**
	 * Find attribute candidate in element. Return configuration of found candidate
	 */
	private XmlElementConfigNodeSchema findAttributeCandidateInMap(String expectedAttr, Map attributes) {

		// Runs the same search as findAttributeCandidateInElement, but over the configured
		// definitions, and returns the definition so the caller can compare its exact name and
		// allowed values; ties keep whichever entry the map yields first.
		int currentDistance = 0;
		XmlElementConfigNodeSchema result = null;
		XmlElementConfigNodeSchema attrConfig = null;

		// find matching attribute
		Iterator itor = attributes.entrySet().iterator();
		while ((itor != null) && itor.hasNext()) {
			Entry entry = (Entry) itor.next();
			attrConfig = (XmlElementConfigNodeSchema) entry.getValue();

			// compare attribute names
			int distance = compareNames(expectedAttr, attrConfig.name);

			// is matching ?
			if (distance <= MAX_LEV_DIST) {
				if ((result == null) || (distance < currentDistance)) {
					currentDistance = distance;
					result = attrConfig;
				}
			}
		}

		return result;
	}

	/**
	 * Returns 0 for equal names, otherwise their Levenshtein distance.
	 */
	protected int compareNames(String str1, String str2) {
		// Skips the matrix for identical strings; for example colr against color gives 1.
		int distance = 0;
		if (!str1.equals(str2)) {
			distance = levenshteinDistance(str1, str2);
		}
		return distance;
	}

	/**
	 * checkValue
	 */
	private int checkValue(String value, String valueSchema) {
		// -1 remains only when the schema string has no tokens, as with the empty string built for
		// a definition without values, and callers treat that as acceptable.
		int result = -1;

		// check dynamic
		if (value.indexOf("[#") >= 0) {
			// A value containing [# is dynamic and is accepted without comparison.
			result = 0; // ok
		}

		// check rules taken from configuration
		else if ((valueSchema == null) || (valueSchema.length() < 0) || (valueSchema.indexOf('[') == 0)) {
			// schema values starting with '[' are not validated
			result = 0; // ok
		}
		// try different values
		else {

			// Tokens are tried in order until one matches exactly, and the smallest distance seen
			// is kept; with schema on|off, the value of gives 1.
			StringTokenizer tokenizer = new StringTokenizer(valueSchema, "|", false);
			while ((result != 0) && tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				int distance = compareNames(value, token);

				// use always lower distance
				if ((result == -1) || (distance < result)) {
					result = distance;
				}
			}

		}

		return result;
	}

	/**
	 * Returns the Levenshtein distance between two strings. A distance of zero means two strings are equal. Avoids the +1
	 * overhead of dist while access the matrix.
	 */
	protected int levenshteinDistance(String text1, String text2) {
		// The matrix is at least 51 by 51, so short strings all share one size; only the top-left
		// (len1+1) by (len2+1) cells are read, and each holds the edit distance between the first
		// x1 characters of text1 and the first x2 characters of text2.
		int wMax = Math.max(50, Math.max(text1.length(), text2.length()));
		// (wMax+1) x (wMax+1) matrix D
		int d[][] = new int[wMax + 1][wMax + 1]; // matrix
		// Insertion, removal and replacement all cost 1, so the result counts single-character
		// edits.
		int insertCost = 1;
		int removeCost = 1;

		// Step 1
		d[0][0] = 0;
		int x2;
		for (x2 = 1; x2 <= wMax; x2++) {
			d[0][x2] = d[0][x2 - 1] + insertCost;
		}

		int x1;
		for (x1 = 1; x1 <= wMax; x1++) {
			d[x1][0] = d[x1 - 1][0] + removeCost;
		}

		// Step 2
		for (x1 = 1; x1 <= text1.length(); x1++) {
			// Each cell takes the cheapest of replacing or keeping the last characters, inserting,
			// or removing; for cat against cut, d[2][2] = d[1][1] + 1 = 1, and the final result is
			// 1.
			for (x2 = 1; x2 <= text2.length(); x2++) {
				// Step 3
				// Step 4
				d[x1][x2] = min3(d[x1 - 1][x2 - 1] + levenshteinPP(text1, text2, x1 - 1, x2 - 1), d[x1][x2 - 1] + insertCost, d[x1 - 1][x2]
						+ removeCost);
			}
		}
		// Step 7
		return (d[text1.length()][text2.length()]);
	}

	/**
	 * Returns the smallest of three values.
	 */
	private int min3(int x, int y, int z) {
		// Carries the running minimum through y into z; min3(3, 1, 2) leaves y at 1 and sets z to
		// 1.
		if (x < y) {
			y = x;
		}
		if (y < z) {
			z = y;
		}
		return z;
	}

	/**
	 * Replace cost for the characters at the given positions.
	 */
	private int levenshteinPP(String text1, String text2, int x1, int x2) {
		// Positions are zero-based and the comparison is case-sensitive, so a and A cost 1.
		int replaceCost = 1;
		if (text1.charAt(x1) == text2.charAt(x2)) {
			return 0;
		}
		return replaceCost;
	}

	// ---------------------------------
	// Errors
	// ---------------------------------

	/**
	 * Append newError
	 */
	protected void appendNewError(ContentClassXmlReport report, int errCode, String xmlSource, String partOfXmlSource, String message) {

		// append to array
		ContentClassXmlError[] errors = report.getErrors();
		// Errors are kept in a plain array, so each call copies it into an array one slot longer;
		// the new error's number is its 1-based position, so the third error gets number 3.
		if (errors == null) {
			errors = new ContentClassXmlError[0];
		}
		int num = errors.length + 1;
		ContentClassXmlError[] newErrors = new ContentClassXmlError[num];
		System.arraycopy(errors, 0, newErrors, 0, errors.length);

		// new error object

		ContentClassXmlError error = new ContentClassXmlError();
		newErrors[num - 1] = error;

		// -------------------------
		// error base data
		// -------------------------
		error.setNumber(num);
		error.setCode(errCode);
		// A null part leaves the object name unset and also skips the position and the marking
		// below.
		if (partOfXmlSource != null) {
			error.setObjectName(partOfXmlSource);
		}
		if (message != null) {
			error.setMessage(message);
		}

		if ((xmlSource != null) && (partOfXmlSource != null)) {
			// Positions refer to the raw source, while the mark is placed in the escaped report
			// source, so the two can differ when the fragment contains &, < or >.
			int index = xmlSource.indexOf(partOfXmlSource);
			// store positions ..
			if (index >= 0) {
				error.setStartPos(index);
				error.setEndPos(index + partOfXmlSource.length());
			}

			// create mark
			String source = report.getSource();

			// special case: mark all
			if (PART_ALL.equals(partOfXmlSource)) {
				// The sentinel is normally absent from the raw source, so no positions are stored;
				// instead the whole current source, including any earlier marks, is wrapped in one
				// span.
				partOfXmlSource = source;
			}
			source = markTextPart(source, partOfXmlSource, num);
			report.setSource(source);
		}

		report.setErrors(newErrors);
	}

	/**
	 * markTextPart
	 */
	private String markTextPart(String text, String part, int number) {
		// Only the first occurrence of part is wrapped, and text comes back unchanged when part
		// does not occur; for example, part a= in &lt;x a="1"&gt; becomes &lt;x <span
		// ...>a=</span>"1"&gt;.
		String result = text;

		if (text != null) {
			int index = text.indexOf(part); // find unique part ..
			if (index >= 0) {
				String mark_start = StringTool.replace(MARK_START, ERR_NUMBER_VAR, String.valueOf(number));
				result = result.substring(0, index) + mark_start + part + MARK_END + result.substring(index + part.length());
			}
		}

		return result;
	}

	// ---------------------------------
	// elements
	// ---------------------------------

	/**
	 * findMatchingElement Match element in config schema
	 */
	private XmlElementConfigSchema findMatchingElement(Element xmlElement) {
		// Scores every configuration and keeps the lowest non-negative score, with an earlier
		// configuration winning a tie; null means no configuration name lies within MAX_LEV_DIST
		// edits.
		XmlElementConfigSchema result = null;
		float resultMatchValue = -1;

		// find matching element
		Iterator itor = elementConfigList.iterator();

		if (contentLogger.isTraceEnabled()) {
			String logString = "Element '" + xmlElement.getNodeName() + "'. Searching ...";
			contentLogger.trace("XmlSyntaxValidator-findMatchingElement {}", logString);
		}

		while (itor.hasNext()) {

			XmlElementConfigSchema config = (XmlElementConfigSchema) itor.next();
			float matchValue = checkElementMatch(xmlElement, config);

			// a better match was detected ..
			if (matchValue >= 0.0f && ((result == null) || (matchValue < resultMatchValue))) {
				result = config;
				resultMatchValue = matchValue;

			}
		}

		return result;
	}

	/**
	 * collectCandidates Collect candidates from xml source
	 */
	public List collectCandidates(String content) {

		// Returns one report per tag whose prefixed name lies within MAX_LEV_DIST edits of a
		// configured element name, each holding the fragment's offsets, line number and reduced
		// source.
		List<ContentClassXmlReport> list = new ArrayList<ContentClassXmlReport>();

		// ---------------------------------------
		// Create tag list in source
		// register line numbers, too !
		// ---------------------------------------
		int lineNumber = 1;
		String token = null;
		String lastToken = null;
		List<String> tokens = new ArrayList<String>();
		// Delimiters are returned as tokens too, so the token lengths add up to the content
		// length, which lets the backward pass recover each token's offset.
		StringTokenizer tokenizer = new StringTokenizer(content, "<> =\n\t", true);
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();

			// After this forward pass lineNumber holds the number of the last line, and the
			// backward pass counts it down again at each newline.
			if ("\n".equals(token)) {
				lineNumber++;
			}

			tokens.add(token);
		}

		// ---------------------------------------
		// Handle tokens
		// search schema for element names
		// first: Find out names of fragments in xml code and check for misspelled names
		// ---------------------------------------
		int linePos = 1;
		// pos starts at the offset of the last token and the iterator starts just before it, so on
		// each step lastToken is the token that follows token, and pos is the offset of lastToken.
		int pos = content.length() - token.length();
		int endPos = -1;
		ListIterator<String> tokenItor = tokens.listIterator(tokens.size() - 1);
		while (tokenItor.hasPrevious()) {
			lastToken = token;
			// linePos is reset at each newline but is used only in the trace message.
			if ("\n".equals(lastToken)) {
				lineNumber--;
				linePos = 1;
			}
			token = tokenItor.previous();

			// A candidate is a < followed by a name with a colon after its first character and no
			// slash, which excludes end tags such as </rde-dm:x.
			if ("<".equals(token) && (lastToken.indexOf(':') > 0) && (lastToken.indexOf('/') < 0)) {

				if (contentLogger.isTraceEnabled()) {
					String logString = "Token '" + lastToken + "' at line:" + lineNumber + " pos:" + (linePos - 1) + ". Searching ...";
					contentLogger.trace("XmlSyntaxValidator-collectCandidates-1 {}", logString);
				}

				// find best match in Candidates configuration
				Iterator itor = elementConfigList.iterator();
				// 3 is one past MAX_LEV_DIST, so any configuration within two edits can win, and
				// an equal distance keeps the earlier configuration.
				int best_match = 3;
				XmlElementConfigSchema best_cfg = null;
				while (itor.hasNext()) {

					XmlElementConfigSchema config = (XmlElementConfigSchema) itor.next();
					int diff = compareNames(lastToken, config.name);
					if (diff <= MAX_LEV_DIST) {
						if (diff < best_match) {
							best_match = diff;
							best_cfg = config;

							if (contentLogger.isTraceEnabled()) {
								String logString = "  new candidate: " + config.name + " (" + diff + ")";
								contentLogger.trace("XmlSyntaxValidator-collectCandidates-2 {}", logString);
							}

						}
					}
				}

				// was found: check for end tag
				if (best_cfg != null) {
					// append xml fragment to list ..
					String source = "<" + content.substring(pos);

					// check for start and end of fragment
					int index = source.indexOf("</" + lastToken);
					// autoCloseIndex is kept only if /> ends the start tag, that is, only if it
					// sits directly before the first >.
					int closeIndex = source.indexOf('>');
					int autoCloseIndex = source.indexOf("/>");
					if (closeIndex != autoCloseIndex + 1) {
						autoCloseIndex = -1;
					}

					// end tag found
					if ((index >= 0) && ((autoCloseIndex < 0) || (autoCloseIndex >= index))) {
						// With an end tag, the body is dropped and only the start and end tags are
						// kept, taking > to follow the end-tag name directly; <p:a
						// x="1">text</p:a> becomes <p:a x="1"></p:a>.
						int endTagLength = ("</" + lastToken).length();
						endPos = pos + index + endTagLength + 1;
						int idx = source.indexOf('>');
						source = source.substring(0, idx + 1) + source.substring(index, index + endTagLength + 1);
					}
					// not found -> check for autoclose
					else {
						// Otherwise the fragment ends just after />, as in <p:a x="1"/>.
						int endIdx = autoCloseIndex + "/>".length();
						endPos = pos + endIdx;
						source = source.substring(0, endIdx);
					}

					// collect report
					ContentClassXmlReport report = new ContentClassXmlReport();
					// The start is the offset of < (pos minus its one-character token); offsets
					// stay valid against the original text because content is only ever cut at its
					// end.
					report.setStartPos(pos - token.length());
					report.setEndPos(endPos);
					report.setLineNumber(lineNumber);
					report.setSource(source);
					// Inserting at index 0 while walking backwards leaves the list in document
					// order, and cutting content at the tag start stops later end-tag searches
					// from reaching into fragments already taken.
					list.add(0, report);

					// remove code
					content = content.substring(0, pos - token.length());
				}
			}

			// next
			linePos += token.length();
			// Moving pos back by the current token's length makes it that token's offset, which is
			// lastToken's offset on the next step.
			pos -= token.length();
		}
		return list;
	}

	/**
	 * Rates how well the element matches the configuration; lower is better, negative means no match.
	 */
	private float checkElementMatch(Element xmlElement, XmlElementConfigSchema configSchema) {

		// -1 remains when the names differ by more than MAX_LEV_DIST, and findMatchingElement
		// treats that as no match.
		float matchValue = -1f;

		// check name distance
		int distance = compareNames(xmlElement.getNodeName(), configSchema.name); // levenshtein
		if (distance <= MAX_LEV_DIST) {

			// ok
			matchValue = distance * WEIGHT_NAME_MISSPELLED;

			// check key attributes of document vs. config
			XmlElementConfigNodeSchema attrConfig = null;
			Iterator itor = configSchema.attributes.entrySet().iterator();
			Entry entry = null;
			while (itor.hasNext()) {

				entry = (Entry) itor.next();
				attrConfig = (XmlElementConfigNodeSchema) entry.getValue();

				// only key attributes count; a higher key gives a lower weight
				if (attrConfig.configKey > 0) {

					// Worked totals: a name one edit off (4.0) plus a missing required key with
					// configKey 1 (3 × 4.0 = 12.0) scores 16.0, while an exact name whose key
					// value is one edit off scores 0.5.
					int attrWeight = 4 - attrConfig.configKey;

					// find misspelled name
					String foundName = findAttributeCandidateInElement(attrConfig.name, xmlElement);

					// required attribute is missing ...
					if (foundName == null) {
						// vs. missing attribute
						if (attrConfig.isRequired) {
							// WEIGHT_KEY_ATTR_MISSING (4) * attrWeight ( 1 - 3 )
							matchValue += (attrWeight * WEIGHT_KEY_ATTR_MISSING);
						}
					}
					// found
					else {

						// check attribute name misspelled
						int dist = compareNames(attrConfig.name, foundName); // levenshtein
						matchValue += (dist * WEIGHT_KEY_ATTR_MISSPELLED);

						// check value of attribute
						// matching value ..
						String value = xmlElement.getAttribute(foundName);
						int valueDistance = checkValue(value, attrConfig.allowedValues);
						// A -1 from checkValue, meaning no allowed values, also lands here and
						// adds nothing through Math.max; a distance of 3 or more gets the
						// unknown-value penalty instead.
						if (valueDistance <= MAX_LEV_DIST) {
							matchValue += (WEIGHT_KEY_VALUE_MISSPELLED * Math.max(0, valueDistance));
						}
						// vs. not allowed value in attribute
						else {
							// WEIGHT_KEY_VALUE_UNKNOWN (2) * attrWeight ( 1 - 3 )
							matchValue += (attrWeight * WEIGHT_KEY_VALUE_UNKNOWN);
						}

					}
				}
			}
		}

		// logging
		if ((matchValue >= 0.0f) && contentLogger.isTraceEnabled()) {
			String logString = "  element match with '" + configSchema.title + "':" + matchValue;
			contentLogger.trace("XmlSyntaxValidator-checkElementMatch {}", logString);
		}

		return matchValue;
	}

	// ---------------------------------
	// helpers
	// ---------------------------------

	/**
	 * Concatenates the values of the relevant children of the node; null if there are none.
	 */
	protected static String getTextValue(Node node) {
		// Returning null rather than an empty string lets callers tell a missing fieldname,
		// visibility or value element apart from one that has text.
		String value = null;
		if (node != null) {

			// process children
			Node child = DOMHelper.getFirstRelevantChild(node);
			if (child != null) {
				StringBuilder buffer = new StringBuilder();
				while (child != null) {
					buffer.append(child.getNodeValue());
					child = DOMHelper.getNextRelevantSibiling(child);
				}
				value = buffer.toString();
			}
		}
		return value;
	}

	/**
	 * Returns the first descendant element with the given tag name, or null.
	 */
	protected static Node getFirstNodeByName(Node node, String name) {

		// case element
		if (node instanceof Element) {
			// The search covers all descendants in document order, not only direct children; a
			// node that is not an element gives null.
			Element element = (Element) node;
			NodeList list = element.getElementsByTagName(name);
			if (list.getLength() > 0) {
				return list.item(0);
			}
			return null;
		}

		// otherwise
		return null;
	}

	/**
	 * Parses the given XML source without resolving external entities.
	 */
	protected Document parseXml(String xmlSource) throws Exception {
		Document doc = null;

		// create document factory
		DocumentBuilderFactory factory = DOMHelper.getBuilderFactory().newInstance(false, false);
		// A factory that rejects one of these features is logged, and parsing goes ahead without
		// that setting.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			contentLogger.info("XmlSyntaxValidator", ex);
		}

		// create parser
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			contentLogger.info("XmlSyntaxValidator", ex);
		}

		// If no builder could be created, null is returned instead of throwing; SAX and IO
		// failures from parse propagate to validateXml, which reports them.
		if (builder != null) {
			// Parse document
			InputSource input = new InputSource(new StringReader(xmlSource));
			doc = builder.parse(input);
		}
		return doc;
	}

	/**
	 * Returns the localized message for the error code, or the default message.
	 */
	private String getMessage(int errorCode, String defMsg) {

		// -----------------------------------------------
		// get error message from resource
		// -----------------------------------------------
		String key = null;
		// When a bundle is loaded, the text comes from the bundle and the default is used only if
		// the lookup throws; for example, ERR_MISSING_ATTR (-7523) is looked up as rmtValErr7523.
		if (rsrc != null) {
			if (errorCode < 0) {
				key = "rmtValErr" + (-errorCode);
			} else {
				key = "rmtVal" + errorCode;
			}
		}

		String msg = defMsg;
		if (key != null) {
			try {
				// Callers replace placeholders such as {name} afterwards, so a bundle text needs
				// the same placeholders to show the values.
				msg = rsrc.get(key);
			} catch (Exception ex) {
				contentLogger.info("XmlSyntaxValidator", ex);
			}
		}

		return msg;
	}

	/**
	 * reportSchemaAsHtml
	 */
	public void reportSchemaAsHtml(StringBuilder buffer) {

		// Appends one div per configuration in schema order, and writes nothing while the
		// configuration list is null.
		if (elementConfigList != null) {
			Iterator itor = elementConfigList.iterator();
			while (itor.hasNext()) {

				XmlElementConfigSchema config = (XmlElementConfigSchema) itor.next();
				String title = config.title + " (" + config.name + ") " + config.cmsMode;
				if (config.ignore) {
					title = "[ " + title + " ]";
				}

				buffer.append("<div class='Cfg'>\n");
				buffer.append("  <div class='CfgTitle'>").append(title).append("</div>\n");
				buffer.append("  ").append(config.key).append("<br>\n");
				buffer.append("  Attributes:\n");
				buffer.append("  <table class='CfgAttributes'>\n");
				// table
				Iterator attrItor = config.attributes.entrySet().iterator();
				Entry entry = null;
				while (attrItor.hasNext()) {
					entry = (Entry) attrItor.next();
					XmlElementConfigNodeSchema attrConfig = (XmlElementConfigNodeSchema) entry.getValue();
					String className = "CfgNodeOpt";
					String prefix = "";
					// A key attribute shows its weight and the CfgNodeKey class even when it is
					// also required; R marks required attributes that are not keys.
					if (attrConfig.configKey > 0) {
						className = "CfgNodeKey";
						prefix = String.valueOf(attrConfig.configKey);
					} else if (attrConfig.isRequired) {
						className = "CfgNodeReq";
						prefix = "R";
					}
					buffer.append("  <tr>  <td valign='top'>").append(prefix).append("&nbsp;&nbsp;</td>  <td valign='top' class='")
							.append(className).append("'>").append(attrConfig.name).append("</td>\n  <td valign='top'>= ")
							.append(attrConfig.allowedValues).append("</td>\n  <td valign='top'>&nbsp;&nbsp;").append(attrConfig.title)
							.append("</td>\n  </tr>\n");
				}
				buffer.append("  </table>\n");

				// children
				Iterator childItor = config.children.entrySet().iterator();
				// The Children section is written only when the configuration defines at least one
				// child.
				if (childItor.hasNext()) {
					buffer.append("    Children:\n");
					buffer.append("  <div class='CfgChildren'>\n");
					while (childItor.hasNext()) {
						entry = (Entry) childItor.next();
						XmlElementConfigNodeSchema childConfig = (XmlElementConfigNodeSchema) entry.getValue();
						String className = "CfgNodeOpt";
						if (childConfig.configKey > 0) {
							className = "CfgNodeKey";
						} else if (childConfig.isRequired) {
							className = "CfgNodeReq";
						}
						buffer.append("    <div class='").append(className).append("'>").append(childConfig.toString()).append("</div>\n");
					}
					buffer.append("  </div>\n");
				}

				buffer.append("</div>\n");
			}
		}
	}

	/**
	 * getDynamentParameter
	 */
	public Map getDynamentParameter(boolean parameterWithData) {

		// Keys are element names in sorted order. With data, each name maps to a sorted map from
		// attribute name to definition; without data, it maps to a sorted set of attribute names.
		// Configurations that share a name are merged.
		Map treeMap = new TreeMap();
		for (XmlElementConfigSchema config : elementConfigList) {
			String name = config.name;
			// Only elements with the rde-dm: prefix that are marked processable are included.
			if (name.startsWith("rde-dm:") && config.processable) {
				Map<String, XmlElementConfigNodeSchema> map = config.attributes;
				if (map == null) {
					continue;
				}
				if (parameterWithData) {
					Map param = (Map) treeMap.get(name);
					if (param == null) {
						param = new TreeMap();
						treeMap.put(name, param);
					}
					param.putAll(map);
				} else {
					Set param = (Set) treeMap.get(name);
					if (param == null) {
						param = new TreeSet();
						treeMap.put(name, param);
					}
					param.addAll(map.keySet());
				}
			}

		}

		return treeMap;
	}

}
