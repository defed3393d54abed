/*
 * Fetches the attribute rule tree through a "GetAttributeRuleTree" request to the IARULES iolet of
 * the session. The request is scoped to a project when an id is given. If no tree comes back, a
 * newly created attribute is returned instead.
 */
package de.elvotec.idea.bb.attrdecl;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;

/**
 * Utility class to handle Attribute FormatRules
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeFormatRulesUtils {

    /**
     * Private because the class only has static members.
     */
    private AttributeFormatRulesUtils() {

    }

    public static Attribute readFormatAndValidateRules(Session session, String prjId) throws Exception {
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "GetAttributeRuleTree", null);
        if (prjId != null) {
            request.setParameter("PROJECT_ID", prjId);
        }
        IoletResponse response = session.handleRequest(request);
        Attribute attr = (Attribute) response.getValue();
        // Callers never receive null. For prjId "42" the fallback is named
        // "AttributeRulesTree_42".
        if (attr == null) {
            String bindName = null;
            if (prjId != null) {
                bindName = "AttributeRulesTree_" + prjId;
            } else {
                bindName = "AttributeRulesTree";
            }
            attr = BAO.Attribute().newAttribute(bindName);
        }
        return attr;
    }
}
