/*
 * Resolves search-engine collections on a SearchServer by name. forceCollection derives the name
 * from project and locale, and if the collection is missing and the server supports it, creates it
 * with CreateCollectionCommand. It then reads the collection back and broadcasts a create action
 * to the other cluster nodes. getCollection does the same lookup without creating anything.
 * getExternalCollection looks up a raw name and treats internal collections as absent.
 */
package com.weldero.deliveryserver.searchservice.util;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.collections.InternalCollection;
import com.weldero.deliveryserver.searchservice.api.commands.CreateCollectionCommand;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;
import com.weldero.deliveryserver.searchservice.api.util.CollectionNamingHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.SearchEngineCollectionAction;
import de.elvotec.xmaps.searchengine.SearchEngineException;

import java.util.Locale;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class CollectionHelper {
    private static final Logger fulltextsearchLoggger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

	public static Object getInstance() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	private CollectionHelper() { }

    /**
     * returns the collection (searchEngineName, ProjectName, Locale)
     * or creates a new one in local SE
     *
     * @param session coa session
     * @param searchServer searchserver
     * @param projectId project id
     * @param locale locale
     * @return collection (created in local SE search server)
     * @throws de.elvotec.xmaps.searchengine.SearchEngineException
     */
    public static Collection forceCollection(Session session, SearchServer searchServer, String projectId, Locale locale)
            throws SearchEngineException
    {

        // Uses the same naming as getCollection, so both methods resolve the same project/locale
        // pair to the same collection.
        String collectionName = CollectionNamingHelper.getCollectionName(projectId, locale);
        Collection result;
        result = searchServer.getCollections().get(collectionName);
        // When the server lacks the create command, a missing collection is returned as null
        // without an error.
        if (result == null && searchServer.supportsCommand(CreateCollectionCommand.class)) {

            try {

                // collection not available, create a new one
                Collection newCollection = new InternalCollection(null, projectId, locale);
                CreateCollectionCommand createCollectionCommand
                        = searchServer.getCommand(CreateCollectionCommand.class);
                createCollectionCommand.setCollection(newCollection);
                createCollectionCommand.setCoaSession(EventDeclarationHelper.createCoaSessionFromSession(session));
                SearchServerResponse createCollectionResponse = createCollectionCommand.execute();

                // Reads the collection back from the server instead of returning newCollection.
                // The response code is only logged, not checked, so the result can still be null.
                result = searchServer.getCollections().get(collectionName);


                fulltextsearchLoggger.debug("create collection response code {}", createCollectionResponse.getResultCode());

                // send remote notification 'CREATE COLLECTION'
                ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
                actionNotification.add(new SearchEngineCollectionAction(searchServer, newCollection,
                        SearchEngineCollectionAction.CollectionEvent.CREATE));
                // This node already created the collection through the command above, so only the
                // other nodes act on the notification.
                actionNotification.setHandleLocal(false); // not handled on this node
                ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);

            } catch (CommandException e) {
                fulltextsearchLoggger.warn("Unexpected exception while getting CreateCollectionCommand", e);
                throw new SearchEngineException(
                        "CollectionHelper.forceCollection: Unexpected exception while creating collection: "+projectId+","+locale,e);
            } catch (Throwable t) {
                fulltextsearchLoggger.critical("Unexpected throwable while getting CreateCollectionCommand", t);
                throw new SearchEngineException(
                        "CollectionHelper.forceCollection: Unexpected throwable while creating collection: "+projectId+","+locale,t);
            }

        }

        return result;

    }

    /**
     * returns the collection (searchEngineName, ProjectName, Locale)
     * or null if not available
     *
     * @param searchServer search server
     * @param projectId project id
     * @param locale locale
     * @return collection
     */
    public static Collection getCollection(SearchServer searchServer, String projectId, Locale locale) {
        // Returns null, logged at debug level, when the server has no collection of that name;
        // nothing is created.
        String collectionName = CollectionNamingHelper.getCollectionName(projectId, locale);
        Collection result;
        result = searchServer.getCollections().get(collectionName);
        if (result == null) {
            fulltextsearchLoggger.debug("Collection not found, collectionName={}", collectionName);
        }

        return result;
    }

	// returns external collection
    public static Collection getExternalCollection(SearchServer searchServer, String collectionName) {
        Collection result;
        result = searchServer.getCollections().get(collectionName);
		// An internal collection is reported as not found, so null here means either absent or
		// internal.
		if (result != null && result.isInternalCollection()) {
			result = null;
		}
        if (result == null) {
            fulltextsearchLoggger.debug("external collection not found, collectionName={}", collectionName);
        }

        return result;
    }

}
