/*
 * Mutable holder for one repository element, as returned by several IRepositoryBridge methods. It
 * holds a display item, a reference object with a ReferenceType of CONTENT or STREAM, and a name
 * used for cache lookup. No setter checks its input, and any field not set stays null.
 */
package de.elvotec.idea.repository;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class RepositoryContentItem {

  public static enum ReferenceType {
    CONTENT,
    STREAM;
  }

  private ContentDisplayItem displayItem;
  private ReferenceType referenceType;
  private Object reference;
  private String cacheLookupName;


  public void setContentDisplayItem(ContentDisplayItem displayItem) {
    this.displayItem = displayItem;
  }

  public ContentDisplayItem getContentDisplayItem() {
    return this.displayItem;
  }

  public void setReferenceType(ReferenceType referenceType) {
    this.referenceType = referenceType;
  }

  public ReferenceType getReferenceType() {
    return this.referenceType;
  }

  public void setReference(Object reference) {
    this.reference = reference;
  }

  public Object getReference() {
    return this.reference;
  }


  public void setCacheLookupName(String cacheLookupName) {
    this.cacheLookupName = cacheLookupName;
  }

  public String getCacheLookupName() {
    return cacheLookupName;
  }
}
