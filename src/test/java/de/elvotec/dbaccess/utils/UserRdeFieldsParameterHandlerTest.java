/*
 * Builds a user with BAO and wraps it in a UserRdeFieldsParameterHandler, then checks how keys are
 * routed. Keys that begin with "rde-fields." write to and read from the user's own fields. Any
 * other key goes to the user's attribute tree, and reads follow the same split.
 */
package de.elvotec.dbaccess.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.LoggerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The handler through which a user built from an SSO login gets its values: "rde-fields.*" keys
 * are the user's own fields, other keys its attributes.
 */
class UserRdeFieldsParameterHandlerTest {

	@BeforeAll
	static void interceptors() {
		// Sets the static interceptor service on the data access base before BAO builds a user,
		// since this test starts no program.
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
	}

	@Test
	void rdeFieldsKeysAreTheUserFieldsAndOtherKeysItsAttributes() {
		User user = BAO.User().newUser("jdoe");
		UserRdeFieldsParameterHandler handler = new UserRdeFieldsParameterHandler(user, LoggerFactory.getLogger(LoggerConstants.LOG), "junit");

		handler.setParameter("rde-fields.email", new String[] {"jdoe@example.org"});
		handler.setParameter("rde-fields.lastName", new String[] {"Doe"});
		handler.setParameter("profile.color", new String[] {"red"});

		assertEquals("jdoe@example.org", user.getEmail());
		assertEquals("Doe", user.getLastName());
		assertEquals("red", BAO.User().getAttrValue(user, "profile.color"));
		// The login was never set through the handler; the value given to newUser comes back, so
		// reads also reach the user's fields.
		assertEquals("jdoe", handler.getParameter("rde-fields.login"));
		assertEquals("red", handler.getParameter("profile.color"));
	}
}
