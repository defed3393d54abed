package de.elvotec.idea.bb.div.apachefileupload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Splits a raw multipart body into consecutive blocks, one per parser state. Every byte of the
 * input ends up in exactly one block, so the blocks together give back the original stream.
 * <p>
 * States (the kind of the next block): 0 before part (preamble up to and including the first
 * boundary line), 1 header (the header lines of a part up to and including the empty line),
 * 2 body (the part data, without the line break that belongs to the following delimiter),
 * 3 after boundary (the delimiter line "CRLF--boundary" with its ending).
 * After the closing delimiter of the outermost multipart the stream is in "direct read" mode:
 * the rest of the input is handed out unparsed.
 */
public class MultipartStream {

    /**
     * Creates the buffers that hold the blocks.
     */
    public interface StreamBufferFactory {

        /**
         * @param bufferType the parser state of the block (2 is a body block)
         * @return a fresh buffer, or null if none could be created
         */
        StreamBuffer createStreamBuffer(int bufferType);
    }

    public static final int STATE_BEFORE_PART    = 0;
    public static final int STATE_HEADER         = 1;
    public static final int STATE_BODY           = 2;
    public static final int STATE_AFTER_BOUNDARY = 3;

    /** Maximum size of the header block of one part. */
    public static final int HEADER_PART_SIZE_MAX = 10240;

    /** Size of a block handed out in direct read mode. */
    private static final int DIRECT_READ_BLOCK_SIZE = 4096;

    private static final int DEFAULT_BUFSIZE = 8192;

    private static final byte CR   = 0x0D;
    private static final byte LF   = 0x0A;
    private static final byte DASH = 0x2D;

    private final StreamBufferFactory factory;
    private final InputStream input;

    /** "--" + boundary: the boundary line as it may appear at the very start of the body. */
    private byte[] dashBoundary;
    /** CRLF + "--" + boundary: the delimiter that ends a part. */
    private byte[] delimiter;

    private byte[] buffer;
    private int head = 0;
    private int tail = 0;
    private boolean inputExhausted = false;

    private int multipartState = STATE_BEFORE_PART;
    private boolean hasNextPart = false;
    /**
     * Once set, this stays set; setBoundary does not clear it.
     */
    private boolean directRead = false;
    private boolean eof = false;

    public MultipartStream(final StreamBufferFactory factory, final InputStream input, final byte[] boundary) {

        this.factory = factory;
        this.input = input;
        this.buffer = new byte[DEFAULT_BUFSIZE];
        setBoundary(boundary);
    }

    /**
     * Switches to another boundary (used for nested multipart/mixed parts).
     */
    public void setBoundary(final byte[] boundary) {

        // For example, the boundary "abc" gives "--abc" (5 bytes) here and CRLF "--abc" (7 bytes)
        // as the delimiter.
        dashBoundary = new byte[boundary.length + 2];
        dashBoundary[0] = DASH;
        dashBoundary[1] = DASH;
        System.arraycopy(boundary, 0, dashBoundary, 2, boundary.length);

        delimiter = new byte[boundary.length + 4];
        delimiter[0] = CR;
        delimiter[1] = LF;
        System.arraycopy(dashBoundary, 0, delimiter, 2, dashBoundary.length);

        // The buffer must hold two delimiters. A 70-byte boundary gives a 74-byte delimiter and a
        // 148-byte minimum, which is already below 8192. Growing keeps the unread bytes and moves
        // them to the start.
        if (buffer.length < delimiter.length * 2) {
            final byte[] newBuffer = new byte[delimiter.length * 2];
            System.arraycopy(buffer, head, newBuffer, 0, tail - head);
            tail -= head;
            head = 0;
            buffer = newBuffer;
        }
    }

    public int getMultipartState() {

        return multipartState;
    }

    public void setMultipartState(final int multipartState) {

        this.multipartState = multipartState;
    }

    /**
     * @return true if the last boundary read was followed by another part, false after a closing
     * boundary ("--boundary--")
     */
    public boolean hasNextPart() {

        return hasNextPart;
    }

    /**
     * @return true once the closing boundary of the outermost multipart has been read; the rest of
     * the input is then passed on without parsing
     */
    public boolean isDirectRead() {

        return directRead;
    }

    /**
     * @return true when the whole input has been handed out
     */
    public boolean isEOF() {

        return eof;
    }

    /**
     * Reads the block of the current state and moves on to the next state.
     *
     * @param closingEndsMultipart true if a closing boundary ends the whole multipart body (no
     *                             nested multipart is open); the stream then changes to direct read
     * @return the block, or null when the input is exhausted
     */
    public StreamBuffer getNextBlock(final boolean closingEndsMultipart) throws IOException {

        // End of input is tested before direct read, so a finished stream always answers null.
        if (eof) {
            return null;
        }
        if (directRead) {
            return readDirectBlock();
        }

        // The buffer type is the state before the switch, that is, the kind of block being read.
        StreamBuffer streamBuffer = factory.createStreamBuffer(multipartState);
        if (streamBuffer == null) {
            // When the factory gives null, the block falls back to an in-memory buffer.
            streamBuffer = new ByteArrayStreamBuffer();
        }
        final OutputStream out = streamBuffer.getOutputStream();
        try {
            switch (multipartState) {
                case STATE_BEFORE_PART: {
                    // The first boundary may open the body without a leading CRLF, so dashBoundary
                    // is searched for. If none is found the whole rest becomes the block and the
                    // state stays unchanged.
                    if (copyUntil(dashBoundary, true, out)) {
                        readBoundaryEnding(out, closingEndsMultipart);
                    }
                    break;
                }
                case STATE_HEADER: {
                    readHeaderPart(out);
                    // The state moves to body even when the input ended inside the headers.
                    multipartState = STATE_BODY;
                    break;
                }
                case STATE_BODY: {
                    // The CRLF of the delimiter stays in the input, because it belongs to the next
                    // block. The state moves on even if the input ended first.
                    copyUntil(delimiter, false, out);
                    multipartState = STATE_AFTER_BOUNDARY;
                    break;
                }
                default: {
                    // The delimiter sits at head here, so this block is the delimiter with its
                    // ending. If the input ended, the state stays at 3.
                    if (copyUntil(delimiter, true, out)) {
                        readBoundaryEnding(out, closingEndsMultipart);
                    }
                    break;
                }
            }
        } finally {
            // The buffer is closed even when reading throws.
            out.close();
        }
        // This is checked after every block, so isEOF turns true as soon as the last byte has been
        // handed out.
        checkEOF();
        return streamBuffer;
    }

    /**
     * Reads what follows a boundary: "--" closes the multipart, otherwise the rest of the line up
     * to and including CRLF is read and a part follows.
     */
    private void readBoundaryEnding(final OutputStream out, final boolean closingEndsMultipart) throws IOException {

        // The next two bytes decide between a closing "--" and a line ending.
        if (!ensureAvailable(2)) {
            // input ends directly after the boundary
            copyAvailable(out, tail - head);
            hasNextPart = false;
            multipartState = STATE_BEFORE_PART;
            return;
        }
        if (buffer[head] == DASH && buffer[head + 1] == DASH) {
            copyAvailable(out, 2);
            hasNextPart = false;
            multipartState = STATE_BEFORE_PART;
            // With a nested multipart still open, parsing goes on in state 0 with the boundary the
            // caller sets.
            if (closingEndsMultipart) {
                directRead = true;
            }
        } else {
            // skip transport padding up to the end of the line
            int previous = -1;
            // Everything up to and including the first CRLF goes into this block. If the input
            // ends first, the block simply stops there.
            while (ensureAvailable(1)) {
                final byte b = buffer[head];
                copyAvailable(out, 1);
                if (previous == CR && b == LF) {
                    break;
                }
                previous = b;
            }
            // A next part is reported even when the input ended before the CRLF.
            hasNextPart = true;
            multipartState = STATE_HEADER;
        }
    }

    /**
     * Reads the header lines of a part, up to and including the empty line that ends them.
     */
    private void readHeaderPart(final OutputStream out) throws IOException {

        int size = 0;
        // the last four bytes read, the newest in the lowest byte
        int last = 0;
        while (ensureAvailable(1)) {
            final byte b = buffer[head];
            copyAvailable(out, 1);
            size++;
            // Bytes older than four fall off the top of the int, so after a blank line the value
            // is 0x0D0A0D0A.
            last = (last << 8) | (b & 0xFF);
            // a part without headers starts with CRLF, otherwise two line breaks end the headers
            if ((size == 2 && (last & 0xFFFF) == 0x0D0A) || (size >= 4 && last == 0x0D0A0D0A)) {
                return;
            }
            // This is tested after the end check, so 10241 bytes pass if the last one completes
            // the ending; otherwise byte 10241 throws.
            if (size > HEADER_PART_SIZE_MAX) {
                throw new IOException("Header section has more than " + HEADER_PART_SIZE_MAX + " bytes (maybe it is not properly terminated)");
            }
        }
    }

    /**
     * Copies the input to <code>out</code> up to the given pattern.
     *
     * @param pattern        the pattern to search for
     * @param includePattern true to copy the pattern as well, false to leave it in the input
     * @return true if the pattern was found, false if the input ended before
     */
    private boolean copyUntil(final byte[] pattern, final boolean includePattern, final OutputStream out) throws IOException {

        while (true) {
            // The result is ignored. Near the end fewer bytes may be there, and indexOf then finds
            // nothing.
            ensureAvailable(pattern.length);
            final int available = tail - head;
            final int pos = indexOf(pattern);
            if (pos >= 0) {
                copyAvailable(out, pos - head);
                if (includePattern) {
                    copyAvailable(out, pattern.length);
                }
                return true;
            }
            // Once the input is exhausted, everything left is copied out and the pattern counts as
            // not found.
            if (inputExhausted) {
                copyAvailable(out, available);
                return false;
            }
            // keep the last bytes, they may be the start of the pattern
            final int safe = available - (pattern.length - 1);
            if (safe > 0) {
                copyAvailable(out, safe);
            }
            fill();
        }
    }

    private int indexOf(final byte[] pattern) {

        // This is negative when fewer bytes than the pattern are buffered; the loop then does not
        // run and the result is -1.
        final int last = tail - pattern.length;
        outer:
        for (int i = head; i <= last; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (buffer[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private StreamBuffer readDirectBlock() throws IOException {

        // With nothing left to hand out, the call answers null and sets eof.
        if (!ensureAvailable(1)) {
            checkEOF();
            return null;
        }
        // Blocks in direct read mode are always typed as state 0.
        StreamBuffer streamBuffer = factory.createStreamBuffer(STATE_BEFORE_PART);
        if (streamBuffer == null) {
            streamBuffer = new ByteArrayStreamBuffer();
        }
        final OutputStream out = streamBuffer.getOutputStream();
        try {
            // The buffer is topped up as far as the input allows, and a block is at most 4096
            // bytes.
            if (tail - head < DIRECT_READ_BLOCK_SIZE) {
                ensureAvailable(DIRECT_READ_BLOCK_SIZE);
            }
            copyAvailable(out, Math.min(tail - head, DIRECT_READ_BLOCK_SIZE));
        } finally {
            out.close();
        }
        checkEOF();
        return streamBuffer;
    }

    private void checkEOF() throws IOException {

        // One more read is tried, so input that has just run dry is noticed at once.
        if (head == tail && !inputExhausted) {
            fill();
        }
        eof = head == tail && inputExhausted;
    }

    private void copyAvailable(final OutputStream out, final int length) throws IOException {

        // A length of zero or less writes nothing and leaves head unchanged.
        if (length > 0) {
            out.write(buffer, head, length);
            head += length;
        }
    }

    /**
     * Tries to have at least <code>count</code> bytes in the buffer.
     *
     * @return true if they are there, false if the input ended before
     */
    private boolean ensureAvailable(final int count) throws IOException {

        while (tail - head < count && !inputExhausted) {
            fill();
        }
        return tail - head >= count;
    }

    /**
     * Moves the unread bytes to the start of the buffer and reads more input behind them.
     */
    private void fill() throws IOException {

        if (inputExhausted) {
            return;
        }
        // Compacting comes first, so the buffer grows only when it is full of unread bytes.
        if (head > 0) {
            System.arraycopy(buffer, head, buffer, 0, tail - head);
            tail -= head;
            head = 0;
        }
        // Growth doubles the buffer, for example from 8192 to 16384 bytes.
        if (tail == buffer.length) {
            final byte[] newBuffer = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newBuffer, 0, tail);
            buffer = newBuffer;
        }
        // At least one byte is free here, so read returns -1 only at the end of the input.
        final int read = input.read(buffer, tail, buffer.length - tail);
        if (read == -1) {
            inputExhausted = true;
        } else {
            tail += read;
        }
    }
}
