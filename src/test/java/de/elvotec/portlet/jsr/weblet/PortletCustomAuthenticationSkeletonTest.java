/*
 * Calls the custom authentication plug-in twice, with a recording proxy session and proxy requests
 * that answer only getParameter. The first call has no userdn and expects "need more information"
 * with no session calls. The second has a userdn and expects three session calls in order: setting
 * base-dn, setting rel-dn, then assigning the user trusted.
 */
package de.elvotec.portlet.jsr.weblet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.idea.bb.weblet.RequestDispatcherConstants;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The custom authentication plug-in of the portlet request dispatcher (class named by
 * prd.auth.custom.classname): the user DN of the request is split into base and relative DN and the
 * login is assigned trusted to the directory service.
 */
class PortletCustomAuthenticationSkeletonTest {

	@Test
	void userDnIsSplitAndTheLoginAssignedToTheDirectoryService() {
		// Each session call is recorded as its method name followed by its argument list, so the
		// assertions check both the order and the arguments.
		List<String> calls = new ArrayList<>();
		CoaSession session = (CoaSession) Proxy.newProxyInstance(CoaSession.class.getClassLoader(), new Class<?>[] {CoaSession.class},
				(p, method, args) -> {
					calls.add(method.getName() + List.of(args));
					// Methods that return int get 0, because a proxy handler that returns null for
					// a primitive return type throws.
					return method.getReturnType() == int.class ? 0 : null;
				});
		PortletCustomAuthenticationSkeleton authentication = new PortletCustomAuthenticationSkeleton();

		assertEquals(RequestDispatcherConstants.CUSTOM_AUTHENTICATION_RESULT_NEED_MORE_INFORMATION,
				authentication.doAuthenticate(null, session, "jdoe", request(Map.of("directoryservice", "corp"))));
		assertEquals(List.of(), calls);

		assertEquals(RequestDispatcherConstants.CUSTOM_AUTHENTICATION_RESULT_SUCCESSFULLY, authentication.doAuthenticate(null, session,
				"jdoe", request(Map.of("directoryservice", "corp", "userdn", "cn = jdoe,ou=people,dc=example,dc=org"))));
		assertEquals(List.of("setAttribute[base-dn, ou=people,dc=example,dc=org]", "setAttribute[rel-dn, cn=jdoe]",
				"assignUserTrusted[jdoe, corp]"), calls);
	}

	private static WebletRequest request(Map<String, String> parameters) {
		// Only getParameter answers, from the map; every other request method returns null.
		return (WebletRequest) Proxy.newProxyInstance(WebletRequest.class.getClassLoader(), new Class<?>[] {WebletRequest.class},
				(p, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
	}
}
