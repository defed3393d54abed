/*
 * Serializes one user group into a standalone XML document through the user database's XML
 * externalizer, the form that export writes to each group's entry. The document's root element
 * gets the usual namespaces and a version attribute holding the export build number.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupTransportPackageImExHelper extends TransportPackageImExHelper {

    private UserGroupTransportPackageImExHelper() {
    }

    /**
     * Builds a fresh document and passes the decrypted flag to the externalizer before
     * serializing. The group's element becomes the document root, and the namespaces and version
     * attribute are then set on that root.
     */
    public static Document getUserGroupXml(Session session, UserGroup group, boolean decrypted) {
        Document result = DOMHelper.newDocument();
        DBXmlImEx externalizer = new DBXmlImEx();
        externalizer.setExportDecrypted(decrypted);
        externalizer.setDatabase(DBIdent.RDEUSER, null);
        Element userElement = externalizer.toXml(group, result);
        result.appendChild(userElement);
        DOMHelper.addRdeNamespaces(result.getDocumentElement());
        result.getDocumentElement().setAttribute("version", BuildNumber.getVERSION_OF_EXPORT());
        return result;
    }
}
