/*
 * Wraps one incoming servlet request, supplied as RequestData, as a weblet request. It keeps an
 * editable parameter table in a WebletRequestParameterHandler, alongside the query string, request
 * URI, session id, locale info and, for multipart posts, a MultipartInputStream plus a map of
 * attachments. newInstance builds the object and then calls init, which starts parsing the
 * multipart body. cloneAndModify derives a nested request for another weblet: the nested request
 * shares this request's session, locale and multipart stream, and rebuilds its parameters from a
 * chosen subset plus the supplied values. toUrl and getParametersAsString turn the parameter table
 * into a query string, controlled by the bit flags declared here.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.DSInetAddress;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.div.apachefileupload.Attachment;
import de.elvotec.idea.bb.div.apachefileupload.MultipartInputStream;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.report.ReportDataCollector;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.IteratorUtils;

/**
 * This class holds the request data. It also associates the ThreadId of the call
 * that initiated the WebletCall; depending on that information content may
 * be read from or assigned to the request
 * The ThreadId belonging to a WebletRequest is taken from the ThreadID of the Request
 * initiating the WEB-Weblet call. Every nested Request within a Weblet call thus
 * has the same ThreadID.
 */
@SuppressWarnings({"UnusedDeclaration"})
@RevisionInfo(revision = "$Revision: 1.161 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebletRequestImpl implements DSWebletRequest, Serializable {

    private static final long serialVersionUID = -4391573469647344116L;

    private static Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

    // init reads this system property with default "0" and parses it as an int; if it is not a
    // number, the error is logged and 0 is passed to MultipartInputStream.
    public final static String SYSPROP_MAXUPLSIZE = "reddot.idea.upload.maxsize";
    // Parameter name under which setSession stores the thread id of the RequestData.
    public static final String VALUE_WEBLETREQUEST_RELID = "rdeRequestRelId";
    // Name that getParametersAsString leaves out when the NO_RDELOCALEATTR flag is set.
    public static final String VALUE_RDE_LOCALE_ATTR = "rdeLocaleAttr";
    // Decode methods for HTTP request parameters
    public static final String PARAM_DECODE_METHOD_NONE = "none";
    public static final String PARAM_DECODE_METHOD_GUESS = "guess";

    // In getParametersAsString this bit drops every name for which isStandardParameterName is
    // true, but cloneAndModify reads the same bit as "copy the non-standard parameters".
    public final static int NO_STANDARDPARAMETER = 0x1;
    // In getParametersAsString this bit writes only the first value of each parameter;
    // cloneAndModify reads it as "copy the rde-rd:httpHeader- parameters".
    public final static int NO_MULTIVALUES = 0x2;
    /**
     * only for URLs: repeats name with every value;
     * otherwise multiple values are sorted like in Request:
     * p=v1&p=v2;
     * p=v1,v2
     */
    public final static int REPEAT_MULITIVALUE_NAMES = 0x4;
    /**
     * Encode parameter names
     */
    public final static int NAME_ENCODED = 0x8;
    /**
     * Encode parameter values
     */
    public final static int VALUE_ENCODED = 0x10;
    /**
     * Encode parameter values and names
     */
    public final static int ENCODED = NAME_ENCODED | VALUE_ENCODED;
    /**
     * Allow nonstring values.
     */
    public final static int ALLOW_NONSTRING_VALUES = 0x20;
    /**
     * Exclude rde* params
     */
    public final static int NO_PREFIX_RDE = 0x40;
    /**
     * Exclude rdeLocaleAttr
     */
    public final static int NO_RDELOCALEATTR = 0x80;

    /**
     * Parameter kann mit UTF-8 dekodiert werden, wenn kein Charset vorhanden.
     */
    public static final int VALUE_UTF_8 = 0x100;

    /**
     * Names of the standard request parameters
     */
    private static final Set<String> standardParameterNames = new HashSet<String>();

    static {
        // Filled once in the static initializer; isStandardParameterName also accepts names by
        // prefix, so a set lookup is what makes cpssessionid and cpsapplication standard.
        standardParameterNames.add("rde-rd:path-info");
        standardParameterNames.add("rde-rd:query-string");
        standardParameterNames.add("rdePrefix");
        standardParameterNames.add("rdeAbsolutePrefix");
        standardParameterNames.add("rdeContextRoot");
        standardParameterNames.add("rdeServletMapping");
        standardParameterNames.add("rde-rd:dynament-result");
        standardParameterNames.add("rdeHttpsServer");
        standardParameterNames.add("rdeHttpServer");
        standardParameterNames.add("rdeServletServer");
        standardParameterNames.add("rdeInternalCaller");
        standardParameterNames.add("rde-rd:contentname");
        standardParameterNames.add("cpssessionid");
        standardParameterNames.add("cpsapplication");
    }

    // Stays null until setSession receives a non-null session; toUrl and cloneAndModify read it,
    // and cloneAndModify calls getId on it.
    private WebletSession session;

    // Starts as the raw servlet query string; a clone instead gets the query built from the map or
    // string passed to cloneAndModify.
    private String queryString;

    // For a clone this is rebuilt from the weblet alias and session id, with the clone's query
    // string appended when it is not empty.
    private String requestURI;

    // Taken from the URL path tokens; if that is empty, taken from the cpssessionid parameter.
    private String sessionId;

    private boolean httpsProtocol;

    // The no-arg constructor creates an empty handler, and the RequestData constructor replaces it
    // with one built from the request data's parameters.
    private WebletRequestParameterHandler requestParameterHandler;

    // Set up from the servlet request; cloneAndModify passes the same instance on to the clone.
    private LocaleInfo localeInfo;

    private boolean webserviceWebletCall = false;

    private ReportDataCollector reportDataCollector;

    // Set to true by setReportDataCollector even when the collector passed in is null; no method
    // shown resets it.
    private boolean reportingEnabled = false;

    // setSessionId resets this to false.
    private boolean sessionIdFromCookie;

    // Read from the rdeCOQ parameter once, at construction.
    private String coqId;

    private RequestData requestData;

    // True only on objects returned by cloneAndModify.
    private boolean isClone = false;

    /**
     * Stand du Standard-Parameter, die sich im Zustand verändern,
     * aber im diesen Objekt abgelegt werden
     */
    private static final String CLONEMODIFY_STDPARAMLIST[] = {
            "rdePrefix",
            "rdeAbsolutePrefix",
            "rdeUrlParamSessionID",
            "rdeUrlPathSessionID",
            "rdeSessionID",
            "rdeContextRoot",
            "rdeServletMapping",
            "rdeHttpsServer",
            "rdeHttpServer",
            "rdeServletPath",
            "rdeContextPath",
            "rdeServletServer"
    };

    /*
     * MultipartInputStream
     */
    private MultipartInputStream multipartInputStream = null;
    // Created lazily by addAttachment and keyed by file name; stays null until the first
    // attachment with a non-empty name arrives.
    private Map<String, Attachment> attachments;

    // Stop conditions handed to MultipartInputStream.parse through parseMultipartRequest; init
    // uses MULTIPART_PARSE_TO_NEXT_ATTACHMENT.
    public final static int MULTIPART_PARSE_FULL = 0;
    public final static int MULTIPART_PARSE_TO_NEXT_ATTACHMENT = 1;
    public final static int MULTIPART_PARSE_NEXT_ATTACHMENT = 2;
    public final static int MULTIPART_PARSE_NEXT_FIELD = 3;

    // Cached unbuffered stream for multipart requests, created on the first getInputStream(false)
    // call and returned again on later calls.
    private ServletInputStream inputStream = null;

    // Sets only the parameter handler; requestData and the other fields stay unset.
    protected WebletRequestImpl() {
        requestParameterHandler = new WebletRequestParameterHandler();
    }

    /**
     * Creates and initializes a request instance
     *
     * @param requestData the data of the request
     * @return the new request
     */
    public static WebletRequestImpl newInstance(final RequestData requestData) {
        WebletRequestImpl result = new WebletRequestImpl(requestData);
        // The constructor does no multipart parsing, so init must run before the request is handed
        // out.
        result.init();
        return result;
    }

    /**
     * create a request instance
     *
     * @param requestData Holds the Threading information of the WebletCall
     */
    private WebletRequestImpl(final RequestData requestData) {
        // The handler this() creates is replaced two lines below by one filled from the request
        // data.
        this();
        this.requestData = requestData;
        requestParameterHandler = new WebletRequestParameterHandler(requestData.getParameters());
        session = null;
        setHttpsProtocol();
        queryString = requestData.getRequest().getQueryString();
        requestURI = requestData.getRequest().getRequestURI();
        // The cpssessionid fallback reads through getParameter, so it must come after the handler
        // has been filled from requestData.
        sessionId = requestData.getUrlPathTokens().getSessionId();
        if (BasicStringTool.isEmptyString(sessionId)) {
            sessionId = getParameter("cpssessionid");
        }
        coqId = getParameter("rdeCOQ");
        localeInfo = new LocaleInfo();
        localeInfo.setup(requestData.getRequest());
    }

    public void init() {
        try {
            // The multipart test is run again here on the finished object, because the constructor
            // never opens the stream.
            if (MultipartInputStream.isMultipartRequest(this)) {
                int maxUploadSize = 0;
                try {
                    maxUploadSize = Integer.parseInt(SysProp.getProperty(SYSPROP_MAXUPLSIZE, "0"));
                } catch (NumberFormatException ex) {
                    logger.log("Invalid Number in system-property '{}'", ex, SYSPROP_MAXUPLSIZE);
                }
                // The stream is given this request together with the size limit; from this point
                // on, the parseMultipartRequest overloads use it.
                multipartInputStream = new MultipartInputStream(requestData.getRequest().getInputStream(), this, maxUploadSize);
                // Parses buffered, up to the MULTIPART_PARSE_TO_NEXT_ATTACHMENT stop condition;
                // the rest of the body is left for later parse calls or for the attachment
                // iterator.
                parseMultipartRequest(MULTIPART_PARSE_TO_NEXT_ATTACHMENT, true);
            }
        } catch (IOException ex) {
            // The IOException is only logged, so newInstance still returns the request.
            logger.log("Exception parsing MultipartRequest", ex);
        }
        // Runs whether the request is multipart or not, and after any parse error.
        WebletRequestDebugLogger.log(this);
    }

    public WebletRequestParameterHandler getRequestParameterHandler() {
        return requestParameterHandler;
    }

    /**
     * returns true, if request is MultipartRequest, otherwise false
     *
     * @return true for a multipart request
     */
    public boolean isMultipartRequest() {
        // Evaluated on each call rather than cached in a field.
        return MultipartInputStream.isMultipartRequest(this);
    }

    /**
     * starts or continues parsing of multipart request
     */
    public void parseMultipartRequest(int parseStopCondition, boolean buffered, boolean createAttachments) throws IOException {
        // Requires multipartInputStream, which only init or cloneAndModify assign, so it is meant
        // for multipart requests only.
        multipartInputStream.parse(parseStopCondition, buffered, createAttachments);
    }

    public void parseMultipartRequest(int parseStopCondition, boolean buffered) throws IOException {
        // Keeps the stream's current createAttachments setting.
        parseMultipartRequest(parseStopCondition, buffered, multipartInputStream.getCreateAttachments());
    }

    /**
     * starts or continues parsing of multipart request
     */
    public void parseMultipartRequest(int parseStopCondition) throws IOException {
        // Parses unbuffered and keeps the stream's createAttachments setting.
        parseMultipartRequest(parseStopCondition, false, multipartInputStream.getCreateAttachments());
    }

    public IteratorWrapper<Attachment> getAttachmentIterator(boolean buffered) {
        // By default attachments are read from the stream as the iterator advances.
        return getAttachmentIterator(buffered, true);
    }

    /**
     * Returns an iterator over all attachments.
     * Without parseStream, attachments must have been parsed before
     *
     * @return iterator over all attachments
     */
    @SuppressWarnings({"unchecked"})
    public IteratorWrapper<Attachment> getAttachmentIterator(boolean buffered, boolean parseStream) {
        // Non-multipart requests are rejected with IllegalStateException, so callers should check
        // isMultipartRequest first.
        if (!isMultipartRequest()) {
            throw new IllegalStateException("No Multipart Request");
        }
        if (!buffered) {
            // An unbuffered iteration discards the stream's buffer before any attachment is
            // returned.
            multipartInputStream.discardBuffer();
        }
        Iterator<Attachment> attIter = null;
        if (parseStream) {
            // This iterator reads further from the stream and is also given the attachments
            // collected so far.
            attIter = new AttachmentIterator(multipartInputStream, attachments);
        } else {
            if (attachments == null) {
                // When no attachment has been collected, an empty iterator is returned rather than
                // null.
                attIter = Collections.<Attachment>emptyList().iterator();
            } else {
                attIter = attachments.values().iterator();
            }
        }
        return new IteratorWrapper<Attachment>(attIter);
    }

    /**
     * Clones the weblet request
     *
     * @param webletAlias    weblet name, used to modify current Request with that new weblet name
     * @param remainder      weblet query remainder, used to modify current Request with that query remainder
     * @param requestMode    combination of NO_STANDARDPARAMETER (transfer non standard parameters)
     *                       and NO_MULTIVALUES (transfer HTTP header parameters)
     * @return a modified copy of the request
     * @throws CloneNotSupportedException
     */
    public WebletRequestImpl cloneAndModify(String webletAlias, String remainder,
                                            Map requestParametersAsMap, String requestParametersAsString,
                                            int requestMode) throws CloneNotSupportedException {

        // The cloned RequestData has its parameters emptied, so the constructor below starts the
        // clone with an empty handler.
        RequestData requestDataCloned = requestData.clone();
        requestDataCloned.getParameters().removeAllParameters();
        // The constructor also recomputes the session id, coq id and locale from the cloned data;
        // the session id and locale are then overwritten with this request's values.
        WebletRequestImpl target = new WebletRequestImpl(requestDataCloned);

        // The remainder is set here because the rde-rd:path-info value written further down reads
        // it back.
        target.getRequestData().setQueryRemainder(remainder);
        target.isClone = true;
        target.session = this.session;
        target.sessionId = this.sessionId;
        target.localeInfo = this.localeInfo;
        target.httpsProtocol = this.httpsProtocol;

        // The map takes priority over the string; if both are null the clone has no query string.
        if (requestParametersAsMap != null) {
            target.queryString = URL.map2QueryString(requestParametersAsMap);
        } else if (requestParametersAsString != null) {
            target.queryString = requestParametersAsString;
        } else {
            target.queryString = null;
        }

        // For alias "shop" and session id "S1" this gives the absolute path, then "/shop/S1", then
        // "?a=1" when the query string is "a=1"; setSession must have been called first.
        target.requestURI = WebletRequestUtils.getAbsolutePath(webletAlias) + "/" + webletAlias + "/" + this.session.getId();

        if (target.queryString != null && target.queryString.length() > 0) {
            target.requestURI = target.requestURI + "?" + target.queryString;
        }

        // Clears any parameters the constructor may have put in place before the selective copy
        // below.
        target.removeAllParameters();

        // Example: requestMode 3 sets both flags, so both header parameters and non-standard
        // parameters are copied.
        boolean transferNonStandardParams = (requestMode & NO_STANDARDPARAMETER) > 0;
        boolean transferHTTPHeaderParams = (requestMode & NO_MULTIVALUES) > 0;

        // Erst die nicht reservierten folgen lassen
        if (transferNonStandardParams || transferHTTPHeaderParams) {
            for (String key : this.requestParameterHandler.getParameters().keySet()) {
                // Header parameter names start with "rde", which makes them standard, so they are
                // copied only through the NO_MULTIVALUES bit.
                if ((key.startsWith("rde-rd:httpHeader-") && transferHTTPHeaderParams) ||
                        (!isStandardParameterName(key) && transferNonStandardParams)) {
                    String[] value = this.requestParameterHandler.getParameterValues(key);
                    target.setParameter(key, value);
                }
            }
        }

        // nun die gewünschten Request Parameter an das Ziel hängen
        if (requestParametersAsMap != null) {
            // Keys that are not Strings, and values that are neither String nor String[], are
            // skipped; supplied values replace copied parameters that have the same name.
            for (Iterator iter = requestParametersAsMap.keySet().iterator(); iter.hasNext(); ) {
                Object key = iter.next();
                if (key instanceof String) {
                    Object value = requestParametersAsMap.get(key);
                    if (value instanceof String) {
                        target.setParameter((String) key, (String) value);
                    } else if (value instanceof String[]) {
                        target.setParameter((String) key, (String[]) value);
                    }
                }
            }
        } else {
            // When no map is given, the parameter string is parsed straight into the clone's
            // handler.
            URL.queryString2ParameterHandler(requestParametersAsString, target.requestParameterHandler);
        }

        // Listed standard parameters that exist on this request overwrite any supplied value with
        // the same name.
        for (int i = CLONEMODIFY_STDPARAMLIST.length - 1; i >= 0; i--) {
            if (this.requestParameterHandler.getParameter(CLONEMODIFY_STDPARAMLIST[i]) != null) {
                target.requestParameterHandler.setParameter(CLONEMODIFY_STDPARAMLIST[i], this
                        .requestParameterHandler.getParameterValues(CLONEMODIFY_STDPARAMLIST[i]));
            }
        }

        // Diese Parameter referenzieren stets die aktuell Angefragte URL
        target.setParameter("rde-rd:dynament-result", Integer.toString(0));
        // For alias "shop", session "S1" and remainder "x/y" this stores "/shop/S1/x/y".
        target.setParameter("rde-rd:path-info",
                "/" + webletAlias + "/" + this.session.getId() + "/" + target.getRequestData().getQueryRemainder());

        // A null query string goes through setParameter, so it removes this parameter instead of
        // storing null.
        target.setParameter("rde-rd:query-string", target.queryString);

        //Info ueber Dynamenttool-Calls an alle Nachfolger vererben
        target.setParameter("rdeInternalCaller", this.getParameterValues("rdeInternalCaller"));

        // the clone shares the multipart stream, which now belongs to the clone
        target.multipartInputStream = multipartInputStream;
        // The stream's back reference is moved to the clone, so stream callbacks now reach the
        // clone; the clone's cached inputStream still starts out null.
        if (target.multipartInputStream != null) {
            target.multipartInputStream.webletRequest = target;
        }

        return target;
    }

    /**
     * remove all Parameters from request
     */
    public void removeAllParameters() {
        // Clears the handler's map in place, so any map obtained earlier from getRequestParameters
        // becomes empty as well.
        requestParameterHandler.getParameters().clear();
    }

    /**
     * Returns the local character encoding of the local the request data are written in
     *
     * @return character encoding or null
     */
    public String getCharset() {
        return localeInfo.getCharset();
    }

    /**
     * Sets the session to the parent session of the current request
     *
     * @param session the active WebletSession
     */
    public void setSession(WebletSession session) {
        // A null argument is ignored and the previous session is kept; a non-null one also records
        // the thread id under rdeRequestRelId.
        if (session != null) {
            this.session = session;
            setParameter(VALUE_WEBLETREQUEST_RELID, requestData.getThreadId().toString());
        }
    }

    public final WebletSession getSession() {
        return session;
    }

    /**
     * Change all parameters to an Url encoded string: key1=value1&key2=value2
     *
     * @param doEncode encode parameter names and values
     * @return the url
     */
    public final String toUrl(boolean doEncode) {
        // With doEncode true the flags are 0x18|0x4|0x1 = 0x1D: names and values are encoded,
        // multi-values repeat their name, and standard parameters are left out.
        return toUrl(
                (doEncode ? ENCODED : 0) |
                        REPEAT_MULITIVALUE_NAMES |
                        NO_STANDARDPARAMETER);
    }

    /**
     * Change all parameters to an Url encoded string: key1=value1&key2=value2
     *
     * @return the url
     */
    public final String toUrl(int flags) {
        StringBuilder buffer = new StringBuilder();
        // The base URL comes from the session, weblet name and remainder; '?' is appended even
        // when no parameters are written.
        buffer.append(WebletSessionUtils.buildUrl(session, this.requestData.getWebletName(), this.requestData.getQueryRemainder()));
        buffer.append('?');
        buffer.append(getParametersAsString(flags));

        return buffer.toString();
    }

    /**
     * same as {@link #toUrl(boolean)} with doEncode false
     *
     * @return the url
     */
    public final String toUrl() {
        return toUrl(false);
    }

    /**
     * Builds the url of the request without parameters, for logging
     *
     * @return the url
     */
    public final String toLogUrl() {
        StringBuilder buffer = new StringBuilder();
        // Takes the weblet name and remainder from the URL path tokens rather than from
        // requestData's own getters.
        buffer.append(WebletSessionUtils.buildUrl(session, this.requestData.getUrlPathTokens().getWebletName(),
                this.requestData.getUrlPathTokens().getQueryRemainder()));
        return buffer.toString();
    }

    public ServletInputStream getInputStream() throws IOException {
        return getInputStream(false);
    }

    public ServletInputStream getInputStream(boolean buffered) throws IOException {
        ServletInputStream result = null;
        // In the buffered case each call gets a new reset stream from the multipart parser; in the
        // unbuffered case one cached stream is shared by all calls.
        if (isMultipartRequest()) {
            if (buffered) {
                result = multipartInputStream.getResettedStream(true);
            } else {
                if (inputStream == null) {
                    inputStream = multipartInputStream.getResettedStream(false);
                }
                result = inputStream;
            }
        } else {
            // For requests that are not multipart, the servlet's own input stream is returned
            // directly.
            result = requestData.getRequest().getInputStream();
        }
        return result;
    }

    public final int getContentLength() {
        return requestData.getRequest().getContentLength();
    }

    public final String getContentType() {
        return requestData.getRequest().getContentType();
    }

    public final String getCharacterEncoding() {
        return requestData.getRequest().getCharacterEncoding();
    }

    public final String getMethod() {
        return requestData.getRequest().getMethod();
    }

    public final String getHeader(String aName) {
        return requestData.getRequest().getHeader(aName);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public final Enumeration<String> getParameterNames() {
        // Converts the handler's name iterator to an Enumeration to satisfy the servlet-style
        // interface.
        Enumeration<String> result = (Enumeration<String>) ReflectionHelper.cast(IteratorUtils.asEnumeration(requestParameterHandler.iterator()));
        return result;
    }

    public IteratorWrapper<String> nameIterator() {
        return new IteratorWrapper<String>(requestParameterHandler.iterator());
    }

    @Override
    public final String[] getParameterValues(String aName) {
        return requestParameterHandler.getParameterValues(aName);
    }

    public final boolean getParameterEquals(String aName, String aComp) {
        // A missing parameter counts as equal to null or "", so getParameterEquals("x", "") is
        // true when x is absent.
        String param = getParameter(aName);
        if (param == null) {
            return StringUtils.isEmptyString(aComp);
        }
        return param.equals(aComp);
    }

    @Override
    public final String getParameter(String aName) {
        String result = requestParameterHandler.getParameter(aName);
        return result;
    }

    public String[] addParameter(String key, String value) {
        // Returns the values that existed before; a null value leaves the parameter unchanged.
        String[] result = getParameterValues(key);
        if (value != null) {
            result = addParameter(key, new String[]{value});
        }
        return result;
    }

    // Example: existing ["a"] plus ["b","c"] stores ["a","b","c"] and returns ["a"]; when the key
    // was absent the new values are stored and null is returned.
    public String[] addParameter(String key, String[] values) {
        String[] result = getParameterValues(key);
        if (values != null) {
            if (result == null) {
                setParameter(key, values);
            } else {
                String[] newValues = new String[result.length + values.length];
                System.arraycopy(result, 0, newValues, 0, result.length);
                System.arraycopy(values, 0, newValues, result.length, values.length);
                setParameter(key, newValues);
            }
        }
        return result;
    }

    public final String[] setParameter(String key, String singleValue) {
        // A null value removes the parameter instead of storing null; the array overload below
        // follows the same rule.
        if (singleValue == null) {
            return requestParameterHandler.removeParameter(key);
        } else {
            return requestParameterHandler.setParameter(key, singleValue);
        }
    }

    public final String[] setParameter(String key, String[] values) {
        if (values == null) {
            return requestParameterHandler.removeParameter(key);
        } else {
            return requestParameterHandler.setParameter(key, values);
        }
    }

    @Override
    public final String[] removeParameter(String aName) {
        return requestParameterHandler.removeParameter(aName);
    }

    public final DSInetAddress getRemoteAddr() {
        return requestData.getDsInetAddress();
    }

    // Any Throwable from address lookup is logged and null is returned, just as when no remote
    // address exists.
    public final String getHostAddress() {
        String result = null;
        DSInetAddress addr = getRemoteAddr();
        if (addr != null) {
            try {
                result = addr.getHostAddress();
            } catch (Throwable t) {
                logger.log("", t);
            }
        }
        return result;
    }
    public final String getWebletName() {
        return requestData.getWebletName();
    }

    public String getButtonName() {
        return requestData.getButtonName();
    }

    public final String getQueryString() {
        return queryString;
    }

    public final String getRequestURI() {
        return requestURI;
    }

    public final String getSessionId() {
        return sessionId;
    }

    // Clears the cookie flag, so setSessionIdFromCookie(true) has to be called after this, not
    // before.
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        sessionIdFromCookie = false;
    }

    public void setSessionIdFromCookie(boolean sessionIdFromCookie) {
        this.sessionIdFromCookie = sessionIdFromCookie;
    }

    /**
     * Creates a buffered HttpServletRequest with the data from this WebletRequestImpl instance
     *
     * @return buffered HttpServletRequest
     */
    @Override
    public final HttpServletRequest getHttpServletRequest() {
        return getHttpServletRequest(false);
    }

    public HttpServletRequest getHttpServletRequest(boolean buffered) {
        // Each call builds a new wrapper around the servlet request and this object, so settings
        // are not shared between calls.
        BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(requestData.getRequest(), this);
        bufferedRequest.setKeepStreamBuffer(buffered);
        return bufferedRequest;
    }

    public final void debug() {
    }

    public final boolean isCacheable() {
        // Always returns true.
        boolean isCacheable = true;
        return isCacheable;
    }

    public final int getParameterAsInt(String aName) {
        // A missing or unparsable parameter gives -1.
        return getParameterAsInt(aName, -1);
    }

    public final int getParameterAsInt(String aName, int defaultValue) {
        int result = defaultValue;
        String value = getParameter(aName);
        if (value != null) {
            // Parsing is delegated to BasicStringTool.toInt with the same default, so "abc" with
            // default 5 gives 5.
            result = BasicStringTool.toInt(value, defaultValue);
        }
        return result;
    }

    public Map<String, String[]> getParameterTable() {
        // A shallow HashMap copy: adding or removing keys does not affect the request, but the
        // value arrays are the same objects.
        Map<String, String[]> table = new HashMap<String, String[]>(requestParameterHandler.getParameters());
        return table;
    }

    public final void setParameterTable(Map<String, String[]> parms) {
        // Replaces the whole table: entries not present in parms are gone afterwards.
        removeAllParameters();
        requestParameterHandler.getParameters().putAll(parms);
    }

    /**
     * Update parms map with parameters of the request
     *
     * @param reqParam first parameter map, which can be overwritten by the request parameters
     */
    public final void updateParameterTable(Map<String, String[]> reqParam) {
        if (reqParam != null) {
            // Request parameters overwrite entries with the same key in reqParam; a null map is
            // ignored.
            reqParam.putAll(requestParameterHandler.getParameters());
        }
    }

    /**
     * encodes Parmeters to query string
     *
     * @param flags combination of
     *              NO_STANDARDPARAMETER
     *              NO_MULTIVALUES
     *              REPEAT_MULITIVALUE_NAMES
     *              NAME_ENCODED
     *              VALUE_ENCODED
     *              NO_PREFIX_RDE
     *              NO_RDELOCALEATTR
     * @return the query string
     */
    public String getParametersAsString(int flags) {
        StringBuilder sb = new StringBuilder();
        Enumeration paramNames = getParameterNames();
        boolean firstParameter = true;
        while (paramNames.hasMoreElements()) {
            String name = (String) paramNames.nextElement();
            // A name is skipped if any one of the three exclusion flags applies to it.
            if ((((flags & NO_PREFIX_RDE) > 0) && name.startsWith("rde")) || ((flags & NO_STANDARDPARAMETER) > 0 && isStandardParameterName(name)) || ((flags & NO_RDELOCALEATTR) > 0 && VALUE_RDE_LOCALE_ATTR.equals(name))) {
                continue;
            }
            String nameEnc = ((flags & NAME_ENCODED) > 0) ? URIHelper.encode(name) : name;
            // In this mode exactly one value per name is written, taken from getParameter.
            if ((flags & NO_MULTIVALUES) > 0) {
                String value = getParameter(name);
                if (!firstParameter) {
                    sb.append('&');
                }
                sb.append(nameEnc);
                sb.append('=');
                sb.append(((flags & VALUE_ENCODED) > 0) ? URIHelper.encode(value) : value);
                firstParameter = false;
            } else {
                String[] values = getParameterValues(name);
                // In multi-value mode, names with an empty value array are left out and no
                // separator is written for them.
                if (values.length > 0) { // nur parameter schreiben von denen es werte gibt
                    if (!firstParameter) {
                        sb.append('&');
                    }
                    firstParameter = false;

                    // name schreiben
                    sb.append(nameEnc);
                    sb.append('=');
                    // jetzt den wert hinterher
                    sb.append(((flags & VALUE_ENCODED) > 0) ? URIHelper.encode(values[0]) :
                            values[0]);

                    // With REPEAT_MULITIVALUE_NAMES, p=[v1,v2] becomes "p=v1&p=v2", otherwise
                    // "p=v1,v2"; with VALUE_ENCODED each value is encoded on its own, so the
                    // joining comma stays literal.
                    for (int i = 1; i < values.length; i++) {
                        if ((flags & REPEAT_MULITIVALUE_NAMES) > 0) {
                            sb.append('&');
                            sb.append(nameEnc);
                            sb.append('=');
                        } else {
                            sb.append(',');
                        }

                        sb.append(((flags & VALUE_ENCODED) > 0) ? URIHelper.encode(values[i]) :
                                values[i]);
                    }
                }
            }
        }
        return sb.toString();
    }

    public Map<String, String[]> getRequestParameters() {
        return requestParameterHandler.getParameters();
    }

    public Map<String, List<CookieWrapper>> getCookieMap() {
        return requestData.getCookieMap();
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    private void setHttpsProtocol() {
        httpsProtocol = "https".equals(requestData.getRequest().getScheme());
    }

    public boolean isHttpsProtocol() {
        return httpsProtocol;
    }

    /**
     * Checks whether the name is one of the standard request parameter names
     *
     * @param aName parameter name
     * @return true for a standard parameter name
     */
    public static boolean isStandardParameterName(String aName) {
        // Any name starting with "rde" or "idea" counts as standard, as does any entry of
        // standardParameterNames.
        return standardParameterNames.contains(aName) || aName.startsWith("rde-rd:httpHeader-") || aName.startsWith("rde") || aName.startsWith("idea") || aName.startsWith("rdePortalApplication");
    }

    /**
     * Removes all default used request parameter names
     */
    public void removeStandardParameters() {
        // Walks the enumeration from getParameterNames and removes standard names through the same
        // handler.
        for (Enumeration parameterNames = getParameterNames(); parameterNames.hasMoreElements(); ) {
            String name = (String) parameterNames.nextElement();
            if (isStandardParameterName(name)) {
                removeParameter(name);
            }
        }
    }

    /**
     * Returns the name of this request, built from the session id and the
     * thread id of the request data
     *
     * @return RequestId or null
     */
    public String getName() {
        try {
            // Example: session id "S1" gives "S1-" followed by the thread id's string; a null
            // session id yields "null-..." and an exception gives null.
            return sessionId + "-" + requestData.getThreadId();
        } catch (Exception ex) {
            logger.log("", ex);
        }
        return null;
    }

    @Override
    public Object acceptVisitor(Visitor visitor) {
        // The visitor must be an XmlViewableVisitor; any other Visitor causes a
        // ClassCastException.
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitWebletRequestImpl(this);
    }

    /**
     * Liefert das Encoding des Requests
     * <p/>
     * Das Charset der Anfrage wird aus dem HTTP-Request herangezogen.
     * Wenn kein Charset in der Request vorhanden ist und die Request-Parameter
     * UTF-8-kodiert sind, wird UTF-8 geliefert.
     * <p/>
     * Ist keines davon der Fall, wird {@code null} zurückgeliefert, damit die
     * Default-Encoder und Decoder aus den Frameworks greifen können.
     *
     * @return the encoding or null
     */
    public String getBestParameterEncoding() {
        String result = getCharacterEncoding();
        // An encoding that is blank after trimming counts as missing; UTF-8 is chosen only if the
        // request data marks its parameters as UTF-8 encoded.
        if (result == null || result.trim().length() == 0) {
            if (Boolean.TRUE.equals(requestData.getHttpRequestParamsUtf8Encoded())) {
                result = "UTF-8";
            }
        }
        return result;
    }

    public void addAttachment(String fileName, Attachment attachment) {
        // Null or empty file names are ignored; a repeated name replaces the earlier attachment.
        if (fileName != null && fileName.length() > 0) {
            if (attachments == null) {
                attachments = new HashMap<String, Attachment>();
            }
            attachments.put(fileName, attachment);
        }
    }

    public Attachment getAttachment(String fileName) {
        // Returns null when the name is null or no attachments exist.
        return (fileName != null && attachments != null) ? attachments.get(fileName) : null;
    }

    public void freeMultipartBuffer() {
        // Requires a multipart stream, as parseMultipartRequest does.
        multipartInputStream.discardBuffer();
    }

    public void setReportDataCollector(ReportDataCollector dataCollector) {
        // Setting a collector also switches reporting on.
        reportDataCollector = dataCollector;
        reportingEnabled = true;
    }

    public ReportDataCollector getReportDataCollector() {
        return reportDataCollector;
    }

    public boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public void setWebserviceWebletCall(boolean isWebserviceWebletCall) {
        webserviceWebletCall = isWebserviceWebletCall;

    }

    public boolean getWebserviceWebletCall() {
        return webserviceWebletCall;
    }

    public boolean isSessionIdFromCookie() {
        return sessionIdFromCookie;
    }

    public String getCoqId() {
        return coqId;
    }

    // =========== Static methods ==========================

    /**
     * Decodes a query remainder token as UTF-8 if it looks like UTF-8, otherwise as ISO-8859-1
     */
    public static String decodeQueryRemainderToken(final String token) {

        String result = token;

        // The token is percent-decoded to raw bytes first, so the charset can be chosen from the
        // bytes themselves.
        final ByteBuffer byteBuffer = URIHelper.decodeToByteBuffer(token);

        // Bytes that look like UTF-8 are decoded as UTF-8, all others as ISO-8859-1; Java
        // guarantees both charsets, and if decoding failed the undecoded token would be returned.
        if (EncodingHelper.doGuessUTF_8(byteBuffer)) {
            try {
                result = new String(byteBuffer.array(), 0, byteBuffer.limit(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                logger.info("WebletRequestImpl.decodeQueryRemainderToken", ex);
            }
        } else {
            try {
                result = new String(byteBuffer.array(), 0, byteBuffer.limit(), "iso-8859-1");
            } catch (UnsupportedEncodingException ex) {
                logger.info("WebletRequestImpl.decodeQueryRemainderToken", ex);
            }
        }
        return result;
    }

    @Override
    public boolean isCallerSubordinary() {
        String caller = getParameter("rdeInternalCaller");
        // Only the exact values "#RDE-WEB:" or "#RDE-PSX:" of rdeInternalCaller make the caller
        // subordinate.
        boolean result = "#RDE-WEB:".equals(caller) || "#RDE-PSX:".equals(caller);
        return result;
    }

    public void clear() {
        // Iterates only the attachments already collected, without parsing further; the unbuffered
        // iterator call also discards the stream buffer first.
        if (isMultipartRequest()) {
            for (Iterator iter = getAttachmentIterator(false, false); iter.hasNext(); ) {
                Attachment element = (Attachment) iter.next();
                element.autoDiscardBuffer();
            }
        }
    }

    public String getPostData() {
        HttpServletRequest request = requestData.getRequest();
        // Post data exists only when the servlet request is a
        // PostParameterHttpServletRequestWrapper; otherwise null is returned.
        return request instanceof PostParameterHttpServletRequestWrapper ? ((PostParameterHttpServletRequestWrapper) request).getPostData() : null;
    }

    public boolean isClone() {
        return isClone;
    }

    // The thread id of the request data serves as this request's id, which getName also uses.
    public ThreadId getId() {
        return requestData.getThreadId();
    }

    public RequestData getRequestData() {
        return requestData;
    }

    public String getQueryRemainder() {
        return requestData.getQueryRemainder();
    }

}
