/*
 * Turns an image dynament into an XSLT fragment that outputs an `img` element. The `method`
 * attribute selects the output, and only "html" is supported. `getHtmlTag` builds an `xsl:if` on
 * the tag expression around an `xsl:element`. That element's `src` is assembled from
 * `$rdeAbsolutePrefix`, "/xbcr/", `$rdeSessionID`, and the project and content attributes the tag
 * selects; its `alt` is the tag's value. An optional border and one `xsl:attribute` per child
 * element of the dynament are then added.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dynament to display an image
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlImageDynaMent extends XmlDynaMent
{
	public static final String DM_IMAGE = "rde-dm:image";

	//private attributes
	public static final String ATTR_BORDER = "border";

	/**
	 * The constructor merges these two rows, for `method` and `border`, with the standard dynament
	 * attributes.
	 */
	public static final String[][] dmPrivateAttributes = {
			{"method", "no", "yes", "", ""},
			{ATTR_BORDER, "no", "yes", "", ""},
	};

	@Override
	public DynaMentConstants.DynamentType getType()
	{
		return DynaMentConstants.DynamentType.IMAGE;
	}

	public XmlImageDynaMent()
	{
		setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
	}

	/**
	 * Method dispatching methodcall
	 */
	@Override
	public Element doProcess(XmlDynaMentProcessingContext context)
	{
		XmlDynamentHelper.handleAttributeCachingtime(this, context, "Image-DynaMent", -1);

		// Any method other than "html" reports error -312 and returns null.
		String method = getProcessedAttribute(context, "method", "html");
		XmlDynamentHelper.noteComplexity(getType(), method, 1);

		Element result = null;

		if ("html".equals(method))
		{
			result = getHtmlTag(context);
		}
		else
		{
			XmlDynamentHelper.reportError(this, context, -312);
		}
		return result;
	}

	public Element getHtmlTag(XmlDynaMentProcessingContext context)
	{
		// Defaults to "image" and serves as the base of every select built below; for example
		// "image" yields "image/@rde-rd:project".
		String tagText = getProcessedAttribute(context, "tag", "image");
		// The attribute is removed once read, so later reads of the dynament element no longer see
		// `tag`.
		context.getDynamentElement().removeAttribute("tag");
		Document document = getDocument(context);

		Element node = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:if");
		Element image = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:element");
		Element src = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");
		Element alt = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");
		Element prefix = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of"); // $rdeAbsolutePrefix
		Element sid = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of"); // $rdeSessionID
		Element prj = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of"); // prj
		Element xml = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of"); // xml
		Element altText = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of"); // alttext (from tag)

		// In XSLT a non-empty node-set tests true, so the image is output only when the tag
		// expression selects something.
		node.setAttribute("test", tagText);
		image.setAttribute("name", "img");
		src.setAttribute("name", "src");

		prefix.setAttribute("select", "$rdeAbsolutePrefix");
		sid.setAttribute("select", "$rdeSessionID");

		prj.setAttribute("select", tagText + "/@" + "rde-rd:project");
		xml.setAttribute("select", tagText + "/@" + "rde-rd:content");
		altText.setAttribute("select", tagText);

		node.appendChild(image);
		image.appendChild(src);
		image.appendChild(alt);
		alt.appendChild(altText);

		// With tag "image" the resulting src is prefix + "/xbcr/" + session ID + "/" + project +
		// "/" + content.
		src.appendChild(prefix);
		src.appendChild(document.createTextNode("/xbcr/"));
		src.appendChild(sid);
		src.appendChild(document.createTextNode("/"));
		src.appendChild(prj);
		src.appendChild(document.createTextNode("/"));
		src.appendChild(xml);

		alt.setAttribute("name", "alt");

		// Setting border
		if (context.getDynamentElement().getAttribute(ATTR_BORDER).length() > 0)
		{
			Element border = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");
			border.setAttribute("name", ATTR_BORDER);
			border.appendChild(document.createTextNode(context.getDynamentElement().getAttribute(ATTR_BORDER)));

			image.appendChild(border);
		}

		// Reading extra attributes
		setValues(context, image);

		return node;
	}

	/**
	 * Adds one `xsl:attribute` per child element whose first relevant child is non-empty text,
	 * named after the element. A text node directly after an `align` element is moved into the
	 * image as literal text.
	 */
	private void setValues(XmlProcessingContext context, Element image)
	{
		NodeList nodeList = context.getDynamentElement().getChildNodes();
		int len = nodeList.getLength();

		boolean align = false;

		// The loop bound is taken once; appending a text node to image moves it out of this live
		// NodeList, so the index and the bound are stepped back when that happens.
		for (int i = 0; i < len; i++)
		{
			Node childNode = nodeList.item(i);

			if (align == true)
			{
				if (childNode.getNodeType() == Node.TEXT_NODE)
				{
					image.appendChild(childNode);
					i--;
					len--;
				}
			}

			// Reset on every node, so only the sibling immediately after an `align` element is
			// moved.
			align = false;

			if (childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				if (context.getDebugProcessInformation() != null)
				{
					// In debug mode every child element is registered with the current dynament's
					// processing information.
					context.getDynamentProcessingInformation().addChild(context, (Element) childNode, true);
				}

				String name = childNode.getNodeName();
				// Only the first relevant child counts; child elements whose first relevant child
				// is not text, or whose text is empty, add no attribute.
				Node textNode = DOMHelper.getFirstRelevantChild(childNode);

				if (name.equalsIgnoreCase("align"))   // Keep current align for next node
				{
					align = true;
				}
				if (textNode != null)
				{
					if (textNode.getNodeType() == Node.TEXT_NODE)
					{
						String value = textNode.getNodeValue();
						if ((value != null) && (value.length() > 0))
						{
							appendChild(context, image, name, value);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates `<xsl:attribute name=name>value</xsl:attribute>` and appends it to the image
	 * element.
	 */
	private void appendChild(XmlProcessingContext context, Element image, String name, String value)
	{
		Document document = getDocument(context);
		Element attr = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");
		attr.setAttribute("name", name);
		attr.appendChild(document.createTextNode(value));

		image.appendChild(attr);
	}
}
