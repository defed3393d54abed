/*
 * Checks web component helpers in a program with one project whose registry parameter locales is
 * set to en and de. start stores a final content holding "<texts/>" under the text resource file
 * name that WebComponentHelper gives for component news. The cache of Projects in DBDataStore is
 * cleared after the registry change, and the thread's requestor is set to the session before the
 * helper calls; stop resets it. One test counts the text bundles of the localisation. The other
 * merges saved element parameters with a current component of null.
 */
package de.elvotec.xmaps.content.webcomponent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.common.util.i18n.webcomponent.WCLocalisation;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterModel;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.content.webcomponent.plugin.WebComponentPluginHelper;
import de.elvotec.xmaps.content.webcomponent.plugin.WebModuleParameterObject;
import de.elvotec.xmaps.project.Projects;

import org.apache.commons.collections.map.ListOrderedMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The localisation export of a web component in a project with two locales: the texts of its
 * text resource come in one text bundle; and the parameters saved in a web component element,
 * merged with those of the component in the database (which holds no component).
 */
class WebComponentResourceBundleHelperTest {

	/**
	 * The millisecond suffix gives each run a project name of its own.
	 */
	private static final String PROJECT = "junitwc" + System.currentTimeMillis();

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		// A running program is needed first, because the session pool and registry service come
		// from it.
		program = RunningProgram.start("webcomponent-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "webcomponenttest", true);
		ContentController contents = ControllerFactory.getContentController(RunningProgram.addProject(PROJECT, "web components"));
		try (RegistryModificationBlock block = ((RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE)).beginModification()) {
			// The locales are written in a registry modification block, and commitOnCleanup marks
			// it for commit when the try block closes it.
			block.getParameterHandler("reddot.xmaps.projects." + PROJECT).setParameter("locales", new String[] {"en", "de"});
			block.commitOnCleanup();
		}
		// Clearing the cached Projects comes after the registry change, so later reads of the
		// project can see the new locales.
		Startup.getDiscoverSingleton().get(DBDataStore.class).clear(Projects.class);
		ThreadCenter.getThreadInfo().setRequestor(session);
		// The file name is asked of the helper itself, so the content lands where the localisation
		// later looks for the news text resource.
		String path = WebComponentHelper.getInstance().getTextResourceFileName("news", false, null);
		StandardContent content = contents.createContent(session.getIoletSession(), path, 0, "texts of news");
		BAO.StandardContent().add(content, ContentUtilities.buildContentData("<texts/>", (short) 0, session.getLocale()));
		// The content is marked final before it is inserted.
		content.setFinalStatus(true);
		contents.insertContent(session.getIoletSession(), content, true, true);
	}

	@AfterAll
	static void stop() throws Exception {
		// The requestor is reset before the project and program go away.
		ThreadCenter.getThreadInfo().setRequestor(null);
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	@Test
	void textsOfAComponentComeInOneBundleForAllLocales() {
		WebComponentData component = new WebComponentData();
		component.setName("news");
		component.setParameters(new ListOrderedMap());
		// Parameters and web modules are set to empty maps, so only the text resource of the
		// component name news contributes to the localisation.
		component.webModules = new ListOrderedMap();
		WCLocalisation localisation = WebComponentResourceBundleHelper.getLocalisation(session, component, PROJECT);
		// Two project locales still give one text bundle.
		assertEquals(1, localisation.getTextResources().size());
	}

	/** an element whose component no longer exists keeps its saved parameters as deprecated */
	@Test
	void savedParametersOfAMissingComponentAreKeptAsDeprecated() {
		WebModuleParameterObject saved = new WebModuleParameterObject();
		saved.setName("title");
		saved.setValue("news of the day");
		SimpleParameterModel requestModel = new SimpleParameterModel();
		requestModel.addParameter("title", saved);

		// The current component passed in is null, and the string array names the component news
		// and list with an empty last entry.
		SimpleParameterModel model = WebComponentPluginHelper.mergeSimpleParameterModelWithCurrent(session, null,
				requestModel, new String[] {"news", "list", ""});

		WebModuleParameterObject merged = (WebModuleParameterObject) model.getParameterValue("title");
		// The saved parameter comes back marked deprecated with its value unchanged.
		assertTrue(merged.isDeprecated());
		assertEquals("news of the day", merged.getValue());
	}
}
