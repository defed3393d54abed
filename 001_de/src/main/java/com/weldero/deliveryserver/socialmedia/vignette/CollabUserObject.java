/*
 * Holds one user's data, read straight from the XML attributes of a single element by newInstance.
 * Unlike the site and remote objects, it does not extend AbstractCollabObject. It keeps its own
 * oid, exposed as getUserOid and setUserOid. All values stay as raw attribute strings, with no
 * parsing or defaults applied, so later code must handle their formats.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;

import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 66194 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollabUserObject {

   private String oid;
   private String userName;

   private String firstName;
   private String lastName;
   private String userDomain;
   private String modifiedDate;
   private String email;
   private String authRealm;

   /**
    * Every field comes from an attribute of the same element, and no child elements are read. The
    * setters are called in an order that has no effect on the result, because each writes a
    * separate field.
    */
   public static CollabUserObject newInstance(Element element) {
      CollabUserObject result = new CollabUserObject();

      // authRealm
      result.setAuthRealm(DOMHelper.getAttributeByName(element, "authRealm"));

      result.setUserName(DOMHelper.getAttributeByName(element, "userName"));
      result.setFirstName(DOMHelper.getAttributeByName(element, "firstName"));
      result.setLastName(DOMHelper.getAttributeByName(element, "lastName"));
      result.setUserDomain(DOMHelper.getAttributeByName(element, "userDomain"));

      // The date is stored exactly as the attribute text. Any parsing or time-zone handling is
      // left to callers.
      result.setModifiedDate(DOMHelper.getAttributeByName(element, "modifiedDate"));
      result.setEmail(DOMHelper.getAttributeByName(element, "email"));

      result.setAuthRealm(DOMHelper.getAttributeByName(element, "authRealm"));
      // The XML attribute "oid" is stored through setUserOid, so the accessor names differ from
      // both the attribute and the field name.
      result.setUserOid(DOMHelper.getAttributeByName(element, "oid"));

      return result;
   }

   /**
    * The names getUserOid and setUserOid differ from the getOid pattern used by the
    * AbstractCollabObject subclasses, so code that treats users and collaboration objects alike
    * must call them separately.
    */
   public void setUserOid(String oid) {
      this.oid = oid;
   }

   public String getUserOid() {
      return oid;
   }

   public void setUserName(String val) {
      userName = val;
   }

   public String getUserName() {
      return userName;
   }

   public void setFirstName(String val) {
      firstName = val;
   }

   public String getFirstName() {
      return firstName;
   }

   public void setLastName(String val) {
      lastName = val;
   }

   public String getLastName() {
      return lastName;
   }

   public void setUserDomain(String val) {
      userDomain = val;
   }

   public String getUserDomain() {
      return userDomain;
   }

   public void setModifiedDate(String val) {
      modifiedDate = val;
   }

   public String getModifiedDate() {
      return modifiedDate;
   }

   public void setEmail(String val) {
      email = val;
   }

   public String getEmail() {
      return email;
   }

   public void setAuthRealm(String val) {
      authRealm = val;
   }

   public String getAuthRealm() {
      return authRealm;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("CollabUserObject [");
      builder.append("userName=");
      builder.append(getUserName());
      builder.append(", oid=");
      builder.append(getUserOid());
      builder.append(", firstName=");
      builder.append(getFirstName());
      builder.append(", lastName=");
      builder.append(getLastName());
      builder.append(", userDomain=");
      builder.append(getUserDomain());
      builder.append(", authRealm=");
      builder.append(getAuthRealm());
      builder.append(", Email=");
      builder.append(getEmail());
      builder.append("]");
      return builder.toString();
   }
}
