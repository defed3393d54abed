/*
 * Runs as a discovery sub-service that hands out XSL engines. init stores the service object in a
 * static field, and getInstance returns it from then on. config and reconfig both re-read the
 * engine type and the input mode from the service properties into instance fields. getEngine
 * builds a fresh engine on every call, so callers never share an engine instance; the no-argument
 * form uses the configured type.
 */
package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.xslEngines.XslEngineConstants.EngineType;
import de.elvotec.mlsupport.xslEngines.XslEngineConstants.InputXml;
import de.elvotec.util.discovery.DefaultSubService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

@RevisionInfo(revision = "$Revision: 68260 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class XslEngineFactory extends DefaultSubService {
   private static final Logger xml_xslLogger =
           LoggerFactory.getLogger(LoggerConstants.XML_XSL);
           
   public static final String PROP_ENGINE = "reddot.xmaps.xslengine";

   private static XslEngineFactory instance;

   private EngineType engineType;

   private InputXml inputXml;

   public static XslEngineFactory getInstance() {
      return instance;
   }

   /**
    * A non-Error throwable raised while the engine is built is only logged at info level, and the
    * method then returns null; an Error is printed to the console and rethrown.
    */
   public XslEngine getEngine(EngineType type) throws XslRenderingException {
      XslEngine engine = null;

      try {
         switch (type) {
         case STANDARD:
            // Only the standard engine receives the configured input mode; XT always works on
            // serialized text.
            engine = new XslEngineStandard(inputXml);
            break;
         case XT:
            engine = new XslEngineXt();
            break;
         }

         xml_xslLogger.trace("New XslEngine created {}", type.toString());
      } catch (Throwable th) {
         if (th instanceof Error) {
            th.printStackTrace(Console.out);
            throw (Error) th;
         }

         xml_xslLogger.info("Thrown in XslEngineFactory", th);
      }
      return engine;
   }

   public XslEngine getEngine() throws XslRenderingException {
      return getEngine(getCurrentEngineType());
   }

   public EngineType getCurrentEngineType() {
      return engineType;
   }

   @Override
   public void init(ServiceInitContext initcontext) {
      super.init(initcontext);
      instance = this;
   }

   @Override
   public void config(ServiceConfigContext context) {
      super.config(context);
      internConfig(context);
   }
   
   @Override
   public void reconfig(ServiceConfiguration context) {
      super.reconfig(context);
      internConfig(context);
   }

   /**
    * Property values are upper-cased before the enum lookup, so a value of "dom" under PROP_ENGINE
    * + ".inputxml" gives InputXml.DOM. An absent property falls back to "text" and "xt", which
    * give TEXT and XT, and those constants are also passed as the lookup fallback.
    */
   private void internConfig(ServiceConfiguration context) {
      inputXml = EnumHelper.valueOf(InputXml.class,
              StringUtils.toUpperCase(context.getProperty(PROP_ENGINE + ".inputxml",
                      "text")), InputXml.TEXT);

      engineType = EnumHelper.valueOf(EngineType.class, StringUtils
              .toUpperCase(context.getProperty(PROP_ENGINE, "xt")),
              EngineType.XT);
   }
}
