package de.elvotec.xmaps.dynament;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * An attachment of a message sent by a dynament: its data, name and MIME type, and where it came
 * from (content, project, locale, reference). The attachment type ("embedded", "named", ...)
 * tells how it is stored with the queued message.
 */
public class Attachment implements DataSource {

    /**
     * May be null when the attachment has no content id in the message.
     */
    private final String contentId;
    /**
     * Data, name, MIME type and project are fixed at construction. The other fields are set
     * afterwards.
     */
    private final byte[] data;
    private final String name;
    private final String contentType;
    private final String project;
    private String localeString;
    private String encoding;
    private String reference;
    private String content;
    private String type;
    private String embeddedContent;

    /**
     * @param contentId the content id of the attachment in the message (may be null)
     * @param data the data of the attachment
     * @param name the name of the attachment
     * @param contentType the MIME type of the data
     * @param project the project of the content attached
     */
    public Attachment(String contentId, byte[] data, String name, String contentType, String project) {
        this.contentId = contentId;
        // Null data becomes an empty array, so size() is 0 and getInputStream() still works. A
        // given array is kept, not copied.
        this.data = data == null ? new byte[0] : data;
        this.name = name;
        this.contentType = contentType;
        this.project = project;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A new stream on each call, so the data can be read any number of times from the start.
        return new ByteArrayInputStream(data);
    }

    /**
     * @throws IOException always: an attachment is read only
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        // Writing is refused on every call.
        throw new IOException("attachment " + name + " is read only");
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the size of the data in bytes
     */
    public long size() {
        return data.length;
    }

    public String getContentId() {
        return contentId;
    }

    public String getProject() {
        return project;
    }

    public String getLocaleString() {
        return localeString;
    }

    public void setLocaleString(String localeString) {
        this.localeString = localeString;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the text of an embedded attachment, as given in the dynament
     */
    public String getEmbeddedContent() {
        return embeddedContent;
    }

    public void setEmbeddedContent(String embeddedContent) {
        this.embeddedContent = embeddedContent;
    }
}
