/*
 * Servlet filter that, for HTTP requests whose URL matches a configured rule, watches the response
 * body as it is written and logs whether a configured keyword appeared in it. At init it merges
 * properties from a file and from inline init-parameter text, groups keys of the form
 * filter.<name>.<prop> by name, and creates each listed RequestFilter class by reflection, passing
 * it its own Properties. For each request, the first matching prototype is re-created with the
 * same properties. The response is wrapped so that its writer and its output stream feed each
 * written character to that instance before passing it on. After the chain returns, one info line
 * reports OK or ERR; non-HTTP or unmatched requests pass straight through.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FlushableUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class CheckRequestFilter implements Filter {
	private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);
	/**
	 * Init parameter names: filterConfigFile is a path to a properties file, filterConfig is
	 * properties text given inline; both feed one Properties object.
	 */
	private static final String PARAM_FILTER_CONFIG = "filterConfig";
	private static final String PARAM_FILTER_CONFIG_FILE = "filterConfigFile";
	private static final char SEPARATOR_CHAR = '.';
	private static final String FILTERS = "filters";
	private static final String FILTERS_SEPERATORS = ",;";
	private static final String FILTER_PREFIX = "filter.";
	private static final String PARAM_CLASS = "class";
	/**
	 * Prototype filters in the order listed under the filters key; they are used only for matching
	 * and as templates, never for scanning a response.
	 */
	private List<RequestFilter> requestFilterList;
	/**
	 * Keyed by prototype instance so doFilter can build a per-request copy with exactly the
	 * properties that prototype was created from.
	 */
	private Map<RequestFilter, Properties> filterPropertiesMap;

	public CheckRequestFilter() {
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		requestFilterList = new ArrayList<RequestFilter>();
		filterPropertiesMap = new HashMap<RequestFilter, Properties>();
		Properties properties = new Properties();
		// The file is loaded before the inline text, so an inline key with the same name
		// overwrites the file's value.
		loadConfigFile(config, properties);
		getInlineConfig(config, properties);
		setupRequestFilterList(requestFilterList, properties);
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		requestFilterList = null;
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest req,
			                    ServletResponse resp,
			                    FilterChain filterChain)
		throws IOException, ServletException {
		if (req instanceof HttpServletRequest) {
			// The prototype found here is only a template; scanning state must not be shared
			// across concurrent requests.
			RequestFilter filter = getRequestFilter((HttpServletRequest) req);
			if (filter != null) {
				// Each matching request gets its own instance, so search state is kept per request.
				filter = createRequestFilter(filter.getClass().getName(), filterPropertiesMap.get(filter));
			}
			if (filter != null) {
				String requestInfo = getRequestInfo((HttpServletRequest) req);
				// From here on resp is the wrapper, which the cast in checkResponse below relies
				// on; if the copy could not be created, filter is null and the request runs
				// unwrapped.
				resp = new ServletReponseFilter((HttpServletResponse) resp, requestInfo, filter);
			}
			// checkResponse runs only when the chain returns normally; if it throws, no log line
			// is written.
			filterChain.doFilter(req, resp);
			if (filter != null) {
				checkResponse((ServletReponseFilter) resp);
			}
		}
		else {
			filterChain.doFilter(req, resp);
		}
	}

	/**
	 * A missing or unreadable file raises an IOException, which is only logged; init carries on
	 * with whatever properties it has.
	 */
	private void loadConfigFile(FilterConfig config, Properties properties) {
		String filterConfigFile = config.getInitParameter(PARAM_FILTER_CONFIG_FILE);
		if (filterConfigFile != null && filterConfigFile.length() > 0) {
			InputStream is = null;
			try {
				is = new FileInputStream(filterConfigFile);
				properties.load(is);
			}
			catch (IOException ex) {
				logLogger.log("", ex);
			}
			finally {
				IOUtils.closeQuietly(is);
			}
		}
	}

	private void getInlineConfig(FilterConfig config, Properties properties) {
		String filterConfig = config.getInitParameter(PARAM_FILTER_CONFIG);
		if (filterConfig != null && filterConfig.length() > 0) {
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(filterConfig.getBytes());
				properties.load(is);
			}
			catch (IOException ex) {
				logLogger.log("", ex);
			}
			finally {
				IOUtils.closeQuietly(is);
			}
		}
	}

	/**
	 * The filters value is split on commas and semicolons and each name is trimmed, so "a, b;c"
	 * yields a, b and c, each looked up in the grouped config; a filter whose class cannot be
	 * created is left out of both collections.
	 */
	private void setupRequestFilterList(List<RequestFilter> filterData, Properties properties) {
		String filters = properties.getProperty(FILTERS);
		if (filters != null && filters.length() > 0) {
			Map filterConfigMap = createFilterConfigMap(properties);
			StringTokenizer tokenizer = new StringTokenizer(filters.trim(), FILTERS_SEPERATORS);
			while (tokenizer.hasMoreTokens()) {
				String filterName = tokenizer.nextToken().trim();
				Properties filterProperties = (Properties) filterConfigMap.get(filterName);
				String filterClass = filterProperties.getProperty(PARAM_CLASS);
				RequestFilter filter = createRequestFilter(filterClass, filterProperties);
				if (filter != null) {
					filterData.add(filter);
					filterPropertiesMap.put(filter, filterProperties);
				}
			}
		}
	}

	/**
	 * The class needs a public constructor taking Properties. Any failure, whether the class is
	 * unknown, the constructor is missing or throws, or the result is not a RequestFilter, is
	 * logged and yields null.
	 */
	private RequestFilter createRequestFilter(String filterClass, Properties filterProperties) {
		RequestFilter result = null;
		try {
			Class clazz = Class.forName(filterClass);
			Constructor c = clazz.getConstructor(new Class[]{Properties.class});
			result = (RequestFilter) c.newInstance(new Object[]{filterProperties});
		}
		catch (Exception ex) {
			logLogger.log("", ex);
		}
		return result;
	}

	/**
	 * Groups keys by the segment after filter. up to the next dot: filter.a.class=X gives name a,
	 * property class, value X, and filter.a.x.y gives property x.y. A key like filter.a with no
	 * second dot is ignored, and values are trimmed.
	 */
	private Map createFilterConfigMap(Properties properties) {
		Map<String,Properties> filterConfigMap = new HashMap<String,Properties>();
		Iterator iterator = properties.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = ((String) entry.getKey()).trim();
			if (key.startsWith(FILTER_PREFIX)) {
				String filterName = key.substring(FILTER_PREFIX.length());
				int filterNameEnd = filterName.indexOf(SEPARATOR_CHAR);
				if (filterNameEnd != -1) {
					String filterProperty = filterName.substring(filterNameEnd + 1);
					filterName = filterName.substring(0, filterNameEnd);
					Properties filterProperties = filterConfigMap.get(filterName);
					if (filterProperties == null) {
						filterProperties = new Properties();
						filterConfigMap.put(filterName, filterProperties);
					}
					filterProperties.put(filterProperty, ((String) entry.getValue()).trim());
				}
			}
		}
		return filterConfigMap;
	}

	/**
	 * With no path info, StringBuilder appends the text null.
	 */
	private String getRequestInfo(HttpServletRequest req) {
		StringBuilder result = new StringBuilder();
		result.append(req.getPathInfo());
		return result.toString();
	}

	/**
	 * Checks prototypes in configured order and stops at the first whose matches returns true, so
	 * earlier rules win when several match.
	 */
	private RequestFilter getRequestFilter(HttpServletRequest req) {
		RequestFilter result = null;
		Iterator iterator = requestFilterList.iterator();
		while (result == null && iterator.hasNext()) {
			RequestFilter filterData = (RequestFilter) iterator.next();
			if (filterData.matches(req)) {
				result = filterData;
			}
		}
		return result;
	}

	private void checkResponse(ServletReponseFilter resp) {
		String logInfo = resp.getLogInfo();
		logLogger.info("CheckRequestFilter {}", logInfo);
	}

	/**
	 * Response wrapper that routes both writer and stream output through the request's
	 * RequestFilter and builds the summary line logged afterwards.
	 */
	@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
	private static class ServletReponseFilter extends HttpServletResponseWrapper {
		private String request;
		private RequestFilter filter;

		public ServletReponseFilter(HttpServletResponse response,
				                           String request,
				                           RequestFilter filter) {
			super(response);
			this.request = request;
			this.filter = filter;
		}

		/**
		 * Yields, for example: search for: searchText: 'foo' result: OK request: /page, where OK
		 * means markerFound was true when the chain returned.
		 */
		public String getLogInfo() {
			return new StringBuilder().append("search for: ").
					append(filter.getLogInfo()).append(" result: ").
					append(filter.markerFound() ? "OK" : "ERR").append(" request: ").
					append(request).toString();
		}

		/**
		 * Each call wraps a new PrintWriter, but all wrappers share the one filter instance, so
		 * matching continues across calls.
		 */
		public PrintWriter getWriter() throws IOException {
			PrintWriter original = super.getWriter();
			PrintWriter result = new PrintWriter(new WriterFilter(original, filter));
			return result;
		}

		public ServletOutputStream getOutputStream() throws IOException {
			ServletOutputStream original = super.getOutputStream();
			ServletOutputStream result = new ServletOutputStreamFilter(original, filter);
			return result;
		}
	}

	@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
	private static class WriterFilter extends Writer {
		private final Writer delegate;
		private final RequestFilter filter;

		public WriterFilter(Writer delegate, RequestFilter filter) {
			this.delegate = delegate;
			this.filter = filter;
		}

		public void close() throws IOException {
			delegate.close();
		}

		public void flush() throws IOException {
			delegate.flush();
		}

		/**
		 * Writer's other write methods funnel into this one, so every character reaching the
		 * wrapper is scanned.
		 */
		public void write(char[] cbuf, int off, int len) throws IOException {
			filter(cbuf, off, len);
			delegate.write(cbuf, off, len);
		}

		/**
		 * Feeding stops once the marker is found, while the text is still written to the delegate
		 * unchanged.
		 */
		private void filter(char[] cbuf, int off, int len) {
			if (!filter.markerFound()) {
				int end = off + len;
				for (int i = off; i < end; i++) {
					filter.filter(cbuf[i]);
				}
			}
		}
	}

	@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
	private static class ServletOutputStreamFilter extends ServletOutputStream {
		private final OutputStream delegate;

		private final RequestFilter filter;

		public ServletOutputStreamFilter(OutputStream delegate, RequestFilter filter) {
			this.delegate = delegate;
			this.filter = filter;
		}

		/**
		 * Each byte is treated as one character; the check comes before the delegate write, and
		 * output is never altered.
		 */
		public void write(int b) throws IOException {
			if (!filter.markerFound()) {
				filter.filter((char) b);
			}
			delegate.write(b);
		}

		public void write(byte[] b) throws IOException {
			if (!filter.markerFound()) {
				filter(b, 0, b.length);
			}
			delegate.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			if (!filter.markerFound()) {
				filter(b, off, len);
			}
			delegate.write(b, off, len);
		}

		public void flush() throws IOException {
			delegate.flush();
		}

		/**
		 * Flushing and closing go through a helper that is not meant to throw, so close itself
		 * reports no IOException from the delegate.
		 */
		public void close() throws IOException {
			FlushableUtils.flushCloseQuietly(delegate);
		}

		/** Writes block, so the stream is always ready. */
		@Override
		public boolean isReady() {
			return true;
		}

		/** Non-blocking output is not used by this filter. */
		@Override
		public void setWriteListener(WriteListener writeListener) {
			throw new IllegalStateException("CheckRequestFilter: non-blocking output is not supported");
		}

		/**
		 * Unlike the single-byte path, this loop does not stop at a found marker; callers check
		 * markerFound before calling it.
		 */
		private void filter(byte[] b, int off, int len) {
			int end = off + len;
			for (int i = off; i < end; i++) {
				filter.filter((char) b[i]);
			}
		}
	}

	/**
	 * Reads requestPattern, a regex that must match the whole request URL (scheme, host and path,
	 * without the query string), and responseKeyword, the text searched for in the response.
	 */
	@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
	public static class SimpleCharMatcher implements RequestFilter {
		private static final String REQUEST_PATTERN = "requestPattern";
		private static final String RESPONSE_KEYWORD = "responseKeyword";
		private final String responseKeyword;
		private final String requestPatternText;
		private final Pattern requestPattern;
		/**
		 * This state lives in the instance; doFilter creates a fresh instance for each matching request.
		 */
		private boolean searchTextFound = false;
		/**
		 * Ring buffer as long as the keyword, holding the last characters seen; insertPos is the
		 * next slot to write and checkPos is where the oldest character starts.
		 */
		private char[] searchArray;
		private int insertPos;
		private int checkPos;

		public SimpleCharMatcher(Properties p) {
			responseKeyword = p.getProperty(RESPONSE_KEYWORD);
			requestPatternText = p.getProperty(REQUEST_PATTERN);
			requestPattern = Pattern.compile(requestPatternText);
			searchArray = new char[responseKeyword.length()];
			insertPos = 0;
			checkPos = 0;
		}

		/**
		 * Example with keyword abc: x, a and b fill slots 0 to 2, insertPos wraps to 0 and equals
		 * checkPos, so abc is compared with xab and fails, and checkPos moves to 1. Then c goes to
		 * slot 0, insertPos becomes 1, and reading from slot 1 gives a, b, c, a match. Once the
		 * buffer is full, every further character triggers one comparison.
		 */
		public void filter(char c) {
			if (!searchTextFound) {
				searchArray[insertPos] = c;
				insertPos = (insertPos + 1) % searchArray.length;
				if (insertPos == checkPos) {
					searchTextFound = checkSearchText();
					checkPos = (checkPos + 1) % searchArray.length;
				}
			}
		}

		public boolean markerFound() {
			return searchTextFound;
		}

		public boolean matches(HttpServletRequest req) {
			Matcher matcher = requestPattern.matcher(req.getRequestURL());
			boolean result = matcher.matches();
			return result;
		}

		/**
		 * Compares the keyword with the buffer read circularly from checkPos, stopping at the
		 * first mismatching character.
		 */
		private boolean checkSearchText() {
			boolean result = true;
			int i = 0;
			while (result && i < searchArray.length) {
				result = responseKeyword.charAt(i) == searchArray[(i + checkPos) % searchArray.length];
				i++;
			}
			return result;
		}

		public String getLogInfo() {
			return new StringBuilder().append("searchText: '").
					append(responseKeyword).append("'").toString();
		}
	}

	/**
	 * Contract used by the filter: matches selects requests, filter receives response characters
	 * in order, markerFound reports the outcome, and getLogInfo describes the search for the log
	 * line.
	 */
	@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
	public interface RequestFilter {
		boolean matches(HttpServletRequest req);

		boolean markerFound();

		void filter(char c);

		String getLogInfo();
	}
}
