/*
 * Looks up the content event rules for a content's project through an iolet request and tests the
 * active ones, in list order, against a content and locale. The first action a rule returns is
 * added to a document request protocol. check calls getRuleList, and a failure there is logged and
 * treated as having no rules. The protocol passed in is returned as is when nothing matches, and
 * one is created only when the first match needs it.
 */
package de.elvotec.xmaps.content.events;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 1.22 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentEventHandler {
    private static Logger external_processingLogger = LoggerFactory.getLogger(BasicLoggerConstants.EXTERNAL_PROCESSING);
    
    /**
     * Sends GetContentEventRuleList to the XCOFI iolet, setting PROJECT_ID only when a project id
     * is given; the response value is cast to a List unchecked, and any exception goes to the
     * caller.
     */
    private static List getRuleList(final IoletSession session, final String prjId) throws Exception {
        List list = null;

        final IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XCOFI, "GetContentEventRuleList", null);

        if (prjId != null) {
            request.setValue("PROJECT_ID", prjId);
        }

        final IoletResponseImpl response = session.handleRequest(request);

        list = (List) response.getValue();

        return list;
    }
    
    /**
     * May return null when drp is null and no rule yields an action.
     */
    public static DocumentRequestProtocol check(final IoletSession session, StandardContent content, DocumentRequestProtocol drp, final Locale locale) {
        external_processingLogger.debug("External Processing: Checking content '{}'", new Object[]{BAO.StandardContent().getIdentity(content)});
        
        ContentAction action = null;
        List filterList = null;
        
        try {
            filterList = getRuleList(session, content.getDbIdent().getProjectId());
        } catch (Exception e) {
            // A failed lookup leaves filterList null, so the rule block is skipped and drp comes
            // back unchanged.
            external_processingLogger.error("", e, new Object[0]);
        }
        
        if (filterList != null && filterList.size() > 0) {
            ContentEventRule filter = null;
            final Iterator itor = filterList.iterator();

            // Stops at the first non-null action, so each call adds at most one action even if
            // later rules would also match.
            while ((action == null) && itor.hasNext()) {
                filter = (ContentEventRule) itor.next();
                
                if (!filter.isActive()) {
                    continue;
                }
                
                action = filter.check(content, locale);

                if (action != null) {
                    external_processingLogger.trace("External Processing: Adding action '{}' to the content '{}'", new Object[]{action.getId(true), BAO.StandardContent().getIdentity(content)});
                    
                    // The protocol is created only once an action has to be stored in it.
                    if (drp == null) {
                        drp = new DocumentRequestProtocol();
                    }
                    drp.putParam("ContentName", BAO.StandardContent().getIdentity(content));
                    drp.addContentAction(action);
                    
                }
            }
        }

        
        return drp;
    }
}
