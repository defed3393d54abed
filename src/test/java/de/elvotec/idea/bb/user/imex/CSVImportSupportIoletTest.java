/*
 * Stores one CSV import definition named ioletcsv under UserCSVImportConstants.ROOT in the
 * registry before the tests and removes it after, calling the ICSVSUPP iolet's do methods by
 * reflection in between. GetCsvImportNames must list the name, and GetCsvImportData answers the
 * stored definition as an Attribute that CSVImportConfig.createInstance turns into the
 * configuration the scheduler uses; an unknown name answers null. The licence test instead sends
 * its request through the session, where the program throws.
 */
package de.elvotec.idea.bb.user.imex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CSV import support iolet ICSVSUPP, called with the requests of the planned tasks and the
 * scheduled CSV import: the import definitions stored in the registry are named and read as the
 * CSV import configuration; without its licence module the program refuses the iolet.
 */
class CSVImportSupportIoletTest {
	/**
	 * Registry key of the definition and the name expected back from both iolet methods.
	 */
	private static final String NAME = "ioletcsv";

	private static RunningProgram program;
	private static RegistryService registry;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("csvimportsupportiolet-test");
		// Fetched after the program start, which provides it through the discovery singleton.
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// a definition as the CSV import dialog stores it: settings and one column definition
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(UserCSVImportConstants.ROOT).setParameter(NAME + ".description", "users of the test");
			block.getParameterHandler(UserCSVImportConstants.ROOT).setParameter(NAME + ".SeparatorSelect", ";");
			// Column definition col0 binds CSV column 1 to the user field login, read back below
			// through getMappedColumnDefinition("1").
			block.getParameterHandler(UserCSVImportConstants.ROOT).setParameter(NAME + ".ColumnDefinitions.col0.UserField", "login");
			block.getParameterHandler(UserCSVImportConstants.ROOT).setParameter(NAME + ".ColumnDefinitions.col0.ColumnBinding", "1");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Removes the attribute NAME beneath which start wrote every setting.
			block.getParameterHandler(UserCSVImportConstants.ROOT).removeAttribute(NAME);
			block.commitOnCleanup();
		} finally {
			// The finally stops the program even when the registry cleanup throws.
			program.stop();
		}
	}

	/**
	 * Sets no request parameters; a new iolet serves each call, and an exception inside arrives
	 * wrapped in InvocationTargetException.
	 */
	private static Object call(String method, Serializable value) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICSVSUPP, method, value);
		Method doMethod = CSVImportSupportIolet.class.getMethod("do" + method, IoletSession.class, IoletRequest.class);
		return ((IoletResponse) doMethod.invoke(new CSVImportSupportIolet(), session, request)).getValue();
	}

	@Test
	void definitionsAreNamedAndReadAsImportConfiguration() throws Exception {
		// Checks containment only, so other stored definitions do not break the test.
		assertTrue(((List<?>) call("GetCsvImportNames", null)).contains(NAME));

		// as the scheduler builds the CSV import task
		CSVImportConfig config = CSVImportConfig.createInstance((Attribute) call("GetCsvImportData", NAME));
		assertEquals(NAME, config.getName());
		assertEquals("users of the test", config.getDescription());
		// One column definition, since start stored only col0.
		assertEquals(1, config.getColumnDefinitions().size());
		assertEquals("login", config.getMappedColumnDefinition("1").getUserField());

		// An unknown name answers null, not a message.
		assertNull(call("GetCsvImportData", "no-such-import"));
	}

	@Test
	void theProgramRefusesTheIoletWithoutItsLicenceModule() {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICSVSUPP, "GetCsvImportNames", null);
		// Sent through the session instead of by reflection, and the program answers with a
		// RemoteExecutionException.
		assertThrows(RemoteExecutionException.class, () -> session.executeIoletRequest(request));
	}
}
