package com.weldero.deliveryserver.subscription;

import com.weldero.deliveryserver.template.api.TemplateCommand;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Super class for all subscription specific template commands. Define additional setters if needed
 * 
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class SubscriptionCommand extends TemplateCommand
{
	/**
	 * Subclasses receive the action, group, visibility constraint and email through these setters
	 * rather than through constructor arguments.
	 */
	public abstract void setAction(SubscriptionAction action);

	public abstract void setSubscriptionGroup(String group);

	public abstract void setVisibilityConstraint(String visibilityConstraint);

	public abstract void setSubscriptionEmail(String email);
}
