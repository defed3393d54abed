package com.weldero.deliveryserver.searchservice.api.commands;

import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;

/**
 * Removes a collection and its documents from a search server.
 */
public interface DeleteCollectionCommand {

    void setCollection(Collection collection);

    /**
     * The documents are removed too, so a collection added again starts empty.
     */
    SearchServerResponse execute() throws CommandException;
}
