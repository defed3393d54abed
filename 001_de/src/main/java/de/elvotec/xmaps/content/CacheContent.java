/*
 * Holds a cache URL and leasing value filled from one XML element's child elements. Until
 * fromXmlNode finds them, url stays null and leasing 0.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.mlsupport.dom.support.XmlHelper;

import org.w3c.dom.Node;

/**
 * Structure holding the cache url and leasing read from XML.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class CacheContent {

   /**
    * XML tag to encode the content as XML element.
    */
   public final static String XML_TAG = "rde-xmaps:cache";

   private String url = null;
   private int leasing = 0;
   
   private void setLeasing(int aLeasing) {
      leasing = aLeasing;
   }
   
   public int getLeasing() {
      return leasing;
   }

   public String getUrl() {
      return url;
   }

   public void fromXmlNode( Node aNode ) {
      // Non-element nodes are ignored and leave the fields unchanged.
      if( aNode.getNodeType() == Node.ELEMENT_NODE ) {
         // An element with no attributes and no children returns early and keeps the defaults.
         if (aNode.getAttributes().getLength() == 0 && !aNode.hasChildNodes()) {
            return;
         }
         
         // Children are matched by their exact prefixed name and others are skipped; a name that
         // repeats overwrites the earlier value.
         for(final Node node : DOMHelper.decorate(aNode.getChildNodes())) {
            final String itemName = node.getNodeName();
            if(itemName.equals("rde-xmaps:url")) {
               url = XmlHelper.getValueAsString( node );
            }
            else if(itemName.equals("rde-xmaps:leasing")) {
               setLeasing(XmlHelper.getValueAsInt(node));
            }
         }
      }
   }
}
