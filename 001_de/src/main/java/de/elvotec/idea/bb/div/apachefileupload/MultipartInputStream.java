/*
 * Splits a multipart request body into parts while it is being read, and exposes the raw bytes as
 * a ServletInputStream. Each read pulls the next block from a MultipartStream; getNextBuffer
 * records the parser state, optionally keeps the block, and lets handleState turn headers and
 * bodies into request parameters and attachments on the weblet request. Nested multipart/mixed
 * parts are followed by pushing and popping boundaries. parse consumes blocks without returning
 * them until a stop condition is met. getResettedStream hands out a replay stream over the kept
 * blocks, and from then on this outer stream refuses further reads.
 */
package de.elvotec.idea.bb.div.apachefileupload;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.monitoring.api.WeakReferenceHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.TempFileUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.HeaderFieldBody;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
@SuppressWarnings({"UnusedDeclaration"})
public class MultipartInputStream extends ServletInputStream implements MultipartStream.StreamBufferFactory{

    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    // Source of parsed blocks; its state also tells handleState what the block just read was.
    private MultipartStream multipartStream;
    // Boundary currently in effect: the request's own boundary, or the boundary of the nested
    // multipart/mixed part being read.
    private byte[]          boundary;

    // Receives parameters and attachments from processEntry; it stays null with the two-argument
    // constructor, so parts are then split but never recorded.
    public DSWebletRequest webletRequest;

    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class SizeLimitExceededException extends IOException {

        private static final long serialVersionUID = 1504565964183367147L;

        public SizeLimitExceededException(final String s) {
            super(s);
        }
    }

    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class UnknownSizeException extends IOException {

        private static final long serialVersionUID = 2699343124414403311L;

        public UnknownSizeException(final String s) {
            super(s);
        }
    }

    // The MultipartStream is given this object as its buffer factory, so createStreamBuffer
    // decides how each block is stored.
    public MultipartInputStream(final InputStream multipartInputStream, final byte[] boundary) throws IOException {

        multipartStream = new MultipartStream(this, multipartInputStream, boundary);
        this.boundary = boundary;
    }

    // The delegated constructor has already built the parser before the size checks run. A
    // maxUpload of 0 or below means no limit; for example, maxUpload 1000 with a content length of
    // 1500 throws SizeLimitExceededException.
    public MultipartInputStream(final InputStream multipartInputStream, final DSWebletRequest webletRequest, long maxUpload)
            throws IOException, UnknownSizeException, SizeLimitExceededException {

        this(multipartInputStream, getBoundary(webletRequest));
        this.webletRequest = webletRequest;
        if (maxUpload < 0)
            maxUpload = 0;

        if (maxUpload > 0) {
            final int requestSize = webletRequest.getContentLength();
            // A content length of -1 means the size was not declared, and with a limit in force
            // such a request is rejected.
            if (requestSize == -1)
                throw new UnknownSizeException("the request was rejected because it's size is unknown");

            if (requestSize > maxUpload)
                throw new SizeLimitExceededException("the request was rejected because it's size exceeds allowed range");
        }
    }

    // Takes everything after "boundary=" in the Content-type header as the boundary bytes, using
    // the platform default charset.
    private static byte[] getBoundary(final DSWebletRequest request) throws IOException {

        final String contentType = request.getHeader(CONTENT_TYPE);
        final int boundaryIndex = contentType.indexOf("boundary=");
        if (boundaryIndex < 0) {
            throw new IOException("the request was rejected because no multipart boundary was found");
        }
        // 9 is the length of "boundary=", so the substring starts just after it;
        // "multipart/form-data; boundary=xyz" gives "xyz".
        return contentType.substring(boundaryIndex + 9).getBytes();
    }

    // Reads from the current block, and when it is used up fetches the next block and retries by
    // recursion; returns -1 only when the parser has no more blocks.
    public int read() throws IOException {

        // Once a replay stream exists, reading here would consume blocks out from under it, so
        // this stream is blocked.
        if (currentStreamNumber > 0) {
            throw new ConcurrentModificationException();
        }
        int result = -1;
        if (bufferedStream != null) {
            result = bufferedStream.read();
        }
        // An empty or finished block returns -1 too, so the loop moves past zero-length blocks
        // until real data or the end.
        if (result == -1) {
            bufferedStream = getNextBuffer();
            if (bufferedStream != null) {
                result = read();
            }
        }
        return result;
    }

    // Same block-chaining logic as read(), filling the whole array from one block at a time.
    public int read(final byte[] b) throws IOException {

        if (currentStreamNumber > 0) {
            throw new ConcurrentModificationException();
        }
        int result = -1;
        if (bufferedStream != null) {
            result = bufferedStream.read(b);
        }
        if (result == -1) {
            bufferedStream = getNextBuffer();
            if (bufferedStream != null) {
                result = read(b);
            }
        }
        return result;
    }

    // A single call never spans two blocks: it returns what the current block gives, even if that
    // is fewer than len bytes.
    public int read(final byte[] b, final int off, final int len) throws IOException {

        if (currentStreamNumber > 0)
            throw new ConcurrentModificationException();

        int result = -1;
        if (bufferedStream != null)
            result = bufferedStream.read(b, off, len);

        if (result == -1) {
            bufferedStream = getNextBuffer();
            if (bufferedStream != null) {
                result = read(b, off, len);
            }
        }
        return result;
    }

    @Override
    public boolean isFinished() {

        // Finished only when the parser reached its end and the current block has nothing left.
        return multipartStream.isEOF() && isExhausted(bufferedStream);
    }

    @Override
    public boolean isReady() {

        // reads block until data is there
        return true;
    }

    @Override
    public void setReadListener(final ReadListener readListener) {

        throw new UnsupportedOperationException("non-blocking reading is not supported by the multipart stream");
    }

    // A null stream, zero available bytes, or an IOException from available() all count as used
    // up.
    private static boolean isExhausted(final InputStream stream) {

        try {
            return stream == null || stream.available() <= 0;
        } catch (final IOException ex) {
            return true;
        }
    }

    // Set after parse so the next read gets -1 at once and moves on to the next unparsed block,
    // instead of going on with the block that was current before parse.
    private static final InputStream EMPTY_BUFFERED_STREAM = new InputStream() {

        public int read() {

            return -1;
        }
    };

    // Block currently served to callers of the read methods.
    private InputStream bufferedStream;
    // Every non-empty block read so far, kept for replay; null once buffering has been switched
    // off, which cannot be undone.
    private List<StreamBuffer> streamBufferList = new ArrayList<StreamBuffer>();

    public boolean isBuffered() {

        return streamBufferList != null;
    }

    public void discardBuffer() {

        streamBufferList = null;
    }

    // The state is read before the block is fetched, so it describes the block that getNextBlock
    // returns. Each block is recorded when buffering is on and then interpreted by handleState.
    private InputStream getNextBuffer() throws IOException {

        InputStream result = null;

        final int state = multipartStream.getMultipartState();
        // Passes true only while no nested multipart/mixed boundary is on the stack.
        final StreamBuffer streamBuffer = multipartStream.getNextBlock(boundaryStack == null);
        if (streamBuffer != null) {
            // Zero-length blocks are not kept because a replay stream would gain nothing from
            // them.
            if (streamBufferList != null && (streamBuffer.getLength() > 0)) {
                streamBufferList.add(streamBuffer);
            }
            handleState(state, streamBuffer);
            result = streamBuffer.getInputStream();
        }
        return result;
    }

    // Asking to keep the buffer after it was dropped throws IllegalStateException; asking not to
    // keep it drops it now.
    private void setKeepBuffer(final boolean keepBuffer) {

        if (keepBuffer && streamBufferList == null) {
            throw new IllegalStateException("can not keep buffer - buffer already discarded");
        }
        if (!keepBuffer && streamBufferList != null) {
            streamBufferList = null;
        }
    }

    // The replay stream holds its own reference to the list, so it can still replay the kept
    // blocks when keepBuffer is false and the list is dropped here. Creating it bumps
    // currentStreamNumber, which invalidates this stream and any earlier replay stream.
    public ServletInputStream getResettedStream(final boolean keepBuffer) throws IOException {

        final ServletInputStream result = new BufferedInputStream(streamBufferList);
        setKeepBuffer(keepBuffer);
        return result;
    }

    // Number of replay streams created; only the most recent one may read, and the outer stream
    // may read only while this is 0.
    private int currentStreamNumber = 0;

    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    class BufferedInputStream extends ServletInputStream {

        private InputStream     bufferedStream;
        private List<StreamBuffer> bufferList;
        private int             streamNumber;
        private int             currentBufferIndex = 0;

        /**
         * The first block is fetched in the constructor; with an empty or null list this already
         * pulls a live block from the parser.
         */
        public BufferedInputStream(final List<StreamBuffer> bufferList) throws IOException {

            streamNumber = ++currentStreamNumber;
            this.bufferList = bufferList;
            bufferedStream = getNextBuffer();
        }

        /**
         * Takes the next kept block if one remains; otherwise it stops using the list and asks the
         * enclosing stream, whose getNextBuffer may append to the kept list for later replays.
         */
        private InputStream getNextBuffer() throws IOException {

            InputStream result = null;
            if (bufferList != null && bufferList.size() > currentBufferIndex) {
                final StreamBuffer buffer = bufferList.get(currentBufferIndex++);
                result = buffer.getInputStream();
            } else {
                bufferList = null;
                result = MultipartInputStream.this.getNextBuffer();
            }
            return result;
        }

        /**
         * Same block-chaining as the outer read(), but it fails once a newer replay stream has
         * been created.
         */
        public int read() throws IOException {

            if (streamNumber != currentStreamNumber) {
                throw new ConcurrentModificationException();
            }
            int result = -1;
            if (bufferedStream != null) {
                result = bufferedStream.read();
            }
            if (result == -1) {
                bufferedStream = getNextBuffer();
                if (bufferedStream != null) {
                    result = read();
                }
            }
            return result;
        }

        public int read(final byte b[]) throws IOException {

            if (streamNumber != currentStreamNumber) {
                throw new ConcurrentModificationException();
            }
            int result = -1;
            if (bufferedStream != null) {
                result = bufferedStream.read(b);
            }
            if (result == -1) {
                bufferedStream = getNextBuffer();
                if (bufferedStream != null) {
                    result = read(b);
                }
            }
            return result;
        }

        public int read(final byte[] b, final int off, final int len) throws IOException {

            if (streamNumber != currentStreamNumber) {
                throw new ConcurrentModificationException();
            }
            int result = -1;
            if (bufferedStream != null) {
                result = bufferedStream.read(b, off, len);
            }
            if (result == -1) {
                bufferedStream = getNextBuffer();
                if (bufferedStream != null) {
                    result = read(b, off, len);
                }
            }
            return result;
        }

        @Override
        public boolean isFinished() {

            // A null bufferList shows the replay part is over and reading has moved on to live
            // blocks.
            return bufferList == null && MultipartInputStream.this.multipartStream.isEOF() && isExhausted(bufferedStream);
        }

        @Override
        public boolean isReady() {

            return true;
        }

        @Override
        public void setReadListener(final ReadListener readListener) {

            throw new UnsupportedOperationException("non-blocking reading is not supported by the multipart stream");
        }
    }

    // Called by the MultipartStream for each new block. It returns null if creating the buffer
    // fails, after logging the exception.
    public StreamBuffer createStreamBuffer(final int bufferType) {

        // buffer type 2 is a body block; attachment bodies go to a temp file
        final boolean isFile = bufferType == 2 && isBeforeAttachment();
        StreamBuffer buffer = null;
        try {
            if (isFile) {
                // Temp files go in an attachments folder under the variable directory, which is
                // created if it is missing.
                final File tmpUploadDir = new File(FileNames.getVarDir(), "attachments");
                tmpUploadDir.mkdirs();
                final File tmpFile = TempFileUtils.createTempFile("multipart", ".dat", tmpUploadDir);

                // The temp file is registered with the weak reference helper.
                final WeakReferenceHelper weakReferenceHelper = DSHelperProvider.get(WeakReferenceHelper.class);
                weakReferenceHelper.addWeakFile(tmpFile);
                buffer = new FileStreamBuffer(tmpFile);
            } else {
                buffer = new ByteArrayStreamBuffer();
            }
        } catch (final Exception ex) {
            logLogger.info("", ex);
        }
        return buffer;
    }

    // Runs after each block is fetched, with the state that was current before the fetch.
    private void handleState(final int state, final StreamBuffer streamBuffer) throws IOException {

        // states: 0 before part, 1 header, 2 body, 3 after boundary
        switch (state) {
            case 0: {
                currentHeaderMap = null;
                break;
            }
            case 1: {
                // Header blocks come from createStreamBuffer's byte-array branch, because only
                // attachment bodies get file buffers, so this cast holds for them.
                final String currentHeader = ((ByteArrayStreamBuffer) streamBuffer).getBufferAsString();
                currentHeaderMap = parseHeaders(currentHeader);
                if (checkMultipartMixed(currentHeaderMap)) {
                    startMultipartMixed(currentHeaderMap, multipartStream);
                }
                break;
            }
            case 2: {
                processEntry(currentHeaderMap, streamBuffer);
                currentHeaderMap = null;
                break;
            }
            case 3: {
                // After the last part of a nested multipart/mixed body, return to the enclosing
                // boundary.
                if (!multipartStream.hasNextPart() && boundaryStack != null) {
                    endMultipartMixed(multipartStream);
                }
                break;
            }
        }
    }

    // Headers of the part whose body comes next; null between parts so that stray bodies are
    // ignored.
    private Map       currentHeaderMap;
    // Enclosing boundaries saved while inside nested multipart/mixed parts; null, not empty, when
    // at top level.
    private List<byte[]> boundaryStack = null;

    public static final String CONTENT_TYPE            = "Content-type";
    public static final String CONTENT_DISPOSITION     = "Content-disposition";
    public static final String FORM_DATA               = "form-data";
    public static final String MULTIPART_MIXED         = "multipart/mixed";
    public static final String ATTACHMENT              = "attachment";

    // A part counts as a nested container only if it is a named form-data field whose Content-type
    // starts with multipart/mixed. Its null test is on the field, which handleState has just set
    // to the same map as headerMap.
    private boolean checkMultipartMixed(final Map headerMap) throws IOException {

        boolean multipartMixed = false;
        if (currentHeaderMap != null) {
            final String fieldName = getFieldName(headerMap);
            if (fieldName != null) {
                final String subContentType = MultipartInputStreamUtils.getHeader(headerMap, CONTENT_TYPE);
                multipartMixed = subContentType != null && subContentType.startsWith(MULTIPART_MIXED);
            }
        }
        return multipartMixed;
    }

    // Sets the parser back to the before-part state and switches it to the nested boundary. For
    // example, "multipart/mixed; boundary=BB" pushes the current boundary and makes "BB" the
    // active one.
    private void startMultipartMixed(final Map headerMap, final MultipartStream multipartStream) throws IOException {

        final String subContentType = MultipartInputStreamUtils.getHeader(headerMap, CONTENT_TYPE);
        multipartStream.setMultipartState(0);
        final byte[] subBoundary = subContentType.substring(subContentType.indexOf("boundary=") + 9).getBytes();

        if (boundaryStack == null) {
            boundaryStack = new ArrayList<>();
        }
        boundaryStack.add(boundary);
        boundary = subBoundary;
        multipartStream.setBoundary(subBoundary);
    }

    // Restores the enclosing boundary and puts the parser in the after-boundary state, so the
    // outer part sequence carries on.
    private void endMultipartMixed(final MultipartStream multipartStream) throws IOException {

        final byte[] oldBoundary = boundaryStack.remove(boundaryStack.size() - 1);
        this.boundary = oldBoundary;
        multipartStream.setBoundary(boundary);
        // Setting the stack to null when it empties makes getNextBuffer pass true to getNextBlock
        // again.
        if (boundaryStack.isEmpty()) {
            boundaryStack = null;
        }
        multipartStream.setMultipartState(3);
    }

    // Returns the quoted name value of a form-data disposition, or null. For 'form-data;
    // name="title"' the 6 characters of name=" are skipped and "title" is returned.
    protected String getFieldName(final Map headers) {

        String fieldName = null;

        final String cd = MultipartInputStreamUtils.getHeader(headers, CONTENT_DISPOSITION);
        if (cd != null && cd.startsWith(FORM_DATA)) {
            final int start = cd.indexOf("name=\"");
            final int end = cd.indexOf('"', start + 6);
            if (start != -1 && end != -1) {
                fieldName = cd.substring(start + 6, end);
            }
        }
        return fieldName;
    }

    // Accepts form-data or attachment dispositions. The 10 characters of filename=" are skipped,
    // so 'attachment; filename=" a.txt "' gives "a.txt". An empty filename gives "", which is
    // different from null.
    protected String getFileName(final Map headers) {

        String fileName = null;
        final String cd = MultipartInputStreamUtils.getHeader(headers, CONTENT_DISPOSITION);
        if (cd.startsWith(FORM_DATA) || cd.startsWith(ATTACHMENT)) {
            final int start = cd.indexOf("filename=\"");
            final int end = cd.indexOf('"', start + 10);
            if (start != -1 && end != -1) {
                fileName = cd.substring(start + 10, end).trim();
            }
        }
        return fileName;
    }

    private Attachment lastAttachment   = null;
    private String     lastField        = null;
    private boolean    createAttachments = true;

    public boolean getCreateAttachments() {

        return createAttachments;
    }

    // Turns one body into either a file parameter and attachment, or a decoded text parameter.
    // Parts with no headers, no field name or a multipart/mixed type are skipped, and so is
    // everything when no weblet request is set.
    private void processEntry(final Map headerMap, final StreamBuffer bodyData) {

        if (headerMap == null || webletRequest == null)
            return;

        final String fieldName = getFieldName(headerMap);
        if (fieldName == null)
            return;

        final String subContentType = MultipartInputStreamUtils.getHeader(headerMap, CONTENT_TYPE);

        if (subContentType != null && subContentType.startsWith(MULTIPART_MIXED))
            return;

        // A file part with an empty filename, such as a file input left empty, adds neither a
        // parameter nor an attachment.
        final String fileName = getFileName(headerMap);
        if (fileName != null) {
            // The parameter value is the file name, and the attachment is stored under the file
            // name, not the field name. Setting lastAttachment is what ends parse condition 2.
            if (fileName.length() > 0) {
                webletRequest.addParameter(fieldName, fileName);
                if (createAttachments) {
                    lastAttachment = new Attachment(fieldName, fileName, headerMap, bodyData);
                    webletRequest.addAttachment(fileName, lastAttachment);
                }
            }
        } else {
            // Setting lastField is what ends parse condition 3, even if decoding fails later.
            lastField = fieldName;
            String fieldValue = "";
            if (bodyData != null) {
                try {
                    // Charset order: the part's charset parameter, then a system property keyed by
                    // the XMAPS session locale, then the default encoding.
                    String charset = null;
                    final ByteArrayStreamBuffer stream = (ByteArrayStreamBuffer) bodyData;
                    HeaderFieldBody hfb = new HeaderFieldBody(subContentType);
                    charset = hfb.getParameterValue("charset");

                    if (charset == null) {
                        String sessionLocaleString = null;
                        final MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
                        final Session session = sessionPoolHelper.getWebletSession(WebletSessionPoolType.XMAPS);

                        if (session != null && session.getLocale() != null) {
                            sessionLocaleString = LocaleUtils.toString(session.getLocale());
                        }
                        String defaultCharset = null;
                        if (sessionLocaleString != null) {
                            defaultCharset = SysProp.getProperty("reddot.encoding.default." + sessionLocaleString);
                        }
                        if (defaultCharset == null)
                            defaultCharset = EncodingHelper.getDefaultEncoding();
                        charset = defaultCharset;

                        final String paramDecodingMethod = SysProp.getProperty("reddot.decoding.httpReqParams.method.post");

                        // With the post decoding method set to "guess", a non-UTF-8 charset is
                        // replaced by UTF-8 when the body bytes pass the UTF-8 check.
                        if ("guess".equals(paramDecodingMethod) && !"UTF-8".equalsIgnoreCase(charset) && EncodingHelper.doGuessUTF_8(stream.getBuffer(),
                                (int) stream.getLength())) {
                            charset = "UTF-8";
                        }

                    }
                    // Text fields are read as byte-array buffers, since createStreamBuffer makes
                    // file buffers only for attachment bodies.
                    fieldValue = stream.getBufferAsString(charset);
                } catch (final UnsupportedEncodingException ex) {
                    logLogger.trace("MultipartInputStream.preocessEntry", ex);
                }
            }
            webletRequest.addParameter(fieldName, fieldValue);
        }
    }

    public static final int MAX_HEADER_SIZE = 1024;

    // Reads CRLF-terminated lines into header entries until an empty line. Names are trimmed and
    // lowercased; a repeated name becomes a two-element array of the old and new value. For
    // "Content-Type: text/plain\r\n\r\n" this gives "content-type" mapped to "text/plain".
    protected Map parseHeaders(final String headerPart) {

        final Map<String, Object> headers = new HashMap<String, Object>();
        final char[] buffer = new char[MAX_HEADER_SIZE];
        boolean done = false;
        int j = 0;

        if (headerPart != null && headerPart.length() > 0) {
            try {
                while (!done) {
                    int i = 0;
                    // Copies characters until the last two copied are CR and LF; a line of 1024
                    // characters or more, or input without a final blank line, ends parsing with
                    // an IndexOutOfBoundsException.
                    while (i < 2 || buffer[i - 2] != '\r' || buffer[i - 1] != '\n') {
                        buffer[i++] = headerPart.charAt(j++);
                    }
                    // Drops the trailing CRLF from the line.
                    final String header = new String(buffer, 0, i - 2);
                    if (header.isEmpty()) {
                        done = true;
                    } else {
                        // Lines without a colon are skipped.
                        if (header.indexOf(':') == -1) {
                            continue;
                        }
                        final String headerName = StringUtils.toLowerCase(header.substring(0, header.indexOf(':')).trim());
                        final String headerValue = header.substring(header.indexOf(':') + 1).trim();
                        final String oldEntry = MultipartInputStreamUtils.getHeader(headers, headerName);
                        if (oldEntry != null) {
                            final String[] newArray = {oldEntry, headerValue};
                            headers.put(headerName, newArray);
                        } else {
                            headers.put(headerName, headerValue);
                        }
                    }
                }
            } catch (final IndexOutOfBoundsException e) {
                e.printStackTrace(Console.ignore);
            }
        }
        return headers;
    }

    public static final String MULTIPART = "multipart/";

    @SuppressWarnings({"SimplifiableIfStatement"})
    public static boolean isMultipartRequest(final DSWebletRequest req) {

        final String contentType = req.getHeader(CONTENT_TYPE);
        final boolean isMultipart = (contentType != null) && contentType.startsWith(MULTIPART);
        return isMultipart;
    }

    // Consumes blocks without handing them to the caller, so parameters and attachments get filled
    // in, and stops at the chosen condition: 1 before an attachment body, 2 after an attachment is
    // created, 3 after a text field. It always stops at direct read or end of stream.
    public void parse(final int parseStopCondition, final boolean keepBuffer, final boolean createAttachments) throws IOException {

        // Not allowed once a replay stream exists, just like reading.
        if (currentStreamNumber > 0)
            throw new ConcurrentModificationException();

        // Cleared so that conditions 2 and 3 refer only to parts found during this call.
        lastField = null;
        lastAttachment = null;
        setKeepBuffer(keepBuffer);
        this.createAttachments = createAttachments;
        try {
            while (!parseConditionReached(parseStopCondition)) {
                   // The returned stream is discarded; the block still goes into the kept list
                   // when buffering is on.
                   getNextBuffer();
            }
        } finally {
            bufferedStream = EMPTY_BUFFERED_STREAM;
        }
    }

    // Any stop condition other than 1, 2 or 3 runs until direct read or end of stream.
    private boolean parseConditionReached(final int parseStopCondition) {

        boolean conditionReached = multipartStream.isDirectRead() || multipartStream.isEOF();
        if (!conditionReached) {
            switch (parseStopCondition) {
                case 1:
                    conditionReached = isBeforeAttachment();
                    break;
                case 2:
                    conditionReached = lastAttachment != null;
                    break;
                case 3:
                    conditionReached = lastField != null;
                    break;
            }
        }
        return conditionReached;
    }

    public Attachment getLastAttachment() throws IOException {

        return lastAttachment;
    }

    // True when the next block is the body of a named, non-nested part with a non-empty filename,
    // that is, right after an attachment's headers were parsed. This both sends that body to a
    // temp file and ends parse condition 1.
    private boolean isBeforeAttachment() {

        boolean beforeAttachmnent = false;
        if (multipartStream.getMultipartState() == 2 && currentHeaderMap != null) {
            final String fieldName = getFieldName(currentHeaderMap);
            if (fieldName != null) {
                final String subContentType = MultipartInputStreamUtils.getHeader(currentHeaderMap, CONTENT_TYPE);
                if (subContentType == null || !subContentType.startsWith(MULTIPART_MIXED)) {
                    final String fileName = getFileName(currentHeaderMap);
                    if (fileName != null) {
                        beforeAttachmnent = fileName.length() > 0;
                    }
                }
            }
        }
        return beforeAttachmnent;
    }

    // Parses on until the next attachment and returns it, or returns null if the end or direct
    // read is reached first.
    public Attachment parseNextAttachment(final boolean keepBuffer) throws IOException {

        // Only allowed while attachment creation is on; a parse call with createAttachments false
        // blocks this method until a later parse turns it back on.
        if (!createAttachments)
            throw new IllegalStateException();
        parse(2, keepBuffer, true);
        return getLastAttachment();
    }
}
