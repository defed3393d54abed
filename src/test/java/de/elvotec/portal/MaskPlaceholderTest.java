/*
 * Checks the two mask placeholder handlers on a controller that the factory builds for a session
 * of a running program with no request. URLMASK replaces a URL with a key from a URLMapper, which
 * can map the key back to the URL, and MASK encodes its text. Both are replaced in a single
 * PlaceholderUtils.replace pass.
 */
package de.elvotec.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.placeholder.PlaceholderConstants;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.liveserver.placeholder.PlaceholderTokenControllerFactory;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;
import de.elvotec.portal.proxy.URLMapper;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mask placeholders as PortalApplicationFilter.filterResponseString joins them: handlers of
 * TokenType.MASK and URLMASK on the placeholder token controller of a session of the started program,
 * replacing in one pass over the text.
 */
class MaskPlaceholderTest {

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("mask-placeholder-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// The session is created with no request and is shared by the class, since it is made once
		// in start.
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "masktest", true);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void maskAndUrlMaskPlaceholdersAreReplacedInTheText() throws Exception {
		// The mapper is switched to active before it is used to produce keys.
		URLMapper urlMapper = URLMapper.createURLMapper("~");
		urlMapper.setIsActive(true);
		// The factory overload with a session and no request is used here.
		PlaceholderTokenController controller = PlaceholderTokenControllerFactory.newInstance(session, null);
		// The handlers are added to the controller the factory built, so both mask types are
		// handled in the same pass as the factory's own types.
		controller.addPlaceholderHandler(PlaceholderConstants.TokenType.URLMASK, new UrlMaskPlaceholder(urlMapper));
		controller.addPlaceholderHandler(PlaceholderConstants.TokenType.MASK, new MaskPlaceholder());

		StringBuilder result = new StringBuilder();
		PlaceholderUtils.replace(controller, "<a href=\"#RDE-URLMASK:http://app/x?a=1/#\">#RDE-MASK:a b/#</a>", result);
		// Asking the mapper after the replace gives the key that the URLMASK handler wrote for the
		// same URL.
		String key = urlMapper.getKey("http://app/x?a=1");
		// masked text is hex encoded as a whole ("!~" starts what PortalApplicationWebletHelper decodes)
		assertEquals("<a href=\"" + key + "\">!~61~20~62!</a>", result.toString());
		// The mapper maps the key back to the original URL, query included.
		assertEquals("http://app/x?a=1", urlMapper.getUrl(key));
	}
}
