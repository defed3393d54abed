package com.weldero.deliveryserver.searchservice.api.commands;

import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;
import com.weldero.deliveryserver.searchservice.api.util.MetaDataValue;

import java.io.InputStream;
import java.util.Set;

/**
 * Adds a document (a content in one language) to a collection of a search server; a document of
 * the same unique id is replaced.
 */
public interface AddDocumentCommand {

    void setCollection(Collection collection);

    void setProject(String project);

    void setContentName(String contentName);

    /**
     * @param uniqueId the id of the document in the search server ("project:locale:content")
     */
    void setUniqueId(String uniqueId);

    /**
     * @param contentStream the data of the content, as the search engine is to read it
     */
    void setContentStream(InputStream contentStream);

    /**
     * Tells the engine how to read the stream. For text, setContentEncoding goes with it.
     */
    void setContentMimeType(String contentMimeType);

    /**
     * @param contentEncoding the character encoding of text data, or null
     */
    void setContentEncoding(String contentEncoding);

    /**
     * @param metaData the metadata fields of the document
     */
    void setMetaData(Set<MetaDataValue> metaData);

    /**
     * Call after all setters. A document of the same unique id is replaced, so repeating execute
     * updates it rather than duplicating it.
     */
    SearchServerResponse execute() throws CommandException;
}
