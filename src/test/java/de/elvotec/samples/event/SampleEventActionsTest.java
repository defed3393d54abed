/*
 * Starts the program to get its JavaMethodActionHelper, then runs two sample event methods by
 * their "class::method" names, passing parameter maps that the methods read and change in place.
 * The href test checks the rewritten strings left in the map. The index test counts which proxy
 * content had its text set.
 */
package de.elvotec.samples.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sample event methods as an event declaration names them ("class::method"), run by the
 * JavaMethodActionHelper of the started program's data store.
 */
class SampleEventActionsTest {

	private static RunningProgram program;

	private static JavaMethodActionHelper helper;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("sample-event-test");
		helper = JavaMethodActionHelper.getInstanceFromOns();
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void cmsHrefEventRewritesPathsOfTheGermanText() throws Exception {
		// A null result is taken as the class and method being found.
		assertNull(helper.isMethodAndClassAvailable("cmsHrefEvent", DemoCmsHrefEventActions.class.getName()));
		Map<String, String> strings = new HashMap<>();
		// The German string holds a nested page link, an image and an unquoted input value; only
		// this entry is expected to change.
		strings.put("de", "<a href=\"/a/b/page.html\">x</a><img src=\"/images/i.gif\"/><input value=/c/v.html>");
		strings.put("en", "<a href=\"/a/page.html\">x</a>");
		Map<String, Object> params = new HashMap<>();
		params.put("contentLocalizedStrings", strings);

		helper.executeMethod(DemoCmsHrefEventActions.class.getName() + "::cmsHrefEvent", params);

		// The expected prefix is a chain of request placeholders ending in hs.xsl/. A path such as
		// /a/b/page.html becomes the prefix plus page.html, and /c/v.html becomes the prefix plus
		// v.html.
		String prefix = "#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/"
				+ "#RDE-REQUEST:rdeProjectID/#/hs.xsl/";
		// The image source keeps its full path and gets the context root placeholder instead of
		// the prefix.
		assertEquals("<a href=\"" + prefix + "page.html\">x</a><img src=\"#RDE-REQUEST:rdeContextRoot/#/images/i.gif\"/>"
				+ "<input value=" + prefix + "v.html>", strings.get("de"));
		assertEquals("<a href=\"/a/page.html\">x</a>", strings.get("en"));
	}

	@Test
	void beforeIndexEventReplacesTheTextOfTestContentOnly() throws Exception {
		Map<String, String> texts = new HashMap<>();
		for (String name : new String[] {"testContent.html", "other.html"}) {
			Map<Object, Object> params = new HashMap<>();
			// This proxy answers only getName, with the current name.
			params.put("content", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CoaContent.class},
					(p, method, args) -> method.getName().equals("getName") ? name : null));
			// Records any setText call under the current name and answers getText with the old
			// text.
			params.put("contentData", Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {CoaContentData.class}, (p, method, args) -> {
						if (method.getName().equals("setText")) {
							texts.put(name, (String) args[0]);
						}
						return method.getName().equals("getText") ? "<p>alter text</p>" : null;
					}));
			helper.executeMethod(BeforeIndexEventDemo.class.getName() + "::beforeIndexEvent", params);
		}
		assertEquals("<p>neuer text</p>", texts.get("testContent.html"));
		// Only one entry is expected: other.html never had setText called.
		assertEquals(1, texts.size());
	}
}
