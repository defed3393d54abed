package de.elvotec.idea.locale;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.dom.support.XmlConvertable;

/**
 * This interface represents any element of a Xml editable tag in an entity
 * with localized values. A list of this objects is created to display all
 * tags with EDIT_YES enabled and for which the user has permission to edit.
 * Then everyone can select his language preferred for save and retreive this
 * values for this locale to edit. The class is connected automatically with
 * all necessary attributes for dirty checking and to offer a list of this
 * entity in java way and save it back in xml way. Only pure locale values can
 * be used in this list.
 * 
 *
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public interface LocalizedValue extends XmlConvertable {
  
   /**
    * Defines a localized value in a Dom element
    */
  static final String XML_TAG = "rde-idea:localizedvalue";
  
  /**
   * Class Type constant for content attribute type
   */
  public static final int CLASSTYPE_CONTENTATTRIBUTE = 1;

  /**
   * Class Type constant for content type
   */
  public static final int CLASSTYPE_CONTENT = 2;

  /**
   * Class Type constant for blobdata type
   */
  public static final int CLASSTYPE_BLOBDATA  = 4;
  
  /**
   * Class Type constant for content with blobdata type
   */
  public static final int CLASSTYPE_CONTENT_BLOBDATA  = 6;
  
  /**
   * Class Type constant for textdata type
   */
  public static final int CLASSTYPE_TEXTDATA   = 8;

  /**
   * Class Type constant for content with textdata type
   */
  public static final int CLASSTYPE_CONTENT_TEXTDATA   = 10;

  /**
   * Class Type constant
   * Must overwritten by the subclass method
   * @return CLASSTYPE type of the subclass
   */
  public int getLocalizedValueType();
  
  
  /**
   * Sets current version info of Content to the object
   * Most times used in a Content class to deep set version info to locale objects
   * This object should hold only reference to version info and retrive it directly
   * from owner Content for performance issues.
   *
   * @param version the current version info
   */
  public void setVersionDeep(long version);
  
}
