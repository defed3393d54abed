/*
 * Tests the delivery of cluster notifications on this node alone. The service under test is an
 * anonymous subclass whose getServerBean() returns the fixed THISNODE bean, so results and the
 * source server can be compared by identity. KeyListener records its priority's name in a shared
 * list and answers with the key of the notification's first string action. A DBDATASTORE
 * KeyListener answers the ignore result instead. Each test registers listeners on its own service
 * instance, builds a notification with notification(), then checks the order of calls and what
 * sendNotification or dispatchNotification returns.
 */
package com.weldero.deliveryserver.clustercommunication.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.ServerBean;
import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;

import de.elvotec.idea.balance.ThreadCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A notification sent on this node reaches the listeners of this node (an asynchronous one on a
 * thread that has a requestor of its own).
 */
class ClusterCommunicationServiceTest {

	/**
	 * The one server bean the service reports for this node; tests compare results and the source
	 * server against it with assertSame.
	 */
	private static final ServerBean THISNODE = new ServerBean(new ServerIpObject("127.0.0.1", "localhost", "8080", "node1", null, true));

	/**
	 * An instance field, so JUnit's new test instance per method gives each test a service without
	 * the previous test's listeners.
	 */
	private final ClusterCommunicationService service = new ClusterCommunicationService() {
		@Override
		protected ServerBean getServerBean() {
			return THISNODE;
		}
	};

	/** Answers the key of each string action it receives. */
	private static class KeyListener implements MessageListener {
		private final Priority priority;
		private final List<String> calls;

		KeyListener(Priority priority, List<String> calls) {
			this.priority = priority;
			this.calls = calls;
		}

		@Override
		public NotificationResult handleNotification(Notification notification) {
			// The call is recorded before any return, so the ignoring listener also shows up in
			// the order.
			calls.add(priority.name());
			// This listener returns the ignore result, and the first test expects that result to
			// be left out: three listeners give two results.
			if (priority == Priority.DBDATASTORE) {
				return ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
			}
			// Assumes an ActionNotification whose first action is a StringAction, as
			// notification() builds.
			StringAction action = (StringAction) ((ActionNotification) notification).getActions().get(0);
			return new NotificationResult(action.getActionKey());
		}

		@Override
		public Priority getPriority() {
			return priority;
		}
	}

	/**
	 * One string action on the notification channel group; the key is what KeyListener returns as
	 * the result value.
	 */
	private static ActionNotification notification(String key) {
		ActionNotification result = new ActionNotification(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION);
		result.add(new StringAction(key));
		return result;
	}

	@Test
	void notificationReachesTheListenersOfThisNodeInPriorityOrder() {
		// Synchronized because the list is shared with the listeners the service calls.
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		service.registerMessageListener(new KeyListener(MessageListener.Priority.WEBLETSESSIONPOOL, calls));
		service.registerMessageListener(new KeyListener(MessageListener.Priority.DBDATASTORE, calls));
		service.registerMessageListener(new KeyListener(MessageListener.Priority.REGISTRYSERVICE, calls));
		List<String> waited = new ArrayList<String>();
		// The requirement listener records the channel group of each notification it is told of;
		// the test expects exactly one.
		service.registerRequirementListener(n -> waited.add(n.getChannelGroup()));
		ActionNotification notification = notification("se-indexing-connector");

		List<NotificationResult> results = service.sendNotification(notification);

		// Registered as WEBLETSESSIONPOOL, DBDATASTORE, REGISTRYSERVICE but called in the reverse
		// order, so delivery follows priority, not registration.
		assertEquals(List.of("REGISTRYSERVICE", "DBDATASTORE", "WEBLETSESSIONPOOL"), calls);
		assertEquals(List.of(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION), waited);
		assertEquals(2, results.size());
		// The first result comes from the REGISTRYSERVICE listener, the first one called, and
		// carries this node's bean.
		assertEquals("se-indexing-connector", results.get(0).getValue());
		assertSame(THISNODE, results.get(0).getServerBean());
		// Sending stamps this node as the notification's source server.
		assertSame(THISNODE, notification.getSourceServer());
	}

	@Test
	void notificationNotHandledLocallyIsNotDelivered() {
		List<String> calls = new ArrayList<String>();
		service.registerMessageListener(new KeyListener(MessageListener.Priority.REGISTRYSERVICE, calls));
		ActionNotification notification = notification("licence");
		// Not to be handled locally: sendNotification then calls no local listener and returns an
		// empty list.
		notification.setHandleLocal(false);

		assertTrue(service.sendNotification(notification).isEmpty());
		assertTrue(calls.isEmpty());
	}

	@Test
	void asynchronousNotificationIsDeliveredOnItsOwnThread() throws InterruptedException {
		// Delivery happens on another thread, so the test waits on a latch (up to 5 seconds)
		// instead of checking right after the dispatch.
		CountDownLatch delivered = new CountDownLatch(1);
		List<String> threads = Collections.synchronizedList(new ArrayList<String>());
		service.registerMessageListener(new MessageListener() {
			@Override
			public NotificationResult handleNotification(Notification notification) {
				// Records the delivering thread's name and its requestor type, so the assertion
				// shows both where and as whom the listener ran.
				threads.add(Thread.currentThread().getName());
				// the listeners take their sessions for the requestor of the thread
				threads.add(ThreadCenter.getThreadInfo().getRequestor().getRequestorType().name());
				delivered.countDown();
				return ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
			}

			@Override
			public Priority getPriority() {
				return Priority.VIGNETTESERVICE;
			}
		});
		ActionNotification notification = notification("async");
		// Marked asynchronous, dispatchNotification hands the notification to a separate thread.
		notification.setAsynchron(true);

		service.dispatchNotification(notification);

		assertTrue(delivered.await(5, TimeUnit.SECONDS));
		// The listener ran on the "ClusterCommunication.dispatch" thread with a SERVICE requestor
		// of its own, not on the test thread.
		assertEquals(List.of("ClusterCommunication.dispatch", "SERVICE"), threads);
	}
}
