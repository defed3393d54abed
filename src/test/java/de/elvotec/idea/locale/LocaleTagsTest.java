/*
 * Starts the program, writes one language entry below the registry's languages path and reads it
 * back as a LocaleTag from the data store's LocaleTags. The entry is fr_CA with a default display
 * name and one display name for the user locale de_DE. The test asks for the German name in
 * Germany and Austria, and for the English name of a tag built directly with only a default name.
 * stop removes the entry and then stops the program, even if the removal fails.
 */
package de.elvotec.idea.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The languages of the language management (registry reddot.idea.configuration.pathproperty.languages)
 * as the program's data store gives them: a tag with display names by user locale, the nearest
 * user locale of the same language, else the default display name.
 */
class LocaleTagsTest {

	/**
	 * Registry path of the language entries; the test entry sits below it as ".localetagstest".
	 */
	private static final String LANGUAGES = "reddot.idea.configuration.pathproperty.languages";

	private static RunningProgram program;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("locale-tags-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
	}

	@AfterAll
	static void stop() throws Exception {
		// Removes the entry written by the test; the finally part stops the program even if this
		// fails.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(LANGUAGES + ".localetagstest");
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	void languageHasDisplayNamesByUserLocale() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler language = block.getParameterHandler(LANGUAGES + ".localetagstest");
			// The language tag is the key LocaleTags is searched by, not the entry name
			// localetagstest.
			language.setParameter("language", "fr_CA");
			language.setParameter("def_display_name", "French (Canada)");
			language.setParameter("locale_names.n1.local_language", "de_DE");
			language.setParameter("locale_names.n1.local_name", "Französisch (Kanada)");
			block.commitOnCleanup();
		}
		DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
		// The tag is looked up by "fr_CA" after the registry block has closed.
		LocaleTag tag = dataStore.get(LocaleTags.class).get("fr_CA");

		assertEquals("Französisch (Kanada)", tag.getDisplayName(Locale.GERMANY));
		// de_AT has no name of its own, so the name for de_DE, the same language, is returned.
		assertEquals("Französisch (Kanada)", tag.getDisplayName(new Locale("de", "AT")));
		// A tag built with only its tag and default name has no names by user locale, so English
		// gets the default.
		assertEquals("French (Canada)", new LocaleTag("fr_CA", "French (Canada)").getDisplayName(Locale.ENGLISH));
	}
}
