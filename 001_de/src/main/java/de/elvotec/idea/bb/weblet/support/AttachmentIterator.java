package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.apachefileupload.Attachment;
import de.elvotec.idea.bb.div.apachefileupload.MultipartInputStream;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class provides support for iterating over the already parsed attachments and then over the
 * attachments still to be parsed from the multipart stream. <br>
 */
@RevisionInfo(revision ="$Revision: 62666 $",name ="$Name: 16.0.0.687_201612052302 $")
public class AttachmentIterator implements java.util.Iterator<Attachment>
{
    /** Logger for the class */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** Holds all parsed attachments */
    private final Map<String, Attachment> attachments;

    /** Internal holder for the multipart stream */
    private final MultipartInputStream multipartInputStream;

    /** Internal holder for the attachment iterator */
    private Iterator<Attachment> internalIterator;

    /** Number of attachments */
    private int attachmentSize = 0;

    /**
     * Generates a new <code>AttachmentIterator</code> instance.
     *
     * @param aMultipartInputStream stream to parse further attachments from
     * @param attachments Hashmap with parsed attachments
     */
    public AttachmentIterator(final MultipartInputStream aMultipartInputStream, final Map<String, Attachment> attachments)
    {
        // The map is kept, not copied, so later size changes are noticed by getNextAttachment.
        this.attachments = attachments;
        this.multipartInputStream = aMultipartInputStream;
        if(null != attachments)
        {
            // With a null map the iterator starts empty and only the stream supplies attachments.
            internalIterator = attachments.values().iterator();
            attachmentSize = attachments.size();
        }
    }

    /** Internal holder for the next attachment from the list. */
    private Attachment nextAttachment = null;

    /**
     * Checks if there is a next entry in the iterator.
     *
     * @return boolean <code>true</code> if there are more elements otherwise
     *         <code>false</code>
     */
    @Override
    public boolean hasNext()
    {
        // A pending attachment is kept until next() takes it, so repeated hasNext() calls never
        // read the stream again.
        if(null == nextAttachment)
        {
            try
            {
                getNextAttachment();
            }
            catch (final IOException ex)
            {
                // A read error is logged and ends the iteration; callers see false, not an
                // exception.
                logLogger.info("Error parsing MultipartRequest", ex, new Object[0]);
            }
        }

        return (null != nextAttachment);
    }

    /**
     * Returns the next element of the iterator.
     *
     * @return <code>Object</code> with the next element. If no more elements are
     *         left, an exception is thrown.
     */
    @Override
    public Attachment next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }

        // Clearing the pending slot makes the following hasNext() fetch a fresh attachment.
        final Attachment result = nextAttachment;
        nextAttachment = null;
        return result;
    }

    /**
     * Fetches the next attachment, either from the already parsed ones or from the stream, and keeps it
     * as the pending next element.
     *
     * @throws IOException Thrown if the next attachment can't be read
     */
    public void getNextAttachment() throws IOException
    {
        // The size must match the map size plus attachments parsed so far; a different count means
        // the map changed outside this iterator.
        if(null != attachments && attachmentSize != attachments.size())
        {
            throw new ConcurrentModificationException();
        }

        if(null != internalIterator && internalIterator.hasNext())
        {
            this.nextAttachment = internalIterator.next();
        }
        else
        {
            // Once the map values are used up, the map iterator is dropped so every further call
            // reads from the stream.
            internalIterator = null;
            this.nextAttachment = parseNextAttachment();
            if(null != nextAttachment)
            {
                // Counting each parsed attachment keeps the size check in step, assuming the
                // stream adds it to the same map.
                attachmentSize++;
            }
        }
    }

    /**
     * Removes the last element from the iterator. Will throw an
     * UnsupportedOperationException exception.
     */
    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    private Attachment parseNextAttachment() throws IOException
    {
        return multipartInputStream.parseNextAttachment(multipartInputStream.isBuffered());
    }
}
