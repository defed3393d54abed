/*
 * Drives the XT processor through SAX. prepare builds a new processor with a fresh SAX parser and
 * a content URI resolver, loads the stylesheet from its serialized text, and keeps the processor
 * for later calls. render serializes the input document, feeds it to that processor through parse,
 * and collects the transformed output in a string destination. Parameters are set directly on the
 * stored processor, so prepare must run before render or addParameter. Compile and parser failures
 * surface as XSL0001E, and transformation failures as XSL0002E.
 */
package de.elvotec.mlsupport.xslEngines;

import com.jclark.xsl.sax.OutputMethodHandlerImpl;
import com.jclark.xsl.sax.StringDestination;
import com.jclark.xsl.sax.XSLProcessor;
import com.jclark.xsl.sax.XSLProcessorImpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslEngineXt extends AbstractXslEngine {
   private static Logger xml_xslLogger = LoggerFactory.getLogger(LoggerConstants.XML_XSL);
   private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

   private XSLProcessor processor = null;

   /**
    * Constructor for XslEngineXt.
    */
   public XslEngineXt() {
      super(false);
   }

   public void addParameter(String name, String value) {
      // A null value becomes an empty string, so removeParameter sets the parameter to "" rather
      // than deleting it.
      processor.setParameter(name, (value == null ? "" : value));
   }

   public void removeParameter(String name) {
      addParameter(name, null);
   }

   public void addParameter(String name, double value) {
      processor.setParameter(name, new Double(value));
   }

   @Override
   public void prepare(Document stylesheet) throws XslRenderingException {
      // Each prepare call gets its own parser, so processors do not share one.
      Parser parser = getParser();

      XSLProcessor temp = null;
      try {
         // Compile XSL file
         temp = new XSLProcessorImpl();
         // No fallback resolver is passed here, unlike the standard engine, which hands over its
         // factory's default.
         temp.setUrlResolver(new LiveServerContentUriResolver(null, getContentDataResolver()));
         temp.setParser(parser);
         synchronized (stylesheet) {
            temp.loadStylesheet(new InputSource(new StringReader(DOMHelper.toString(stylesheet))));
         }
         // The field is replaced only after the stylesheet has loaded, so a failing prepare leaves
         // any earlier processor in place.
         processor = temp;
      } catch (Exception ex) {
         // Log the throwable
         logLogger.info("", ex);
         throw new XslRenderingException("XSL0001E", "Processor Exception: " + ex.getClass().getName() + " / " + ex.getMessage(), ex);
      }
   }

   public String render(Document document) throws XslRenderingException {
      String result = null;

      try {
         // Create a destination that will write to a String.
         StringDestination dest = new StringDestination();
         String xmlDocString = DOMHelper.toString(document);
         // A new output handler and destination are attached on every call, so each render
         // collects into its own StringDestination.
         OutputMethodHandlerImpl outputMethodHandler = new OutputMethodHandlerImpl(processor);
         // Wrap the serialized input document.
         InputSource source = new InputSource(new StringReader(xmlDocString));
         processor.setOutputMethodHandler(outputMethodHandler);
         outputMethodHandler.setDestination(dest);
         processor.parse(source);
         result = dest.getString();
      } catch (SAXException saxex) {
         // Only SAX and I/O exceptions are converted here, and the message prefix records which
         // kind occurred.
         throw new XslRenderingException("XSL0002E", "SAX Exception: " + saxex.getMessage(), saxex);
      } catch (IOException rdex) {
         throw new XslRenderingException("XSL0002E", "IO Exception: " + rdex.getMessage(), rdex);
      }

      return result;
   }

   /**
    * Method getParser.
    * @return the SAX parser.
    * @throws XslRenderingException
    */
   private Parser getParser() throws XslRenderingException {
      Parser result = null;
      try {
         xml_xslLogger.trace("XslEngineXt Get SAX Parser");
         SAXParserFactory spf = DOMHelper.newSAXParserFactory();
         result = spf.newSAXParser().getParser();
      } catch (FactoryConfigurationError fcex) {
         logLogger.fatal("*** XslEngineXt.getParser", fcex);
         throw new XslRenderingException("XSL0001E", "Parser Exception: " + fcex.getClass().getName() + " / " + fcex.getMessage(), fcex);
      } catch (Exception ex) {
         // Log the throwable
         logLogger.info("", ex);
         throw new XslRenderingException("XSL0001E", "Parser Exception: " + ex.getClass().getName() + " / " + ex.getMessage(), ex);
      }

      return result;
   }

   @Override
   public String toString() {
      return "XT";
   }
}
