/*
 * Shared names for the XSL engine package: two enums choose which engine implementation the
 * factory builds and how the standard engine receives its documents, plus prefix strings and the
 * names of stylesheet parameters.
 */
package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface XslEngineConstants {
   /**
    * Read by XslEngineFactory from its engine property; STANDARD builds an XslEngineStandard and
    * XT builds an XslEngineXt.
    */
   public static enum EngineType {
      XT, STANDARD;
   }

   /**
    * TEXT makes XslEngineStandard serialize each DOM into a string source first, while DOM passes
    * the Document directly.
    */
   public static enum InputXml {
      TEXT, DOM;
   }

   String DRAFT_PREFIX = "draft";
   String FINAL_PREFIX = "final";
   String XSL_PARAM_PREFIX = "rdePrefix";
   String XSL_PARAM_ABSOLUTEPREFIX = "rdeAbsolutePrefix";
   String XSL_PARAM_WEBLET = "rdeWeblet";
   String XSL_PARAM_SESSIONID = "rdeSessionID";
   String XSL_PARAM_URLPATHSESSIONID = "rdeUrlPathSessionID";
   String XSL_PARAM_URLPARAMSESSIONID = "rdeUrlParamSessionID";
   String XSL_PARAM_PROJECTID = "rdeProjectID";
   String XSL_PARAM_XSLXMLSEPARATOR = "rdeXslXmlSeparator";
   String XSL_PARAM_CONTEXTROOT = "rdeContextRoot";
   String XSL_PARAM_XSLID = "rdeXslID";
   String XSL_PARAM_XMLID = "rdeXmlID";
   String XSL_PARAM_GUID = "rdeGUID";
   String XSL_PARAM_REDDOT = "rdeRedDot";
   String XSL_PARAM_USERAGENT = "rdeUserAgent";
   String XSL_PARAM_REMOTEADDR = "rdeRemoteAddr";
   String XSL_PARAM_HTTPS_SERVER = "rdeHttpsServer";
   String XSL_PARAM_HTTP_SERVER = "rdeHttpServer";
}
