package de.elvotec.xmaps.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content parameter handlers as the started program hands them out (DSHelperProvider creates
 * ContentParameterHandlerFactoryImpl for ContentParameterHandlerFactory, as ContentParameterHandlerFetcher
 * asks for it): values are kept per locale in the attributes of the content.
 */
class ContentParameterHandlerTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("content-parameter-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void valuesAreKeptPerLocaleAndAnEmptyValueRemovesThem() {
		// The factory comes from the running program, so start must have run first.
		ContentParameterHandlerFactory factory = DSHelperProvider.get(ContentParameterHandlerFactory.class);
		// The content is never stored. The values live on this object's attributes, which is why a
		// handler made anew for the same content and locale sees them.
		StandardContent content = BAO.StandardContent().newStandardContent((short) 1, "page.xml", "", "author");
		ContentParameterHandler german = factory.newInstance(content, Locale.GERMAN, false);

		// null: the parameter had no values before.
		assertNull(german.setParameter("color", new String[] {"rot", "blau"}));
		assertArrayEquals(new String[] {"rot", "blau"}, factory.newInstance(content, Locale.GERMAN, false).getParameterValues("color"));
		// Values set under GERMAN are not visible under ENGLISH.
		assertNull(factory.newInstance(content, Locale.ENGLISH, false).getParameterValues("color"));

		// the old values come back, an empty array removes the parameter
		assertArrayEquals(new String[] {"rot", "blau"}, german.setParameter("color", new String[0]));
		assertNull(german.getParameterValues("color"));
	}
}
