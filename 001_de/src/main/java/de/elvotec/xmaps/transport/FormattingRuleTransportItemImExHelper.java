package de.elvotec.xmaps.transport;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Formatting rule import/export needs some customized stuff. Currently only one formatting rule for the content type
 * group (= group of formatting rules) "AttributeRules" is handled here.
 *
 */
@RevisionInfo(revision = "$Revision: 62312 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FormattingRuleTransportItemImExHelper extends TransportPackageImExHelper {

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    private FormattingRuleTransportItemImExHelper() {
        // do not instantiate me
    }

    /**
     *
     * @param session current session
     * @param projectId ID of project, may be null
     * @return tree structure with formatting rules from the specified project, never null
     */
    public static Attribute readRulesFromDB(Session session, String projectId) {
        // Without a project id the request asks for the rule tree without a project filter.
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "GetAttributeRuleTree", null);
        if (projectId != null) {
            request.setParameter("PROJECT_ID", projectId);
        }
        Attribute attr = null;
        try {
            IoletResponse response = session.handleRequest(request);
            attr = (Attribute) response.getValue();
        } catch (Exception e) {
            // A failed request is logged only at debug level, and the empty tree fallback below is
            // used instead.
            transport_packagesLogger.debug("Cannot read formatting rules from database, project={}", e, projectId);
        }

        // Guarantees a non-null result. If nothing was read, an empty tree is returned, bound as
        // AttributeRulesTree or as AttributeRulesTree_<projectId>.
        if (attr == null) {
            String bindName;
            if (projectId != null) {
                bindName = "AttributeRulesTree_" + projectId;
            } else {
                bindName = "AttributeRulesTree";
            }
            attr = BAO.Attribute().newAttribute(bindName);
        }
        return attr;

    }

}
