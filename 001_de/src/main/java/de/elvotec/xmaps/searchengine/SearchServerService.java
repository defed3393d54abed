package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.SearchServerConfiguration;
import com.weldero.deliveryserver.searchservice.api.SearchServiceFactory;
import com.weldero.deliveryserver.searchservice.api.exception.SearchServerException;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.Service;

/**
 * create searchserver instance
 */
@RevisionInfo(revision = "$Revision: 65595 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface SearchServerService extends Service
{
	/**
	 * Returns the search server for the given solr type.
	 */
	SearchServer getSearchServer(String solrType);
	
	/**
	 * @param attributeName name of attribute to be get
	 * @return get attribute value
	 */ 
	String getConfigurationProperty(String solrType,String attributeName);

	/**
	 * @return searchserver instance
	 */
	SearchServer getSearchServer(String solrType, String type);

	/**
	 * sets search server objects up
	 * @param parameterHandler provider for settings
	 */
	void startSearchServer(String solrType, String type, ParameterHandler parameterHandler, boolean triggerIndexes);
	
	/**
	 * Removes the search server of the given solr type and type.
	 */
	public void deleteSearchServer(String solrType, String type) throws SearchServerException;

	SearchServiceFactory<SearchServerConfiguration> getSearchServiceFactory(String solrType);
	
	/**
	 * Tells whether the settings given describe an index queue server.
	 */
	boolean isIndexQueueServer(ParameterHandler parameterHandler);
	
	/**
	 * Sets up the search server that the settings define under the given name.
	 */
	void startSearchServer(ParameterHandler parameterHandler, String searchServerName);
}
