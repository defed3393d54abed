/*
 * Forwards to a wrapped writer but refuses writes with an IOException while the owning
 * ConnectorParam is not editable; close and flush always pass through.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.Writer;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProtectedWriter extends Writer {

	private final ConnectorParam parent;
	private Writer protect;

	public ProtectedWriter(ConnectorParam parent, Writer protect) {
		this.protect = protect;
		this.parent = parent;
	}

	@Override
	public void close() throws IOException {
		protect.close();
	}

	@Override
	public void flush() throws IOException {
		protect.flush();
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Writer's string and single-character writes route into this method, so the check covers
		// them too.
		if (!parent.isEditable())
			throw new IOException();
		protect.write(cbuf, off, len);
	}

}
