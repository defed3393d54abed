package de.elvotec.idea.bb.weblet;

import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for servlet requests. Behind a proxy the address of the client can be taken from a
 * request header; the setting {@value #SYSPROP_REMOTEADDR_HEADER} names that header (e.g.
 * X-Forwarded-For), by default none is used.
 */
public final class HttpServletUtils {

	public static final String SYSPROP_REMOTEADDR_HEADER = "reddot.idea.remoteaddr.header";

	/**
	 * volatile so that a config or reconfig on one thread is seen by request threads without
	 * locking.
	 */
	private static volatile String remoteAddressHeader;

	private HttpServletUtils() {
	}

	public static void config(ServiceConfigContext context) {
		// The empty default means no header, so getRemoteAddressFromRequest uses the request's
		// remote address.
		remoteAddressHeader = context.getProperty(SYSPROP_REMOTEADDR_HEADER, "");
	}

	public static void reconfig(ServiceConfiguration context) {
		remoteAddressHeader = context.getProperty(SYSPROP_REMOTEADDR_HEADER, "");
	}

	/**
	 * @return the address of the client: the first address in the configured header if it is
	 *         set, else the remote address of the request
	 */
	public static String getRemoteAddressFromRequest(HttpServletRequest request) {
		String header = remoteAddressHeader;
		if (header != null && header.length() > 0) {
			String value = request.getHeader(header);
			if (value != null) {
				// Only the part before the first comma counts, e.g. "a, b" gives "a".
				int comma = value.indexOf(',');
				String first = (comma < 0 ? value : value.substring(0, comma)).trim();
				// A blank first entry falls back to getRemoteAddr.
				if (first.length() > 0) {
					return first;
				}
			}
		}
		return request.getRemoteAddr();
	}
}
