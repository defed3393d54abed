package com.weldero.deliveryserver.subscription;

import de.elvotec.common.revision.RevisionInfo;

/**
 * This util provides a standardized access to the subscription controller interface. So if you need a
 * SubscriptionController just call the static method getSubscriptionController()
 * 
 */
@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SubscriptionUtil
{

	/**
	 * Returns a new SubscriptionControllerImpl on every call. The implementation keeps no instance
	 * fields, so separate instances behave the same.
	 */
	public static SubscriptionController getSubscriptionController()
	{
		return new SubscriptionControllerImpl();
	}

}
