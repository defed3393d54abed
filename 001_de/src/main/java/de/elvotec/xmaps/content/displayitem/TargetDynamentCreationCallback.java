/*
 * Copies a content item's identity and any requested attribute values onto a result XML element.
 * One handleCreation overload reads from a TargetDynamentResultItem's CoaContent using an explicit
 * map of attribute paths. The other reads from a StandardContent, taking attribute paths and
 * locales from request parameters, and delegates to handleAttributePaths. In both, the entries of
 * the locale array are tried in order and the first locale that yields a value wins.
 * splitAttributePath turns a request string into the path-to-mode map that handleAttributePaths
 * expects.
 */
package de.elvotec.xmaps.content.displayitem;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.connector.TargetDynamentResultItem;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.locale.LocalePolicy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creation callback that adds project, content, group and requested content
 * attributes to the result element of a target dynament item.
 */
@RevisionInfo(
  revision="$Revision: 67582 $",
  name="$Name: 16.0.0.687_201612052302 $")
public class TargetDynamentCreationCallback
implements CreationCallback {

	/**
	 * serial version id.
	 */
	private static final long serialVersionUID = -7377294281297425001L;

	/**
	 * Prefix used as reading point.
	 */
	private static final String TRANSACTION_READING_POINT = "TargetDM";

  /**
	 * Returns reading point.
	 */
	public String getRttPrefix() {
		return TRANSACTION_READING_POINT;
	}

  /**
	 * Words are never highlighted.
	 */
	public boolean highlightWords() {
		return false;
	}

	public boolean supportsThinCreation() {
		return true;
	}


	/**
	 * The map keys are attribute paths and the values are display modes passed to
	 * toDisplayXmlNode. The contentattributes element is appended as soon as any path is
	 * requested, so it can stay empty when no path yields a value.
	 */
	public void handleCreation(
    ContentDisplayItem contentDisplayItem,
    Element resultElement,
    IoletSession session,
    IoletRequest request,
    Map<String, String> requestedAttributePaths,
    TargetDynamentResultItem resultItem,
    String factsheet,
    Document document) {

		Locale [] locales = (Locale[]) request.getParameter("localePolicyList");
		CoaContent coaContent = resultItem.getCoaContent();

		resultElement.setAttribute("constraints", factsheet);
		resultElement.setAttribute("project", coaContent.getProjectId());
		resultElement.setAttribute("content", coaContent.getPath());

		if (! requestedAttributePaths.isEmpty()) {
			Element itemAttributes =
				document.createElementNS(
					"http://www.elvotec.de/2000/rde/rd",
					"rde-rd:contentattributes");
			resultElement.appendChild(itemAttributes);

			for (Map.Entry<String, String> entry : requestedAttributePaths.entrySet()) {
				String requestedAttributePath = entry.getKey();
				String [] attrvalues = null;
				// The array order sets the priority. The loop stops at the first locale whose
				// lookup returns a non-null array, so later locales are only tried as fallbacks.
				for(Locale currentLocale: locales) {
					attrvalues =
						coaContent.getAttributeValues(requestedAttributePath, currentLocale);
					if (attrvalues != null)
						break;
				}
				// An empty array is skipped just like null, so no element is written for an
				// attribute that has no values.
				if ((attrvalues != null) && (attrvalues.length > 0)) {
					// Keeps only the last path segment: "a.b.title" becomes "title". A path with
					// no dot gives lastIndexOf -1, so substring(0) keeps the whole path.
					String displayedAttributePath =
						requestedAttributePath.substring(
							requestedAttributePath.lastIndexOf('.') + 1);
					Attribute contentAttribute =
						BAO.Attribute().newAttribute(displayedAttributePath);
					BAO.Attribute().setValues(contentAttribute, attrvalues);
					Node attributeElementNode =
						BAO.Attribute().toDisplayXmlNode(
							contentAttribute,
							null,
							true,
							entry.getValue());
					// importNode makes a deep copy owned by this document, so it can be appended
					// to a result element from a different document.
					itemAttributes.appendChild(document.importNode(attributeElementNode, true));
				}
			}
		}
	}

  public void handleCreation(
    ContentDisplayItem contentDisplayItem,
    Element resultElement,
    IoletSession session,
    IoletRequest request,
    StandardContent content,
    String factsheet,
    Document document) {
		// This is an unchecked cast from the request parameter. The map normally comes from
		// splitAttributePath.
		Map<String, String> attributePathElements = (Map) request.getParameter("attributePaths");
		Locale [] locales = (Locale[]) request.getParameter("localePolicyList");

		resultElement.setAttribute("constraints", factsheet);
		resultElement.setAttribute("project", content.getDbIdent().getProjectId());
		resultElement.setAttribute("content", BAO.StandardContent().getIdentity(content));
		ContentGroup group = content.getContentGroup();
		// The group attribute is written only when the content belongs to a group.
		if (group != null)
			resultElement.setAttribute("group", BAO.ContentGroup().getIdentity(group));

		handleAttributePaths(content, attributePathElements, locales, resultElement);
  }

  /**
   * Parses the attribute path parameter and returns the attribute path elements as map.
   * The default behaviour if no attribute value was provided at all is:
   * for attributePath=[a;b] the method returns (a,null) and (b,null)
   *
   * @param attributePath the attribute path from the request
   * @return the attribute path elements as map
   */
	public static Map<String, String> splitAttributePath (String attributePath) {
		// Example: "a,x;b" gives {a=x, b=null}. StringTokenizer skips empty segments, so "a;;b"
		// gives two entries. A repeated key keeps the mode of its last occurrence. A null or empty
		// input gives an empty map.
		Map<String, String> attributePathElements = new HashMap<String, String>();
		if (attributePath != null && attributePath.length() > 0) {
			StringTokenizer st = new StringTokenizer(attributePath, ";");
			while (st.hasMoreTokens()) {
				String token0 = st.nextToken();
				String[] tokens = token0.split("\\,");
				String key = tokens[0];
				String mode = null;
				// A mode is set only when there are exactly two parts. "a,x,y" gives key a with
				// mode null. "a," splits to ["a"] because trailing empty strings are dropped. ",x"
				// gives the empty key with mode x.
				if (tokens.length == 2) {
					mode = tokens[1];
				}
				attributePathElements.put(key, mode);
			}
		}
		return attributePathElements;
	}

 	/**
 	 * Each map entry is looked up per locale and rendered in one of three ways. An empty path
 	 * lists each child of the found attribute. A path ending in "." renders the attribute as a
 	 * tree. Any other path renders the attribute on its own.
 	 */
 	public static void handleAttributePaths(StandardContent content, Map<String, String> attributePathElements, 
 			Locale[] locales, Element resultElement) {
		Document document =
			NullHandlerDocumentWrapper.decorateNullHandler(resultElement.getOwnerDocument());

		Element itemAttributes =
			document.createElementNS(
					"http://www.elvotec.de/2000/rde/rd",
			"rde-rd:contentattributes");
		// The contentattributes element is attached to resultElement only when at least one
		// attribute was found, unlike the first handleCreation overload.
		boolean attributesFound = false;
		for (Map.Entry<String, String> entry : attributePathElements.entrySet()) {
			String attributePath = entry.getKey();
			// "a.b." becomes "a.b" with tree mode. A lone "." becomes the empty path, and the
			// empty-path branch below is checked before showTree.
			boolean showTree = attributePath.endsWith(".");
			if (showTree) {
				attributePath = attributePath.substring(0, attributePath.length() - 1);
			}
			Attribute attr = null;
			// The loop ends at the first locale that finds the attribute. With an empty locale
			// array, attr stays null and the entry is skipped.
			for (int i = 0; ((i < locales.length) && (attr == null)); i++) {
				String locale = LocaleUtils.toString(locales[i]);
				attr = BAO.StandardContent()
						.getAttribute(content, attributePath, locale, LocalePolicy.NONE);
			}
			if (attr != null) {
				attributesFound = true;
				if ("".equals(attributePath)) {
					Iterator<Attribute> iter = attr.childsIterator();
					while (iter.hasNext()) {
						Attribute child = iter.next();
						Node attributeElementNode =
							BAO.Attribute().toDisplayXmlNode(
									child, null, true,
									entry.getValue());
						itemAttributes.appendChild(document.importNode(attributeElementNode, true));
					}
				} else if (showTree) {
					Node attributeElementNode =
						BAO.Attribute().toDisplayXmlNode(
							attr, null, true, entry.getValue());
					itemAttributes.appendChild(document.importNode(attributeElementNode, true));

				} else {
					// The only difference from the tree branch is the false passed as the third
					// argument to toDisplayXmlNode.
					Node singleNode =
						BAO.Attribute().toDisplayXmlNode(
							attr, null, false, entry.getValue());
					singleNode = document.importNode(singleNode, true);
					itemAttributes.appendChild(singleNode);
				}
			}
		}

		//  Export attributes
		if (attributesFound)
			resultElement.appendChild(itemAttributes);
	}

	/**
	 * Returns "none" whatever context mode is passed in.
	 */
	public String overrideContextMode(String contextMode) {
		return "none";
	}

}
