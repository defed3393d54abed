package de.elvotec.idea.bb.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.EventDeclarationAction;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.UserImpl;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventActionFactory;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.impl.EventDeclarationStoreImpl;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An event declaration stored on system level (user attribute tree "event-RDEMASTER") is found
 * when the event is fired: its active action runs, an inactive declaration's does not. The store
 * reads the declarations again after the cluster notification of changed declarations.
 * (The class is public: the action calls a method of it by reflection.)
 */
public class EventDeclarationFireTest {

	/**
	 * Fired below with a null session.
	 */
	private static final String EVENT = "de.elvotec.idea.bb.event.OnSessionCloseEvent";

	private static RunningProgram program;

	/** the calls of the declared method, by the name of the declaration */
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("event-declaration-test");
		// events are fired in threads that work for a requestor, as request threads do
		ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD,
				new RequestorImpl("eventtest", "eventtest", Requestor.RequestorType.SERVICE));
	}

	@AfterAll
	static void stop() {
		try {
			// Leave the system tree without declarations; the finally block unregisters the thread
			// and stops the program even if that store fails.
			store(new ArrayList<EventDeclaration>());
		} finally {
			ThreadCenter.getInstance().unregisterThread();
			program.stop();
		}
	}

	/** the method the declared action calls */
	public static void onSessionClose(Map<?, ?> params) {
		// Records the event name, so the tests check only the number of calls.
		calls.add(EVENT);
	}

	@Test
	void declaredActionRunsWhenTheEventIsFired() {
		EventAction action = EventActionFactory.getInstance().createEventAction("ExecuteJavaMethodAction");
		action.getEventActionParameter()[0].setValue(EventDeclarationFireTest.class.getName() + "::onSessionClose");
		EventDeclaration declaration = new EventDeclaration(EVENT, Collections.emptyMap(),
				Collections.singletonList(action));
		declaration.setDeclarationName("declaredaction");
		declaration.setDeclarationDescription("test");
		declaration.setActive(true);
		List<EventDeclaration> declarations = new ArrayList<>();
		declarations.add(declaration);
		store(declarations);

		// With the active declaration stored and read again by the store, the action runs once.
		FireEventUtils.fireEvent(null, EVENT, EventContextFactory.newInstance());
		assertEquals(1, calls.size());

		// The same declaration made inactive and stored again: firing adds no call, so the count
		// stays 1.
		declaration.setActive(false);
		store(declarations);
		FireEventUtils.fireEvent(null, EVENT, EventContextFactory.newInstance());
		assertEquals(1, calls.size());
	}

	/** a user without groups matches a declaration that lists "---" together with other groups */
	@Test
	void userWithoutGroupsMatchesTheNoGroupMarkerAmongOtherGroups() {
		// The other test may have run first and left its call.
		calls.clear();
		EventAction action = EventActionFactory.getInstance().createEventAction("ExecuteJavaMethodAction");
		action.getEventActionParameter()[0].setValue(EventDeclarationFireTest.class.getName() + "::onSessionClose");
		String groups = "UserEventParam-lsrep_groups";
		EventDeclaration declaration = new EventDeclaration(EVENT, Collections.singletonMap(groups,
				new EventParameter(groups, "---\tadmins", null)), Collections.singletonList(action));
		declaration.setDeclarationName("nogroup");
		declaration.setDeclarationDescription("test");
		declaration.setActive(true);
		store(Collections.singletonList(declaration));

		EventContext ctx = EventContextFactory.newInstance();
		// A new UserImpl has no groups.
		ctx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.User", new UserImpl());
		FireEventUtils.fireEvent(null, EVENT, ctx);
		assertEquals(1, calls.size());
		// The other test counts without clearing first, so this one leaves the list empty.
		calls.clear();
	}

	/** stores the system declarations and tells the store of the change */
	private static void store(List<EventDeclaration> declarations) {
		// The null bind name is the system level ("event-RDEMASTER").
		Attribute root = BAO.Attribute().newAttribute(EventDeclarationHelper.getDbBindName(null));
		for (EventDeclaration declaration : declarations) {
			BAO.Attribute().appendChild(root, declaration.declarationToAttribute());
		}
		assertEquals(0, UserAttributeDbController.writeAttributeTree(DBIdent.fromAlias(null),
				EventDeclarationHelper.getDbBindName(null), root));
		// The notification with an EventDeclarationAction makes the store read the declarations
		// again; writing the tree alone does not.
		ActionNotification changed = ClusterCommunicationUtils.createActionNotification();
		changed.add(new EventDeclarationAction());
		((EventDeclarationStoreImpl) storeOfTheProgram()).handleNotification(changed);
	}

	private static Object storeOfTheProgram() {
		try {
			// The program's store sits in a private static field of FireEventUtils, the instance
			// the fire calls use; if the field is missing, the test fails with
			// IllegalStateException.
			java.lang.reflect.Field field = FireEventUtils.class.getDeclaredField("declarationStore");
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
