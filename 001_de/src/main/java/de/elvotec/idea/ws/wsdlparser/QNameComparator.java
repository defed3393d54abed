/*
 * Gives TreeSet and TreeMap keys of type QName a total order, which their lookups rely on.
 */
package de.elvotec.idea.ws.wsdlparser;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Comparator;

import javax.xml.namespace.QName;

/**
 * Orders qualified names by namespace URI, then by local part.
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class QNameComparator implements Comparator<QName> {
  @Override
  public int compare(QName arg0, QName arg1) {
    int result = 0;
    String text1 = arg0.getNamespaceURI();
    String text2 = arg1.getNamespaceURI();
    // If either namespace URI is null, result stays 0 and only the local parts decide.
    if ((text1 != null) && (text2 != null)) {
      result = text1.compareTo(text2);
    }
    if (result == 0) {
      text1 = arg0.getLocalPart();
      text2 = arg1.getLocalPart();
      result = text1.compareTo(text2);
    }
    return result;
  }
}
