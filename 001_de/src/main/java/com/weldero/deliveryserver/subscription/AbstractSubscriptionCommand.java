/*
 * Base for subscription template commands: it registers the command under its action's id, keeps
 * the subscription controller for subclasses, and reads the group and email attribute names and
 * the project from the current template configuration. It also resolves the real session behind
 * the context's session and the user attached to it, and holds the group a subclass acts on.
 */
package com.weldero.deliveryserver.subscription;

import com.weldero.deliveryserver.template.api.TemplateCommand;
import com.weldero.deliveryserver.template.api.TemplateConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.AbstractSession;
import de.elvotec.idea.bb.base.Session;

/**
 * This is a subscription command, which provides access to the session, the user and the configured
 * subscription attribute names of the template context.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.13 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractSubscriptionCommand extends TemplateCommand
{
	protected final SubscriptionController controller;

	public AbstractSubscriptionCommand(SubscriptionController controller, SubscriptionAction action)
	{
		// The command id is the action's id string, e.g. "subscribe" for
		// SubscriptionAction.SUBSCRIBE.
		super(action.getId());
		this.controller = controller;
	}
	
	protected String getSubscriptionGroupAttributeName()
	{
		String group = getTemplateContext().getTemplateConfiguration().getProperty(
				"subscription-group");
		return group;
	}
	
	protected String getEmailAttributeName()
	{
		String email = getTemplateContext().getTemplateConfiguration().getProperty(
				"subscription-email");
		return email;
	}
	
	protected String getProject()
	{
		String project = getTemplateContext().getTemplateConfiguration().getProperty(
				TemplateConstants.ConfigurationEntry.PROJECT);
		return project;
	}

	protected Session getSession()
	{
		// The context's session must be an AbstractSession, otherwise this cast throws
		// ClassCastException.
		Session session = ((AbstractSession) getTemplateContext().getSession()).getRealSession();
		return session;
	}
	
	protected User getUser()
	{
		User user = getSession().getSessionUserData().getUser();
		return user;
	}

	/**
	 * Stays null until setSubscriptionGroup is called.
	 */
	private String subscriptionGroup;

	public String getSubscriptionGroup()
	{
		return subscriptionGroup;
	}

	public void setSubscriptionGroup(String subscriptionGroup)
	{
		this.subscriptionGroup = subscriptionGroup;
	}

}
