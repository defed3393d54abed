/*
 * Turns a link DynaMent element into an XSLT fragment that, when the stylesheet runs, emits an
 * HTML "a" element with a computed href. doProcess checks the method attribute and hands off to
 * processHtmlMethod, which builds an xsl:element and an xsl:attribute for href. It then fills href
 * piece by piece with literal text and xsl:value-of selects, in this order: prefix, weblet,
 * session id, project, stylesheet, separator, document, wrapper and query parameters. After that
 * it adds link-attr attributes, the first nested image and the remaining plain child nodes to the
 * link, and may wrap the result in an xsl:if.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlLinkDynaMent extends XmlDynaMent
{

  /**
   * Receives the debug traces for the chosen method and for link-param handling.
   */
  private static Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

  @Override
  public DynaMentConstants.DynamentType getType()
  {
    return DynaMentConstants.DynamentType.LINK;
  }

  public static final String DM_LINK = "rde-dm:link";

  public static final String ATTR_PREFIX = "prefix";
  public static final String ATTR_XSL = "xsl";
  public static final String ATTR_XML = "xml";
  public static final String ATTR_WRAPPER = "wrapper";
  public static final String ATTR_XSLXMLSEPARATOR = "xslXmlSeparator";
  public static final String ATTR_METHOD = "method";

  /**
   * Link-specific attribute rows that the constructor merges with the standard DynaMent
   * attributes; the last column of the method row holds "html", the same fallback that doProcess
   * passes when reading it.
   */
  public static final String[][] dmPrivateAttributes = new String[][]{
      {ATTR_PREFIX, "no", "yes", "", ""},
      {"weblet", "no", "yes", "", ""},
      {"project", "no", "yes", "", ""},
      {ATTR_XSL, "no", "yes", "", ""},
      {ATTR_XML, "no", "yes", "", ""},
      {ATTR_WRAPPER, "no", "yes", "", ""},
      {ATTR_XSLXMLSEPARATOR, "no", "yes", "", ""},
      {ATTR_METHOD, "no", "yes", "", "html"}
  };

  public XmlLinkDynaMent()
  {
    setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
  }

  /**
   * Applies caching-time handling and records complexity before dispatching; only the "html"
   * method yields an element, and any other value reports error -312 and returns null.
   */
  @Override
  public Element doProcess(XmlDynaMentProcessingContext aContext)
  {
    XmlDynamentHelper.handleAttributeCachingtime(this, aContext, "Link-DynaMent", -1);

    final String method = getProcessedAttribute(aContext, ATTR_METHOD, "html");
    XmlDynamentHelper.noteComplexity(getType(), method, 1);
    exchange_requestLogger.debug("DynaMent Link process method={}", method);

    Element result = null;
    if ("html".equals(method))
    {
      result = processHtmlMethod(aContext);
    }
    else
    {
      XmlDynamentHelper.reportError(this, aContext, -312);
    }
    return result;
  }

  /**
   * Process the LinkDynaMent for htmlMethod
   *
   * @param aContext
   */
  private Element processHtmlMethod(XmlDynaMentProcessingContext aContext)
  {
    // A non-empty project value is checked for existence before anything is built, including a
    // "{...}" expression; on failure error -320 is reported and null returned.
    String prjID = getProcessedAttribute(aContext, "project", null);
    if (prjID.length() > 0 && (!ProjectPropertyUtils.projectExists(prjID)))
    {
      XmlDynamentHelper.reportError(this, aContext, -320,
          "Error",
          "Project not found:" + prjID);
      return null;
    }

    String prefixSSL = getProcessedAttribute(aContext, ATTR_PREFIX, null);
    String webletAtt = getProcessedAttribute(aContext, "weblet", null);
    String xslID = getProcessedAttribute(aContext, ATTR_XSL, null);
    String xmlID = getProcessedAttribute(aContext, ATTR_XML, null);
    String wrapperID = getProcessedAttribute(aContext, ATTR_WRAPPER, null);
    String xslXmlSeparator = getProcessedAttribute(aContext, ATTR_XSLXMLSEPARATOR, null);

    Document document = getDocument(aContext);

    Element link = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:element");
    Element href = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");

    Element prefix = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
    Element sid = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
    Element weblet = null;

    // An empty or null weblet attribute means the weblet comes from the stylesheet variable
    // $rdeWeblet at run time; otherwise weblet stays null and the attribute text is inserted
    // literally.
    if ((webletAtt == null) || (webletAtt.length() == 0))
    {
      weblet = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
    }

    // An empty prefix adds nothing; a leading '$' names a system property, so "$foo" becomes
    // SysProp.getProperty("foo"); any other value is used as literal text ahead of
    // $rdeAbsolutePrefix.
    if (prefixSSL.length() == 0)
    {
      prefixSSL = null;
    }
    else if (prefixSSL.indexOf('$') == 0)
    {
      prefixSSL = SysProp.getProperty(prefixSSL.substring(1));
    }

    link.setAttribute("name", "a");
    href.setAttribute("name", "href");
    prefix.setAttribute("select", "$rdeAbsolutePrefix");
    if (weblet != null)
    {
      weblet.setAttribute("select", "$rdeWeblet");
    }
    sid.setAttribute("select", "$rdeSessionID");

    // The href content is appended strictly in URL order. For example, weblet "w", project "p",
    // xsl "s", separator "_" and xml "d" give {$rdeAbsolutePrefix}/w/{$rdeSessionID}/p/s_/d.
    link.appendChild(href);
    if (prefixSSL != null)
    {
      href.appendChild(document.createTextNode(prefixSSL));
    }
    href.appendChild(prefix);
    href.appendChild(document.createTextNode("/"));
    if (weblet != null)
    {
      href.appendChild(weblet);
    }
    else
    {
      href.appendChild(document.createTextNode(webletAtt));
    }
    href.appendChild(document.createTextNode("/"));
    href.appendChild(sid);
    href.appendChild(document.createTextNode("/"));

    // For a literal project whose uniqueness flag is false, the configured separator overrides the
    // attribute and gains a leading slash, so a configured S becomes "/S". This must run before
    // the separator is appended below, and appendWrapper reuses the same value.
    if ((prjID != null) && (!prjID.startsWith("{")) && (!ProjectPropertyUtils.getProjectUniquess(prjID)))
    {
      xslXmlSeparator = "/" + ProjectPropertyUtils.getXslXmlSeparator();
    }
    appendProject(aContext, prjID, href);

    href.appendChild(document.createTextNode("/"));
    appendStylesheet(aContext, xslID, href);
    appendXslXmlSeparator(aContext, xslXmlSeparator, href);
    href.appendChild(document.createTextNode("/"));
    appendDocument(aContext, xmlID, href);
    appendWrapper(aContext, wrapperID, href, xslXmlSeparator);
    // Attribute children are added before image and text content, because xsl:attribute must
    // precede other output of the xsl:element. Parameters are added after the document and wrapper
    // segments so the query string ends the href.
    appendAttributeChilds(aContext, link);
    appendParameterChilds(aContext, href);
    appendImage(aContext, link);
    appendRemainingChilds(aContext, link);

    Element result = link;
    // The tag attribute is read only after every getTagText call above has used it, and then
    // removed from the DynaMent element.
    String tagText = getProcessedAttribute(aContext, "tag", null);
    // remove the tag attribute from the DynaMent element
    aContext.getDynamentElement().removeAttribute("tag");
    // A non-empty tag becomes an XSLT test, so the link is produced only when that expression
    // holds, e.g. tag "item" wraps the link in xsl:if test="item".
    if (tagText.length() > 0)
    {
      result = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:if");
      result.setAttribute("test", tagText);
      result.appendChild(link);
    }
    return result;
  }

  /**
   * getElementsByTagName searches all descendants, not only direct children, and only the first
   * image DynaMent found is rendered, via its own getHtmlTag.
   */
  private void appendImage(XmlDynaMentProcessingContext aContext, Element aElement)
  {
    NodeList list = aContext.getDynamentElement().getElementsByTagName("rde-dm:image");
    if (list.getLength() <= 0)
    {
      return; // no image DynaMent
    }
    XmlImageDynaMent image = (XmlImageDynaMent) list.item(0);
    Element node = image.getHtmlTag(aContext);
    aElement.appendChild(node);
  }

  /**
   * Copies deep clones of every child node (text, comments and ordinary elements) into the link,
   * except elements whose name starts with "rde-dm:", which the other steps handle or which are
   * dropped.
   */
  private void appendRemainingChilds(XmlProcessingContext aContext, Element aElement)
  {
    NodeList children = aContext.getDynamentElement().getChildNodes();
    int ptr = 0;
    Node node = children.item(ptr);
    while (node != null)
    {
      // only copy childs which are not dynament
      if (!(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().startsWith("rde-dm:")))
      {
        aElement.appendChild(node.cloneNode(true));
      }
      node = children.item(++ptr);
    }
  }

  private void appendProject(XmlDynaMentProcessingContext aContext, String prjID, Element href)
  {
    Document document = getDocument(aContext);
    if (prjID.length() == 0)
    {
      Element prj = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
      prj.setAttribute("select", getTagText(aContext) + "@" + "rde-rd:project");
      href.appendChild(prj);
    }
    else if (prjID.startsWith("{"))
    {
      Element prj = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
      prj.setAttribute("select", prjID.substring(1, prjID.length() - 1));
      href.appendChild(prj);
    }
    else
    {
      href.appendChild(document.createTextNode(prjID));
    }
  }

  /**
   * Same three cases as the project, except an empty value falls back to the stylesheet variable
   * $rdeXslID.
   */
  private void appendStylesheet(XmlProcessingContext aContext, String xslID, Element href)
  {
    Document document = getDocument(aContext);
    if (xslID.length() == 0)
    {
      Element xsl = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
      xsl.setAttribute("select", "$rdeXslID");
      href.appendChild(xsl);
    }
    else if (xslID.startsWith("{"))
    {
      String value = xslID.substring(1, xslID.length() - 1);
      Element xsl = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
      xsl.setAttribute("select", value);
      href.appendChild(xsl);
    }
    else
    {
      href.appendChild(document.createTextNode(xslID));
    }
  }

  /**
   * An empty value selects rde-rd:content relative to the tag path; braces give an XPath select,
   * and anything else is literal text.
   */
  private void appendDocument(XmlDynaMentProcessingContext aContext, String xmlID, Element href)
  {
    Document document = getDocument(aContext);
    if (xmlID.length() == 0)
    {
      String value = getTagText(aContext) + "@" + "rde-rd:content";
      Element xml = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
      xml.setAttribute("select", value);
      href.appendChild(xml);
    }
    else if (xmlID.startsWith("{"))
    {
      String value = xmlID.substring(1, xmlID.length() - 1);
      Element xml = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
      xml.setAttribute("select", value);
      href.appendChild(xml);
    }
    else
    {
      href.appendChild(document.createTextNode(xmlID));
    }
  }

  /**
   * An empty separator selects rde-rd:xslXmlSeparator relative to the tag path; braces and literal
   * values work as for the project.
   */
  private void appendXslXmlSeparator(XmlDynaMentProcessingContext aContext, String xslXmlSeparator, Element href)
  {
    Document document = getDocument(aContext);
    if (xslXmlSeparator.length() == 0)
    {
      String value = getTagText(aContext) + "@" + "rde-rd:xslXmlSeparator";
      Element xml = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
      xml.setAttribute("select", value);
      href.appendChild(xml);
    }
    else if (xslXmlSeparator.startsWith("{"))
    {
      String value = xslXmlSeparator.substring(1, xslXmlSeparator.length() - 1);
      Element xml = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
      xml.setAttribute("select", value);
      href.appendChild(xml);
    }
    else
    {
      href.appendChild(document.createTextNode(xslXmlSeparator));
    }
  }

  /**
   * Only a non-empty wrapper adds anything: the separator is appended a second time, followed by
   * "/" and the wrapper id, e.g. separator "_" and wrapper "x" add "_/x".
   */
  private void appendWrapper(XmlDynaMentProcessingContext aContext, String wrapperID, Element href, String xslXmlSeparator)
  {
    if (wrapperID.length() > 0)
    {
      appendXslXmlSeparator(aContext, xslXmlSeparator, href);
      Document document = getDocument(aContext);
      href.appendChild(document.createTextNode("/" + wrapperID));
    }
  }

  /**
   * Each rde-dm:link-attr descendant becomes an xsl:attribute on the link, with name and value
   * read as processed attributes. A value in braces becomes an xsl:value-of select, and any other
   * value becomes text.
   */
  private void appendAttributeChilds(XmlDynaMentProcessingContext aContext, Element link)
  {
    NodeList attrs = aContext.getDynamentElement().getElementsByTagName("rde-dm:link-attr");

    Document document = getDocument(aContext);

    if (attrs.getLength() > 0)
    {
      int ptr = 0;
      Node node = attrs.item(ptr);
      List<Node> deleteNodeList = new ArrayList<Node>();
      while (node != null)
      {

        deleteNodeList.add(node);

        Element attr = (Element) node;

        String name = ((XmlDynaMent) attr).getProcessedAttribute(aContext, "name", null);
        String value = ((XmlDynaMent) attr).getProcessedAttribute(aContext, "value", null);
        Element attrNode = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");
        attrNode.setAttribute("name", name);
        if (value.startsWith("{"))
        {
          Element valueNode = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
          valueNode.setAttribute("select", value.substring(1, value.length() - 1));
          attrNode.appendChild(valueNode);
        }
        else
        {
          attrNode.appendChild(document.createTextNode(value));
        }
        link.appendChild(attrNode);
        node = attrs.item(++ptr);

      }
      // Removal waits until after the loop because the NodeList returned by getElementsByTagName
      // is live, so deleting nodes while iterating would shift the indices.
      DOMHelper.removeNodes(aContext.getDynamentElement(), deleteNodeList);
    }
  }

  /**
   * Adds a query string only when rde-dm:link-param descendants exist; name and value are read as
   * plain DOM attributes, not processed ones. The consumed param elements are removed afterwards.
   */
  private void appendParameterChilds(XmlDynaMentProcessingContext aContext, Element href)
  {
    exchange_requestLogger.debug("DynaMent Link process link-param");

    Document document = getDocument(aContext);

    // process link-param
    NodeList params = aContext.getDynamentElement().getElementsByTagName("rde-dm:link-param");

    if (params.getLength() > 0)
    {
      href.appendChild(document.createTextNode("?"));

      List<Node> deleteNodeList = new ArrayList<Node>();
      int ptr = 0;
      Node paramNode = params.item(ptr);
      while (paramNode != null)
      {
        deleteNodeList.add(paramNode);

        Element param = (Element) paramNode;
        String name = param.getAttribute("name");
        String value = param.getAttribute("value");
        if (value.startsWith("{"))
        {
          Element valueNode = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
          valueNode.setAttribute("select", value.substring(1, value.length() - 1));
          href.appendChild(document.createTextNode(name + "="));
          href.appendChild(valueNode);
          href.appendChild(document.createTextNode("&"));
        }
        else
        {
          // Every pair, including the last, ends with "&", so a=1 and b="{$v}" give "?a=1&b="
          // followed by the value of $v and a final "&".
          href.appendChild(document.createTextNode(name + "=" + value + "&"));
        }

        paramNode = params.item(++ptr);
      }

      DOMHelper.removeNodes(aContext.getDynamentElement(), deleteNodeList);
    }
  }

  /**
   * Returns the trimmed tag with a trailing slash, e.g. " item " gives "item/", so callers can
   * prefix an attribute step. An empty tag stays empty, which makes the select refer to the
   * context node itself.
   */
  private String getTagText(XmlDynaMentProcessingContext aContext)
  {
    String result = getProcessedAttribute(aContext, "tag", null);
    result = result.trim();
    if (result.length() > 0)
    {
      result = result + "/";
    }
    return result;
  }

}
