/*
 * Template command that may subscribe or unsubscribe the current user to its group, then renders
 * the template with the resulting subscription state. The action and the parameter names and
 * values come in through setters and are pushed as context properties for the template run.
 */
package com.weldero.deliveryserver.subscription;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;

import java.io.IOException;

/**
 * Adds or removes a subscription of the user which has called this command. Inits the template with some
 * parameters describing the subscription state.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SubscribeCommand extends AbstractSubscriptionCommand
{
	private String idParamName;
	/**
	 * Only "subscribe" or "unsubscribe" change anything; any other value, or null, just renders
	 * the current state.
	 */
	private String subscribeAction;
	private String locationParamName;
	private String locationParamValue;
	
	public SubscribeCommand(SubscriptionController controller, SubscriptionAction action)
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
		try
		{
			Session session = getSession();
			String groupAttrName = getSubscriptionGroupAttributeName();
			String group = getSubscriptionGroup();
			String emailAttrName = getEmailAttributeName();
			if ((subscribeAction != null) && (subscribeAction.equals("subscribe")))
			{
				controller.subscribe(session, group, groupAttrName, emailAttrName);
			}
			else if ((subscribeAction != null) && (subscribeAction.equals("unsubscribe")))
			{
				controller.unsubscribe(session, group, groupAttrName);
			}

			ParameterHandler ph = new MapParameterHandler();
			// State is read after any change, so the template sees this request's outcome, e.g.
			// true right after a successful subscribe.
			boolean subscribed = controller.isSubscribed(getUser(), group, groupAttrName);
			ph.setParameter("subscribed", String.valueOf(subscribed));
			ph.setParameter("locationParamName", locationParamName);
			ph.setParameter("locationParamValue", locationParamValue);
			ph.setParameter("idParamName", idParamName);
			ph.setParameter("guid", group);
			// Pushed properties must be popped again; the finally block does this even when
			// rendering throws.
			getTemplateContext().pushContextProperties(ph);
			// Renders the template into the given appendable while the pushed properties are in
			// effect.
			getTemplateContext().getTemplateService().executeTemplate(getTemplateContext(), appendable);
		}
		finally
		{
			getTemplateContext().popContextProperties();
		}
	}

	
	public void setIdParamName(String idParamName)
	{
		this.idParamName = idParamName;
	}

	
	public void setSubscribeAction(String subscribeAction)
	{
		this.subscribeAction = subscribeAction;
	}

	
	public void setLocationParamName(String locationParamName)
	{
		this.locationParamName = locationParamName;
	}

	
	public void setLocationParamValue(String locationParamValue)
	{
		this.locationParamValue = locationParamValue;
	}
	
	
}
