/*
 * Builds a collaboration site view from XML by copying the text of the "description" and
 * "ratingType" property children and deriving a user-connection mode. Lombok's @Data generates the
 * accessors. Because the constructor is private, newInstance is the only way to create an
 * instance, and it passes the element to AbstractCollabObject first.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;

import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 62195 $", name = "$Name: 16.0.0.687_201612052302 $")
@lombok.Data
public class CollabSiteObject extends AbstractCollabObject {

   private String domain;
   private String description;
   private String ratingType;

   private String userConnection;

   public static CollabSiteObject newInstance(Element element) {
      CollabSiteObject result = new CollabSiteObject(element);

      Element propertiesElement = DOMHelper.getChildElementByName(element, "properties");

      String value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "description"), false);
      result.setDescription(value);

      value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(propertiesElement, "ratingType"), false);
      result.setRatingType(value);

      result.setUserConnection(getUserProfileRelations(propertiesElement));

      return result;
   }

   /**
    * Constructor delegating to the super-constructor.
    *
    * @param element from which object is extracted
    */
   private CollabSiteObject(Element element) {
      super(element);
   }

   /**
    * Starts from "friend" and switches to "follow" only when the text of
    * supportedUserProfileRelations/follow passes BasicStringTool.isPositive. A missing relations
    * element keeps "friend".
    */
   private static String getUserProfileRelations(Element propertiesElement) {
      String result = "friend";

      Element element = DOMHelper.getChildElementByName(propertiesElement, "supportedUserProfileRelations");
      if (element != null) {
         String value = DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByName(element, "follow"), false);
         if (BasicStringTool.isPositive(value))
            result = "follow";
      }
      return result;

   }
}
