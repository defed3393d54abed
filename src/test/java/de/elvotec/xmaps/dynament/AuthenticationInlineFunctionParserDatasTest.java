package de.elvotec.xmaps.dynament;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The inline function data of an authentication as UserUtils and AuthenticationUtils build their
 * parsers with the started program's inline functions: user attributes come from the user being
 * authenticated, other sources from the wrapped data (none here), else the default.
 */
class AuthenticationInlineFunctionParserDatasTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("authentication-inline-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void userAttributesComeFromTheAuthenticatedUser() {
		User user = BAO.User().newUser("jdoe");
		new UserParameterHandler(user).setParameter("department", "sales");
		// The wrapped data is null, so request sources have no values and fall back to their
		// default.
		InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new AuthenticationInlineFunctionParserDatas(null, user));
		// "[#user:department#]" reads the user's attribute before toUpperCase() is applied.
		// "[#request:department#none#]" has no value and yields its default "none".
		assertEquals("SALES|none", parser.replaceInlineExpression("[#user:department#].toUpperCase()|[#request:department#none#]"));
		// handleFunctions applies the function chain to a plain value, with no inline expression
		// involved.
		assertEquals("JDOE", parser.handleFunctions("jdoe", ".toUpperCase()"));
	}
}
