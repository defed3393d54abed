package com.weldero.deliveryserver.subscription;

import com.weldero.deliveryserver.template.api.TemplateCommand;
import com.weldero.deliveryserver.template.api.TemplateException;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.Identifiable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This enumeration offers constant types to identify a specific action for subscription related modules.
 * The corresponding template command is instantiated via the <tt>getCommand</tt>-method.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public enum SubscriptionAction
	implements Identifiable<String>
{
	SUBSCRIBE("subscribe", SubscribeCommand.class),
	SEND_EMAIL("sendEmail", SendEmailCommand.class),
	/**
	 * Has no command class, so getCommand throws TemplateException for this value.
	 */
	UNSPEZIFIED("xx", null);

	private final String actionString;
	private final Class<? extends TemplateCommand> commandClass;

	/**
	 * Constructor
	 * 
	 * @param action
	 *          the short description of the action.
	 * @param commandClass
	 *          {@link TemplateCommand} to run when the corresponding {@link SubscriptionAction} is
	 *          received in the request.
	 */
	SubscriptionAction(String action, Class<? extends TemplateCommand> commandClass)
	{
		this.actionString = action;
		this.commandClass = commandClass;
	}

	/**
	 * Builds a new command on every call and gives it a fresh controller from SubscriptionUtil.
	 * Every reflection failure, including an exception thrown inside the constructor, is wrapped
	 * in TemplateException.
	 */
	public TemplateCommand getCommand()
	{
		TemplateCommand command = null;
		if (commandClass == null)
		{
			throw new TemplateException("Unknown action.");
		}
		try
		{
			// Each listed command class must declare this exact public (SubscriptionController,
			// SubscriptionAction) constructor. A missing one fails here at runtime with
			// NoSuchMethodException, not at compile time.
			Constructor<? extends TemplateCommand> cons = commandClass.getConstructor(SubscriptionController.class, SubscriptionAction.class);
			SubscriptionController controller = SubscriptionUtil.getSubscriptionController();
			command = cons.newInstance(controller, this);
		}
		catch (InstantiationException e)
		{
			throw new TemplateException("Could not create a correct command.", e);
		}
		catch (IllegalAccessException e)
		{
			throw new TemplateException("Could not create a correct command.", e);
		}
		catch (SecurityException e)
		{
			throw new TemplateException("Could not create a correct command.", e);
		}
		catch (NoSuchMethodException e)
		{
			throw new TemplateException("Could not create a correct command.", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new TemplateException("Could not create a correct command.", e);
		}
		catch (InvocationTargetException e)
		{
			throw new TemplateException("Could not create a correct command.", e);
		}
		return command;
	}

	public String getId()
	{
		return actionString;
	}
}
