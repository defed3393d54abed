package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;

import org.w3c.dom.Document;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface XslEngine extends XslEngineConstants {

  /**
   * Prepares xsl engine for rendering xsl.
   * 
   * @param stylesheet xsl document presented in DOM model
   * @throws XslRenderingException in case of problems with document
   */
  void prepare(Document stylesheet) throws XslRenderingException;

  /**
   * The method will output a String describing the XML with the specified CDATA handling mode.
   * 
   * @param resource the document to render.
   * @param sCdataMode String describing the CDATA handling mode; with "render" no CDATA sections
   *          are extracted and reinserted.
   * @return String - the rendered and transformed text buffer.
   * @throws XslRenderingException if XSL Stylesheet could not be processed.
   */
  String render(Document resource, String sCdataMode) throws XslRenderingException;

  /**
   * Sets a resolver which gives access to external resources needed during the transformation.
   * 
   * @param contentDataResolver
   *          - resolver or null if not supplied.
   */
  void setContentDataResolver(ContentDataResolver contentDataResolver);

  /**
   * Adds the value of an xsl-parameter.
   * 
   * @param name name
   * @param value value
   */
  void addParameter(String name, String value);

  /**
   * Removes a parameter.
   * 
   * @param name name
   */
  void removeParameter(String name);

  /**
   * Adds the value of an xsl-parameter.
   * 
   * @param name name
   * @param value value
   */
  void addParameter(String name, double value);

  /**
   * Returns a new engine of the same kind; implementations may return null if it cannot be
   * created.
   */
  XslEngine copy();

}
