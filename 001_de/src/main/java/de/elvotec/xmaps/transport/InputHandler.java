/*
 * Source of transport package content addressed by path. It checks existence, lists children and
 * opens streams, and it also reads an item's metadata as an Attribute and exposes a name and a
 * File. It is Serializable, and its init and close may throw IOException.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public interface InputHandler extends Serializable {

    void init() throws IOException;

    void close() throws IOException;

    boolean exists(String path);

    InputStream getInputStream(String path) throws IOException;

    Collection<String> getChildren(String path);

    Collection<String> getChildren(String pathPrefix, String pathSuffix);

    Attribute getTransportItemMetadata(String itemPath, String metadataResourceId) throws IOException;

    InputStream getInputStreamItemMetadata(String path) throws IOException;

    String getName();

    File getFile();

    }
