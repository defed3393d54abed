package de.elvotec.idea.bb.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventActionFactory;
import de.elvotec.idea.bb.event.api.EventDeclaration;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * An event declaration is stored as an attribute tree and read back from it (as the declaration
 * store reads the stored declarations): event name, state and the actions in their order with
 * their parameters.
 */
class EventDeclarationAttributeTest {

	@Test
	void declarationIsReadBackFromItsAttributeTree() {
		// Two actions of one type that differ only in their parameter, so their order can be
		// checked.
		EventAction first = EventActionFactory.getInstance().createEventAction("ExecuteJavaMethodAction");
		first.getEventActionParameter()[0].setValue("a.B::first");
		EventAction second = EventActionFactory.getInstance().createEventAction("ExecuteJavaMethodAction");
		second.getEventActionParameter()[0].setValue("a.B::second");
		EventDeclaration declaration = new EventDeclaration("de.elvotec.idea.bb.event.OnRedirectEvent",
				Collections.emptyMap(), Arrays.asList(first, second));
		declaration.setDeclarationName("redirect");
		declaration.setDeclarationDescription("two methods");
		declaration.setActive(true);

		// A round trip through the attribute tree only, with no database.
		EventDeclaration read = EventDeclaration.declarationFromAttribute(declaration.declarationToAttribute());

		assertEquals("redirect", read.getDeclarationName());
		assertEquals("de.elvotec.idea.bb.event.OnRedirectEvent", read.getEventName());
		assertTrue(read.isActive());
		// Both actions survive in their order: first at index 0, second at index 1.
		assertEquals(2, read.getActionList().size());
		assertEquals("a.B::first", read.getActionList().get(0).getEventActionParameter()[0].getValue());
		assertEquals("a.B::second", read.getActionList().get(1).getEventActionParameter()[0].getValue());
	}
}
