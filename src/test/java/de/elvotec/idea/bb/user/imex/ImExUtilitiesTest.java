package de.elvotec.idea.bb.user.imex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import files of the user import read again with an alternative XML declaration, as the
 * helpers do when a file cannot be parsed as it is.
 */
class ImExUtilitiesTest {

	@TempDir
	File dir;

	/** the text comes through in the encoding that the new declaration names, also above U+00FF */
	@Test
	void alternativeXmlStreamIsInTheDeclaredEncoding() throws Exception {
		File file = new File(dir, "user.xml");
		// The declaration names no encoding, so the alternative stream has to add the encoding it
		// was asked for.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n<user name=\"\u0141ukasz \u20ac\"/>\n", StandardCharsets.UTF_8);
		// Decoded as UTF-8, so Ł and € come through intact only if the stream really is in the
		// encoding its new declaration names.
		String text = new String(ImExUtilities.createAlternativeXmlStream(file, "UTF-8").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(text.contains("encoding=\"UTF-8\"") && text.contains("<user name=\"\u0141ukasz \u20ac\"/>"), text);
	}
}
