package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.mlsupport.xslEngines.XslEngineConstants.EngineType;

import org.w3c.dom.Document;

@RevisionInfo(revision = "$Revision: 68924 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslEngineHelper {

   /**
    * Use the currently configured XslEngine to process XSL/XML.
    * 
    * @param xsl
    *           The XSL document.
    * @param xml
    *           The XML document.
    * @throws XslRenderingException
    */
   @SuppressWarnings("resource")
   public static String process(Document xsl, Document xml) throws XslRenderingException {
      return process(XslEngineFactory.getInstance().getCurrentEngineType(), xsl, xml);
   }

   /**
    * Use the given XslEngine type to process XSL/XML.
    * 
    * @param engineType
    *           The Type of the Engine (XT/Standard) to be used.
    * @param xsl
    *           The XSL document.
    * @param xml
    *           The XML document.
    * @throws XslRenderingException
    */
   public static String process(EngineType engineType, Document xsl, Document xml) throws XslRenderingException {
      String result = null;

      // The try-with-resources only closes the timing transaction; a new engine is created and
      // compiled for every call, with no caching.
      try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("XslEngineHelper.process", engineType)) {
         // getEngine may return null on a non-Error failure, which would surface here as a
         // NullPointerException from prepare.
         XslEngine engine = XslEngineFactory.getInstance().getEngine(engineType);
         engine.prepare(xsl);
         // No output parameters are passed through this path.
         result = engine.render(xml, null);
      }

      return result;
   }

}
