/*
 * Creates the tagging service implementations by reflection, so this package refers to them only
 * by class name. init stores the running instance in a static field that the static getters use,
 * so they need init to have run first. Each getter builds a ServiceKey from a service id and, for
 * the project-bound services, the project's DBIdent, then passes it to the inherited lookup. fetch
 * is the override that builds an instance for a key.
 */
package de.elvotec.liveserver.tagging.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.liveserver.tagging.impl.ServiceKey;
import de.elvotec.util.SingletonFactory;
import de.elvotec.util.discovery.ServiceInitContext;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class TaggingServiceFactory extends SingletonFactory<ServiceKey, Object>
{
	private static TaggingServiceFactory INSTANCE;

	private static <T> T getService(final ServiceKey sk)
	{
		// Unchecked cast: a wrong target type fails with ClassCastException where the caller
		// assigns the result.
		return (T) TaggingServiceFactory.INSTANCE.lookup(sk);
	}

	@Override
	public void init(final ServiceInitContext initcontext)
	{
		super.init(initcontext);
		TaggingServiceFactory.INSTANCE = this;
	}

	/**
	 * Free resources
	 */
	@Override
	public void destroy()
	{
		super.destroy();
	}

	/**
	 * Create service to given parameters.
	 */
	@Override
	protected Object fetch(final ServiceKey serviceKey) throws Exception
	{
		Object result = null;
		// Ids without a case leave the result null.
		switch (serviceKey.getServiceId())
		{
		case TAGCLOUDDEFINITIONSERVICE:
			// Calls the implementation's constructor that takes one DBIdent, the project from the
			// key.
			result = ReflectionHelper.newInstance("TaggingServiceFactory.fetch", "de.elvotec.liveserver.tagging.impl.TagCloudDefinitionServiceImpl",
				new Class[]
					{ DBIdent.class },
				new Object[]
					{ serviceKey.getDbIdent() });
			break;
		case TAGGINGSERVICE:
			// No constructor arguments; the matching key carries a null DBIdent.
			result = ReflectionHelper.newInstance("TaggingServiceFactory.fetch", "de.elvotec.liveserver.tagging.impl.TaggingServiceImpl");
			break;
		case TAGGING_CONFIGURATION_SERVICE:
			result = ReflectionHelper.newInstance("TaggingServiceFactory.fetch", "de.elvotec.liveserver.tagging.impl.TaggingConfigurationServiceImpl",
				new Class[]
					{ DBIdent.class },
				new Object[]
					{ serviceKey.getDbIdent() });
			break;
		default:
			break;
		}
		return result;
	}

	public static TaggingService getTaggingService()
	{
		final ServiceKey sk = new ServiceKey(ServiceKey.ServiceId.TAGGINGSERVICE, null);
		final TaggingService result = TaggingServiceFactory.getService(sk);
		return result;
	}

	public static TagCloudDefinitionService getTagCloudDefinitionService(final String projectId)
	{
		// The project id becomes a DBIdent in the key, so each project gets its own key.
		final DBIdent dbIdent = DBIdent.getProject(projectId);
		final ServiceKey sk = new ServiceKey(ServiceKey.ServiceId.TAGCLOUDDEFINITIONSERVICE, dbIdent);
		final TagCloudDefinitionService result = TaggingServiceFactory.getService(sk);
		return result;
	}
	
	public static TaggingConfigurationService getTaggingConfigurationService(final String projectId)
	{
		final TaggingConfigurationService result = TaggingServiceFactory.getService(new ServiceKey(ServiceKey.ServiceId.TAGGING_CONFIGURATION_SERVICE, DBIdent.getProject(projectId)));
		return result;
	}

}
