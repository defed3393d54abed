/*
 * Wraps the JAXP transformation API as an engine. prepare compiles a DOM stylesheet into Templates
 * and keeps one Transformer, and render runs that Transformer over a document and returns the
 * output as a string. The input mode set at construction decides whether both the stylesheet and
 * the document go in as DOM sources or as re-serialized text. prepare must run before render or
 * addParameter, because the Transformer field is null until then.
 */
package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.xslEngines.XslEngineConstants.InputXml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

@RevisionInfo(revision = "$Revision: 68259 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslEngineStandard extends AbstractXslEngine {
   private static Logger logLogger =
           LoggerFactory.getLogger(LoggerConstants.LOG);

   private Transformer processor = null;

   /**
    * The no-argument constructor leaves DOM mode in place, while the factory passes its configured
    * mode, which defaults to TEXT.
    */
   private InputXml inputXml = InputXml.DOM;

   /**
    * Constructor for XslEngineStandard.
    */
   public XslEngineStandard() {
      super(false);
   }
   
   public XslEngineStandard(InputXml inputXml) {
      this();
      this.inputXml = inputXml;
   }

   public final void addParameter(String name, String value) {
      // A null value is stored as an empty string, so removeParameter leaves the parameter set to
      // "" rather than unsetting it.
      processor.setParameter(name, (value == null ? "" : value));
   }

   public void removeParameter(String name) {
      addParameter(name, null);
   }

   public void addParameter(String name, double value) {
      processor.setParameter(name, new Double(value));
   }

   @Override
   public void prepare(org.w3c.dom.Document stylesheet)
           throws XslRenderingException {
      TransformerFactory tf = DOMHelper.newTransformerFactory();
      // xsl:include and xsl:import references are resolved through LiveServerContentUriResolver,
      // which receives the factory's previous resolver and this engine's content data resolver.
      tf.setURIResolver(new LiveServerContentUriResolver(tf.getURIResolver(), getContentDataResolver()));

      Source xslSource;
      if (inputXml.equals(InputXml.DOM)) {
         xslSource = new DOMSource(stylesheet);
      } else {
         // The lock on the stylesheet is held only while it is serialized to text.
         synchronized (stylesheet) {
            xslSource = new StreamSource(new StringReader(DOMHelper.toString(stylesheet)));
         }
      }

      try {
         javax.xml.transform.Templates translet = tf.newTemplates(xslSource);
         processor = translet.newTransformer();
      } catch (Exception ex) {
         // Log the throwable
         logLogger.info("", ex);
         throw new XslRenderingException("", ex.getMessage(), ex);
      }
   }

   public String render(Document document) throws XslRenderingException {
      String result = null;
      Source source;

      if (inputXml.equals(InputXml.DOM)) {
         source = new DOMSource(document);
      } else {
         source = new StreamSource(new StringReader(DOMHelper.toString(document)));
      }

      StringWriter writer = new StringWriter();
      Result res = new StreamResult(writer);

      try {
         processor.transform(source, res);
         result = writer.toString();
      } catch (Exception ex) {
         // Log the throwable
         logLogger.info("", ex);
         throw new XslRenderingException("XSL0002E", ex.getMessage(), ex);
      }
      return result;
   }
   
   @Override
   public XslEngineStandard copy() {
      // inputXml is set explicitly on the object returned by the superclass copy.
      XslEngineStandard result =  (XslEngineStandard)super.copy();
      result.inputXml = inputXml;
      
      return result;
   }

   @Override
   public String toString() {
      return "standard";
   }
}
