/*
 * Tests the constraint check of a controller built from a flat name/value configuration against
 * one fixed request. Each call of check builds a fresh configuration, creates a new controller
 * from it and checks a newly wrapped request, so no case depends on another.
 */
package com.weldero.deliveryserver.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.util.MapParameterHandler;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.Test;

/**
 * The constraints of an SSO connector (its ds-constraints): a request passes only where each
 * configured constraint matches (client address mask, protocol, header, request parameter, cookie);
 * without constraints every request passes; the mode defaults to AUTHONLY.
 */
class ConstraintsControllerTest {

	/** the browser request of RunningProgram (127.0.0.1, HTTP/1.1) with a header, a parameter and a cookie */
	private static ConstraintsController.RequestData request() {
		// The wrapper passes the client address and protocol through to the running program's
		// request. It overrides only the header, parameter and cookie lookups, so each one knows a
		// single name and answers null for any other.
		HttpServletRequest request = new HttpServletRequestWrapper(RunningProgram.request("/xdump")) {
			@Override
			public String getHeader(String name) {
				return "X-Portal".equals(name) ? "intranet" : null;
			}

			@Override
			public String getParameter(String name) {
				return "channel".equals(name) ? "web" : null;
			}

			@Override
			public Cookie[] getCookies() {
				return new Cookie[] { new Cookie("sso", "yes") };
			}
		};
		// The controller checks this adapter, not the servlet request itself.
		return new ConstraintsController.HttpServletRequestData(request);
	}

	/**
	 * The settings alternate names and values, so their count must be even; an odd count makes
	 * settings[i + 1] throw ArrayIndexOutOfBoundsException. With no settings the configuration
	 * stays empty. For example, check("ds-protocol", "HTTP/1.1") sets one parameter and checks
	 * against it.
	 */
	private static boolean check(String... settings) {
		MapParameterHandler configuration = new MapParameterHandler();
		for (int i = 0; i < settings.length; i += 2) {
			configuration.setParameter(settings[i], settings[i + 1]);
		}
		return ConstraintsController.newInstance(configuration).check(request());
	}

	@Test
	void requestPassesOnlyWhereEachConstraintMatches() {
		assertTrue(check());
		// The masks are separated by semicolons, and a single matching mask is enough: 127.0.0.*
		// matches the client, 10.*.*.* does not.
		assertTrue(check("ds-ip-list", "10.*.*.*;127.0.0.*"));
		assertFalse(check("ds-ip-list", "10.*.*.*"));
		assertTrue(check("ds-protocol", "HTTP/1.1"));
		assertFalse(check("ds-protocol", "HTTP/1.0"));
		// A header name without a value passes because the header is present. A request parameter
		// name that is absent fails, as the case for "other" shows.
		assertTrue(check("ds-header_name", "X-Portal"));
		assertTrue(check("ds-header_name", "X-Portal", "ds-header_value", "intranet"));
		assertFalse(check("ds-header_name", "X-Portal", "ds-header_value", "internet"));
		assertTrue(check("ds-request_name", "channel", "ds-request_value", "web"));
		assertFalse(check("ds-request_name", "other"));
		assertTrue(check("ds-cookie_name", "sso", "ds-cookie_value", "yes"));
		assertFalse(check("ds-cookie_name", "sso", "ds-cookie_value", "no"));
		// The address matches but the protocol does not, and the request is refused, so the
		// constraints are combined by AND.
		assertFalse(check("ds-ip-list", "127.0.0.*", "ds-protocol", "HTTP/1.0"));
	}

	@Test
	void modeIsAuthOnlyUnlessEveryRequestIsSet() {
		// An empty configuration gives AUTHONLY.
		assertEquals(ConstraintsController.Mode.AUTHONLY, ConstraintsController.newInstance(new MapParameterHandler()).getMode());
		MapParameterHandler configuration = new MapParameterHandler();
		configuration.setParameter("ds-constraint-type", "EVERYREQUEST");
		assertEquals(ConstraintsController.Mode.EVERYREQUEST, ConstraintsController.newInstance(configuration).getMode());
	}
}
