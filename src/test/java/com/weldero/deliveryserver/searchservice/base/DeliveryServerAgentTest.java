/*
 * Starts a running program, writes a default date pattern, a German pattern and a language entry
 * into the registry, then checks guessLong against one expected millisecond value. Setup clears
 * the kept DateGuessDateFormats after committing, so formats built before the change are not
 * reused. Teardown removes the dateguess attribute and the language entry, and it stops the
 * program even if that removal throws. A root-locale text that fits only the German pattern must
 * give 0, so the German pattern is not applied outside its language.
 */
package com.weldero.deliveryserver.searchservice.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The date guessing of the search service (DeliveryServerAgent.guessLong, used by the dynament
 * filters): the patterns of the registry (reddot.idea.searchservice dateguess, per language
 * dateguess.&lt;language&gt;) parse a date text of that language; a text no pattern fits gives 0.
 */
class DeliveryServerAgentTest {

	/**
	 * Registry path of a language entry whose "language" parameter is set to "de"; stop removes
	 * the whole entry again.
	 */
	private static final String LANGUAGE = "reddot.idea.configuration.pathproperty.languages.deliveryserveragenttest";

	private static RunningProgram program;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("dateguess-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler("reddot.idea.searchservice").setParameter("dateguess", "yyyy-MM-dd");
			block.getParameterHandler("reddot.idea.searchservice").setParameter("dateguess.de", "dd/MM/yyyy");
			block.getParameterHandler(LANGUAGE).setParameter("language", "de");
			// The changes are written when the try-with-resources block closes at the end of the
			// try.
			block.commitOnCleanup();
		}
		// (the registry's notification that drops the kept formats comes on its own thread)
		((DBDataStore) Startup.getDiscoverSingleton().get(SingletonEnum.DBDATASTORE)).clear(DateGuessDateFormats.class);
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.idea.searchservice.dateguess");
			block.getParameterHandler().removeAttribute(LANGUAGE);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	void dateTextIsParsedByThePatternsOfItsLanguage() throws Exception {
		// Expected value parsed in the JVM default time zone with the default pattern, so
		// guessLong must give the same instant that zone gives for 1 March 2015.
		long march1 = new SimpleDateFormat("yyyy-MM-dd").parse("2015-03-01").getTime();

		assertEquals(march1, DeliveryServerAgent.guessLong("2015-03-01", Locale.ROOT));
		// "01/03/2015" read as dd/MM/yyyy is day 01, month 03, year 2015, the same instant as
		// march1.
		assertEquals(march1, DeliveryServerAgent.guessLong("01/03/2015", Locale.GERMAN));
		// A German text in the default form still parses, so the language's pattern is tried
		// alongside the default one.
		assertEquals(march1, DeliveryServerAgent.guessLong("2015-03-01", Locale.GERMAN));
		// Under Locale.ROOT only yyyy-MM-dd applies, and "01/03/2015" does not fit it, so the
		// result is 0.
		assertEquals(0, DeliveryServerAgent.guessLong("01/03/2015", Locale.ROOT));
		assertEquals(0, DeliveryServerAgent.guessLong("no date", Locale.GERMAN));
	}
}
