/*
 * Feeds a system setting to MultiplicityHelper through reconfig with a one-key configuration, then
 * asks getMultiplicityType for a user whose own setting and groups change step by step.
 */
package de.elvotec.idea.bb.div;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.util.discovery.AbstractServiceConfiguration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The login policy (single or multiple sessions of one user): the user's own setting, else the
 * highest setting of the user's groups (a group without one inherits its parent's), else the
 * system setting reddot.idea.user.session.multiplicity, else several sessions.
 */
class MultiplicityHelperTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("multiplicity-test");
	}

	@AfterAll
	static void stop() {
		// Sets the system setting back to empty before the program stops, so the last value set in
		// the test does not stay in MultiplicityHelper.
		MultiplicityHelper.reconfig(setting(""));
		program.stop();
	}

	/**
	 * Answers only the multiplicity key with the given value; every other key gets its default.
	 */
	private static AbstractServiceConfiguration setting(String value) {
		return new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return "reddot.idea.user.session.multiplicity".equals(key) ? value : defaultValue;
			}
		};
	}

	private static UserGroup group(String name, int multiplicity, UserGroup parent) {
		UserGroup group = BAO.UserGroup().newUserGroup(name, name);
		group.setSessionMultiplicity(multiplicity);
		if (parent != null) {
			BAO.UserGroup().setParent(group, parent);
		}
		return group;
	}

	@Test
	void userThenGroupsThenSystemSetting() {
		MultiplicityHelper.reconfig(setting("single-old"));
		User user = BAO.User().newUser("multiplicitytest");
		user.setSessionMultiplicity(-1);
		// The user's own setting is -1 and there are no groups, so the system value single-old
		// decides and gives 2.
		assertEquals(2, MultiplicityHelper.getMultiplicityType(user, "nosuchproject"));

		UserGroup editors = group("editors", 1, null);
		// authors has -1 and takes 1 from its parent editors, and guests has 0, so the highest
		// group value, 1, is the result.
		user.groupsAdd(group("authors", -1, editors));
		user.groupsAdd(group("guests", 0, null));
		assertEquals(1, MultiplicityHelper.getMultiplicityType(user, "nosuchproject"));

		// The user's own 0 now takes precedence over the groups' 1.
		user.setSessionMultiplicity(0);
		assertEquals(0, MultiplicityHelper.getMultiplicityType(user, "nosuchproject"));

		// Neither the user (null) nor the unrecognised system value gives a setting, and the
		// result is 0.
		MultiplicityHelper.reconfig(setting("unknown"));
		assertEquals(0, MultiplicityHelper.getMultiplicityType(null, "nosuchproject"));
	}
}
