/*
 * Starts its own program inside the single test and stops it in the finally block, together with a
 * uniquely named project that receives one image content. Requests are made from plain paths,
 * scanned into weblet requests and passed straight to BlobContentWeblet.handleRequest; the
 * response wraps a byte stream for the body and a map that records the status calls the weblet
 * makes, keyed by method name such as setContentType and sendError. The thread's requestor is set
 * to the session for the whole test and cleared in the finally block before the project is removed
 * and the program stopped.
 */
package de.elvotec.xmaps.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.utils.StandardContentUtils;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The weblet XBCR (BlobContentWeblet), called behind the licence check as the master servlet calls it:
 * the image content of a project delivered as the image dynament links it, and an unknown content.
 */
class BlobContentWebletTest {

	@Test
	void imageContentIsDeliveredWithItsMimeTypeAndBytes() throws Exception {
		RunningProgram program = RunningProgram.start("xbcr-test");
		// The timestamp suffix gives each run its own project name, so leftovers of an earlier run
		// do not collide.
		String project = "junitxbcr" + System.currentTimeMillis();
		RunningProgram.addProject(project, "blobs");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// An XMAPS session built from a request to "/xbcr" and no user name.
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xbcr"), null, true);
		ThreadCenter.getThreadInfo().setRequestor(session);
		try {
			// The eight-byte PNG signature followed by three more bytes, stored as-is as the
			// content's body.
			byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
			StandardContentUtils.writeByteArrayToContent(session, ProjectPropertyUtils.getProject(project), "images", "logo.png",
					session.getLocale(), "image/png", image);

			Map<String, Object> status = new HashMap<>();
			// The path carries the session id, then project, folder and content name; the body
			// must equal the written bytes exactly.
			ByteArrayOutputStream body = serve(session, "/xbcr/" + session.getId() + "/" + project + "/images/logo.png", status);
			assertEquals("image/png", status.get("setContentType"));
			assertArrayEquals(image, body.toByteArray());

			// This path has no session id and names a content that was never written; the status
			// map is reused, so only its sendError entry is checked here.
			serve(session, "/xbcr/" + project + "/images/nosuch.png", status);
			assertEquals(404, status.get("sendError"));
		} finally {
			ThreadCenter.getThreadInfo().setRequestor(null);
			RunningProgram.removeProject(project);
			program.stop();
		}
	}

	/**
	 * Returns the body written by the weblet; the status map is filled as a side effect of the
	 * same call.
	 */
	private static ByteArrayOutputStream serve(WebletSession session, String path, Map<String, Object> status) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadId.DUMMY, RunningProgram.request(path));
		// The response wraps both the body stream and the status map, together with the scanned
		// request.
		new BlobContentWeblet().handleRequest(session, request, new DSWebletResponseImpl(RunningProgram.response(body, status), request));
		return body;
	}
}
