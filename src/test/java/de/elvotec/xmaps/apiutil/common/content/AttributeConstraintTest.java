/*
 * Starts the program with a session and stores three released contents in a fresh project:
 * open.xml with constraint operator 3, closed.xml with operator 1, and free.xml without a
 * constraint. The test drives ContentIolet.doConfirmContentForSession through a callback that
 * hands out the three ids one by one and records each result by path. It then lists the project's
 * first page with and without the constraint check. The requestor set in setup stays on the thread
 * until stop, so storing, confirming and listing all run within the session.
 */
package de.elvotec.xmaps.apiutil.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConfirmationCallback;
import de.elvotec.api.common.content.CoaContentConfirmationCallback.ContentId;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.xmaps.content.ContentIolet;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Contents with attribute constraints on the user (attribute "department" eq / ne "sales", the
 * session user has none): each constraint is checked (by the extension of DSHelperProvider) for
 * the user, and a content list with constraint check holds only the contents the user may read.
 */
class AttributeConstraintTest {

	/**
	 * The timestamp suffix gives each run its own project name.
	 */
	private static final String PROJECT = "junitconstr" + System.currentTimeMillis();

	private static RunningProgram program;

	private static WebletSession webletSession;

	private static CoaSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("constraint-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "constrainttest", true);
		// CoaSession derived from the iolet session, used by every content controller call.
		session = EventDeclarationHelper.createCoaSessionFromSession(webletSession.getIoletSession());
		RunningProgram.addProject(PROJECT, "contents with constraints");
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
		CoaContentController contents = CoaContentControllerFactory.getCoaContentController();
		// Operators 3 and 1 become constraints on department and sales; -1 stores the content
		// without one.
		store(contents, "news/open.xml", 3);
		store(contents, "news/closed.xml", 1);
		store(contents, "news/free.xml", -1);
	}

	@AfterAll
	static void stop() throws Exception {
		ThreadCenter.getThreadInfo().setRequestor(null);
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	/** stores the released content with the constraint department (operator) sales, none for -1 */
	private static void store(CoaContentController contents, String path, int operator) throws Exception {
		CoaContent content = contents.createCoaContent(session, PROJECT, path, 1);
		// Any negative operator skips the constraint.
		if (operator >= 0) {
			CoaAttributeConstraint constraint = content.createCoaAttributeConstraint();
			constraint.setAttributePath("department");
			constraint.setOperator(operator);
			constraint.setValue("sales");
			content.addCoaContentConstraint(constraint);
		}
		// Inserted, then released, so that every content is listed in its released state.
		contents.insertCoaContent(session, PROJECT, content, false, true);
		contents.releaseCoaContent(session, PROJECT, path);
	}

	@Test
	void contentsAreCheckedAndListedForTheUser() throws Exception {
		CoaContentController contents = CoaContentControllerFactory.getCoaContentController();
		// the request of checkCoaContentConstraints (which the licence check refuses through the session)
		Map<String, Integer> results = new TreeMap<>();
		// Shared with the callback below; each nextId call consumes one path.
		Iterator<String> paths = List.of("news/open.xml", "news/closed.xml", "news/free.xml").iterator();
		IoletRequest confirm = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ConfirmContentForSession", null);
		confirm.setParameter("confirmationCallback", new ConfirmationCallbackDelegate(new CoaContentConfirmationCallback() {
			public ContentId nextId() {
				// Returning null ends the sequence after the third path.
				return paths.hasNext() ? new ContentId(PROJECT, paths.next(), null, null, null) : null;
			}

			public void setResult(ContentId id, int result, Map<String, String[]> attributes) {
				// Results are keyed by path in a TreeMap; the comparison with Map.of ignores
				// order.
				results.put(id.getContentPath(), result);
			}
		}));
		new ContentIolet().doConfirmContentForSession(webletSession.getIoletSession(), confirm);
		// Expected per-path results: 0 for open.xml, 1 for closed.xml and -1 for the content
		// without a constraint.
		assertEquals(Map.of("news/open.xml", 0, "news/closed.xml", 1, "news/free.xml", -1), results);

		// Without the check all three contents are listed; with it closed.xml is left out.
		assertEquals(List.of("closed.xml", "free.xml", "open.xml"), names(contents, false));
		assertEquals(List.of("free.xml", "open.xml"), names(contents, true));
	}

	/**
	 * Reads the first page, up to 10 contents, of the project filter and returns the names sorted
	 * naturally (sort(null)), so the result does not depend on page order.
	 */
	private static List<String> names(CoaContentController contents, boolean checkConstraints) throws Exception {
		CoaContentPage page = contents.getFirstCoaContentPage(session, contents.createContentFilter(PROJECT), 10, false, checkConstraints);
		List<String> result = new ArrayList<>();
		// The method reference turns the page's iterator into an Iterable for the for-each loop.
		for (Object content : (Iterable<?>) page::iterator) {
			result.add(((CoaContent) content).getName());
		}
		result.sort(null);
		return result;
	}
}
