package com.weldero.deliveryserver.searchservice.api.commands;

import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;

import de.elvotec.api.common.session.CoaSession;

/**
 * Creates a collection on a search server.
 */
public interface CreateCollectionCommand {

    void setCollection(Collection collection);

    /**
     * @param coaSession the session the collection is created for
     */
    void setCoaSession(CoaSession coaSession);

    /**
     * Runs with the collection and session set beforehand. Failures come back in the response or
     * as CommandException.
     */
    SearchServerResponse execute() throws CommandException;
}
