package com.weldero.deliveryserver.searchservice.api.commands;

import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;

/**
 * Removes a document from a collection of a search server.
 */
public interface DeleteDocumentCommand {

    void setCollection(Collection collection);

    /**
     * @param uniqueId the id the document was added with
     */
    void setUniqueId(String uniqueId);

    /**
     * The unique id must match the one given when the document was added, as in
     * "project:locale:content".
     */
    SearchServerResponse execute() throws CommandException;
}
