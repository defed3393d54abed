/*
 * Models one node in a tree of configuration categories, with a name, help key, description,
 * parent link and child list. init builds the node and its subtree from a DOM "category" element
 * and its nested "category" children, linking each child to its parent. getXML writes the node and
 * its children back as nested elements. toString builds a dotted path from the parent names,
 * leaving out the root.
 */
package de.elvotec.config.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 68155 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConfigurationCategory implements Serializable {
   private static final long serialVersionUID = -2924960219214751523L;

   protected static final String CATEGORY_ELEMENT = "category";
   protected static final String DESCRIPTION_ELEMENT = "description";

   protected static final String NAME_ATTRIBUTE = "name";
   protected static final String HELPKEY_ATTRIBUTE = "helpkey";

   private String name;
   private ConfigurationCategory parent;
   /**
    * Always non-null after construction, because both constructors initialize it; getChilds
    * reorders it in place.
    */
   private List<ConfigurationCategory> childs;
   private String helpkey;
   private String description;

   public ConfigurationCategory() {
      this("Neue Kategorie");
   }

   /**
    * The name is trimmed, so a null argument throws NullPointerException. The parent starts as
    * null, which makes this a root until setParent is called.
    */
   public ConfigurationCategory(String categoryname) {
      this.childs = new ArrayList<ConfigurationCategory>();
      this.name = categoryname.trim();
      this.parent = null;
      this.helpkey = "";
   }

   public void addChild(ConfigurationCategory ca) {
      this.childs.add(ca);
   }

   public void removeChild(ConfigurationCategory ca) {
      this.childs.remove(ca);
   }

   /**
    * Sorting mutates the stored list and returns that same list, not a copy, so later getXML calls
    * write the children in name order. Names are compared with String.compareTo, so a child with a
    * null name makes the sort throw.
    */
   public List<ConfigurationCategory> getChilds() {
      Collections.sort(this.childs, new Comparator<ConfigurationCategory>() {
         public int compare(ConfigurationCategory o1, ConfigurationCategory o2) {
            return o1.getName().compareTo(o2.getName());
         }
      });
      return childs;
   }

   public boolean hasChilds() {
      boolean result = false;
      if ((this.childs != null) && !this.childs.isEmpty()) {
         result = true;
      }
      return result;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * A root, which has no parent, yields an empty string. A top-level child yields just its name.
    * Deeper nodes prefix the parent's path and a dot: for root > a > b, b gives "a.b", because a's
    * own toString omits the root.
    */
   public String toString() {
      StringBuilder displayname = new StringBuilder();
      if (this.parent != null) {
         if (this.parent.getParent() != null) {
            displayname.append(this.parent.toString());
            displayname.append('.');
         }
         displayname.append(this.name);
      }
      return displayname.toString();
   }

   public ConfigurationCategory getParent() {
      return parent;
   }

   public void setParent(ConfigurationCategory parent) {
      this.parent = parent;
   }

   /**
    * The element is ignored unless its local name is "category". Existing children are kept, so
    * calling init again appends a second set.
    */
   public void init(Element categoryel) {
      if (categoryel != null && CATEGORY_ELEMENT.equals(categoryel.getLocalName())) {
         String categoryName = categoryel.getAttribute(NAME_ATTRIBUTE);
         String categoryHelpkey = categoryel.getAttribute(HELPKEY_ATTRIBUTE);
         // DOM getAttribute returns an empty string for a missing attribute, so name and helpkey
         // become "" rather than null, and the name is not trimmed here.
         this.setName(categoryName);
         this.setHelpkey(categoryHelpkey);
         Element descriptionElement = DOMHelper.getChildElementByName(categoryel, DESCRIPTION_ELEMENT);
         if (descriptionElement != null) {
            this.setDescription(DOMHelper.getTextValuesFromElement(descriptionElement, true));
         }
         // Only direct child elements named "category" become subcategories. Text nodes and other
         // elements are skipped, and each child recurses through its own init before its parent is
         // set.
         NodeList categoryChilds = categoryel.getChildNodes();
         if (categoryChilds != null) {
            int childcount = categoryChilds.getLength();
            for (int i = 0; i < childcount; i++) {
               Object current = categoryChilds.item(i);
               if (current instanceof Element) {
                  Element child = (Element) current;
                  String localname = child.getLocalName();
                  if (CATEGORY_ELEMENT.equals(localname)) {
                     ConfigurationCategory childcat = new ConfigurationCategory();
                     childcat.init(child);
                     childcat.setParent(this);
                     this.addChild(childcat);
                  }
               }
            }
         }
      }
   }

   public String getHelpkey() {
      return helpkey;
   }

   public void setHelpkey(String helpkey) {
      this.helpkey = helpkey;
   }

   /**
    * Children are written in the current list order, which is name order only if getChilds has
    * sorted the list before.
    */
   public Element getXML(Document xml) {
      Element categoryel = xml.createElement(CATEGORY_ELEMENT);
      categoryel.setAttribute(NAME_ATTRIBUTE, name);
      categoryel.setAttribute(HELPKEY_ATTRIBUTE, helpkey);

      Element descriptionel = xml.createElement(DESCRIPTION_ELEMENT);
      descriptionel.appendChild(xml.createTextNode(description));
      categoryel.appendChild(descriptionel);

      for (int i = 0; i < this.childs.size(); i++) {
         ConfigurationCategory childcat = childs.get(i);
         Element childel = childcat.getXML(xml);
         categoryel.appendChild(childel);
      }
      return categoryel;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
