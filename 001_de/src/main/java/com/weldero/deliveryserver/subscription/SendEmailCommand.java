/*
 * Template command that has the subscription controller email the subscribers of its group, using
 * the real session and the template configuration's parameters.
 */
package com.weldero.deliveryserver.subscription;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;

import java.io.IOException;

/**
 * Sends the subscription emails to all users which have subscribed to the current subscription group.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SendEmailCommand extends AbstractSubscriptionCommand
{
	public SendEmailCommand(SubscriptionController controller, SubscriptionAction action)
	{
		super(controller, action);
	}

	/**
	 * @throws IOException
	 * @see com.weldero.deliveryserver.template.api.TemplateCommand#execute(java.lang.Appendable)
	 */
	@Override
	public void execute(Appendable appendable) throws IOException
	{
		Session session = getSession();
		ParameterHandler configHandler = getTemplateContext().getTemplateConfiguration().getParameterHandler();
		String group = getSubscriptionGroup();
		// No preprocessor is passed, so subject and body go out as the controller prepares them;
		// nothing is written to the appendable and the result is dropped.
		controller.sendEmails(session, configHandler, group, null);
		
	}
}
