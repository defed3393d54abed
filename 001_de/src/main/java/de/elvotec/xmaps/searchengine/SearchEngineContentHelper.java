package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.searchservice.base.commands.ContentInputStream;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.idea.bb.cache.blob.BlobStreamHandler;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

/**
 * Static helpers that turn stored content into a stream for the search engine to index.
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineContentHelper {
    /** Lokaler Logger. */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private SearchEngineContentHelper() {
        super();
    }

    /**
     * Loads the stream for the given content data - the data will be loaded for the given content type.
     *
     * @param contentData
     *        the abstract data if content, e.g. TextData
     * @param contentType
     *        the type of the data
     *
     * @return the stream to retrieve the content
     */
    public static ContentInputStream getInputStream(ContentData contentData, short contentType) {
        ContentInputStream result = null;
        String contentStr;
        InputStream in;
        switch (contentType) {
            // Types 0 and 1 are treated as XML documents; contentData must hold a DOM Document and
            // be TextData, or the casts fail.
            case 0:
            case 1:
                // XML content
                Document doc = BAO.XmlContentData().get((XmlContentData) contentData);
                String encoding = ((TextData) contentData).getEncoding();
                contentStr = DOMHelper.prettyPrint(doc, encoding);
                // Without a DOCTYPE the root element name is used, which a DOCTYPE name must match.
                final String docType = doc.getDoctype() != null ? doc.getDoctype().getName()
                        : doc.getDocumentElement().getNodeName();
                contentStr = SearchEngineFilter.extractSearchableRegions(contentStr, docType, false);
                contentStr = SearchEngineFilter.replaceEntities(contentStr);
                String mimeType = "text/xml; charset=UTF-8";
                try {
                    // The bytes are UTF-8, and the MIME type and the encoding passed along say so.
                    byte[] bytes = contentStr.getBytes("UTF-8");
                    result = new ContentInputStream(DSIOMonitorUtils.newInputStream(bytes), mimeType, "UTF-8", bytes.length);
                } catch (UnsupportedEncodingException e) {

                    // On failure result stays null, so the caller gets null rather than an
                    // exception.
                    logger.warn("Unknown encoding {}", e, encoding);
                }
                break;
            case 4:
            case 7:
                contentStr = BAO.TextData().getText((TextData) contentData);
                // Type 7 is HTML and has its searchable regions extracted and its tags stripped;
                // type 4 is passed on as plain text unchanged.
                if (contentType == 7) {
                    contentStr = prepareHtmlString(contentStr);

                    mimeType = "text/html; charset=UTF-8";
                } else {
                    mimeType = "text/plain; charset=UTF-8";
                }
                try {
                    final byte[] bytes = contentStr.getBytes("UTF-8");
                    result = new ContentInputStream(DSIOMonitorUtils.newInputStream(bytes), mimeType, "UTF-8", bytes.length);
                } catch (UnsupportedEncodingException e) {

                    logger.critical("", e);
                }
                break;
            // any other content type is handled as binary
            default:
                in = BlobStreamHandler.getStream(contentData.getBlob());
                result = new ContentInputStream(in,
                        BAO.BLOB().getMimeType(contentData.getBlob()),
                        null,
                        BAO.BLOB().getSize(contentData.getBlob()));
                break;
        }
        return result;
    }

    /**
     * Keeps only the searchable regions, then strips the dynament tags, then replaces entities.
     * Entity replacement runs last so that decoded characters cannot be mistaken for markup by the
     * earlier steps.
     */
    public static String prepareHtmlString(String content) {
        String result = content;
        result = SearchEngineFilter.extractSearchableRegions(result, "html", false);
        result = SearchEngineFilter.removeCISDynamentTags(result);
        result = SearchEngineFilter.replaceEntities(result);
        return result;
    }
}
