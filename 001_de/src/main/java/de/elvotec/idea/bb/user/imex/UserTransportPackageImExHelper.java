/*
 * Turns a User into an XML document for transport packages. DBXmlImEx writes the user against the
 * RDEUSER database, and that element becomes the document root. The root then gets the RDE
 * namespaces and a version attribute holding the export version.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Transport package helper for User exchange, to import or export users.
 */
@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserTransportPackageImExHelper extends TransportPackageImExHelper {

    private static final UserTransportPackageImExHelper INSTANCE = new UserTransportPackageImExHelper();

    public static UserTransportPackageImExHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The decrypted flag goes straight to setExportDecrypted. The namespaces and the version are
     * set after appendChild, because getDocumentElement returns the element only once it is
     * attached.
     */
    public static Document getUserXml(Session session, User user, boolean decrypted) {
        Document result = DOMHelper.newDocument();
        DBXmlImEx externalizer = new DBXmlImEx();
        externalizer.setExportDecrypted(decrypted);
        externalizer.setDatabase(DBIdent.RDEUSER, null);
        Element userElement = externalizer.toXml(user, result);
        result.appendChild(userElement);
        DOMHelper.addRdeNamespaces(result.getDocumentElement());
        result.getDocumentElement().setAttribute("version", BuildNumber.getVERSION_OF_EXPORT());
        return result;
    }

}
