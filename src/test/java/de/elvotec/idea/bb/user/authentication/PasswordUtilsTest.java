/*
 * Runs PasswordUtils.checkUserNewPassword in a started program for an unsaved user jdoe whose
 * password is secret1, one broken rule per call, and compares the code of the message answered,
 * null meaning the change passes.
 */
package de.elvotec.idea.bb.user.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.message.Message;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks a new password of a user as the password change of the started program does: old
 * password, confirmation, reuse and minimum length.
 */
class PasswordUtilsTest {
	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("password-test");
		// The session is handed to every check; the program must run before it is built.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * Builds a new user for each check, so no call sees the state of another, and reduces the
	 * answer to its code or null.
	 */
	private static String check(String oldPassword, String newPassword, String confirm) {
		User user = BAO.User().newUser("jdoe");
		BAO.User().setPassword(user, "secret1");
		Message message = PasswordUtils.checkUserNewPassword(session, user, oldPassword, newPassword, confirm);
		return message == null ? null : message.getCode();
	}

	@Test
	void validChangeGivesNoMessage() {
		assertNull(check("secret1", "better2", "better2"));
	}

	@Test
	void eachBrokenRuleGivesItsMessage() {
		// Each call breaks one rule: wrong old password, confirmation differing, new equal to old,
		// a new password of four characters where seven pass, and a blank old password.
		assertEquals("PSW0103W", check("wrong11", "better2", "better2"));
		assertEquals("PSW0104W", check("secret1", "better2", "better3"));
		assertEquals("PSW0101E", check("secret1", "secret1", "secret1"));
		assertEquals("USW0102W", check("secret1", "abcd", "abcd"));
		assertEquals("PSW0101W", check("   ", "better2", "better2"));
	}
}
