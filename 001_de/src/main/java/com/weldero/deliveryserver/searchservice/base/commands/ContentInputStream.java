package com.weldero.deliveryserver.searchservice.base.commands;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The data of a content for a search server, with its mime type, encoding and size.
 */
public class ContentInputStream extends FilterInputStream {

    private final String mimeType;

    private final String encoding;

    private final long size;

    /**
     * @param in the data
     * @param mimeType the mime type
     * @param encoding the character encoding of text data, or null
     * @param size the number of bytes
     */
    public ContentInputStream(InputStream in, String mimeType, String encoding, long size) {
        // FilterInputStream passes reads, skips and close to the wrapped stream. size is only what
        // the caller states and is not checked against the bytes read.
        super(in);
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public long getSize() {
        return size;
    }
}
