package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;

/**
 * For internal use Key for the Cache of XSL Engines.
 */
@RevisionInfo(revision = "$Revision: 62514 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslEntryKey {
   private final boolean allowDraft;
   private final String project;
   private final String xslId;
   private final String xmlId;
   private final String language;

   public XslEntryKey(boolean allowDraft, String project, String xslId, String xmlId, String language) {
      this.allowDraft = allowDraft;
      this.project = project;
      this.xslId = xslId;
      this.xmlId = xmlId;
      this.language = language;
   }

   /**
    * Method getPrefix.
    * 
    * @return String.
    */
   public String getPrefix() {
      return !allowDraft ? XslEngineConstants.FINAL_PREFIX : XslEngineConstants.DRAFT_PREFIX;
   }

   /**
    * Method getLanguage.
    * 
    * @return String.
    */
   public String getLanguage() {
      return language;
   }

   /**
    * Method getProject.
    * 
    * @return String.
    */
   public String getProject() {
      return project;
   }

   /**
    * Method getXmlId.
    * 
    * @return String.
    */
   public String getXmlId() {
      return xmlId;
   }

   /**
    * Method getXslId.
    * 
    * @return String.
    */
   public String getXslId() {
      return xslId;
   }

   public String toString() {
      // Leaves out xmlId, so two keys differing only in the XML document print identically.
      return getPrefix() + "/" + project + "/" + xslId + " " + language;
   }

}
