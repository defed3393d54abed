/*
 * Lets transport code open streams, check existence and list children by path without knowing the
 * storage. FileInputStreamHandler implements it over a directory, where a missing file gives a
 * null stream and the regex form of getChildren searches subdirectories.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Interface for the handling of input streams independent from the source (file/zip/socket...)
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface InputStreamHandler {

    void close();

    InputStream getInputStream(String path) throws IOException;

    InputStream getInputStreamItemMetadata(String path) throws IOException;

    boolean exists(String path);

    Collection<String> getChildren(String path);

    void init() throws IOException;

    Collection<String> getChildren(String pathPrefix, String pathRegex);

}
