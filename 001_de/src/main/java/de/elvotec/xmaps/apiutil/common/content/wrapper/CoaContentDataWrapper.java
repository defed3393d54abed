package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.common.revision.RevisionInfo;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/** This wrapper class is an implementation of the {@link CoaContentData} methods.
 It passes the method invocations to the wrapped object.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentDataWrapper implements CoaContentData {

	/** The wrapped object. */
	private final CoaContentData wrapped;

	/** Creates a new <code>CoaContentDataWrapper</code>.
	 @param wrapped
	 * The wrapped object.
	 */
	public CoaContentDataWrapper(final CoaContentData wrapped) {
		// The wrapped object is not checked for null; a null here only fails on the first
		// delegated call.
		this.wrapped = wrapped;
	}

	/** @see de.elvotec.api.common.content.CoaContentData#getEncoding() */
	@Override
	public String getEncoding() {
		// Every method delegates directly, so this class adds no behaviour of its own; subclasses
		// override selected methods to change it.
		return wrapped.getEncoding();
	}

	/** @see de.elvotec.api.common.content.CoaContentData#getLocale() */
	@Override
	public Locale getLocale() { return wrapped.getLocale(); }

	/** @see de.elvotec.api.common.content.CoaContentData#getMimeType() */
	@Override
	public String getMimeType() {
		return wrapped.getMimeType();
	}

	/** @see de.elvotec.api.common.content.CoaContentData#getSize() */
	@Override
	public long getSize() {
		return wrapped.getSize();
	}

	/** @see de.elvotec.api.common.content.CoaContentData#getStream() */
	@Override
	public InputStream getStream() {
		return wrapped.getStream();
	}

	/** @see de.elvotec.api.common.content.CoaContentData#getText() */
	@Override
	public String getText() {
		return wrapped.getText();
	}

	/** @see de.elvotec.api.common.content.CoaContentData#isText() */
	@Override public boolean isText() {
		return wrapped.isText();
	}
	
	/** @see de.elvotec.api.common.content.CoaContentData#setMimeType(String) */
	@Override
	public void setMimeType(String mimeType) {
		// Setters write through to the wrapped data, so changes are visible to every holder of the
		// wrapped object.
		wrapped.setMimeType(mimeType);
	}

	/** @see de.elvotec.api.common.content.CoaContentData#setStream(
	 java.io.InputStream, int, String) */
	@Override
	public void setStream(InputStream stream, int streamSize, String textEncoding)
	        throws UnsupportedEncodingException
	{
		// Stream, size and encoding go through unchanged, and the UnsupportedEncodingException is
		// propagated from the wrapped object.
		wrapped.setStream(stream, streamSize, textEncoding);
	}

	/** @see de.elvotec.api.common.content.CoaContentData#setText(String) */
	@Override
	public void setText(String text) {
		wrapped.setText(text);
	}
}
