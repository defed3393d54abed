package de.elvotec.idea.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.logging.model.Level;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The errors of a repository request, which the repository iolet answers as "errors" and
 * "highesterror": codes are moved into the thousand range of the context, and the highest error
 * is the lowest negative code, else the highest (latest of equal) non-negative one.
 */
class RepositoryRequestContextTest {

	@Test
	void codesAreMovedIntoTheRangeOfTheContextKeepingSignAndMinorPart() {
		// The context's thousand range is 27000, so a code keeps its sign and the part below a
		// thousand: 2017 becomes 27017, -5017 becomes -27017, and 27017 stays as it is.
		RepositoryRequestContext context = new RepositoryRequestContext(27000);
		context.addErrorMessage("read", "a", 2017, null);
		context.addErrorMessage("read", "b", -5017, null);
		context.addErrorMessage("read", "c", 27017, null);
		List<Integer> codes = new ArrayList<>();
		context.getErrorMessagesAsList().forEach(message -> codes.add(message.getErrorCode()));
		assertEquals(List.of(27017, -27017, 27017), codes);
	}

	@Test
	void highestErrorIsTheLowestNegativeElseTheLatestHighestNonNegative() {
		RepositoryRequestContext context = new RepositoryRequestContext(27000);
		context.putValue("mode", "query");
		context.addErrorMessage("warning", 27100, null, Level.INFO, (CoaSession) null, "junit", false);
		context.addErrorMessage("query", "later equal", 27100, null);
		// Both messages have the code 27100, so the later one is the highest.
		assertEquals("later equal", context.getHighestErrorMessage().getMsg());

		// -27571 is lower than -27501, so it stays the highest error even though a larger positive
		// code and a later negative code follow.
		context.addErrorMessage("query", "failed", -27571, null);
		context.addErrorMessage("query", "higher positive", 27999, null);
		context.addErrorMessage("query", "less severe", -27501, null);
		assertEquals(-27571, context.getHighestErrorCode());
		assertEquals("failed", context.getHighestErrorMessage().getMsg());

		// the action of a message added with a log level is the mode of the request
		assertEquals("query", context.getErrorMessagesAsList().get(0).getActionName());
		// All five messages are kept, including the one added with a log level; equal codes are
		// not merged.
		assertEquals(5, context.getErrorMessagesAsList().size());
	}
}
