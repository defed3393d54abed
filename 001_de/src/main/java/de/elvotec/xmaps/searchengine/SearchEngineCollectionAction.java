package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

/**
 * Action for CRUD collections on SearchServer.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineCollectionAction implements Action, Serializable {

    /** The serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The name of the SearchServer. */
    private String name;

    /** The implementation name of the SearchServer. */
    private String implName;

    /** The collection. */
    private Collection collection;

    /** The event. */
    private CollectionEvent event;

    /**
     * The event on collection.
     */
    public enum CollectionEvent {

        /** event for creating collection. */
        CREATE,
        /** event for deleting collection. */
        DELETE,
        /** event for update collection info. */
        UPDATE;
    }

    /**
     * Constructor.
     * @param searchServer
     *            The SearchServer.
     * @param collection
     *            The collection.
     * @param event
     *            The event.
     */
    public SearchEngineCollectionAction(SearchServer searchServer, Collection collection, CollectionEvent event) {
        // The server's product name and name are copied at construction, so the action carries
        // only strings, the collection and the event, not the server. searchServer must not be
        // null.
        super();
        this.implName = searchServer.getProductname();
        this.name = searchServer.getName();
        this.collection = collection;
        this.event = event;
    }

    /*
     * (non-Javadoc)
     * @see com.weldero.deliveryserver.clustercommunication.model.Action#getActionType()
     */
    @Override
    public Action.ActionType getActionType() {
        // Marks this object as a search engine collection action.
        return Action.ActionType.SEARCHENGINECOLLECTION;
    }

    /**
     * Get the SearchServer name.
     * @return name The name of the SearchServer.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the implementation name of the SearchServer.
     * @return implName The implementation name.
     */
    public String getImplName() {
        return implName;
    }

    /**
     * Get the collection.
     * @return collection The collection.
     */
    public Collection getCollection() {
        return collection;
    }

    /**
     * Get the event.
     * @return event The event.
     */
    public CollectionEvent getEvent() {
        return event;
    }

    @Override
    public String toString() {
        // Includes the collection's own toString output.
        return "SearchEngineCollectionAction{" + "name=" + name + ", implName=" + implName + ", collection=" + collection + ", event=" + event + '}';
    }
}
