/*
 * Contract for upload storage: write the body through the output stream, then read it back and
 * take its length, and discard the storage when done.
 */
package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream Buffer used in FileUpload.
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface StreamBuffer {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    long getLength();

    void discardStorage();

}
