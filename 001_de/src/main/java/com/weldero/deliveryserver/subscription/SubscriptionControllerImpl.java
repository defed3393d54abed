package com.weldero.deliveryserver.subscription;

import com.weldero.deliveryserver.subscription.email.SubscriptionEmail;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.connector.ConnectorFactory;
import de.elvotec.idea.apiutil.common.connector.SmtpConnectorService;
import de.elvotec.idea.apiutil.common.connector.SmtpMessageDelegate;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.user.UserFAttrsController;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.message.UserQueryMapperImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;

/**
 * Standard implementation of the subscription controller, storing the subscriptions in the user attributes
 * 
 */
@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SubscriptionControllerImpl implements SubscriptionController
{
	/**
	 * Shared logger for every controller instance, created under the subscription logging
	 * category.
	 */
	static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.SUBSCRIPTION);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weldero.deliveryserver.subscription.SubscriptionController#subscribe(de.elvotec.idea.bb.base.Session,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean subscribe(Session session, String group, String groupAttrName, String emailAttrName)
	{
		/*
		 * we will grant the subscription by creating the attribute
		 */
		User user = session.getSessionUserData().getUser();

		// An existing entry returns false before anything is written, so the group is never stored
		// twice.
		if (isSubscribed(user, group, groupAttrName))
		{
			/*
			 * It there is already a subscription entry for this one, we can skip it at this time.
			 */
			return false;
		}
		/*
		 * We need to persist our change. For now we are going to write the changes directly into the attribute
		 * structure of our currently logged on user.
		 */
		Attributes attributes = user.getAttributes();

		/*
		 * Forcing the attribute structure to be build and read where we need it
		 */
		Attribute listAttr = BAO.Attributes().forceAttributePath(attributes, groupAttrName, true);
		// Only makes sure the email attribute path exists, so the recipient query later finds a
		// field for this user. Its value is not set here.
		BAO.Attributes().forceAttributePath(attributes, emailAttrName, false);

		// The value change is in memory only until the UpdateUser request below persists it.
		listAttr.addValue(group);

		try
		{
			IoletRequestImpl req = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", user);
			// Writes the user attributes in guarded mode.
			req.setValue("iuser.write.user.attr.guarded", "yes");
			session.handleRequest(req);
			return true;
		}
		catch (Exception e)
		{
			// On failure the group has already been added to the in-memory attribute, but false is
			// returned.
			logger.error("User update failed. Could not subscribe user to {}. ", e, group);
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weldero.deliveryserver.subscription.SubscriptionController#unsubscribe(de.elvotec.idea.bb.base.Session,
	 *      java.lang.String, java.lang.String)
	 */
	public boolean unsubscribe(Session session, String group, String groupAttributeName)
	{
		/*
		 * We need to read the whole attribute list.
		 */
		User user = session.getSessionUserData().getUser();

		Attributes attributes = user.getAttributes();
		// Returns null instead of throwing when the user has no such attribute, which means
		// nothing to unsubscribe.
		Attribute listAttr = BAO.Attributes().getAttributeByNameNoEx(attributes, groupAttributeName);
		if (listAttr == null)
		{
			return false;
		}

		boolean subscriptionExists = false;
		for (String value : listAttr.getValues())
		{
			if (value.equals(group))
			{
				subscriptionExists = true;
				break;
			}
		}

		if (!subscriptionExists)
		{
			return false;
		}

		// This only runs after the loop above has confirmed that the group is present.
		listAttr.removeValue(group);

		// An empty list attribute is removed together with any parents it leaves empty, so no
		// empty structure stays on the user.
		if (listAttr.valuesIsEmpty())
		{
			deepRemoveAttribute(attributes, listAttr);
		}

		try
		{
			IoletRequestImpl req = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", user);
			req.setValue("iuser.write.user.attr.guarded", "yes");
			session.handleRequest(req);
			return true;
		}
		catch (Exception e)
		{
			logger.error("User update failed. Could not unsubscribe user from {}. ", e, group);
			return false;
		}
	}

	/**
	 * Removes an attribute by starting in the leaf and continueing to the parents if the parents have lost
	 * their children.
	 * 
	 * @param attrs
	 *          attributes where to look for the attribute (attr parameter) being removed
	 * @param attr
	 *          attribute to remove
	 */
	private void deepRemoveAttribute(Attributes attrs, Attribute attr)
	{
		if (attr != null)
		{
			// The parent is read before removal, because the walk upwards starts from it.
			Attribute parent = attr.getParent();

			BAO.Attributes().remove(attrs, attr.getPath());
			Attribute tempParent;
			// Stops at the root (empty path) or at the first parent that still has children. For
			// example, removing a.b.c when b has no other children also removes b, and stops at a
			// if a has other children.
			while ((parent != null) && (!BasicStringTool.isEmptyString(parent.getPath())) && (parent.childsSize() == 0))
			{
				tempParent = parent.getParent();
				BAO.Attributes().remove(attrs, parent.getPath());
				parent = tempParent;
			}
		}
	}

	@Override
	public List<String> listSubscriptions(User user, String groupAttributeName)
	{
		/*
		 * We need a content list of places where the user is subscribed in
		 */
		List<String> subscriptions = new ArrayList<String>();
		Attributes attributes = user.getAttributes();
		Attribute listAttribute = BAO.Attributes().getAttributeByNameNoEx(attributes, groupAttributeName);
		if (listAttribute != null)
		{
			// Copies the values into a new list, so callers can change the result without touching
			// the attribute.
			subscriptions.addAll(Arrays.asList(listAttribute.getValues()));
		}
		return subscriptions;
	}

	@Override
	public boolean isSubscribable(User user, String group, String groupAttributeName,
			boolean evaluateExistingSubscriptions)
	{
		/*
		 * check the very basic conditions
		 */
		Boolean userCanSubscribe = Boolean.TRUE;
		Boolean alreadySubscribed = Boolean.FALSE;
		// userCanSubscribe is always true here, so the result depends only on the
		// existing-subscription check when it is requested.
		if (userCanSubscribe && evaluateExistingSubscriptions)
		{
			alreadySubscribed = isSubscribed(user, group, groupAttributeName);
		}
		boolean subscribable = userCanSubscribe && !alreadySubscribed;
		return subscribable;
	}

	@Override
	public boolean isSubscribed(User user, String group, String groupAttributeName)
	{
		boolean userAlreadySubscribed = false;
		List<String> subscriptions = listSubscriptions(user, groupAttributeName);
		for (String subscription : subscriptions)
		{
			if (subscription.equals(group))
			{
				userAlreadySubscribed = true;
				break;
			}
		}
		return userAlreadySubscribed;
	}

	public boolean sendEmails(Session session, ParameterHandler config, String group,
			EMailPreProcessor preprocessor)
	{
		/*
		 * Since some very special form of indexing and querying is needed we start reading the index
		 * structures already configured. The names of the index structures have to be configured in
		 * the configuration file.
		 */
		TargetIndex subscriptionsIndex = null;
		// Index names and attribute names all come from the template configuration. Unknown names
		// are logged, and the method still returns true.
		String dbStructure = config.getParameter("subscription-db-structure");
		String emailAttr = config.getParameter("subscription-email");
		String groupAttr = config.getParameter("subscription-group");
		String emailTemplateProject = config.getParameter("email-template-project");
		String emailTemplateContent = config.getParameter("email-template-content");
		String smtpConnector = config.getParameter("subscription-message-connector");
		// Uses the session locale.
		String localeStrg = LocaleUtils.toString(session.getLocale());

		// A null map or a missing structure leads to the "db-structure unknown" branch.
		Map<String, TargetIndex> indexes = UserFAttrsController.loadTargetIndexes(false);
		if (indexes != null)
		{
			subscriptionsIndex = indexes.get(dbStructure);
		}

		if (subscriptionsIndex != null)
		{
			try
			{
				TargetIndex.FieldInfo emailKey = subscriptionsIndex.getFieldInfo(emailAttr);
				// Without an email field for the configured attribute no mail can be addressed, so
				// the method only logs and returns true.
				if (emailKey != null)
				{
					/*
					 * now since we want to use the built-in query features we want to
					 * recycle the UserQueryMapper and the JAVA representations of our folder entries.
					 */
					UserQueryMapperImpl recipientQuery = new UserQueryMapperImpl();
					recipientQuery.setDbStructure(dbStructure);
					recipientQuery.setProjection(emailKey.fieldId);
					recipientQuery.addAttribute(groupAttr, group);
					// The query is built from the db structure, the projection of the email field
					// and the group filter. Recipients are all users whose group attribute holds
					// this group.
					recipientQuery.unmarshalQuery();

					CoaContentController controller = CoaContentControllerFactoryInternal
							.getCoaContentController();
					// Reads the template content with the current session. Missing rights end in
					// the AccessNotGrantedException branch, which returns false.
					CoaContent templateContent = controller.readCoaContent(session, emailTemplateProject,
							emailTemplateContent, 1);
					CoaContentData contentData = templateContent.getCoaContentData(LocaleHelper.getInstance()
							.toLocale(localeStrg), "any", false);
					JAXBContext jaxbContext;

					// The template content must be XML that maps to SubscriptionEmail. Otherwise a
					// JAXBException makes the method return false.
					jaxbContext = JAXBContext.newInstance(SubscriptionEmail.class);
					Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
					SubscriptionEmail email = (SubscriptionEmail) unmarshaller.unmarshal(contentData
							.getStream());
					SmtpMessageDelegate param = new SmtpMessageDelegate(session);
					param.addRecipientQuery(Message.RecipientType.TO, recipientQuery);
					SmtpConnectorService smtpConnectorService = (SmtpConnectorService) ConnectorFactory.createService(session, 1, smtpConnector);

					InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, config));

					// Inline expressions are replaced before the optional preprocessor runs, so
					// the preprocessor sees the expanded text.
					String body = parser.replaceInlineExpression(email.getBody());
					String subject = parser.replaceInlineExpression(email.getSubject());

					if (preprocessor != null)
					{
						body = preprocessor.processBody(body);
						subject = preprocessor.processSubject(subject);
					}

					param.setBodyText(body);
					param.setSubject(subject);

					// One message goes to the connector, and the recipient query decides who gets
					// it.
					smtpConnectorService.execute(param);
				}
				else
				{
					logger
							.error(
									"misconfigured email structure - attribute '{}' not configured in db-structure '{}'",
									emailAttr, dbStructure);
				}
			}
			catch (AccessNotGrantedException e)
			{
				logger.error("Could not read the email template content.", e);
				return false;
			}
			catch (JAXBException e)
			{
				logger.error("Could not unmarshal the email template.", e);
				return false;
			}
		}
		else
		{
			logger.error("misconfigured email structure - db-structure '{}' unknown", dbStructure);
		}
		// True is also returned after configuration errors were only logged. False means only that
		// the template could not be read or unmarshalled.
		return true;
	}

}
