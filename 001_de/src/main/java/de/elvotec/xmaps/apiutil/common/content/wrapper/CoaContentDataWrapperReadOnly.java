package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.common.revision.RevisionInfo;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/** This wrapper class doesn't allow to write data to an underlying {@link
 CoaContentData}. This means all calls to {@link #setMimeType(String)}, {@link
 #setStream(InputStream, int, String)} and {@link #setText(String)} on this class
 will result in an {@link UnsupportedOperationException}. The original object
 won't be changed either.
 @see CoaContentDataWrapper
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentDataWrapperReadOnly extends CoaContentDataWrapper {

	/** Text for the instance of {@link UnsupportedOperationException}. */
	private static final String IS_READONLY = "CoaContentData is readonly";

	/** Creates a new <code>CoaContentDataWrapperReadOnly</code> and calls
	 {@link CoaContentDataWrapper#CoaContentDataWrapper(CoaContentData)}.
	 @param wrapped The wrapped object.
	 */
	public CoaContentDataWrapperReadOnly(CoaContentData wrapped) {
		super(wrapped);
	}

	/** @see de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentDataWrapper#setMimeType(String) */
	@Override
	public void setMimeType(String mimeType) {
		// Rejects the write before it can reach the wrapped data, so the wrapped object stays
		// unchanged.
		throw new UnsupportedOperationException(IS_READONLY);
	}

	/** @see de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentDataWrapper#setStream(
	 java.io.InputStream, int, String) */
	@Override
	public void setStream(InputStream stream, int streamSize, String textEncoding)
	        throws UnsupportedEncodingException
	{
		// Throws even for a null stream; arguments are never inspected.
		throw new UnsupportedOperationException(IS_READONLY);
	}

	/** @see de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentDataWrapper#setText(String) */
	@Override
	public void setText(String text) {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	/** Use this {@link org.apache.commons.collections.Transformer} as
	 * replacement for the method {@link #unmodifiable(CoaContentData)} to
	 * transform a {@link CoaContentData} into an unmodifiable {@link
	 * CoaContentData}. */
	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	public static class Transformer implements org.apache.commons.collections.Transformer {

		@Override
		public Object transform(final Object object) {
			// The argument must be a CoaContentData or null; null gives null because unmodifiable
			// handles it.
			return CoaContentDataWrapperReadOnly.unmodifiable((CoaContentData)object);
		}
	}

	/** Use this {@link org.apache.commons.collections.Transformer} to transform a
	 {@link CoaContentData} within an {@link java.util.Iterator} to an unmodifiable
	 {@link CoaContentData}. */
	public static org.apache.commons.collections.Transformer TRANSFORMER = new Transformer();

	/** Returns an unmodifiable reference to the given {@link CoaContentData}.
	 @param data
	 * The reference to transform. @return An unmodifiable CoaContentData.
	 */
	public static CoaContentData unmodifiable(final CoaContentData data) {
		// Null stays null rather than being wrapped, so callers must still check the result. Each
		// call creates a new wrapper, even if the data is already read-only.
		final CoaContentData result = (data==null) ? null : new CoaContentDataWrapperReadOnly(data);
		return result;
	}
}
