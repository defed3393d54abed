package com.weldero.deliveryserver.taskqueue.model;

import com.weldero.deliveryserver.taskqueue.api.Action;

/**
 * A search engine task: index, update or delete a document or a collection.
 */
public class SearchEngineTaskAction implements Action {

    private static final long serialVersionUID = 1L;

    /**
     * What the search engine does.
     */
    public enum Action {
        INSERT,
        UPDATE,
        DELETE,
        UPDATEMETADATA,
        UPDATECOLLECTION,
        DELETECOLLECTION,
        INSERTBACKGROUND,
        DELETECOLLECTIONBACKGROUND,
        SWITCHCOLLECTIONBACKGROUND
    }

    private final String collection;

    private final Action action;

    /**
     * Final only as a reference: the record itself can still be changed, and it is stored as
     * given, not copied.
     */
    private final DocumentRecord documentRecord;

    /**
     * @param collection the collection, empty for the collections of the connector
     * @param action what to do
     * @param documentRecord the document
     */
    public SearchEngineTaskAction(String collection, Action action, DocumentRecord documentRecord) {
        // Nothing is checked, so null values are stored as passed.
        this.collection = collection;
        this.action = action;
        this.documentRecord = documentRecord;
    }

    public String getCollection() {
        return collection;
    }

    public Action getAction() {
        return action;
    }

    public DocumentRecord getDocumentRecord() {
        return documentRecord;
    }

    @Override
    public String toString() {
        return "SearchEngineTaskAction{collection=" + collection + ",action=" + action + ",documentRecord=" + documentRecord + '}';
    }
}
