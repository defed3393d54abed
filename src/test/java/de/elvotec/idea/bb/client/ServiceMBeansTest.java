/*
 * Starts the program once and reads its services over the platform MBean server, comparing JMX
 * attributes with what the same singletons answer directly. The last test writes two snapshots
 * with MBeanAttributeDumper around a fixed set of lock, replication, notification and transfer
 * calls. It then reads both JSON lines back from the log and checks the difference of each
 * counter, so the expected counts are those of the calls made between the two dump calls.
 */
package de.elvotec.idea.bb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.StoreModification;
import com.weldero.deliveryserver.clustercommunication.transfer.api.ClusterTransferService;
import com.weldero.deliveryserver.clustercommunication.transfer.model.Parcel;
import com.weldero.deliveryserver.clustercommunication.transfer.model.ParcelResult;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.threadmonitor.MBeanAttributeDumper;

import de.elvotec.idea.bb.attrdecl.AttributeDeclarationServiceImpl;
import de.elvotec.idea.bb.declaration.DeclarationStoreServiceImpl;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.model.StringURN;
import de.elvotec.util.discovery.SingletonEnum;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started program registers its services that have an MBean interface with the platform MBean
 * server (domain com.weldero.deliveryserver.service, type=service, name=service name): the weblet
 * session pool, the server info and the client info service answer over JMX, as do the MXBeans of
 * the declaration services; the thread monitor reads the counters of the lock service, the cache
 * watch dog and the cluster services under the names it knows.
 */
class ServiceMBeansTest {

	/**
	 * The JVM-wide MBean server; the tests read the services' MBeans from it in-process, without a
	 * connector.
	 */
	private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("service-mbeans-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the MBean of a service, named by its class as the thread monitor reads it */
	private static ObjectName name(SingletonEnum service) throws Exception {
		// Built from the class of the live singleton, so the name follows the implementation class
		// rather than the enum constant.
		return new ObjectName("com.weldero.deliveryserver.service:name="
				+ Startup.getDiscoverSingleton().get(service).getClass().getSimpleName());
	}

	@Test
	void webletSessionPoolCreatesASessionOverJmx() throws Exception {
		ObjectName pool = name(SingletonEnum.WEBLETSESSIONPOOL);
		// The count is read before and after, so sessions made elsewhere do not matter.
		// createSession takes no arguments, hence the null parameter and signature arrays.
		int before = (Integer) server.getAttribute(pool, "SessionCount");
		String id = (String) server.invoke(pool, "createSession", null, null);
		assertNotNull(id);
		assertEquals(before + 1, server.getAttribute(pool, "SessionCount"));
	}

	@Test
	void serverInfoAndClientInfoAnswerOverJmx() throws Exception {
		ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
		// Each JMX attribute must equal what the corresponding getter of the same singleton
		// returns directly.
		assertEquals(serverInfo.getRdeAbsolutePrefix(),
				server.getAttribute(name(SingletonEnum.SERVERINFO), "RdeAbsolutePrefix"));
		assertEquals(serverInfo.getContextRoot(), server.getAttribute(name(SingletonEnum.SERVERINFO), "ContextRoot"));
		ObjectName clientInfo = name(SingletonEnum.CLIENTINFOSERVICE);
		// 0L is used because the attribute is compared as a Long; an Integer 0 would not be equal
		// to it.
		assertEquals(0L, server.getAttribute(clientInfo, "OpenExecutes"));
		// clearCaches empties the caches of the data store: an entry is fetched anew
		DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
		// The same object comes back twice while it stays cached; after clearCaches a new instance
		// is made, which assertNotSame detects.
		JavaMethodActionHelper cached = dataStore.get(JavaMethodActionHelper.class);
		assertSame(cached, dataStore.get(JavaMethodActionHelper.class));
		server.invoke(clientInfo, "clearCaches", null, null);
		assertNotSame(cached, dataStore.get(JavaMethodActionHelper.class));
	}

	@Test
	void declarationServicesAnswerOverJmxAsMXBeans() throws Exception {
		AttributeDeclarationServiceImpl attributeDeclarations = Startup.getDiscoverSingleton().get(AttributeDeclarationServiceImpl.class);
		// The MXBean exposes the projects as a String array, so they are put into a HashSet to
		// compare with the service's own set regardless of order.
		assertEquals(attributeDeclarations.getProjects(),
				new HashSet<>(Arrays.asList((String[]) server.getAttribute(name(SingletonEnum.ATTRIBUTEDECLARATIONSERVICE), "Projects"))));
		DeclarationStoreServiceImpl declarations = Startup.getDiscoverSingleton().get(DeclarationStoreServiceImpl.class);
		assertEquals(declarations.getProjects(),
				new HashSet<>(Arrays.asList((String[]) server.getAttribute(name(SingletonEnum.DECLARATIONSTORESERVICE), "Projects"))));
	}

	@Test
	void monitorDumpsTheCountersOfLocksCachesAndClusterServices(@TempDir Path logDir) throws Exception {
		MBeanAttributeDumper dumper = new MBeanAttributeDumper();
		// The log directory is the JUnit temporary directory, so the file found later can only
		// come from this dumper. The categories name the five JSON groups read at the end.
		dumper.config(Map.of("dsmonitor.logdir", logDir.toString(), "dsmonitor.strategy.mbean.categories",
				"locking cacheworker modification notification transfer"));
		// The first snapshot, which becomes the first log line and the baseline.
		dumper.dump();
		// a read lock that is held is not upgraded
		LockService locks = (LockService) Startup.getDiscoverSingleton().get(SingletonEnum.LOCKSERVICE);
		StringURN urn = new StringURN("junit:servicembeans");
		// The read lock is taken, then a write lock on the same URN is refused. Together with the
		// unlock below, this gives two TryLock, one LockNotGranted and one Unlock.
		locks.lock(urn, LockType.READ);
		assertThrows(LockNotGrantedException.class, () -> locks.lock(urn, LockType.WRITE));
		locks.unlock(urn);
		// replication is not active on a single node: nothing is passed on
		ClusterReplicationUtils.addModitification(new StoreModification());
		ClusterCommunicationService cluster = (ClusterCommunicationService) Startup.getDiscoverSingleton().get(SingletonEnum.DSCLUSTERCOMMUNICATION);
		ActionNotification handled = new ActionNotification(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION);
		handled.add(new StringAction("junit-servicembeans"));
		// Two notifications are broadcast; only this one is handled locally, since the second has
		// handleLocal false. That gives BroadcastedMessages 2 and HandledMessages 1.
		cluster.sendNotification(handled);
		ActionNotification notHandled = new ActionNotification(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION);
		notHandled.setHandleLocal(false);
		cluster.sendNotification(notHandled);
		// one parcel fetched, one kept
		ClusterTransferService transfer = (ClusterTransferService) Startup.getDiscoverSingleton().get(SingletonEnum.CLUSTERTRANSFERSERVICE);
		// Two parcels are written. The first is fetched back locally at once; the second stays
		// provided, which is the ParcelTerminalSize of 1 at the second dump.
		transfer.fetchParcel(transfer.provideParcel(new Parcel("junit-fetched", "data")));
		ParcelResult kept = transfer.provideParcel(new Parcel("junit-kept", "data"));
		try {
			dumper.dump();
		} finally {
			// The kept parcel is fetched in finally so it does not remain after the test, even if
			// the dump throws.
			transfer.fetchParcel(kept);
		}

		// Each dump appends one line to the first file whose name starts with mbeanattribute_V1_.
		// The first line holds the values before the calls and the second line the values after
		// them.
		Path log = Files.list(logDir).filter(p -> p.getFileName().toString().startsWith("mbeanattribute_V1_")).findFirst().get();
		// Fields are tab-separated; a split limit of 3 keeps the JSON whole as the third field
		// even if it contains tabs.
		JSONObject before = new JSONObject(Files.readAllLines(log).get(0).split("\t", 3)[2]);
		JSONObject after = new JSONObject(Files.readAllLines(log).get(1).split("\t", 3)[2]);
		// Keys have the form group.counter, and each value is the expected increase between the
		// two snapshots.
		Map<String, Integer> expected = Map.of("locking.TotalTryLock", 2, "locking.TotalUnlock", 1, "locking.TotalLockNotGranted", 1,
				"modification.TotalModifications", 1, "modification.SendedModifications", 0, "notification.BroadcastedMessages", 2,
				"notification.HandledMessages", 1, "transfer.TotalWrite", 2, "transfer.TotalFetchLocal", 1, "transfer.ParcelTerminalSize", 1);
		for (Map.Entry<String, Integer> entry : expected.entrySet()) {
			// The dot is escaped because split takes a regular expression. For example,
			// locking.TotalTryLock gives group locking and counter TotalTryLock, and after minus
			// before must be 2.
			String[] key = entry.getKey().split("\\.");
			assertEquals((long) entry.getValue(), after.getJSONObject(key[0]).getLong(key[1]) - before.getJSONObject(key[0]).getLong(key[1]),
					entry.getKey() + " " + after);
		}
		// CurrentModifications is checked as an absolute value, not as a difference: no
		// modification may be pending.
		assertEquals(0, after.getJSONObject("modification").getLong("CurrentModifications"));
		// The watch dog's used memory must be at least its minimum, and total used memory must not
		// be negative.
		assertTrue(after.getJSONObject("cacheworker").getLong("WatcherUsedMem") >= after.getJSONObject("cacheworker").getLong("WatcherMinMem"));
		assertTrue(after.getJSONObject("cacheworker").getLong("TotalUsedMemory") >= 0, after.toString());
	}
}
