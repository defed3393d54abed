package com.weldero.deliveryserver.subscription;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;

import java.util.List;

/**
 * Abstract interface to the subscription logic
 * 
 */
@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface SubscriptionController
{
	/**
	 * List the subscriptions of the passed user. This means the values of passed groupAttributeName of the User 
	 * are returned.
	 * 
	 * @param user
	 *          the user to list subscriptions for.
	 * @param groupAttributeName
	 *          given in the template configuration the name of the attribute where to find the list of all subscriptions.
	 * @return a <tt>List</tt> of passed group subscriptions.
	 */
	List<String> listSubscriptions(User user, String groupAttributeName);

	/**
	 * Check wether the passed parameters are enough to allow a new subscription.
	 * 
	 * @param user
	 *          the user for which to check the subscriptions.
	 * @param group
	 *          the group to check for subscription.
	 * @param groupAttributeName
	 *          the name of an attribute of the subscriptions Attributes.
	 * @param evaluateExistingSubscriptions
	 *          whether to evaluate existing subscriptions.
	 * @return true if the user may subscribe to the group.
	 */
	boolean isSubscribable(User user, String group, String groupAttributeName, boolean evaluateExistingSubscriptions);

	/**
	 * Check if the user is subscribed to the group.
	 * 
	 * @param user
	 *          the user to check for subscriptions.
	 * @param group
	 *          the group to check whether the user is subscribed to it.
	 * @param groupAttributeName
	 *          the name of the attribute where to look if the user is already subscribed
	 * @return true, if the user is subscribed to the given group.
	 */
	boolean isSubscribed(User user, String group, String groupAttributeName);

	/**
	 * Add a new entry to the user subscription list. No entry is added when this subscription already exists.
	 * 
	 * @param session
	 *          the session from which to take the user
	 * @param group
	 *          the group to add.
	 * @param groupAttrName
	 *          name of the attribute which contains all groups the users has subscribed to.
	 * @param emailAttrName
	 *          name of the attribute which contains the email address of the user.
	 * @return true if the new entry was successful added to the list.
	 */
	boolean subscribe(Session session, String group, String groupAttrName, String emailAttrName);

	/**
	 * Remove a subscription from a user.
	 * 
	 * @param session
	 *          the session in which to handle the nesting request from
	 * @param group
	 *          the name of the group for which the user is to be unsubscribe.
	 * @param groupAttributeName
	 *          the name of the attribute where the subscriptions are stored.
	 * @return true if the user was unsubscribed from the group.
	 */
	boolean unsubscribe(Session session, String group, String groupAttributeName);

	/**
	 * Send emails to the users which have subscribed to a certain channel / group
	 * 
	 * @param session
	 *          the session
	 * @param config
	 *          the configuration parameters of the template configuration
	 * @param group
	 *          the group to which the user should be subscribed
	 * @param preprocessor
	 *          optional preprocessor is applied before the mail is send
	 * @return false if the email template could not be read or unmarshalled, true otherwise
	 */
	boolean sendEmails(Session session, ParameterHandler config, String group, EMailPreProcessor preprocessor);

	/**
	 * This is a pre processor for the content of an mail, which allow an additional call at instant before a
	 * mail is send, for instance to allow an {@link InlineFunctionParser} to the text content.
	 * 
	 */
	public interface EMailPreProcessor
	{
		/**
		 * Called after inline expressions in the subject are replaced and before the mail is
		 * handed to the connector. The returned string replaces the subject completely, so an
		 * implementation that only adds text must return the input with its additions. The shown
		 * implementation calls processBody first and processSubject second, and skips both when
		 * the preprocessor is null.
		 */
		String processSubject(String subject);

		/**
		 * Called with the body after inline expression replacement, before sending. The return
		 * value becomes the mail body text, so returning null or empty text would send a mail
		 * without body content. The same preprocessor instance handles both parts of one mail, and
		 * it runs once per call to sendEmails, not once per recipient, because all recipients
		 * share one message.
		 */
		String processBody(String body);
	}

}
