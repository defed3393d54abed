/*
 * Builds a flat view of one remote collaboration object from an XML element. newInstance passes
 * the element to the AbstractCollabObject constructor, which supplies getOid. It then copies the
 * text of named children of "properties" into string fields, reads the comment count from an
 * attribute of "comments", and totals rating tallies found under "ratings". The check state falls
 * back to the name of CheckState.NO in both its setter and its getter, so callers never read null
 * for it. The setters are public, so values can be overwritten after parsing.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import com.weldero.deliveryserver.socialmedia.SCMediaConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;

import java.util.List;

import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 62900 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollabRemoteObject extends AbstractCollabObject {

   private String project;
   private String language;
   private String contentDS;
   private String totalComment;
   private String ratingsSum;
   private String pageGuid;

   private String projectGuid;
   private String languageVariant;

   private String checkState;

   /**
    * Each read targets its own field, so the order of the property reads has no effect on the
    * result. The optional "comments" and "ratings" children are null-checked before use.
    */
   public static CollabRemoteObject newInstance(Element element) {
      CollabRemoteObject result = new CollabRemoteObject(element);
      
      Element propertiesElement = DOMHelper.getChildElementByName(element, "properties");

      String value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "project"), false);
      result.setProject(value);

      value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "projectLanguage"), false);
      result.setLanguage(value);

      value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "checkState"), false);
      result.setCheckState(value);

      value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "contentId"), false);
      result.setContentDS(value);

      // GUID extraction
      value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "pageGuid"), false);
      result.setPageGuid(value);

      // The XML name differs from the field: "externalObjectContext" is stored as projectGuid, and
      // "externalObjectType" below is stored as languageVariant.
      value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "externalObjectContext"), false);
      result.setProjectGuid(value);

      value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "externalObjectType"), false);
      result.setLanguageVariant(value);

      Element commentsElement = DOMHelper.getChildElementByName(element, "comments");

      // Without a "comments" element, totalComment stays null. With one that lacks the attribute,
      // DOM getAttribute yields an empty string instead.
      if (commentsElement != null) {
         result.setTotalComment(commentsElement.getAttribute("totalCommentCount"));
      }
      
      // Without a "ratings" element, ratingsSum stays null rather than "0". Callers must tell "no
      // ratings data" apart from "zero ratings".
      Element ratingsElement = DOMHelper.getChildElementByName(element, "ratings");
      if (ratingsElement != null)
         setRatingsSum(result, ratingsElement); // set the sum of all ratings
      
      return result;
   }

   /**
    * Constructor delegating to the super-constructor.
    *
    * @param element from which object is extracted
    */
   public CollabRemoteObject(Element element) {
      super(element);
   }

   public String getProject() {
      return project;
   }

   public void setProject(String project) {
      this.project = project;
   }

   public String getLanguage() {
      return language;
   }

   public void setLanguage(String language) {
      this.language = language;
   }

   public String getContentDS() {
      return contentDS;
   }

   public void setContentDS(String contentDS) {
      this.contentDS = contentDS;
   }

   public String getPageGuid() {
      return pageGuid;
   }

   public void setPageGuid(String pageGuid) {
      this.pageGuid = pageGuid;
   }

   public String getProjectGuid() {
      return projectGuid;
   }

   public void setProjectGuid(String projectGuid) {
      this.projectGuid = projectGuid;
   }

   public String getLanguageVariant() {
      return languageVariant;
   }

   public void setLanguageVariant(String languageVariant) {
      this.languageVariant = languageVariant;
   }

   /**
    * This covers objects built through the public constructor without ever calling setCheckState.
    * Values set through setCheckState are already normalised.
    */
   public String getCheckState() {
      if (checkState == null)
         return SCMediaConstants.CheckState.NO.name();

      return checkState;
   }

   public void setCheckState(String checkState) {
      // Empty input, as judged by BasicStringTool.isEmptyString, is stored as the name of
      // CheckState.NO rather than kept as is.
      if (BasicStringTool.isEmptyString(checkState))
         this.checkState = SCMediaConstants.CheckState.NO.name();
      else
         this.checkState = checkState;
   }

   public String getTotalComment() {
      return totalComment;
   }

   public void setTotalComment(String totalComment) {
      this.totalComment = totalComment;
   }

   public String getRatingsSum() {
      return ratingsSum;
   }

   public void setRatingsSum(String ratingsSum) {
      this.ratingsSum = ratingsSum;
   }

   /**
    * Adds the "tally" attribute of each "item" under ratings/rating/selection. Only the single
    * "rating" child returned by getChildElementByName is read. A tally that is missing or not
    * numeric counts as 0 through toInt's default. For example, tallies "3", "5" and "x" give 8,
    * stored as "8".
    */
   private static void setRatingsSum(CollabRemoteObject result, Element ratingsElement) {
      int ratings = 0;
      Element ratingElement = DOMHelper.getChildElementByName(ratingsElement, "rating");
      if (ratingElement != null) {
         Element selectionElement = DOMHelper.getChildElementByName(ratingElement, "selection");
         if (selectionElement != null) {
            List<Element> element = DOMHelper.getChildElementsByName(selectionElement, "item");
            if (element != null) {
               for (Element itemElem : element) {
                  ratings += BasicStringTool.toInt(itemElem.getAttribute("tally"), 0);
               }
            }
         }
      }
      // This runs even when a level is missing, so a present "ratings" element always yields at
      // least "0".
      result.setRatingsSum(String.valueOf(ratings));
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("CollabRemoteObject [");
      builder.append("oid=");
      builder.append(getOid());
      builder.append("projec=");
      builder.append(getProject());
      builder.append(", language=");
      builder.append(getLanguage());
      builder.append(", contentDS=");
      builder.append(getContentDS());
      builder.append(", totalComment=");
      builder.append(getTotalComment());
      builder.append("]");
      return builder.toString();
   }
}
