package de.elvotec.idea.bb.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventActionFactory;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as the servlet container does and fires an event whose action list holds an
 * ExecuteJavaMethodAction (built by EventActionFactory from its stored name and parameter): the
 * action finds the method through the JavaMethodActionHelper of the data store and calls it.
 * (The class is public: the helper creates it and calls the method by reflection.)
 */
public class ExecuteJavaMethodActionTest {

	private static RunningProgram program;

	/** the parameter maps the called method got */
	private static final List<Map<?, ?>> calls = Collections.synchronizedList(new ArrayList<Map<?, ?>>());

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("event-action-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the method the action calls */
	public static void onRedirect(Map<?, ?> params) {
		calls.add(params);
	}

	@Test
	void firedEventCallsTheJavaMethodOfTheAction() {
		EventAction action = EventActionFactory.getInstance().createEventAction("ExecuteJavaMethodAction");
		// Parameter 0 is "class::method"; the method is public, static and takes the parameter
		// map.
		action.getEventActionParameter()[0].setValue(ExecuteJavaMethodActionTest.class.getName() + "::onRedirect");
		EventContext ctx = EventContextFactory.newInstance();
		// The action is put in as the expanded action list, so it runs without any stored
		// declaration.
		ctx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList",
				Collections.singletonList(action));

		// Fired with a null session.
		FireEventUtils.fireEvent(null, "de.elvotec.idea.bb.event.OnRedirectEvent", ctx);

		// On failure the message shows the highest error of the actions.
		assertFalse(ctx.hasEventActionErrorMessages(), String.valueOf(ctx.getHighestEventActionErrorMessage()));
		assertEquals(1, calls.size());
	}
}
