package de.elvotec.idea.bb.user.imex;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entity resolver for parsing the user import files without validation: every external entity,
 * the DTD among them, resolves to an empty document, so nothing is fetched from outside.
 */
public class NoOpEntityResolver implements EntityResolver {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// An empty reader rather than null, because with null the SAX parser would open the system
		// id itself.
		InputSource source = new InputSource(new StringReader(""));
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}
}
