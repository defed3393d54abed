package de.elvotec.idea.asynch;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.AttributeDialogData;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * PlannedTask system data container.
 * 
 * @see AttributeDialogData
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PlannedTasksSystemData extends AttributeDialogData
{
  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private static final long serialVersionUID = 6707653471648121461L;
	
	public PlannedTasksSystemData(WebletSession session) {
		super();
		// The request or the cast can fail, so schedules may stay null here.
		Attribute schedules = null;
		try {
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ISCHEDSUPP, "GetSchedules", null);
			IoletUtils.setCaller(request, "PlannedTaskWeblet.PlannedTasksSystemData");
			IoletResponse response = session.executeIoletRequest(request);
			schedules = (Attribute)response.getValue();
		} catch (Exception ex) {
	     // Failures are logged with an empty message, and the constructor then fails instead of
	     // continuing with an empty attribute.
	     logLogger.critical("", ex, new Object[0]);
	     throw new RuntimeException(ex);
		}
		if (schedules==null) {
			// This fallback ensures the dialogue always has a root attribute when no
			// schedules are returned.
			schedules = BAO.Attribute().newAttribute("schedules");
		}
		setAttribute(schedules);
	}
	
	/**
	 * Store the attribute.
	 * 
	 * @param session the Session
	 * @param attr the Attribute
	 * @return the Message
	 * @throws Exception
	 */
	@Override
	public Message storeAttribute(WebletSession session, Attribute attr) throws Exception {
		Message message = null;
		try {
			// This sends rootAttr, which is the attribute set in the constructor, and the attr
			// parameter is not used.
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ISCHEDSUPP, "SetSchedules", rootAttr);
			IoletResponse response = session.executeIoletRequest(request);
			// Only a Message value is returned, any other response value gives null, and
			// exceptions are logged and rethrown.
			if (response.getValue() instanceof Message) {
				message = (Message)response.getValue();
			}
		} catch (Exception ex) {
	     logLogger.critical("", ex, new Object[0]);
	     throw ex;
		}
		return message;
	}
}
