/*
 * Holds the values of one request for the access log. Each value is exposed as a bean property
 * that can be read by its name through get. init introspects the class once and caches each
 * property's read method by name. When that has not succeeded, each new instance instead wraps
 * itself in a commons BeanMap. Property names come from the getters, so getCsuristem is read as
 * "csuristem".
 */
package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.configuration.model.UserTrackingStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.HttpServletUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanMap;

@RevisionInfo(revision = "$Revision: 67708 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AccessLogData {

	private static final Logger							log					= LoggerFactory.getLogger(LoggerConstants.LOG);
	/**
	 * Static and shared by all instances; filled by init and read by get.
	 */
	private static final Map<String, Method>			name2readMethodMap	= new HashMap<String, Method>();
	/**
	 * Becomes true only when introspection completes, and it switches get from the BeanMap to the
	 * cached read methods.
	 */
	private static boolean								initialized			= false;
	private final ServerInfo							serverInfo;
	private final long									date;
	private final long									sTimeTaken;
	private final HttpServletRequest					req;
	private final WebletSession							session;
	private final int									status;
	private final boolean								sCached;
	private UserTrackingStoreEntry						userTrackingStoreEntry;

	public static void init() {
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(AccessLogData.class);
			PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
			if (propertyDescriptors != null) {
				for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
					if (propertyDescriptor != null) {
						String name = propertyDescriptor.getName();
						Method readMethod = propertyDescriptor.getReadMethod();
						if (readMethod != null) {
							name2readMethodMap.put(name, readMethod);
						}
					}
				}
			}
			initialized = true;
		} catch (IntrospectionException e) {
			// On failure, initialized stays false, so every later instance falls back to its own
			// BeanMap.
			log.debug("", e);
		}
	}

	public static AccessLogData newInstance(ServerInfo serverInfo, HttpServletRequest req, WebletSession session,
			long duration, int status, boolean cached, UserTrackingStoreEntry userTrackingStoreEntry) {
		AccessLogData result = new AccessLogData(serverInfo, req, session, duration, status, cached, userTrackingStoreEntry);
		// The BeanMap is built only while init has not succeeded. Otherwise beanMap stays null and
		// get never touches it.
		if (!initialized) {
			result.initMap();
		}
		return result;
	}

	private AccessLogData(ServerInfo serverInfo, HttpServletRequest req, WebletSession session, long duration, int status,
			boolean cached, UserTrackingStoreEntry userTrackingStoreEntry) {
		super();
		this.serverInfo = serverInfo;
		// The timestamp is taken when the instance is created, not when the line is written, and
		// both getDate and getTime return it.
		this.date = System.currentTimeMillis();
		this.sTimeTaken = duration;
		this.req = req;
		this.session = session;
		this.status = status;
		this.sCached = cached;
		this.userTrackingStoreEntry = userTrackingStoreEntry;
	}

	private void initMap() {
		beanMap = (Map<String, Object>) ReflectionHelper.cast(new BeanMap(this));
	}

	private Map<String, Object>	beanMap	= null;

	/**
	 * With the method cache, an unknown name yields null. A failed reflective call is logged and
	 * also yields null.
	 */
	public Object get(String key) {
		Object result = null;
		if (initialized) {
			Method method = name2readMethodMap.get(key);
			if (method != null) {
				try {
					result = ReflectionHelper.invoke("AccessLogData.get", method, this);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
					log.error("", ex);
				}
			}
		} else {
			result = beanMap.get(key);
		}
		return result;
	}

	public long getStimetaken() {
		return sTimeTaken;
	}

	public boolean getScached() {
		return sCached;
	}

	public String getSip() {
		String result = req.getServerName();
		return result;
	}

	public String getSport() {
		String result = Integer.toString(req.getServerPort());
		return result;
	}

	/**
	 * Needs a non-null userTrackingStoreEntry, which anonymizes the remote address taken from the
	 * request.
	 */
	public String getCaddress() {
		String result = userTrackingStoreEntry.anonymizeIpaddress(HttpServletUtils.getRemoteAddressFromRequest(req)
				.toString());
		return result;
	}

	public String getScstatus() {
		String result = Integer.toString(status);
		return result;
	}

	public String getCsmethod() {
		// GET, POST, ...
		String result = req.getMethod();
		return result;
	}

	public String getCsuri() {
		// stem + query
		String result = encodeQuery(req.getRequestURI(), req.getQueryString());
		return result;
	}

	public String getCsuristem() {
		// stem only
		String result = encodeQuery(req.getRequestURI(), "");
		return result;
	}

	public String getCsuriquery() {
		// query only
		String result = encodeQuery("", req.getQueryString());
		return result;
	}

	public String getCsusername() {
		String result = req.getRemoteUser();
		return result;
	}

	public String getSusername() {
		// Without a session, the login is reported as an empty string, and the locale and id below
		// are reported the same way.
		String result = session == null ? "" : session.getLogin();
		return result;
	}

	public String getSlocale() {
		String result = "";
		if (session != null) {
			result = LocaleUtils.toString(session.getLocale());
		}
		return result;
	}

	/**
	 * Takes an argument, so it is not a bean property and get cannot reach it; HeaderPattern calls
	 * it directly.
	 */
	public String getCsheader(String name) {
		String result = req.getHeader(name);
		return result;
	}

	public long getDate() {
		return date;
	}

	public long getTime() {
		return date;
	}

	public String getSid() {
		String result = "";
		if (session != null) {
			result = session.getId();
		}
		return result;
	}

	/**
	 * Cuts from the first "SID" up to and including the next '/'. For example, "/a/SIDxyz/p.html"
	 * becomes "/a/p.html". If no '/' follows, everything from "SID" on is dropped.
	 */
	private String encodeQuery(String stem, String params) {
		if (stem == null) {
			stem = "";
		}
		StringBuilder sb = new StringBuilder(stem.length());
		final int sidBegin = stem.indexOf("SID");
		if (sidBegin > -1) {
			sb.append(stem.substring(0, sidBegin));
			final int index = stem.indexOf('/', sidBegin);
			if (index > -1) {
				sb.append(stem.substring(index + 1));
			}
		} else {
			sb.append(stem);
		}

		// The query is appended after a '?' only when it is not empty. The result then goes
		// through the server's removePrefix and replaceWithAsterisks.
		if (!BasicStringTool.isEmptyString(params)) {
			sb.append("?").append(params);
		}
		String result = serverInfo.removePrefix(sb.toString());
		result = StringTool.replaceWithAsterisks(result);
		return result;
	}

}
