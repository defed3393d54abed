package de.elvotec.idea.bb.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licensed modules of the started program (SingletonEnum.SERVERLICENSES): no licence is stored,
 * so no module (nor the base modules) is licensed, and a licence string that does not decode to a
 * valid licence adds none.
 */
class ServerLicensesTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("server-licenses-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void withoutValidLicenceNoModuleIsLicensed() {
		ServerLicensesImpl licenses = (ServerLicensesImpl) Startup.getDiscoverSingleton().get(SingletonEnum.SERVERLICENSES);
		// The module list is the failure message, so an unexpected licence shows which modules it
		// brought.
		assertTrue(licenses.getLicenseModules().isEmpty(), licenses.getLicenseModules().toString());
		assertFalse(licenses.hasLicenseBaseModules());

		// A string that begins with a module name but does not decode to a licence adds nothing.
		licenses.addLicenseModule("OAPI-not-a-licence-string");

		assertTrue(licenses.getLicenseModules().isEmpty(), licenses.getLicenseModules().toString());
		assertFalse(licenses.hasLicenseModule("OAPI"));
		// With no module licensed, the array form is false whether it asks for any module or all
		// of them.
		assertFalse(licenses.hasLicenseModule(new String[] {"OAPI", "RPWS"}));
	}
}
