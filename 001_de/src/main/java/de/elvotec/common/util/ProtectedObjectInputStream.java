package de.elvotec.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * Object input streams that read only classes of the Java platform and of the program
 * (de.elvotec.*, com.weldero.*), so stored data cannot make the program create arbitrary
 * objects.
 */
public final class ProtectedObjectInputStream {

	/** The packages whose classes may be read. */
	public static final String FILTER = "java.**;javax.**;de.elvotec.**;com.weldero.**;!*";

	private ProtectedObjectInputStream() {
	}

	/**
	 * @return an object input stream on the stream with the class filter set
	 */
	public static ObjectInputStream newInstance(InputStream in) throws IOException {
		ObjectInputStream result = new ObjectInputStream(in);
		// The filter is set before anything is read. Patterns apply in order, "**" covers
		// subpackages, and the final "!*" rejects every class not matched before.
		result.setObjectInputFilter(ObjectInputFilter.Config.createFilter(FILTER));
		return result;
	}
}
