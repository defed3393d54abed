/*
 * Wraps one uploaded multipart part, with its field name, file name, header map and buffered body,
 * and exposes the body both directly and as a javax.activation DataSource. The length is taken
 * from the StreamBuffer once, at construction, and the empty check, body reads and discarding all
 * go by that cached value. Once autoDiscardBuffer has run, the storage is released and the
 * attachment reads as empty rather than failing.
 */
package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.revision.RevisionInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataSource;

/**
 * File upload attachments.
 */
@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class Attachment implements Serializable, DataSource {

    private static final long serialVersionUID = 2184561076034279048L;

    private Map header;

    private String fileName;

    private String fieldName;

    private StreamBuffer bodyData;

    /**
     * Cached at construction. Zero marks the attachment as empty, including after the buffer has
     * been discarded.
     */
    private long length;

    /**
     * Defaults to true, so autoDiscardBuffer releases the storage unless setAutoDiscardBuffer has
     * turned it off.
     */
    private boolean autoDiscardBuffer = true;

    private static final byte[] EMPTY_ATTACHMENT_BODY = new byte[0];

    public Attachment(String fieldName, String fileName, Map header, StreamBuffer bodyData) {
        this.header = header;
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.bodyData = bodyData;
        // A FileStreamBuffer throws IllegalStateException from getLength until its output stream
        // is closed, so the buffer must be fully written before it is wrapped here. A null buffer
        // gives an empty attachment.
        if (bodyData != null) {
            this.length = bodyData.getLength();
        } else {
            this.length = 0L;
        }
    }

    public long getLength() {
        return length;
    }

    public Iterator getHeaders() {
        // Needs a non-null header map. The iterator yields Map.Entry objects.
        return header.entrySet().iterator();
    }

    public String getHeader(String headerName) {
        return MultipartInputStreamUtils.getHeader(header, headerName);
    }

    public String getContentType() {
        return getHeader("content-type");
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public String getFieldName() {
        return fieldName;
    }

    public InputStream getBodyData() throws IOException {
        // The empty check comes first, so an attachment with no body, or one already discarded,
        // yields a zero-length stream instead of touching a null buffer.
        return isEmpty() ? new ByteArrayInputStream(EMPTY_ATTACHMENT_BODY) : bodyData.getInputStream();
    }

    /**
     * Discards the buffered body data if auto discarding is enabled.
     */
    public void autoDiscardBuffer() {
        if (autoDiscardBuffer) {
            // The fields are cleared before the storage is discarded. From then on the attachment
            // reports empty, and a second call finds nothing to discard.
            StreamBuffer buf = bodyData;
            length = 0;
            bodyData = null;
            if (buf != null) {
                buf.discardStorage();
            }
        }
    }

    /**
     * The body data, as data source of a {@link javax.activation.DataHandler}.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return getBodyData();
    }

    /**
     * Attachments are read only.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("attachment " + fileName + " is read only");
    }

    /**
     * @return the file name of the attachment
     */
    @Override
    public String getName() {
        return fileName;
    }

    public void setAutoDiscardBuffer(boolean autoDiscardBuffer) {
        this.autoDiscardBuffer = autoDiscardBuffer;
    }

    /**
     * Returns reference to temporary file uploaded.
     *
     * @return <code>File</code> object, possibly null.
     */
    public File getTmpFile() {
        File tmpFile = null;
        // Only file-backed buffers have a temporary file. Other buffer types, a null buffer or a
        // discarded one give null.
        if (bodyData instanceof FileStreamBuffer) {
            tmpFile = ((FileStreamBuffer) bodyData).getTmpFile();
        }
        return tmpFile;
    }

}
