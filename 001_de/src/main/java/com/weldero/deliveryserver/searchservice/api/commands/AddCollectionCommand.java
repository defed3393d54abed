package com.weldero.deliveryserver.searchservice.api.commands;

import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;

/**
 * Makes a collection created on another node known to a search server.
 */
public interface AddCollectionCommand {

    /**
     * Set before execute. The collection is one already created on another node.
     */
    void setCollection(Collection collection);

    SearchServerResponse execute() throws CommandException;
}
