/*
 * Buffers an upload in a file. The writer fills the file through the single output stream opened
 * at construction and closes it; only then may readers open input streams or ask for the length.
 * Every input stream handed out is remembered so that discardStorage can close them all before
 * deleting the file. After that, reads on any remaining stream fail with an IOException, because
 * each stream checks the shared file field.
 */
package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * File upload stream buffer.
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class FileStreamBuffer implements StreamBuffer {

    private boolean outputClosed = false;
    private FileOutputStream fos;
    private File file;

    public boolean isOutputClosed() {
        return outputClosed;
    }

    /**
     * Holds each input stream returned by getInputStream, so that discardStorage can close them.
     */
    private List<FileInputStream> streams = new LinkedList<FileInputStream>();

    public FileStreamBuffer(File file) throws FileNotFoundException {
        if (file == null) {
            throw new NullPointerException();
        }
        this.file = file;
        // Opening the stream here creates or truncates the file at once. The close override sets
        // outputClosed, the flag that getInputStream and getLength wait for.
        fos = new FileOutputStream(file) {
            @Override
            public void close() throws IOException {
                super.close();
                outputClosed = true;
            }
        };
    }

    @Override
    public void discardStorage() {
        Iterator iter = streams.iterator();
        while (iter.hasNext()) {
            FileInputStream fis = (FileInputStream) iter.next();
            IOUtils.closeQuietly(fis);
        }
        streams.clear();
        // Setting file to null after the delete makes the read overrides of streams still held by
        // callers throw "Storage has been discarded". It also makes getTmpFile return null.
        file.delete();
        file = null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (!outputClosed) {
            throw new IllegalStateException("output stream not closed");
        }
        // Each call opens a new, independent stream that starts at the beginning of the file.
        FileInputStream fis = new FileInputStream(file) {
            @Override
            public int read() throws IOException {
                if (file == null)
                    throw new IOException("Storage has been discarded");
                else
                    return super.read();
            }

            @Override
            public int read(byte[] b) throws IOException {
                if (file == null)
                    throw new IOException("Storage has been discarded");
                else
                    return super.read(b);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (file == null)
                    throw new IOException("Storage has been discarded");
                else
                    return super.read(b, off, len);
            }
        };
        this.streams.add(fis);
        return fis;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return fos;
    }

    @Override
    public long getLength() {
        if (!outputClosed) {
            throw new IllegalStateException("output stream not closed");
        }
        return file.length();
    }

    /**
     * Returns reference to temporary file uploaded.
     *
     * @return <code>File</code> object.
     */
    public File getTmpFile() {
        return file;
    }

}
