/*
 * Wraps the request data of one HTTP call, or of an internal call, as a weblet request whose
 * parameters live in a WebletRequestParameterHandler, and which reads the URI, query string,
 * session id and locale from that data. A caller builds the object with a constructor or
 * newInternalInstance, then calls init(), which opens and parses the body into a
 * MultipartInputStream when the request is multipart. The parse, stream, free and attachment
 * methods use that stream, so they rely on init() or cloneAndModify having set it. cloneAndModify
 * derives a forwarded request for another weblet. The clone shares the session, locale info and
 * multipart stream of its source, and it gets a new parameter set built from the request mode bits
 * and the supplied parameters.
 */
package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.util.DSIOMonitorExtUtils;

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
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.IteratorUtils;

/**
 * Infrastructure implementation of WebletRequest objects.
 */
@RevisionInfo(revision = "$Revision: 68911 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DSWebletRequestImpl implements DSWebletRequest {

	private static final long serialVersionUID = -4391573469647344116L;


	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);


	/**
	 * Set only through setSession with a non-null value, or copied by reference in cloneAndModify;
	 * it stays null after either constructor.
	 */
	private WebletSession session;
	private String queryString;
	private String requestURI;
	/**
	 * Taken from the URL path tokens, else from the cpssessionid parameter; setSessionId clears
	 * sessionIdFromCookie.
	 */
	private String sessionId;
	private boolean httpsProtocol;
	private WebletRequestParameterHandler requestParameterHandler;
	private LocaleInfo localeInfo;
	private boolean webserviceWebletCall = false;
	private boolean sessionIdFromCookie;
	/**
	 * Value of the rdeCOQ parameter, read once at construction.
	 */
	private String coqId;
	private RequestData requestData;
	/**
	 * Becomes true only for requests produced by cloneAndModify.
	 */
	private boolean isClone = false;

	/**
	 * After the supplied parameters are applied in cloneAndModify, each of these names present on
	 * the source is copied to the clone, so they override same-named supplied values.
	 */
	private static final String[] CLONEMODIFY_STDPARAMLIST = {
		"rdePrefix",
		"rdeAbsolutePrefix",
		"rdeUrlParamSessionID",
		"rdeUrlPathSessionID",
		"rdeSessionID",
		"rdeProjectID",
		"rdeXmlID",
		"rdeXslID",
		"rdeContextRoot",
		"rdeServletMapping",
		"rdeHttpsServer",
		"rdeHttpServer",
		"rdeServletPath",
		"rdeContextPath",
		"rdeServletServer"
	};
    /**
     * Assigned by init() for multipart requests and shared with clones, which then point the
     * stream at themselves.
     */
    private MultipartInputStream multipartInputStream;


    /**
     * Constructor
     */
	public DSWebletRequestImpl() {
		// Starts with an empty handler; the RequestData constructor replaces it at once, and
		// newInternalInstance also replaces it.
		requestParameterHandler = new WebletRequestParameterHandler();
	}

	public DSWebletRequestImpl(RequestData requestData) {
		this();
		this.requestData = requestData;
		// Must run before the getParameter calls below, which read through this handler.
		requestParameterHandler = new WebletRequestParameterHandler(requestData.getParameters());
		session = null;
		// Compares the scheme exactly with "https", so any other spelling leaves httpsProtocol
		// false.
		setHttpsProtocol();

		queryString = requestData.getRequest().getQueryString();
		requestURI = requestData.getRequest().getRequestURI();
		sessionId = requestData.getUrlPathTokens().getSessionId();
		//sometimes the sessionid is not set by the urlPathTokens, e.g. when it is set as a parameter
		if(BasicStringTool.isEmptyString(sessionId)){
			// Fallback when the path tokens give a null or empty id.
			sessionId = getParameter("cpssessionid");
		}

		coqId = getParameter("rdeCOQ");

        localeInfo = new LocaleInfo();
        localeInfo.setup(requestData.getRequest());
	}

	/**
	 * Creates the request of an internal call from request data that no HTTP request belongs to
	 * (see {@link RequestDataImpl#RequestDataImpl(ThreadId)}): it carries the parameters of the data
	 * only, no query string, URI or session id.
	 */
	public static DSWebletRequestImpl newInternalInstance(RequestData requestData) {
		// The default constructor is used here, so session, query string, URI, session id and the
		// https flag keep their defaults, and the locale info is not set up from any HTTP request.
		DSWebletRequestImpl result = new DSWebletRequestImpl();
		result.requestData = requestData;
		result.requestParameterHandler = new WebletRequestParameterHandler(requestData.getParameters());
		result.localeInfo = new LocaleInfo();
		return result;
	}

	//~ misc --------------------------------------------------------------

	public WebletRequestParameterHandler getRequestParameterHandler() {
		return requestParameterHandler;
	}

    public boolean isMultipartRequest() {
        return MultipartInputStream.isMultipartRequest(this);
    }

    /**
     * Delegates directly to the stream, so init() must have created it first.
     */
    public void parseMultipartRequest(int parseStopCondition, boolean buffered, boolean createAttachments) throws IOException {
        multipartInputStream.parse(parseStopCondition, buffered, createAttachments);
    }

    public void parseMultipartRequest(int parseStopCondition, boolean buffered) throws IOException {
        // Keeps the stream's current createAttachments setting.
        parseMultipartRequest(parseStopCondition, buffered, multipartInputStream.getCreateAttachments());
    }

    public void parseMultipartRequest(int parseStopCondition) throws IOException {
        // Parses unbuffered, keeping the stream's createAttachments setting.
        parseMultipartRequest(parseStopCondition, false, multipartInputStream.getCreateAttachments());
    }

	public IteratorWrapper<Attachment> getAttachmentIterator(boolean buffered) {
        return getAttachmentIterator(buffered, true);
    }

	/**
	 * With parseStream true, an AttachmentIterator reads on from the stream together with the
	 * attachments map. With false, only attachments already collected are walked, and a null map
	 * gives an empty iterator. Unbuffered access discards the stream buffer first.
	 */
	public IteratorWrapper<Attachment> getAttachmentIterator(boolean buffered, boolean parseStream) {
		if (!isMultipartRequest()){
			throw new IllegalStateException("No Multipart Request");
		}
		if (!buffered) {
		    multipartInputStream.discardBuffer();
		}
		Iterator<Attachment> iterator;
		if (parseStream) {
			iterator = new AttachmentIterator(multipartInputStream, attachments);
		} else {
			if (attachments == null) {
				iterator = Collections.<Attachment>emptyList().iterator();
			} else {
				iterator = attachments.values().iterator();
			}
		}
		return new IteratorWrapper<>(iterator);
    }

	//~ clone, init  clearQueryParams, modify, delete------------------------

	public void init() {

		try {
		    if (MultipartInputStream.isMultipartRequest(this)) {

				// Stays 0 when the property is absent, because "0" is the default, and also when
				// the property does not parse as an int.
				int maxUploadSize = 0;

				try {

					maxUploadSize = Integer.parseInt(SysProp.getProperty("reddot.idea.upload.maxsize", "0"));

				} catch (NumberFormatException ex) {

					logger.info("Invalid Number in system-property '{}'", ex, "reddot.idea.upload.maxsize");

				}

				// The stream receives this request, so that parsing can report back through it,
				// for example via addAttachment.
				multipartInputStream = new MultipartInputStream(
																DSIOMonitorExtUtils.getInputStream( requestData.getRequest()),
																this,
																maxUploadSize);

                // Parses at once with stop condition 1 and buffering on, and keeps the stream's
                // createAttachments setting.
                parseMultipartRequest(1, true);

		    }

		} catch (IOException ex) {
		    // An IOException is logged and not rethrown, so init() always goes on to the debug log
		    // below.
		    logger.info("Exception parsing MultipartRequest", ex);
		}

		WebletRequestDebugLogger.log(this);
	}

	/**
	 * Cloning copies session reference.
	 */
	@Override
	public DSWebletRequestImpl cloneAndModify(
		String webletAlias,
		String remainder,
		Map<?, ?> requestParametersAsMap,
		String requestParametersAsString,
		int requestMode)
		throws CloneNotSupportedException {

		// Parameters are removed from the cloned data before the constructor below builds its
		// handler from them. The constructor's URI, session id and query string are overwritten
		// afterwards.
		RequestData requestDataCloned = requestData.clone();
		requestDataCloned.getParameters().removeAllParameters();
		DSWebletRequestImpl target = new DSWebletRequestImpl(requestDataCloned);
		target.getRequestData().setQueryRemainder(remainder);
		// Session and localeInfo are shared by reference with the source, not copied.
		target.session = session;
		target.sessionId = sessionId;
		target.sessionIdFromCookie = sessionIdFromCookie;
		target.localeInfo = localeInfo;
		target.httpsProtocol = httpsProtocol;

		// no preservation of any query string elements past the question mark...
		if (requestParametersAsMap != null) {
			target.queryString = URL.map2QueryString(requestParametersAsMap);
		} else if (requestParametersAsString != null) {
			// either only keep supplied query string portion...
			target.queryString = requestParametersAsString;
		} else {
			target.queryString = null;
		}
		// Reads session.getId(), so the source must have a session. Example: with alias "news",
		// session id "abc" and query string "a=1", the URI becomes the absolute path +
		// "/news/abc?a=1".
		target.requestURI = WebletRequestUtils.getAbsolutePath(webletAlias)
			+ "/"
			+ webletAlias
			+ "/"
			+ session.getId();
		if (target.queryString != null && target.queryString.length() > 0) {
			target.requestURI = target.requestURI + "?" + target.queryString;
		}

		// Clears the clone's parameters before the transfers below, so only what those steps add
		// remains.
		target.removeAllParameters();
		// bit 1: transfer non-standard parameters, bit 2: transfer HTTP header parameters
		boolean transferNonStandardParams = (requestMode & 1) > 0;
		boolean transferHTTPHeaderParams = (requestMode & 2) > 0;
		if (transferNonStandardParams || transferHTTPHeaderParams) {
			for (String key : requestParameterHandler.getParameters().keySet()) {
				// filter parameters to transfer
				if (   ((key.startsWith("rde-rd:httpHeader-") && transferHTTPHeaderParams)
					    || (!WebletRequestUtils.isStandardParameterName(key) && transferNonStandardParams))) {
					// A header-prefixed key qualifies by bit 2 alone, whatever
					// isStandardParameterName says about it.
					String[] value = requestParameterHandler.getParameterValues(key);
					target.setParameter(key, value);
				}
			}
		}

		// transfer supplied parameters...
		if (requestParametersAsMap != null) {
			// Only String keys whose values are a String or a String[] are set. Other entries are
			// skipped here, though map2QueryString above already got the whole map. Supplied
			// values replace any transferred under the same key.
			for (Map.Entry<?, ?> entry : requestParametersAsMap.entrySet()) {
				Object key = entry.getKey();
				if (key instanceof String) {
					Object value = entry.getValue();
					if (value instanceof String) {
						target.setParameter((String) key, (String) value);
					} else if (value instanceof String[]) {
						target.setParameter((String) key, (String[]) value);
					}
				}
			}
		} else {
			// The string form is parsed straight into the clone's handler; this branch also runs
			// when the string is null.
			URL.queryString2ParameterHandler(
				requestParametersAsString,
				target.requestParameterHandler);
		}

        // Each listed name is distinct, so walking the list backwards sets the same values as
        // walking it forwards.
        for (int i = CLONEMODIFY_STDPARAMLIST.length - 1; i >= 0; i--) {
			if (requestParameterHandler.getParameter(CLONEMODIFY_STDPARAMLIST[i]) != null) {
				target.requestParameterHandler.setParameter(
					CLONEMODIFY_STDPARAMLIST[i],
					requestParameterHandler.getParameterValues(CLONEMODIFY_STDPARAMLIST[i]));
			}
		}

		target.setParameter(
			"rde-rd:dynament-result",
			Integer.toString(0));
		// Example: alias "news", session "abc", remainder "x/y" gives "/news/abc/x/y".
		target.setParameter(
			"rde-rd:path-info",
			"/"+webletAlias+"/"+session.getId()+"/"+target.getRequestData().getQueryRemainder());
		// A null query string goes through setParameter(String, String), which removes the key
		// instead of setting it.
		target.setParameter(
			"rde-rd:query-string",
			target.queryString);
		// If the source has no values, the null array removes the key on the clone.
		target.setParameter("rdeInternalCaller",getParameterValues("rdeInternalCaller"));
	    target.multipartInputStream = multipartInputStream;
		if (target.multipartInputStream != null) {
		    // Points the shared stream at the clone, so later callbacks from parsing reach the
		    // clone and not this request.
		    target.multipartInputStream.webletRequest = target;
		}
		target.isClone = true;
		return target;
	}

	public void removeAllParameters() {
		// Clears the map the handler returns from getParameters.
		requestParameterHandler.getParameters().clear();
	}

	//~ response charset --------------------------------------------------

	@Override
	public String getCharset() {
		return localeInfo.getCharset();
	}

	//~ session -----------------------------------------------------------

	public void setSession(WebletSession session) {
		// A null argument is ignored and the current session kept. A non-null one also stamps
		// rdeRequestRelId with the request data's thread id.
		if (session != null) {
            this.session = session;
            setParameter("rdeRequestRelId", requestData.getThreadId().toString());
		}
	}
	public final WebletSession getSession() {
		return this.session;
	}

	//~ url ---------------------------------------------------------------

	/**
	 * Rebuilds request URL.
	 *
	 * @param   doEncode if <code>true</code> the result is encoded with cookie words, for
	 *		  example the session id as representation in the URL
	 * @return  the request URL as a string
	 *
	 */
	public final String toUrl(boolean doEncode) {
		// Worked values: doEncode true gives 24|4|1 = 29, false gives 4|1 = 5; these flags select
		// which parameters getParametersAsString writes.
		int flags =
			(doEncode
			? 24
			: 0) | 4 | 1;
		StringBuilder buffer = new StringBuilder();
		buffer.append(
			WebletSessionUtils.buildUrl(session, requestData.getWebletName(), requestData.getQueryRemainder()));
		buffer.append('?');
		buffer.append(WebletRequestUtils.getParametersAsString(this, flags));
		return buffer.toString();
	}

	/**
	 * Rebuilds request URL without session id encoding.
	 *
	 * @return  the request URL as a string
	 *
	 */
	public final String toUrl() {
		return toUrl(false);
	}

	public final String toLogUrl() {
		StringBuilder buffer = new StringBuilder();
		// Uses the URL path tokens' weblet name and remainder rather than the request data's, and
		// appends no parameters.
		buffer.append(
			WebletSessionUtils.buildUrl(
				session,
				requestData.getUrlPathTokens().getWebletName(),
				requestData.getUrlPathTokens().getQueryRemainder()));

		return buffer.toString();
	}

	//~ request io --------------------------------------------------------

    private ServletInputStream inputStream = null;
	/**
	 * Keyed by file name; null until addAttachment stores the first entry.
	 */
	private Map<String, Attachment> attachments;

    public ServletInputStream getInputStream() throws IOException {
        return getInputStream(false);
    }

	public ServletInputStream getInputStream(boolean buffered) throws IOException {
	    ServletInputStream result;
	    if (isMultipartRequest()) {
	        if (buffered) {
	            // A buffered read gets a newly reset stream on each call.
	            result = multipartInputStream.getResettedStream(true);
	        } else {
	            // An unbuffered read creates the reset stream once and returns that same instance
	            // on later calls.
	            if (inputStream == null) {
	                inputStream = multipartInputStream.getResettedStream(false);
	            }
	            result = inputStream;
	        }
	    } else {
	        // A non-multipart request asks the underlying request for its stream on every call.
	        result = DSIOMonitorExtUtils.getInputStream(requestData.getRequest());
	    }
	    return result;
	}

	/**
	 * @see  javax.servlet.ServletRequest#getContentLength()
	 */
	public final int getContentLength() {
		return requestData.getRequest().getContentLength();
	}

	/**
	 * @see  javax.servlet.ServletRequest#getContentType()
	 */
	public final String getContentType() {
		return requestData.getRequest().getContentType();
	}

	/**
	 * @see  javax.servlet.ServletRequest#getCharacterEncoding()
	 */
	public final String getCharacterEncoding() {
		return requestData.getRequest().getCharacterEncoding();
	}

	/**
	 * @see  javax.servlet.ServletRequest#getMethod()
	 */
	public final String getMethod() {
		return requestData.getRequest().getMethod();
	}
	@Override
	public final String getHeader(String aName){
		return requestData.getRequest().getHeader(aName);
	}

	//~ request parameter I/O ---------------------------------------------

	/**
	 * @see  javax.servlet.ServletRequest#getParameterNames()
	 */
	public final Enumeration<String> getParameterNames() {
		// Adapts the handler's iterator to an Enumeration, with an unchecked cast to String
		// elements.
		Enumeration<String> result = (Enumeration<String>) ReflectionHelper.cast(IteratorUtils.asEnumeration(requestParameterHandler.iterator()));
		return result;
	}

	public IteratorWrapper<String> nameIterator(){
		return new IteratorWrapper<>(requestParameterHandler.iterator());
	}

	/**
	 * @see  javax.servlet.ServletRequest#getParameterValues(String)
	 */
	@Override
	public final String[] getParameterValues(String aName) {
		return requestParameterHandler.getParameterValues(aName);
	}

	public final boolean getParameterEquals(String aName, String aComp){
		String param = getParameter(aName);
		// An absent parameter counts as equal to a null or empty comparand. Example: absent with
		// aComp "" gives true, absent with "x" gives false.
		if(param == null){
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
		String[] result = getParameterValues(key);
		if (value != null) {
			// A null value leaves the parameter unchanged; otherwise it is appended as a
			// one-element array.
			result = addParameter(key, new String[] {value});
		}
		return result;
	}

	/**
	 * Appends values to existing ones. Example: existing {"a"} plus {"b","c"} stores
	 * {"a","b","c"}. The return value is always the array from before the call, here {"a"}.
	 */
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

	@Override
	public final String[] setParameter(String key, String singleValue) {
		// A null value removes the key instead of storing null; the overload for arrays below does
		// the same.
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

	public final String[] removeParameter(String aName) {
		return requestParameterHandler.removeParameter(aName);
	}

	//~ remote addr -------------------------------------------------------

	@Override
	public final DSInetAddress getRemoteAddr() {

        DSInetAddress result = requestData.getDsInetAddress();

		return result;
	}

	public final String getHostAddress() {
		String result = null;
		DSInetAddress addr = getRemoteAddr();
		if (addr != null) {
			// Any Throwable from the address lookup is logged and the result stays null.
			try {
				result = addr.getHostAddress();
			} catch (Throwable t) {
				logger.info("", t);
			}
		}
		return result;
	}

	//~ invoked weblet name and button name ---------------------------------------------

	/**
	 * @return  weblet name the request is forwarded to
	 */
	@Override
	public final String getWebletName() {
		return requestData.getWebletName();
	}

	public String getButtonName() {
		return requestData.getButtonName();
	}

	/**
	 * Returns the query string that is contained in the request URL after the path.
	 * This method returns null if the URL does not have a query string. Same as the value of the CGI variable QUERY_STRING.
	 *
	 * @return  String a String containing the query string or null if the URL contains no query string. The value is not decoded by the container.
	 */
	public final String getQueryString() {
		return queryString;
	}

	public final String getRequestURI() {
		return requestURI;
	}

	public final String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		sessionIdFromCookie = false;
	}

	public void setSessionIdFromCookie(boolean sessionIdFromCookie) {
		this.sessionIdFromCookie = sessionIdFromCookie;
	}

    @Override
    public final HttpServletRequest getHttpServletRequest() {
        return getHttpServletRequest(false);
    }

    public HttpServletRequest getHttpServletRequest(boolean buffered) {
        // Builds a new wrapper on each call; buffered decides whether the wrapper keeps the stream
        // buffer.
        BufferedHttpServletRequest bufferedRequest =
            new BufferedHttpServletRequest(requestData.getRequest(), this);

        bufferedRequest.setKeepStreamBuffer(buffered);

        return bufferedRequest;
    }

	public final void debug() {
	}

	public final boolean isCacheable() {
		// Always reports true.
		boolean isCacheable = true;
		return isCacheable;
	}

	public final int getParameterAsInt(String aName) {
		// Example: an absent parameter gives the default of -1.
		return getParameterAsInt(aName, -1);
	}

	public final int getParameterAsInt(String aName, int defaultValue) {
		int result = defaultValue;
		String value = getParameter(aName);
		// An absent parameter returns the default directly; otherwise the text is passed to
		// BasicStringTool.toInt with the same default.
		if (value != null) {
			result = BasicStringTool.toInt(value, defaultValue);
		}
		return result;
	}

	@Override
	public Map<String, String[]> getParameterTable() {
		// A new HashMap holding the same keys and the same value arrays, so putting into or
		// removing from it does not touch the handler's map.
		Map<String, String[]> table = new HashMap<>(requestParameterHandler.getParameters());
		return table;
	}

	public final void setParameterTable(Map<String, String[]> parms) {
		removeAllParameters();
		// Replaces every current parameter with the given entries.
		requestParameterHandler.getParameters().putAll(parms);
	}

	public final void updateParameterTable(Map<String, String[]> reqParam) {
		if (reqParam != null) {
			// Copies this request's parameters into the caller's map, overwriting keys it already
			// has; a null map is ignored.
			reqParam.putAll(requestParameterHandler.getParameters());
		}
	}

	public Map<String, String[]> getRequestParameters() {
		// Returns the handler's own map, not a copy as getParameterTable does.
		return requestParameterHandler.getParameters();
	}

	@Override
	public Map<String, List<CookieWrapper>> getCookieMap() {
		return requestData.getCookieMap();
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	private void setHttpsProtocol(){
		httpsProtocol = "https".equals(requestData.getRequest().getScheme());
	}
	public boolean isHttpsProtocol() {
		return httpsProtocol;
	}

	public  void removeStandardParameters(){
		Enumeration<String> parameterNames = getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String name =  parameterNames.nextElement();
			// Removes each parameter that WebletRequestUtils classes as standard.
			if(WebletRequestUtils.isStandardParameterName(name)){
				removeParameter(name);
			}
		}
	}

	@Override
	public String getName() {
		try {
			// Example: session id "abc" gives "abc-" followed by the thread id's text; a null
			// session id yields "null-..." through string concatenation.
			return sessionId + "-" + (requestData.getThreadId());
		} catch (Exception ex) {
			logger.info("", ex);
			return null;
		}   }

	public Object acceptVisitor(Visitor visitor) {
        // The visitor must be an XmlViewableVisitor, otherwise the cast throws ClassCastException.
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitWebletRequestImpl(this);
    }

	/**
	 * Returns the best encoding for decoding parameters. This is the request's character
	 * encoding if set; otherwise UTF-8 if the request parameters are flagged as UTF-8 encoded,
	 * else <code>null</code>.
	 */
	public String getBestParameterEncoding() {
		String result = getCharacterEncoding();
		// A null or blank charset falls back to UTF-8 only when the flag is Boolean.TRUE. Example:
		// null encoding with the flag null returns null.
		if ((result == null || result.trim().length() == 0) && Boolean.TRUE.equals(requestData.getHttpRequestParamsUtf8Encoded())) {
			result = "UTF-8";
		}
		return result;
	}

	public void addAttachment(String fileName, Attachment attachment) {
		// Null or empty file names are ignored, and a repeated name replaces the earlier
		// attachment.
		if (fileName != null && fileName.length() > 0) {
			if (attachments == null){
				attachments = new HashMap<>();
			}
			attachments.put(fileName, attachment);
		}
	}

	public Attachment getAttachment(String fileName) {
		return (fileName != null && attachments != null)
				?attachments.get(fileName)
				:null;
	}

    public void freeMultipartBuffer() {
        // Needs the stream that init() creates.
        multipartInputStream.discardBuffer();
    }

	public void setWebserviceWebletCall(boolean isWebserviceWebletCall) {
		webserviceWebletCall = isWebserviceWebletCall;
	}

	public boolean getWebserviceWebletCall(){
		return webserviceWebletCall;
	}

	public boolean isSessionIdFromCookie() {
		return sessionIdFromCookie;
	}

	public String getCoqId() {
		return coqId;
	}

	public boolean isCallerSubordinary() {
		String caller = getParameter("rdeInternalCaller");
		// True only for one of the two exact marker values; any other caller value, or none, gives
		// false.
		boolean result = "#RDE-WEB:".equals(caller) ||
				         "#RDE-PSX:".equals(caller);
		return result;
	}

	public void clear() {
		if (isMultipartRequest()) {
	        // Walks only attachments already collected, without parsing on. Because buffered is
	        // false, the stream buffer is discarded before the walk.
	        for (Attachment element : getAttachmentIterator(false, false)) {
                element.autoDiscardBuffer();
            }
		}
	}

	public ThreadId getId() {
		return requestData.getThreadId();
	}

	@Override
	public RequestData getRequestData() {
		return requestData;
	}

	/**
	 * @see de.elvotec.idea.bb.div.URLStringTokens#getQueryRemainder()
	 */
	public String getQueryRemainder() {
		// For a clone, this is the remainder set in cloneAndModify.
		return this.requestData.getQueryRemainder();
	}

	public boolean isClone() {
		return isClone;
	}

	@Override
	public String toString() {
		// A null query string prints as "?null" after the URI.
		return "DSWebletRequestImpl{" +
				"requestURI=" + requestURI + "?" + queryString +
				", sessionId=" + sessionId +
				", httpsProtocol=" + httpsProtocol +
				", webserviceWebletCall=" + webserviceWebletCall +
				", sessionIdFromCookie=" + sessionIdFromCookie +
				'}';
	}
}
