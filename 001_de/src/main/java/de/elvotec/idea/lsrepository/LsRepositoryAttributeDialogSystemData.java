/*
 * Loads and saves the repository configuration behind an attribute dialog by sending requests
 * through the session to the iolet under the ILSREPO alias. Reading asks for GetConfiguration with
 * scripts enabled and yields the returned Attributes. Saving sends UpdateConfiguration with the
 * dialog's root attribute and hands back any Message the iolet answers with.
 */
package de.elvotec.idea.lsrepository;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.AttributeDialogSystemData;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class LsRepositoryAttributeDialogSystemData extends AttributeDialogSystemData {

	private static final long serialVersionUID = 2428718442591952976L;
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);     

    public LsRepositoryAttributeDialogSystemData(String path) {
        super(path);
    }

    @Override
    protected Attributes getSystemConfiguration(WebletSession session) {
        Attributes sysConfig = null;
        try {
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "GetConfiguration", null);
            request.setParameter("scripts", "true");
            IoletResponse response = session.executeIoletRequest(request);
            if (!IoletUtils.isMessage(response)) {
                sysConfig = (Attributes)response.getValue();
            }

        } catch (Exception ignored) {
           logLogger.info("", ignored);
        }
        return sysConfig;
    }

    @Override
    public Message storeAttribute(WebletSession session, Attribute attr) throws Exception {
        Message message = null;

        Attribute saveAttr = DBReplicationVisitor.defaultReplicate(rootAttr);

        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSREPO, "UpdateConfiguration", saveAttr);
        IoletResponse response = session.executeIoletRequest(request);
        if (response.getValue() instanceof Message) {
            message = (Message)response.getValue();
        }

        return message;
    }
    
}
