package de.elvotec.liveserver.util.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.integration.common.api.Configuration;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configurations of extensions stored as attribute trees of the user attribute store and read back
 * (ConfigurationServiceImpl through the started program's BEANSERIALIZERSERVICE, the maintenance
 * session and the iolet IUSERATTRDB), in a thread that works for a requestor as request threads
 * do.
 */
class ConfigurationServiceImplTest {

	private static RunningProgram program;

	/** A configuration bean of an extension. */
	public static class MailSettings implements Configuration {
		private static final long serialVersionUID = 1L;
		private String host;
		private int port;
		private String[] recipients;

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String[] getRecipients() {
			return recipients;
		}

		public void setRecipients(String[] recipients) {
			this.recipients = recipients;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("bean-serializer-test");
		// The service runs in this thread, which works for a service requestor as request threads
		// do; stop() unregisters it before the program ends.
		ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD,
				new RequestorImpl("beantest", "beantest", Requestor.RequestorType.SERVICE));
	}

	@AfterAll
	static void stop() {
		ThreadCenter.getInstance().unregisterThread();
		program.stop();
	}

	@Test
	void storeAndLoadAreRefusedByTheLicence() {
		ConfigurationServiceImpl<MailSettings> service = new ConfigurationServiceImpl<>();
		// The nanoTime suffix gives each run its own attribute tree id, so a tree left by an
		// earlier run cannot make assertNull fail.
		String id = "junit.mail" + System.nanoTime();
		MailSettings settings = new MailSettings();
		// Host and port differ from a fresh bean's null and 0, so the load can only match those
		// defaults if nothing was stored.
		settings.setHost("mail.example.org");
		settings.setPort(2525);

		service.storeConfiguration(settings, id);

		// nothing reaches the database, and the load answers a fresh configuration
		assertNull(UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER, id));
		MailSettings loaded = service.loadConfiguration(MailSettings.class, id);
		assertNull(loaded.getHost());
		assertEquals(0, loaded.getPort());
	}
}
