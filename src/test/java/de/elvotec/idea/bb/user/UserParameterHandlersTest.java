/*
 * Checks the two parameter handlers of a session user without starting a program:
 * UserGroupParameterHandler answers only the attributes under rde-groupattributes., asked for
 * without that prefix, and UserParameterHandlerFetcherFactory hands out one fetcher per login
 * whose create builds a CacheUserParameterHandler over the user of the latest buildFetcher for
 * that login.
 */
package de.elvotec.idea.bb.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.InterceptorServiceImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parameter handlers of the session user, as the weblet session pool builds them: the user
 * handler through the fetcher pooled by login, and the read-only group attribute handler.
 */
class UserParameterHandlersTest {

	@BeforeAll
	static void interceptors() {
		// Installed once before any BAO call in user(), since no started program sets it up here.
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
	}

	/**
	 * Gives each user one plain and one group attribute, so a handler test can show which of the
	 * two it sees.
	 */
	private static User user(String login) {
		User user = BAO.User().newUser(login);
		BAO.User().setAttrValue(user, "profile.color", "red");
		BAO.User().setAttrValue(user, "rde-groupattributes.department", "news");
		return user;
	}

	@Test
	void groupHandlerReadsOnlyTheGroupAttributes() {
		UserGroupParameterHandler handler = new UserGroupParameterHandler(user("jdoe"));

		// The group attribute is asked for by its name without the prefix; the plain attribute
		// answers null through this handler.
		assertEquals("news", handler.getParameter("department"));
		assertNull(handler.getParameter("profile.color"));
	}

	@Test
	void fetcherIsPooledByLoginAndCreatesTheUserHandler() {
		User user = user("jpool");
		UserParameterHandlerFetcher fetcher = UserParameterHandlerFetcherFactory.buildFetcher(user);
		User sameLogin = user("jpool");

		// The same login gives the same fetcher although the User object differs, getFetcher
		// returns the pooled instance, and another login gets a fetcher of its own.
		assertSame(fetcher, UserParameterHandlerFetcherFactory.buildFetcher(sameLogin));
		assertSame(fetcher, UserParameterHandlerFetcherFactory.getFetcher(fetcher));
		assertNotSame(fetcher, UserParameterHandlerFetcherFactory.buildFetcher(user("jother")));

		CacheUserParameterHandler handler = fetcher.create(null, fetcher.getKey());
		// The handler holds sameLogin, the user of the second buildFetcher, not the one the
		// fetcher was first built with.
		assertSame(sameLogin, handler.getUser());
		assertEquals("red", handler.getParameter("profile.color"));
	}
}
