/*
 * Checks that a listener class named in a hot deployment point of the registry is created on
 * deployment and receives the key of a notification sent through CoaClusterUtil. Setup starts a
 * program and looks up the registry service. It also makes a weblet session the requestor of the
 * current thread, since notifications are sent by requests of a session. The test writes the
 * point, sends a synchronous deploy notification, sends a key and checks the recorded keys.
 * Teardown removes the point, clears the requestor and stops the program.
 */
package de.elvotec.api.common.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.HotDeploymentNotification;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A customer cluster listener named in a hot deployment point (AnotherClass, type
 * CoaClusterListenerType) gets the key of each notification CoaClusterUtil sends, once the point is
 * deployed by the deploy notification.
 */
class CoaClusterListenerTest {

	/**
	 * Registry path of the deployment point. The deployment name sent below is its last segment.
	 */
	private static final String POINT = "reddot.idea.hotdeploy.clusterlistenertest";

	/** the keys the listener got */
	static final List<String> keys = Collections.synchronizedList(new ArrayList<String>());

	/** the customer listener (public: the deployment point creates it) */
	public static class Recorder implements CoaClusterListener {
		@Override
		public void handleNotification(String contextName) {
			// keys is a synchronized list, so adds go through its lock whichever thread delivers
			// the notification.
			keys.add(contextName);
		}
	}

	private static RunningProgram program;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("cluster-listener-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		// notifications are sent by requests of a session
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.WEBLETSESSIONPOOL);
		// The session becomes the requestor of this thread; stop clears it so later code on the
		// thread does not see it.
		ThreadCenter.getThreadInfo().setRequestor(pool.createWebletSession(WebletSessionPoolType.XMAPS,
				RunningProgram.request("/x"), "clusterlistenertest", true));
	}

	@AfterAll
	static void stop() throws Exception {
		// The removal is committed in its own block; the finally still clears the requestor and
		// stops the program if it throws.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(POINT);
			block.commitOnCleanup();
		} finally {
			ThreadCenter.getThreadInfo().setRequestor(null);
			program.stop();
		}
	}

	@Test
	void deployedListenerGetsTheKeyOfTheNotification() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler point = block.getParameterHandler(POINT);
			// Both the point and its entry l1 are switched active. ClassType selects the listener
			// kind and DeploymentClassName the class to create, which is why Recorder is public.
			point.setParameter("Active", "true");
			point.setParameter("AnotherClass.l1.Active", "true");
			point.setParameter("AnotherClass.l1.ClassType", "CoaClusterListenerType");
			point.setParameter("AnotherClass.l1.DeploymentClassName", Recorder.class.getName());
			block.commitOnCleanup();
		}
		HotDeploymentNotification deploy = new HotDeploymentNotification();
		deploy.setDeploymentType(HotDeploymentNotification.DeploymentType.DEPLOY);
		deploy.setDeploymentName("clusterlistenertest");
		// Sent with asynchron false, so the listener is expected to be deployed when
		// sendStandardNotification returns and before the key is sent.
		deploy.setAsynchron(false);
		ClusterCommunicationUtils.sendStandardNotification(deploy);

		CoaClusterUtil.sendNotification("coa.clusterlistenertest.key");

		// The received keys go into the failure message to show what arrived instead.
		assertTrue(keys.contains("coa.clusterlistenertest.key"), keys.toString());
	}
}
