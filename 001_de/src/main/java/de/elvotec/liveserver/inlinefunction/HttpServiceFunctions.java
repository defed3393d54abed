/*
 * Provides inline helper methods for HTTP service calls: reading a value from a line-based
 * property list, building an MD5 signature over sorted key/value pairs, issuing call ids, and
 * turning an HTTP response into child nodes of an XML element. convertResponseBodyToElement drives
 * the response path. It reads the encoding and context attributes from the delegate, then lets
 * handleCacheId obtain the body text and, when a cache-id is set, store the body as repository
 * content (streamed, swapped to a temp file, or held in memory). The text is then turned into
 * nodes: JSON goes through one of the nested converters, and other types become XML, HTML or plain
 * text according to their MIME type. Each of the three converters returns a single json element
 * for the whole body.
 */
package de.elvotec.liveserver.inlinefunction;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;
import com.weldero.deliveryserver.http.service.api.HttpServiceStore;
import com.weldero.deliveryserver.http.service.api.ICommonHttpMethod;
import com.weldero.deliveryserver.monitoring.api.WeakReferenceHelper;

import de.elvotec.api.common.util.CoaJsonConverter;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbsupport.jdo.helper.FileBlobData;
import de.elvotec.dbsupport.jdo.helper.StreamBlobData;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.pam.SequenceGenerator;
import de.elvotec.idea.hotdeploy.XLetUtils;
import de.elvotec.idea.repository.RepositoryContentItem;
import de.elvotec.idea.repository.RepositoryUtils;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.Mime;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.UniqueIntService;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 68855 $")
public class HttpServiceFunctions {

    /**
     * Used by getCustomJsonConverter to log a failed reflective load.
     */
    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);

    /**
     * Splits the list on CR and LF characters, so blank lines disappear, and returns the rest of
     * the first line that starts with propertyName followed by '='. Returns null when no line
     * matches. Example: the list "a=1\nb=2" with the name "b" yields "2", and a line "a=x=y" with
     * the name "a" yields "x=y".
     */
    public String getValueFromPropertyList(String propertyList, String propertyName) {
        String result = null;
        final StringTokenizer tokenizer = new StringTokenizer(propertyList, "\r\n");

        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            // Appending '=' stops the name "a" from matching a line such as "ab=1".
            if (token.startsWith(propertyName + "=")) {
                result = token.substring((propertyName + "=").length());
                break;
            }
        }

        return result;
    }

    /**
     * Delegates to the four-argument form, passing an empty string as the last argument.
     */
    public String buildFacebookSignature(String applicationSecret, Session session, String applicationKeyValues) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return buildFacebookSignature(applicationSecret, session, applicationKeyValues, "");
    }

    /**
     * @param applicationSecret The secret code which will be used to build the signature. It is provided by facebook.
     * @param session The session handle of the (authenticated) user in the XMS.
     * @param applicationKeyValues All the key/value pairs required to build the signature. This will be sorted by alpahbetical order of keys.
     * @return <signature><sortedKeyValuePairs> generated signature
     */

    public String buildFacebookSignature(String applicationSecret, Session session, String applicationKeyValues,
                                         String keyValues) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Tokens without '=' are dropped. Each kept pair is copied into querySttring in input
        // order, prefixed with '&', while the TreeMap sorts by key and keeps only the last value
        // of a duplicated key.
        StringBuilder querySttring = new StringBuilder();
        StringBuilder builder = new StringBuilder();
        StringBuilder retVal;

        // Keys are ordered by natural String order, which is case-sensitive, so uppercase keys
        // sort before lowercase ones.
        Map<String,String> map = new TreeMap<String, String>();

        StringTokenizer tokenizer = new StringTokenizer(applicationKeyValues, "&");

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int index = token.indexOf('=');
            if (index > -1) {
                String key = token.substring(0, index);
                String value = token.substring(index+1);
                map.put(key, value);
                querySttring.append('&').append(key).append('=').append(value);
            }
        }

        // Sorted pairs are concatenated with no separator between pairs, and the secret is
        // appended last. Example: the input "b=2&a=1" with the secret "s" hashes the string
        // "a=1b=2s".
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }

        builder.append(applicationSecret);

        // md5Hex yields 32 lowercase hex characters. The result is that hash followed by the pairs
        // in their original order, for example "<hash>&b=2&a=1". A duplicated key therefore
        // appears twice in the tail but only once, with its last value, in the hash.
        String md5 = DigestUtils.md5Hex(builder.toString());

        retVal = new StringBuilder(md5).append(querySttring);

        return retVal.toString();
    }

    /**
     * Returns the next value of UniqueIntService as decimal text.
     */
    public String nextCallId(String defaultId) {
        String result = Integer.toString(UniqueIntService.next());
        return result;
    }

    /**
     * Sets the responseEncoding attribute on responseBody and appends the converted body to it.
     * contentType must not be null, because contains is called on it.
     */
    public static void convertResponseBodyToElement(Requestor requestor, Element responseBody, ICommonHttpMethod response, final InlineFunctionDatas delegate) throws Exception {
        String encoding = response.getResponseCharSet();

        // A response-encoding parameter overrides the charset the response declares. The chosen
        // value is both written as the attribute and used by handleCacheId to decode a cached byte
        // body.
        final String responseEncoding = delegate.getAttributeValue(
                new NameBean(AttributeConstants.Source.PARAM, "response-encoding"), encoding);
        responseBody.setAttribute("responseEncoding", responseEncoding);

        String contentType = response.getContentType();

        final Document document = NullHandlerDocumentWrapper.decorateNullHandler(responseBody.getOwnerDocument());
        final String cacheId = delegate.getAttributeValue(new NameBean(AttributeConstants.Source.CONTEXT, "cache-id"), null);
        final String jsonConverterClass = delegate.getAttributeValue(new NameBean(AttributeConstants.Source.CONTEXT, "json-converter"), null);

        // Swapping is only evaluated when a cache-id is set, because only the caching path in
        // handleCacheId uses it.
        final boolean shouldBeCached = !StringUtils.isEmptyString(cacheId);
        final boolean swappingRequested = shouldBeCached && swappingRequested(response, delegate, contentType);

        // handleCacheId must run before conversion, because it may consume the response stream. It
        // returns the text to convert, which is a fixed placeholder message when the body was
        // streamed or swapped instead of read. JSON is never streamed or swapped, so the JSON
        // branch always receives the real body.
        final String responseBodyAsString = handleCacheId(requestor, response, delegate, contentType,
                swappingRequested, responseEncoding);

        // Look what kind of content we got and generate the output
        if (contentType.contains("json")) {
            // The store supplies the default converter strategy, and the custom class name when no
            // json-converter attribute is given.
            HttpServiceStore httpServiceStore = Startup.getDiscoverSingleton().get(HttpServiceStore.class);

            // choose converter
            final String jsonConverterStrategy = !StringUtils.isEmptyString(jsonConverterClass) ? "custom" : httpServiceStore.getJson2xmlConverterStrategy(); //"plain" $ "algebraic" $ "functional"

            // Functional is the fallback for any strategy other than algebraic, plain or custom,
            // and also when getCustomJsonConverter returns null.
            CoaJsonConverter jsonConverter = new JsonConverter_Functional();
            if ("algebraic".equals(jsonConverterStrategy)) {
                jsonConverter = new JsonConverter_Algebraic();
            } else if ("plain".equals(jsonConverterStrategy)) {
                jsonConverter = new JsonConverter_Plain();
            } else if ("custom".equals(jsonConverterStrategy)) {
                // A json-converter attribute takes precedence over the store's custom class;
                // setting the attribute also forced the strategy to custom above.
                final String customconverterClassname = !StringUtils.isEmptyString(jsonConverterClass) ? jsonConverterClass :
                        httpServiceStore.getJson2xmlConverterCustomClass();
                CoaJsonConverter customConverter = getCustomJsonConverter(customconverterClassname);
                if (customConverter != null) {
                    jsonConverter = customConverter;
                }
            }

            // The converter's single json element is appended. Parse errors in the body propagate
            // to the caller.
            responseBody.appendChild(jsonConverter.convert(document, responseBodyAsString));
        } else {
            // this is not really a json
            final short lsType = Mime.getInstance().getCisTypeFromMimeType(contentType);
            // The MIME mapping decides the output. Types 0 and 1 are parsed as XML, type 2 yields
            // a fixed marker text, type 7 wraps the body as CDATA in an html element, and any
            // other type yields an unsupported-type message.
            switch (lsType) {
                case 0:
                case 1:
                    // A null body adds nothing for the parsed types.
                    if (responseBodyAsString != null) {
                        // A null parse result keeps the raw text as a text node. Otherwise the
                        // root element is deep-imported, because a node from another document
                        // cannot be appended directly.
                        final Document responseBodyDocument = DOMHelper.parse(responseBodyAsString);
                        if (responseBodyDocument == null) {
                            responseBody.appendChild(document.createTextNode(responseBodyAsString));
                        } else {
                            responseBody.appendChild(document.importNode(responseBodyDocument.getDocumentElement(), true));
                        }
                    }
                    break;

                case 2:
                    responseBody.appendChild(document.createTextNode("Blob content"));
                    break;

                case 7:
                    responseBody.appendChild(DOMHelper.createElementWithCdataNode(document, "html", responseBodyAsString));
                    break;

                default:
                    responseBody.appendChild(document.createTextNode("content type:" + contentType + " is not supported."));
                    break;
            }
        }
    }

    /**
     * First tries a reflective instance of classname. Only when that throws
     * IllegalArgumentException is the exception logged and the hot-deploy XLet factory asked for a
     * JSONCONVERTER object. Returns null when neither source supplies one. A class that is not a
     * CoaJsonConverter fails with ClassCastException.
     */
    private static CoaJsonConverter getCustomJsonConverter(String classname) {
        CoaJsonConverter converter;
        try {
            converter = (CoaJsonConverter) ReflectionHelper.newInstance(HttpServiceFunctions.class.getName(), classname);
        } catch (IllegalArgumentException e) {
            logger.error("", e);
            // look if converter is part of hot-deploy
            XLetFactory xletFactory = XLetUtils.getXLetFactory();
            converter = (CoaJsonConverter) xletFactory.getInstance(classname, HotDeployConstants.ObjectType.JSONCONVERTER);
            if (converter == null) {
                logger.warn("Cannot find custom class - using default converter strategy 'functional'.");
            }
        }
        return converter;
    }

    /**
     * Is the result content a potential candidate for swapping?
     *
     * @param response
     * @param delegate
     * @param contentType
     * @return True if swapping is configured, false if not
     */
    private static boolean swappingRequested(ICommonHttpMethod response, final InlineFunctionDatas delegate, String contentType) {
        // Only MIME type 2 is ever a swap candidate. The result stays false when Content-Length is
        // absent, empty or not positive, or when size-swap is unset.
        boolean swappingRequested = false;

        final short lsType = Mime.getInstance().getCisTypeFromMimeType(contentType);
        if (2 == lsType) {
            // Get the response size
            int contentLength = -1;
            Map<String, String> headers = response.getResponseHeaders();
            if (headers != null) {
                final String contentLengthValue = headers.get("Content-Length");
                if (!StringUtils.isEmptyString(contentLengthValue)) {
                    // A non-numeric Content-Length throws NumberFormatException to the caller.
                    contentLength = Integer.parseInt(contentLengthValue);
                }
            }

            // Get size to swap from config tag
            final String sizeSwap = delegate.getAttributeValue(new NameBean(AttributeConstants.Source.CONTEXT, "size-swap"), null);
            if (!StringUtils.isEmptyString(sizeSwap) &&
                    contentLength > 0) {
                // Argument is in kB - convert to byte
                final int sizeSwapInt = Integer.parseInt(sizeSwap) * 1000;

                // Swapping is requested if the media is big enough
                swappingRequested = (sizeSwapInt > 0) &&
                        (sizeSwapInt <= 0 || ((contentLength) >= sizeSwapInt));
            }
        }

        return swappingRequested;
    }

    /**
     * Write the result content a persistent cache according to the
     * cache-id config entry (persist cache)
     *
     * @param response
     * @param delegate
     * @param contentType
     * @param swappingRequested
     * @param responseEncoding
     * @throws Exception
     */
    private static String handleCacheId(final Requestor requestor, ICommonHttpMethod response, InlineFunctionDatas delegate, String contentType, boolean swappingRequested, String responseEncoding) throws Exception {
        // Returns the text to convert: a fixed message when the body went to a stream or a temp
        // file, the decoded bytes when the body was read into memory, and otherwise
        // getResponseBodyAsString.
        String bodyText = null;
        final String cacheId = delegate.getAttributeValue(new NameBean(AttributeConstants.Source.CONTEXT, "cache-id"), null);
        if (!StringUtils.isEmptyString(cacheId)) {
            // For text types the response encoding is appended as a charset to the stored MIME
            // type, so text/xml with UTF-8 becomes "text/xml; charset=UTF-8". The BLOB itself
            // keeps the bare type.
            String blobContentType = contentType.startsWith("text") ? contentType + "; charset=" + responseEncoding : contentType;
            String projectName = delegate.getAttributeValue(new NameBean(AttributeConstants.Source.CONTEXT, "project"), null);
            // Without a project attribute the default project is used, both in the lookup key and
            // for the stored content.
            if (StringUtils.isEmptyString(projectName)) {
                projectName = ProjectPropertyUtils.getDefaultProject();
            }

            // Get the response size
            int contentLength = -1;
            // Content-Length is parsed again here. A value of -1 means unknown and rules out
            // direct streaming.
            Map<String, String> headers = response.getResponseHeaders();
            if (headers != null) {
                final String contentLengthValue = headers.get("Content-Length");
                if (!StringUtils.isEmptyString(contentLengthValue)) {
                    contentLength = Integer.parseInt(contentLengthValue);
                }
            }

            // Somebody wants to write this to an content object
            final String cacheLookupName = ObjectNamingKeyUtils.getContentStructuredKey("xmaps.content", cacheId, projectName);

            final BLOB blob = BAO.BLOB().newBLOB("byte[]", contentType);

            final boolean directStream = StringUtils.isPositive(delegate.getAttributeValue(new NameBean(AttributeConstants.Source.CONTEXT, "direct-stream"), null));
            // Direct streaming takes precedence over swapping. It needs a known positive length,
            // stream support and non-JSON content, because JSON must be read into text for
            // conversion.
            if (directStream &&
                contentLength > 0 &&
                response.isGetResponseBodyAsStreamSupported() &&
                !contentType.contains("json")) {
                // Do not swap, stream directly
                final byte[] buf = new byte[8192];

                // A stream was returned - set this and don't access the content, it might be very large
                final InputStream responseInputStream = response.getResponseBodyAsStream();
                    // One buffer of up to 8192 bytes is read first and then placed back in front
                    // of the remaining stream by the SequenceInputStream, so the blob reads the
                    // body from its start.
                    final int read = responseInputStream.read(buf);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf, 0, read);
                    final SequenceInputStream sequenceInputStream = new SequenceInputStream(byteArrayInputStream, responseInputStream);

                    // The header's Content-Length is passed as the declared size of the stream
                    // data.
                    final StreamBlobData streamBlobData = new StreamBlobData(sequenceInputStream, contentLength);
                    BAO.BLOB().setData(blob, streamBlobData);

                    // This is to clean up the stream (and remove the blob from the cache) in the case the stream is never accessed
                    DSHelperProvider.get(WeakReferenceHelper.class).addWeakClosable(sequenceInputStream, () -> CacheUtils.remove(cacheLookupName, requestor));

                    // The body is not read here, so the caller converts this message instead of
                    // the content.
                    bodyText = "content is about to be streamed ...";
            } else if (swappingRequested &&
                response.isGetResponseBodyAsStreamSupported() &&
                !contentType.contains("json")) {
                // Needs to be swapped to alternative storage
                // Write the stuff into a temporary file
                final File tempFile = writeResponse2File(response);
                DSHelperProvider.get(WeakReferenceHelper.class).addWeakFile(tempFile);

                BAO.BLOB().setData(blob, new FileBlobData(tempFile));
                bodyText = "content is about to be swapped ...";
            } else if (response.isGetResponseBodyAsCharArraySupported()) {
                byte[] byteArray = response.getResponseBodyAsCharArray();
                if (byteArray != null) {
                    BAO.BLOB().setData(blob, byteArray);
                    bodyText = new String(byteArray, responseEncoding);
                }
            }

            // The blob is wrapped as content data with the default locale and the
            // charset-qualified MIME type, then added to new final StandardContent named cacheId.
            ContentData cntData = BAO.BlobContentData().newBlobContentData(blob);
            BAO.ContentData().setLocale(cntData, LocaleUtils.getDefaultLocale());
            BAO.ContentData().setMimeType(cntData, blobContentType);

            StandardContent content = BAO.StandardContent().newStandardContent((short) 2, cacheId, "", projectName);
            content.setFinalStatus(true);
            BAO.StandardContent().add(content, cntData);
            content.setName(cacheId);

            // Binding under the structured key for cacheId and project makes the content available
            // in the repository; this is the same key the direct-stream cleanup removes.
            RepositoryUtils.bindObject(requestor, cacheLookupName, RepositoryContentItem.ReferenceType.CONTENT,
                    content, BAO.StandardContent().getCacheSize(content));
        }
        // Also reached when no cache-id is set, so the body is simply read as a string in that
        // case.
        if (bodyText == null) {
            bodyText = response.getResponseBodyAsString();
        }
        return bodyText;
    }

    /**
     * Write the HTTP response output of this call to an temporary file.
     *
     * @param response
     *            The HTTP response object
     * @return The temporary file
     * @throws Exception
     */
    private static File writeResponse2File(ICommonHttpMethod response) throws Exception {
        final String fileName;

        // Sequence numbers give nearly unique names for the temporary files
        synchronized (HttpServiceFunctions.class) {
            // The class lock serialises access to the sequence. The file name is "httpSvcUtils"
            // plus the number in hex, so 255 gives "httpSvcUtilsff".
            long uid = SequenceGenerator.getInstance().getNextInSequence();
            fileName = "httpSvcUtils" + Long.toHexString(uid);
        }

        final File file = new File(FileNames.getTempDir(), fileName);
        // Creates the temp directory if it is missing.
        file.getParentFile().mkdirs();

        try (final FileOutputStream fos = new FileOutputStream(file)) {
            try (final InputStream is = response.getResponseBodyAsStream()) {
                final byte[] b = new byte[8192];
                // Copies the body in chunks of up to 8192 bytes until read returns -1.
                // Try-with-resources closes both streams, even on failure.
                for (int count = is.read(b); count > -1; count = is.read(b)) {
                    fos.write(b, 0, count);
                }
                fos.flush();
            }
        }

        return file;
    }

    /**
     * convert json data to xml adhering the COA spec
     * json object will be converted to object nodes whose member nodes have attribute name="name of the property"
     * json array will be converted to array nodes
     * the elements of an array are converted to item nodes
     */
    public static class JsonConverter_Algebraic implements CoaJsonConverter {

        /**
         * Reads consecutive JSON values until the tokener has no more input, so several top-level
         * values become several children of one json element. A top-level value that is neither an
         * array nor an object throws ClassCastException.
         */
        @Override
        public Element convert(Document document, String body) throws Exception {

            Element result = document.createElement("json");

            final JSONTokener tokener = new JSONTokener(body);

            while (tokener.more()) {
                Object o = tokener.nextValue();
                if (o instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) o;
                    result.appendChild(jsonArray2Xml(document, jsonArray));
                } else {
                    JSONObject jsonObject = (JSONObject) o;
                    result.appendChild(jsonObject2Xml(document, jsonObject));
                }
            }

            return result;
        }

        /**
         * Keys are visited in sorted order through a TreeSet copy. Each key becomes a member
         * element whose name attribute holds the key and whose content is a nested element or the
         * value's text. Example: {"b":1,"a":[true]} gives object, then member a holding array/item
         * "true", then member b holding "1".
         */
        private Element jsonObject2Xml(Document document, JSONObject jsonObject) throws JSONException {

            Element result = document.createElement("object");

            final Iterator<String> iter = (Iterator<String>) ReflectionHelper.cast(new java.util.TreeSet<String>(jsonObject.keySet()).iterator());
            while (iter.hasNext()) {
                final String key = iter.next();

                final Object value = jsonObject.get(key);
                Element item = document.createElement("member");
                result.appendChild(item);
                item.setAttribute("name", key);

                if (value instanceof JSONObject) {
                    item.appendChild(jsonObject2Xml(document, (JSONObject) value));
                } else if (value instanceof JSONArray) {
                    item.appendChild(jsonArray2Xml(document, (JSONArray) value));
                } else {
                    item.appendChild(document.createTextNode(value.toString()));
                }
            }

            return result;
        }

        /**
         * Every element, in index order, becomes an item element, and nested values recurse in the
         * same way.
         */
        private Element jsonArray2Xml(Document document, JSONArray jsonArray) throws JSONException {
            Element result = document.createElement("array");

            for (int i = 0; i < jsonArray.length(); i++) {
                final Object object = jsonArray.get(i);
                Element item = document.createElement("item");
                result.appendChild(item);

                if (object instanceof JSONObject) {
                    item.appendChild(jsonObject2Xml(document, (JSONObject) object));
                } else if (object instanceof JSONArray) {
                    item.appendChild(jsonArray2Xml(document, (JSONArray) object));
                } else {
                    item.appendChild(document.createTextNode(object.toString()));
                }
            }

            return result;
        }
    }

    /**
     * convert data to xml without col specific overhead - just data
     * json object will be converted to objects having the property name as node name
     * json array will not have an aggregative node but will be directly attached to it's parent node - one again having
     * the property name
     * EXCEPTION - toplevel array will created objects with generic incrementing names
     */
    public static class JsonConverter_Functional implements CoaJsonConverter {

        /**
         * Uses the same top-level loop as the algebraic converter, but writes children straight
         * into the json element without wrapper nodes.
         */
        @Override
        public Element convert(Document document, String body) throws Exception {

            Element result = document.createElement("json");

            final JSONTokener tokener = new JSONTokener(body);

            while (tokener.more()) {
                Object o = tokener.nextValue();
                if (o instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) o;
                    jsonArray2Xml(document, jsonArray, result, null, 0);
                } else {
                    JSONObject jsonObject = (JSONObject) o;
                    jsonObject2Xml(document, jsonObject, result);
                }
            }

            return result;
        }

        /**
         * Each key becomes an element named after the key. An array value is expanded into
         * repeated sibling elements with that name under result, so {"a":[1,2]} gives two a
         * elements holding 1 and 2. A key that is not a valid XML name makes createElement throw a
         * DOMException.
         */
        private void jsonObject2Xml(Document document, JSONObject jsonObject, Element result) throws JSONException {

            final Iterator<String> iter = (Iterator<String>) ReflectionHelper.cast(new java.util.TreeSet<String>(jsonObject.keySet()).iterator());
            while (iter.hasNext()) {
                final String key = iter.next();

                final Object value = jsonObject.get(key);
                if (value instanceof JSONObject) {
                    Element child = document.createElement(key);
                    result.appendChild(child);
                    jsonObject2Xml(document, (JSONObject) value, child);
                } else if (value instanceof JSONArray) {
                    jsonArray2Xml(document, (JSONArray) value, result, key, 0);
                } else {
                    Element child = document.createElement(key);
                    result.appendChild(child);
                    child.appendChild(document.createTextNode(value.toString()));
                }
            }
        }

        /**
         * Elements are named after key when it is given, otherwise _item_ followed by depth. An
         * inner array inside a keyed array restarts at depth 0, while an inner array inside an
         * unkeyed one goes one level deeper. Example: the top-level array [[1],[2,3]] gives
         * _item_0 elements holding _item_1 children, and {"k":[[1]]} gives k holding _item_0 with
         * the text 1.
         */
        private void jsonArray2Xml(Document document, JSONArray jsonArray, Element result, String key, int depth) throws JSONException {
            for (int i = 0; i < jsonArray.length(); i++) {
                final Object object = jsonArray.get(i);
                Element child = document.createElement(key != null ? key : "_item_" + depth);
                result.appendChild(child);

                if (object instanceof JSONObject) {
                    jsonObject2Xml(document, (JSONObject) object, child);
                } else if (object instanceof JSONArray) {
                    jsonArray2Xml(document, (JSONArray) object, child, null, key != null ? 0 : depth + 1);
                } else {
                    child.appendChild(document.createTextNode(object.toString()));
                }
            }
        }
    }

    /**
     * convert json data to xml following this scheme:
     * <json>
     * <![CDATA[
     * ...
     * all the stuff
     * ...
     * ]]>
     * </json>
     */
    public static class JsonConverter_Plain implements CoaJsonConverter {
        /**
         * Wraps the unparsed body in a single CDATA section, so the content is never checked as
         * JSON.
         */
        @Override
        public Element convert(Document document, String body) throws Exception {
            Element result = document.createElement("json");

            result.appendChild(document.createCDATASection(body));

            return result;
        }
    }
}
