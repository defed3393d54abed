package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;

import org.w3c.dom.Document;

/**
 * Engine used for rdetostring.xsl which renders the document as its XML string, without running
 * an xsl stylesheet.
 * 
 * @see StringRenderingXslEngine
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ToStringXslEngine extends AbstractXslEngine {

  /**
   * Passes true so CDATA is never extracted; the document is serialized as is.
   */
  public ToStringXslEngine() {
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
   * Builds the instance directly instead of using reflective instantiation.
   */
  @Override
  public AbstractXslEngine copy() {
    return new ToStringXslEngine();
  }

  /**
   * This engine does not have a stylesheet. Nothing to prepare there.
   */
  @Override
  public void prepare(Document styleSheet) throws XslRenderingException {
    // No stylesheet was used therewith no preparation is required
  }

  @Override
  public String render(Document document) throws XslRenderingException {
    String result = DOMHelper.toString(document);
    return result;
  }

  @Override
  public String toString() {
    // This name is also the reserved key used in XslEngineCache.
    return "rdetostring.xsl";
  }

}
