/*
 * Base for XSL engines that wraps a subclass's render(Document) with CDATA handling and response
 * timing. The public render deep-clones the input and pulls CDATA sections out of the clone,
 * unless the engine ignores CDATA mode or the mode is "render". It then lets the subclass render
 * the clone and puts the sections back into the output text. It also holds the content data
 * resolver for subclasses and makes copies by reflection.
 */
package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;

import java.util.List;

import org.w3c.dom.Document;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 62553 $")
public abstract class AbstractXslEngine implements XslEngine {

  /**
   * Fixed at construction; when true, CDATA sections are never extracted, whatever mode the caller
   * passes.
   */
  private boolean ignoreCdataMode;
  private ContentDataResolver contentDataResolver;

  public AbstractXslEngine(boolean ignoreCdataMode) {
    super();
    this.ignoreCdataMode = ignoreCdataMode;
  }

  @Override
  public void setContentDataResolver(ContentDataResolver contentDataResolver) {
    this.contentDataResolver = contentDataResolver;
  }

  public ContentDataResolver getContentDataResolver() {
    return contentDataResolver;
  }

  private List<String> extractCDatas(Document document, String cdataMode) {
    List<String> result = null;
    // Returns null when nothing is extracted, which insertCDatas reads as leaving the rendered
    // text unchanged.
    if (!ignoreCdataMode && !"render".equals(cdataMode)) {
      // Cdata elements extraction
      result = DOMHelper.extractCData(document, document.getDocumentElement(), null, true);
    }
    return result;
  }

  @Override
  public final String render(Document document, String cdataMode) throws XslRenderingException {
    String result = null;

    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] { "AbstractXslEngine.render", this.toString() });
    try {
      // Works on a deep clone so that neither the extraction nor the subclass's rendering can
      // change the caller's document.
      Document cloneDocument = (Document) document.cloneNode(true);
      List<String> cdatas = extractCDatas(cloneDocument, cdataMode);
      result = render(cloneDocument);
      result = insertCDatas(cdatas, result);
    } finally {
      // Ends the timing transaction even when rendering throws, so no transaction is left open.
      ResponseTimer.endTransaction(rtt);
    }

    return result;
  }

  public abstract String render(Document document);

  private String insertCDatas(List<String> cdatas, String text) {
    String result = text;
    if (cdatas != null) {
      StringTool tool = new StringTool(text);
      result = tool.insertCADATASections(cdatas);
    }

    return result;
  }

  @Override
  public AbstractXslEngine copy() {
    AbstractXslEngine result = null;
    try {
      // Creates a fresh instance through the public no-argument constructor, so a subclass needs
      // one for copy to work; the content data resolver is not carried over, and if instantiation
      // fails the method returns null.
      result = getClass().newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace(Console.ignore);
    } catch (IllegalAccessException e) {
      e.printStackTrace(Console.ignore);
    }
    return result;
  }

  @Override
  public abstract String toString();
}
