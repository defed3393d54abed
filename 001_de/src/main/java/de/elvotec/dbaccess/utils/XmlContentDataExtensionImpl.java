/*
 * Adds XML handling to the text data extension. checkXml parses the string and, only when
 * prettyPrint is set, returns the reserialized DOM; otherwise the input string is returned
 * unchanged. dom2String turns a DOM into a string with both DOMHelper flags off.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.XmlContentDataExtension;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import org.w3c.dom.Document;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class XmlContentDataExtensionImpl
    extends TextDataExtensionImpl
    implements XmlContentDataExtension
{
    public String checkXml(String docStr, boolean prettyPrint) {
        Document myDOM = XmlDocumentStringHandler.createDocument(docStr, false);
        if (prettyPrint) {
            docStr = DOMHelper.prettyPrint(myDOM, false, false);
        }
        return docStr;
    }

    @Override
    public String dom2String(Document doc) {
        return DOMHelper.toString(doc, false, false);
    }
}
