/*
 * Checks the per-project services from TaggingServiceFactory for tagging configurations and tag
 * cloud definitions. Before all tests, two tagging entries are written into the registry below the
 * project's path: k1 is the active "keywords" entry with a maximum of 5 units, and k2 is the
 * inactive "votes" entry. Both tests read these through the services, and stop removes the whole
 * project path before stopping the program.
 */
package de.elvotec.liveserver.tagging.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.tagging.api.TagCloudDefinitionService;
import de.elvotec.liveserver.tagging.api.TaggingConfigurationService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tagging configurations and tag cloud definitions of a project, read from the registry by the
 * services the started program's TaggingServiceFactory hands out per project.
 */
class TaggingConfigurationServicesTest {

	/**
	 * The project name is used both in the registry path and when asking the factory for its
	 * services.
	 */
	private static final String PROJECT = "junittagconf";

	/**
	 * Every entry the tests write lies below this path, so stop can remove all of them with a
	 * single call.
	 */
	private static final String PATH = "reddot.xmaps.projects." + PROJECT;

	private static RunningProgram program;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("tagging-configuration-test");
		// Kept in a static field so that stop can open a modification block on the same registry.
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		// Every value is set inside a single block, and commitOnCleanup is called only after the
		// last one.
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler keywords = block.getParameterHandler(PATH + ".taggings.k1");
			keywords.setParameter("tagging_name", "keywords");
			keywords.setParameter("tagging_active", "true");
			keywords.setParameter("tagging_maxunits", "5");
			ParameterHandler votes = block.getParameterHandler(PATH + ".taggings.k2");
			votes.setParameter("tagging_name", "votes");
			votes.setParameter("tagging_active", "false");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Removing the path inside try, with finally around it, makes sure the program is stopped
		// even if the removal throws.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(PATH);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	void taggingConfigurationsOfTheProjectInactiveOnesOnRequest() {
		TaggingConfigurationService service = TaggingServiceFactory.getTaggingConfigurationService(PROJECT);

		// With true, only active configurations are found: keywords is found, and votes is null
		// even though it exists.
		assertEquals("keywords", service.getTaggingConfiguration("keywords", true).getName());
		assertNull(service.getTaggingConfiguration("votes", true));
		// With false, inactive configurations are found too, so votes comes back with isActive
		// false.
		assertFalse(service.getTaggingConfiguration("votes", false).isActive());
		assertNull(service.getTaggingConfiguration("unknown", false));
		// Without an argument the count is 1, the active entry only; with false it is 2.
		assertEquals(1, service.getTaggingConfigurations().size());
		assertEquals(2, service.getTaggingConfigurations(false).size());
		// A project with no entries gives an empty collection rather than null.
		assertEquals(0, TaggingServiceFactory.getTaggingConfigurationService("junitnotagging").getTaggingConfigurations(false).size());
	}

	@Test
	void tagCloudDefinitionsOfTheProject() {
		TagCloudDefinitionService service = TaggingServiceFactory.getTagCloudDefinitionService(PROJECT);

		// The definitions include the inactive votes entry, so there are 2 of them.
		assertEquals(2, service.getTagCloudDefinitions().size());
		// The stored tagging_maxunits text "5" comes back as the number 5.
		assertEquals(5, service.getTagCloudDefinition("keywords").getMaxUnits());
		assertFalse(service.getTagCloudDefinition("votes").getActive());
		assertNull(service.getTagCloudDefinition("unknown"));
	}
}
