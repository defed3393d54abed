package de.elvotec.xmaps.content.webcomponent.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterModel;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parameters saved in a web component element, merged with those of the component in the
 * started program's database (which holds no component).
 */
class WebComponentPluginHelperTest {

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("webcomponentplugin-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "webcomponentplugintest", true);
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	/** an element whose component no longer exists keeps its saved parameters as deprecated */
	@Test
	void savedParametersOfAMissingComponentAreKeptAsDeprecated() {
		WebModuleParameterObject saved = new WebModuleParameterObject();
		saved.setName("title");
		saved.setValue("news of the day");
		SimpleParameterModel requestModel = new SimpleParameterModel();
		requestModel.addParameter("title", saved);

		SimpleParameterModel model = WebComponentPluginHelper.mergeSimpleParameterModelWithCurrent(session, null,
				requestModel, new String[] {"news", "list", ""});

		WebModuleParameterObject merged = (WebModuleParameterObject) model.getParameterValue("title");
		assertTrue(merged.isDeprecated());
		assertEquals("news of the day", merged.getValue());
	}
}
