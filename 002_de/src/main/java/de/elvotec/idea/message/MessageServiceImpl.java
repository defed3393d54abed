/*
 * Creates one MessageTransferMaster during init and registers it through add with the init
 * context, so it is reachable as a registered service and through getMessageTransferMaster.
 */
package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;

@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MessageServiceImpl extends DefaultService implements MessageService {
	private MessageTransferMaster messageTransferMaster;

	public MessageServiceImpl() {
	}

	@Override
	public void init(ServiceInitContext initcontext) {
		super.init(initcontext);
		messageTransferMaster = new MessageTransferMaster();
		//register services
		add(initcontext, messageTransferMaster);
	}

	/**
	 * Returns null until init has run.
	 */
	public MessageTransferMaster getMessageTransferMaster() {
		return messageTransferMaster;
	}
}
