/*
 * Tests the program's configuration data store, which keeps one cached entry per entry class.
 * get() builds an entry on first use and returns the same object until clear() or a notification
 * drops it. The program starts once for the class, and the thread gets a master-servlet requestor
 * for all tests; teardown clears it and removes every registry key the tests wrote. Registry
 * changes reach the store through a notification delivered on another thread, so await() polls
 * get() until the entry shows the change. The notification tests send through the cluster service
 * and compare entries by identity to see which were replaced and which kept.
 */
package com.weldero.deliveryserver.configuration.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.authentication.api.ExternalAuthenticationConfigurations;
import com.weldero.deliveryserver.authentication.api.OtdsAuthenticationConfiguration;
import com.weldero.deliveryserver.authentication.socialauth.SocialAuthenticationConfigurations;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.HotDeploymentNotification;
import com.weldero.deliveryserver.clustercommunication.model.LicenceAction;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.configuration.model.SessionValidationStoreEntry;
import com.weldero.deliveryserver.configuration.model.UserTrackingStoreEntry;
import com.weldero.deliveryserver.configuration.model.XsrfContentStoreEntry;
import com.weldero.deliveryserver.searchservice.base.DateGuessDateFormats;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueConfigurationHandler;

import de.elvotec.api.common.util.ClusterListenerConfiguration;
import de.elvotec.api.web.weblet.WebletFilterConfiguration;
import de.elvotec.db.access.controller.urlmapping.UrlMappingStoreEntry;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.attr.CookieConfigurations;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;
import de.elvotec.idea.bb.operations.PipeOperations;
import de.elvotec.idea.bb.user.UserTargetIndexsStoreEntry;
import de.elvotec.idea.locale.LocaleTags;
import de.elvotec.idea.report.ReportConnectors;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.XXEConfiguration;
import de.elvotec.liveserver.portlet.PortletAbbreviationConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurations;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.dynament.TargetIndexMapsStoreEntry;
import de.elvotec.xmaps.dynament.security.DynamentSecurityStoreEntry;
import de.elvotec.xmaps.project.AliasGroupMappingStoreEntry;
import de.elvotec.xmaps.project.Projects;
import de.elvotec.xmaps.project.SwapPathBeans;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectors;

import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The configuration data store of the running program (DBDATASTORE) with its 26 fetchers: each
 * entry class is fetched from the registry (or database / hot deployment) on first use and then
 * kept until it is cleared; a registry change is seen after the clear; an unknown class is refused.
 */
class DBDataStoreTest {

	/**
	 * The four registry paths the tests write; stop() removes each of them, or only the keys
	 * written under the last one.
	 */
	private static final String XXE = "reddot.idea.xxe";

	private static final String SEARCHENGINE = "reddot.idea.generic.search_engine";

	private static final String SOCIAL = "reddot.idea.auth.socialauthentication";

	private static final String PATHPROPERTY = "reddot.idea.configuration.pathproperty";

	/**
	 * Shared by all tests and set once in start(); the store and registry are singletons of the
	 * running program.
	 */
	private static RunningProgram program;

	private static DBDataStore store;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("dbdatastore-test");
		store = (DBDataStore) Startup.getDiscoverSingleton().get(SingletonEnum.DBDATASTORE);
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		// fetched as within a request of the master servlet (opening a project database notifies the cluster)
		ThreadCenter.getThreadInfo().setRequestor(new RequestorImpl(null, "MasterServlet", Requestor.RequestorType.XMAPS));
	}

	@AfterAll
	static void stop() throws Exception {
		// Drops the master-servlet requestor start() put on the thread.
		ThreadCenter.getThreadInfo().setRequestor(null);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(XXE);
			block.getParameterHandler().removeAttribute(SEARCHENGINE);
			block.getParameterHandler().removeAttribute(SOCIAL);
			// Only the three session validation keys are removed, not the whole attribute, so
			// other values under that path stay as they were.
			for (String name : new String[] { "active", "userAgent", "remoteAddress" }) {
				block.getParameterHandler().removeAttribute(PATHPROPERTY + ".sessionValidation_" + name);
			}
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	/** @return the entry once it fits (the registry's notification is delivered on its own thread) */
	private static <T extends DBStoreEntry> T await(Class<T> type, Predicate<T> fits) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, so about 5 seconds. If the entry never fits, the
		// last one is returned anyway, and the caller's assertions then fail on the stale values.
		T result = store.get(type);
		for (int i = 0; i < 100 && !fits.test(result); i++) {
			Thread.sleep(50);
			result = store.get(type);
		}
		return result;
	}

	/** Each fetcher yields an entry of its class, which the store keeps until it is cleared. */
	@ParameterizedTest
	@ValueSource(classes = { AliasGroupMappingStoreEntry.class, ClusterListenerConfiguration.class,
			CookieConfigurations.class, DateGuessDateFormats.class, DynamentSecurityStoreEntry.class,
			ExternalAuthenticationConfigurations.class, IndexingConnectors.class, JavaMethodActionHelper.class,
			LocaleTags.class, PipeOperations.class, PortletAbbreviationConfiguration.class, Projects.class,
			ReportConnectors.class, SessionValidationStoreEntry.class, SocialAuthenticationConfigurations.class,
			SwapPathBeans.class, TaggingConfigurations.class, TargetIndexMapsStoreEntry.class,
			TaskQueueConfigurationHandler.class, UrlMappingStoreEntry.class, UserTargetIndexsStoreEntry.class,
			UserTrackingStoreEntry.class, WebletFilterConfiguration.class, XXEConfiguration.class,
			XsrfContentStoreEntry.class })
	void fetcherYieldsAnEntryThatIsKeptUntilCleared(Class<? extends DBStoreEntry> type) {
		// The first get builds the entry, or returns the one a previous test left in the store.
		DBStoreEntry entry = store.get(type);

		assertTrue(type.isInstance(entry), type + ": " + entry);
		// A second get without a clear returns the very same object, which shows the entry is
		// cached.
		assertSame(entry, store.get(type));
		// Clearing one class makes the next get build a new object of the same class.
		store.clear(type);
		DBStoreEntry again = store.get(type);
		assertNotSame(entry, again);
		assertTrue(type.isInstance(again), type + ": " + again);
	}

	/** Without an active OTDS connector in the registry there is no OTDS configuration. */
	@Test
	void otdsConfigurationIsAbsentWithoutActiveConnector() {
		// A class the store knows but cannot build gives null, unlike an unknown class, which
		// throws.
		assertNull(store.get(OtdsAuthenticationConfiguration.class));
	}

	/** A committed registry change drops the entry (registry notification): the next get reads the new values. */
	@Test
	void registryChangeIsSeenInTheNextEntry() throws Exception {
		// Precondition: no system ids are configured before the write below.
		assertTrue(store.get(XXEConfiguration.class).getSystemIds().isEmpty());

		try (RegistryModificationBlock block = registry.beginModification()) {
			// An array value stores a parameter with several values, which the entry reads back as
			// a set of system ids.
			block.getParameterHandler(XXE).setParameter("systemids", new String[] { "http://a/a.dtd", "http://b/b.dtd" });
			block.commitOnCleanup();
		}

		// Waits until the entry has ids, because the registry change clears the store only when
		// its notification arrives on another thread.
		XXEConfiguration configuration = await(XXEConfiguration.class, c -> !c.getSystemIds().isEmpty());
		assertEquals(Set.of("http://a/a.dtd", "http://b/b.dtd"), configuration.getSystemIds());
		assertTrue(configuration.isAllowed("http://b/b.dtd"));
	}

	/** The cluster notification that the indexing connectors changed clears every entry. */
	@Test
	void indexingConnectorNotificationClearsTheStore() throws Exception {
		// Taken before the notification so that a rebuilt entry can be told apart by identity.
		SessionValidationStoreEntry entry = store.get(SessionValidationStoreEntry.class);
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		ClusterCommunicationService cluster = (ClusterCommunicationService) Startup.getDiscoverSingleton().get(SingletonEnum.DSCLUSTERCOMMUNICATION);
		ActionNotification notification = new ActionNotification(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION);
		notification.add(new StringAction("se-indexing-connector"));

		// sent as within a request of a session, as the program sends it
		ThreadCenter.getThreadInfo().setRequestor(pool.createWebletSession(WebletSessionPoolType.XMAPS,
				RunningProgram.request("/xdump"), "dbdatastoretest", true));
		// The finally puts the master-servlet requestor back, so later tests run with the
		// requestor start() set and not with this session.
		try {
			cluster.sendNotification(notification);
		} finally {
			ThreadCenter.getThreadInfo().setRequestor(new RequestorImpl(null, "MasterServlet", Requestor.RequestorType.XMAPS));
		}

		// A different object means the notification cleared the store, though this class was not
		// otherwise touched.
		assertNotSame(entry, store.get(SessionValidationStoreEntry.class));
	}

	@Test
	void unknownEntryClassIsRefused() {
		// The base type itself is not one of the entry classes the store builds, so get() throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> store.get(DBStoreEntry.class));
	}

	/**
	 * The active, indexing search engine connectors of the registry each get a task queue of their
	 * source's type, where the licence allows the source.
	 */
	@Test
	void activeSearchEngineConnectorsGetTheirTaskQueue() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler engines = block.getParameterHandler(SEARCHENGINE);
			// Three connectors that may all index; "inactive" has activeStatus "false", the other
			// two "true".
			for (String connector : new String[] { "solr", "other", "inactive" }) {
				engines.setParameter(connector + ".activeStatus", "inactive".equals(connector) ? "false" : "true");
				engines.setParameter(connector + ".indexingAllowed", "true");
			}
			// "solr" and "inactive" get the same source; "other" gets none, which is what makes it
			// a connector of the general search API.
			engines.setParameter("solr.gen_quelle", "apache-solr");
			engines.setParameter("inactive.gen_quelle", "apache-solr");
			block.commitOnCleanup();
		}

		// Waits for the queue of "solr", which appears only once the store has been rebuilt after
		// the commit.
		TaskQueueConfigurationHandler handler = await(TaskQueueConfigurationHandler.class, h -> h.getTaskQueueConfiguration("solr") != null);

		// The "apache-solr" source gives the SOLR queue type.
		assertEquals(TaskQueueConfiguration.TaskQueueType.SOLR, handler.getTaskQueueConfiguration("solr").getTaskQueueType());
		// a connector of the general search API needs the licence module OAPI, which the licence refuses
		assertNull(handler.getTaskQueueConfiguration("other"));
		// Same source as "solr", but the inactive status alone keeps it from getting a queue.
		assertNull(handler.getTaskQueueConfiguration("inactive"));
	}

	/** The session validation switches of the registry: a session is bound to the browser but not to the address. */
	@Test
	void sessionValidationFollowsTheRegistrySwitches() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler paths = block.getParameterHandler(PATHPROPERTY);
			// Switched on, bound to the user agent, not bound to the remote address.
			paths.setParameter("sessionValidation_active", "true");
			paths.setParameter("sessionValidation_userAgent", "true");
			paths.setParameter("sessionValidation_remoteAddress", "false");
			block.commitOnCleanup();
		}

		// Waits until the entry reports itself active, which shows the new switches have been
		// read.
		SessionValidationStoreEntry entry = await(SessionValidationStoreEntry.class, SessionValidationStoreEntry::isActive);

		assertTrue(entry.isUserAgent());
		assertFalse(entry.isRemoteAddress());
		HttpServletRequest firefox = browser("Firefox", "10.0.0.1");
		// Same browser from another address gives the same digest, because the remote address
		// switch is off.
		assertEquals(entry.buildDigest(firefox, "sid"), entry.buildDigest(browser("Firefox", "10.0.0.2"), "sid"));
		// Another browser from the same address gives another digest, because the user agent
		// switch is on.
		assertNotEquals(entry.buildDigest(firefox, "sid"), entry.buildDigest(browser("Chrome", "10.0.0.1"), "sid"));
	}

	/**
	 * Wraps a request so that "User-Agent" returns the given agent, every other header null, and
	 * the remote address the given one.
	 */
	private static HttpServletRequest browser(String userAgent, String address) {
		return new HttpServletRequestWrapper(RunningProgram.request("/xdump")) {
			@Override
			public String getHeader(String name) {
				return "User-Agent".equals(name) ? userAgent : null;
			}

			@Override
			public String getRemoteAddr() {
				return address;
			}
		};
	}

	/** An active social login connector gets the keys of its active providers; an inactive one is left out. */
	@Test
	void activeSocialConnectorsGetTheirProvidersKeys() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler social = block.getParameterHandler(SOCIAL);
			// Connector "active" is switched on with two providers, only one of them active;
			// connector "inactive" is switched off.
			social.setParameter("active.active", "true");
			social.setParameter("active.provider.google.AuthProviderActive", "true");
			social.setParameter("active.provider.google.AuthServiceNetwork", "www.google.com");
			social.setParameter("active.provider.google.SelectionAuthOauthK", "googlekey");
			social.setParameter("active.provider.google.SuccessURL", "http://localhost/welcome");
			social.setParameter("active.provider.twitter.AuthProviderActive", "false");
			social.setParameter("active.provider.twitter.AuthServiceNetwork", "twitter.com");
			social.setParameter("inactive.active", "false");
			block.commitOnCleanup();
		}

		// Waits until the active connector's configuration appears.
		SocialAuthenticationConfigurations configurations = await(SocialAuthenticationConfigurations.class, c -> c.get("active") != null);

		Properties properties = configurations.get("active").getSocialAuthConfig().getApplicationProperties();
		// The properties are keyed by the provider's network name followed by the property name.
		assertEquals("googlekey", properties.getProperty("www.google.com.consumer_key"));
		// No secret was written for the provider, and the configuration gives "default".
		assertEquals("default", properties.getProperty("www.google.com.consumer_secret"));
		assertEquals("http://localhost/welcome", properties.getProperty("www.google.com.successurl"));
		// The inactive provider contributes no properties.
		assertNull(properties.getProperty("twitter.com.consumer_key"));
		// The inactive connector gets no configuration at all.
		assertNull(configurations.get("inactive"));
	}

	/**
	 * The notifications of the cluster drop only the entries they concern: a hot deployment the
	 * extensions' weblet filters, a licence change the task queues, the RPC clearAllCaches the
	 * Java method actions.
	 */
	@Test
	void notificationsDropTheEntriesTheyConcern() {
		ClusterCommunicationService cluster = (ClusterCommunicationService) Startup.getDiscoverSingleton().get(SingletonEnum.DSCLUSTERCOMMUNICATION);
		// All four entries are taken up front; each step below checks that one is replaced while
		// the next is still the same object.
		XXEConfiguration kept = store.get(XXEConfiguration.class);
		WebletFilterConfiguration filters = store.get(WebletFilterConfiguration.class);
		TaskQueueConfigurationHandler queues = store.get(TaskQueueConfigurationHandler.class);
		JavaMethodActionHelper actions = store.get(JavaMethodActionHelper.class);

		// A deploy notification for an extension: it drops the weblet filters but keeps the task
		// queues.
		HotDeploymentNotification deployment = new HotDeploymentNotification();
		deployment.setDeploymentType(HotDeploymentNotification.DeploymentType.DEPLOY);
		deployment.setDeploymentName("dbdatastoretest");
		cluster.sendNotification(deployment);
		assertNotSame(filters, store.get(WebletFilterConfiguration.class));
		assertSame(queues, store.get(TaskQueueConfigurationHandler.class));

		ActionNotification licence = new ActionNotification(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION);
		licence.add(new LicenceAction());
		// The licence notification drops the task queues but keeps the Java method actions.
		cluster.sendNotification(licence);
		assertNotSame(queues, store.get(TaskQueueConfigurationHandler.class));
		assertSame(actions, store.get(JavaMethodActionHelper.class));

		// The RPC notification "clearAllCaches" with no arguments drops the Java method actions.
		cluster.sendNotification(ClusterCommunicationUtils.createRPCNotification("clearAllCaches", null, null));
		assertNotSame(actions, store.get(JavaMethodActionHelper.class));
		// After all three notifications, the XXE configuration is still the first object, so none
		// of them cleared the whole store.
		assertSame(kept, store.get(XXEConfiguration.class));
	}
}
