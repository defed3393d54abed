package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Engine used for rdesrdef.xsl which renders the text content of the document directly, without
 * running an xsl stylesheet.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StringRenderingXslEngine extends AbstractXslEngine {

  /**
   * Passes true so CDATA extraction is always skipped; the text nodes are rendered directly.
   */
  public StringRenderingXslEngine() {
    super(true);
  }

  @Override
  public void addParameter(String name, String value) {
    // has no parameters
  }

  @Override
  public void removeParameter(String name) {
    // has no parameters
  }

  @Override
  public void addParameter(String name, double value) {
    // has no parameters
  }

  /**
   * String rendering engine does not have stylesheet anyway. All xslt logic, which is present in
   * RDSRDEF.XSL is hard coded inside. Nothing to prepare there.
   */
  @Override
  public void prepare(Document styleSheet) throws XslRenderingException {
    // No stylesheet was used therewith no preparation is required
  }

  /**
   * Only the root element's children are walked; the root itself adds no markup.
   */
  @Override
  public String render(Document document) throws XslRenderingException {
    StringBuilder result = new StringBuilder();
    Element element = document.getDocumentElement();
    NodeList list = element.getChildNodes();
    appendTextNodeValues(result, list);
    return result.toString();
  }

  /**
   * Appends the values of all text and CDATA nodes below the given nodes to the buffer. Entity
   * references are written as {@code &name;}.
   * 
   * @param buffer the buffer receiving the text
   * @param children the nodes to process recursively
   */
  public static void appendTextNodeValues(StringBuilder buffer, NodeList children) {
    // gather all text-Nodes, stripping the CDATA markup
    for (int i = 0; i < children.getLength(); i++) {
      // Text and CDATA values are appended without markup, entity references are kept as "&name;",
      // and every other node is descended into, so element tags are dropped.
      Node child = children.item(i);
      switch (child.getNodeType()) {
        case Node.CDATA_SECTION_NODE:
        case Node.TEXT_NODE:
          buffer.append(child.getNodeValue());
          break;
        case Node.ENTITY_REFERENCE_NODE:
          buffer.append('&').append(child.getNodeName()).append(';');
          break;
        default:
          appendTextNodeValues(buffer, child.getChildNodes());
      }
    }
  }

  @Override
  public String toString() {
    // This name is also the reserved key used in XslEngineCache.
    return "rdesrdef.xsl";
  }
}
