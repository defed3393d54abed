package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FlushableUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This implementation use  {@link FlushableUtils#flushCloseQuietly(Flushable)} to close itself super safely. To
 * prevent concurrently closing implementation overwrites close() to do nothing. The method {@link #forceClose()} can
 * be called by the user to release resources using <i>this</i> stream or <b>automatically by
 * {@link Object#finalize()}</b> when the reference to this object is lost (garbage collected).
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ControlledByteArrayOutputStream
extends ByteArrayOutputStream {

    // ------------------------------------------------------------------------------------------------------
    // static attributes
    // ------------------------------------------------------------------------------------------------------
    /** logger */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * This implementation does nothing; it <b>ignores</b> all incoming close() calls to prevent using
     * closed resources concurrently. Use {@link #forceClose()} for being sure to release resources.
     */
    @Override
    public void close() {
        // ignore all incoming close() for being prevented using closed resources concurrently
    }


    /** use {@link FlushableUtils#flushCloseQuietly(Flushable)} to do really close */
    public void forceClose()
    throws IOException {
        // This performs the real close; close() is overridden to do nothing.
        FlushableUtils.flushCloseQuietly(this);
    }

    // ------------------------------------------------------------------------------------------------------
    // implementation
    // ------------------------------------------------------------------------------------------------------
    /**
     * @return the internal buffer
     * @see java.io.ByteArrayOutputStream#buf
     */
    public byte[] getBuf ()
    {
        // Returns the live internal array, which may be longer than size(); only the first size()
        // bytes are valid.
        return buf;
    }

    /**
     * overriden for being sure to use <i>super</i>
     * @param b
     * @param off
     * @param len
     * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
     */
    @Override
    public void write (byte[] b, int off, int len) {
        // Delegates straight to the superclass.
        super.write(b, off, len);
    }

    /**
     * overriden for being sure to use <i>super</i>
     * @param b
     * @see java.io.ByteArrayOutputStream#write(int)
     */
    @Override
    public void write(int b) {
        super.write(b);
    }

    
    /**
     * @throws Throwable
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Any failure while closing is logged and swallowed so that finalization always reaches
        // super.finalize().
        try {
            forceClose();
        } catch (Throwable t) {
            logLogger.info("", t);
        }
        super.finalize();
    }
}
