package de.elvotec.idea.blob;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.blob.BLOBImpl;
import de.elvotec.dbsupport.jdo.helper.BlobData;
import de.elvotec.dbsupport.jdo.helper.ByteArrayBlobData;
import de.elvotec.dbsupport.jdo.helper.DbBlob;
import de.elvotec.idea.bb.cache.blob.BlobStreamHandler;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.Mime;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

/**
 * Utility class for BLOB's.
 */
@RevisionInfo(revision = "$Revision: 67584 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BlobUtils {

    /**
     * Receives failures while writing response headers and while reading blob content.
     */
    private static final Logger contentLogger = LoggerFactory.getLogger(new LoggerId("content"));
    /**
     * Static helpers only; not meant to be instantiated.
     */
    private BlobUtils() {
        // NOP
    }
    /**
     * Writes the LOB to the response. Does nothing if the LOB is null.
     * @param session Current session
     * @param request Request from RedDot Delivery Server
     * @param contentName Name of MIME type description
     * @param resp Response to the client
     * @param blob LOB to display
     * @throws Exception IO exception
     */
    public static void showBlob(WebletSession session,
        DSWebletRequest request, String contentName, DSWebletResponse resp,
        BLOB blob) throws Exception {
        // A null blob writes nothing at all, not even headers.
        if (blob != null) {
            // A caching time of 0 means no Cache-Control max-age is added; contentName serves only
            // as the MIME fallback.
            prepareBlobResponse(request, resp, blob, 0L, contentName);
            OutputStream os = resp.getOutputStream();
            // Headers are prepared before the body is written, because they cannot be changed once
            // output has started.
            URL.pumpData(BlobStreamHandler.getStream(blob), os);
            // The stream is flushed but not closed; the response keeps ownership of it.
            os.flush();
        }
    }

    /**
     * Prepare the response to the client when retrieving a LOB.
     * Prepares the response given by {@code resp}.
     * Sets the mimetype of the returned file to the mime type of the blob
     * object, unless the request gives one.
     *
     * @param request Current request.
     * @param resp The response to be prepared.
     * @param blob Requested blob object.
     */
    public static void prepareBlobResponse(DSWebletRequest request,
        DSWebletResponse resp, BLOB blob) {

        // Without a content name, an empty MIME type from the blob is passed on unchanged.
        prepareBlobResponse(request, resp, blob, 0L, null);
    }

    /**
     *
     * Prepare the response to the client when retrieving a LOB.
     * Prepares the response given by {@code resp}. Sets the mimetype of the returned
     * file to the mime type of the blob object, unless the request gives one;
     * if neither is set, it is resolved from {@code contentName}.
     *
     * @param request Current request.
     * @param resp The response to be prepared.
     * @param blob Requested blob object.
     * @param cachingtimeMillis Time to cache in milliseconds.
     * @param contentName contentName
     */
    public static void prepareBlobResponse(DSWebletRequest request,
        DSWebletResponse resp, BLOB blob, long cachingtimeMillis, String contentName) {

        try {

            // A MIME type given in the request overrides the blob's own type.
            String mime = request.getParameter("rdeResponseMimetype");
            if (BasicStringTool.isEmptyString(mime)) {
                mime = BAO.BLOB().getMimeType(blob);
                // Resolution by file name is tried only when a content name is given, with
                // application/octet-stream as the fallback.
                if (BasicStringTool.isEmptyString(mime) && contentName != null) {
                    mime = Mime.getInstance().resolveFilename(contentName,
                        "application/octet-stream");
                }
            }
            resp.setContentType(mime);
            // The length comes from the stored size and has to match the number of bytes streamed
            // afterwards.
            resp.setContentLength(BAO.BLOB().getSize(blob));
            // Last-Modified is the blob's creation time.
            resp.setDateHeader("Last-Modified",
                BAO.BLOB().getCreation(blob).getTime());
            resp.setStatus(200);

            long ctm = System.currentTimeMillis();
            resp.setDateHeader("Date", ctm);
            // Called even when the caching time is 0.
            resp.setHttpCachingHeaderfields(cachingtimeMillis);
            // max-age is written only for a positive caching time and while the system property
            // counts as positive (default "true"). 90000 ms gives max-age=90; 999 ms truncates to
            // max-age=0.
            if (cachingtimeMillis > 0 && StringUtils.isPositive(SysProp.getProperty(
                "reddot.xmaps.xbcr.cachecontrol.maxage", "true"))) {
                resp.setHeader("Cache-Control",
                    "max-age=" + Long.toString(cachingtimeMillis / 1000));
            }

            // Flushing here sends the headers before any body data.
            resp.getOutputStream().flush();

        } catch (IOException rdex) {
            contentLogger.trace("", rdex);
        }
    }

    /**
     * Retrieves the data of a BLOB object as a byte array. <b>Note:</b> This creates a copy the binary content of the blob!
     * @param dao
     *            The blob.
     * @return The byte array.
     */
    public static byte[] getData(BLOB dao) {
        // Works only for BLOBImpl; any other BLOB implementation throws ClassCastException.
        DbBlob dbBlob = ((BLOBImpl) dao).getBlobData();
        BlobData blobData = dbBlob.getBlobDataNoFetch();
        byte[] result;
        if (blobData instanceof ByteArrayBlobData) {
            result = ((ByteArrayBlobData) blobData).getArray();
        } else {
            // Otherwise the whole content is read into memory.
            ByteArrayOutputStream baos = DSIOMonitorUtils.newByteArrayOutputStream();

            InputStream is = null;
            try {
                is = BlobStreamHandler.getStream(dao);
                IOUtils.copy(is, baos);
                baos.flush();
            } catch (IOException e) {
                contentLogger.warn("Error reading blob from database");
                contentLogger.debug("Error reading blob from database", e);
                dbBlob.setCorrupt(true);
            } finally {
                // Closing the input stream is what releases the database resources.
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(baos);
            }
            result = baos.toByteArray();
            // The bytes read are handed back to the blob, even after a failed read.
            BlobStreamHandler.setByteArrayDirty(dao, result);
        }
        return result;
    }

    /**
     * Retrieves the binary content of a BLOB object as an input stream. It is important to close theinput stream after it
     * is no longer needed. Otherwise the data base resources are not released.
     * @param dao
     *            The blob.
     * @return The input stream.
     */
    public static InputStream getDataStream(BLOB dao) {
        // The caller owns the stream and must close it.
        InputStream result = BlobStreamHandler.getStream(dao);
        return result;
    }

    /**
     * Sets the data of a BLOB object.
     * @param blob
     *            The BLOB object.
     * @param nativeContentBuffer
     *            the array of bytes to be set.
     */
    public static void setData(BLOB blob, byte[] nativeContentBuffer) {
        BlobStreamHandler.setByteArray(blob, nativeContentBuffer);
    }
    /**
     * Sets the data of a BLOB object.
     * @param blob
     *            The BLOB object.
     * @param stringData
     *            the string which should be written into the BLOB
     * @param encoding
     *            the byte-encoding used to encode the string
     * @throws UnsupportedEncodingException
     *            Indicates that the given encoding is not supported
     */
    public static void setData(BLOB blob, String stringData, String encoding) throws UnsupportedEncodingException {
        BlobStreamHandler.setString(blob, stringData, encoding);
    }
    /**
     * Sets the data of a BLOB object.
     * @param blob
     *            The BLOB object.
     * @param blobData
     *            the <code>BlobData</code> implementation to set the data of the BLOB
     */
    public static void setData(BLOB blob, BlobData blobData) {
        BlobStreamHandler.setBlobData(blob, blobData);
    }

    /**
     * This Method sets the data of an blob from the inputStream and the size
     * which should be read by the inputstream
     *
     * @param blob
     * @param inputStream
     * @param streamLength
     */
    public static void loadDataFromStream(BLOB blob,
            InputStream inputStream, int streamLength) {
        // The size is set to streamLength whether or not the stream actually delivers that many
        // bytes.
        BlobStreamHandler.setStream(blob, inputStream, streamLength);
        blob.setSize(streamLength);
    }

}
