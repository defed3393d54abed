package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Iterator;

/** Internal representation of the {@link CoaContentPage}. Each method invocation
 is delegated to the underlying {@link InternalCoaContentPage}.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentPageWrapper implements InternalCoaContentPage {

	/**
	 * Declared because InternalCoaContentPage instances are serialized; the subclasses reuse this
	 * same value.
	 */
	private static final long serialVersionUID = 1216181717648444414L;

	/** The wrapped object. */
	private final InternalCoaContentPage wrapped;

	/**
	 @param wrapped
	 * the wrapped object
	 */
	public CoaContentPageWrapper(InternalCoaContentPage wrapped) {
		// No null check; a null page only fails on the first delegated call.
		this.wrapped = wrapped;
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator iterator() {
		// The items are returned unwrapped here; subclasses override this method to wrap them.
		return wrapped.iterator();
	}

	/* (non-Javadoc)
	 * @see de.elvotec.api.common.content.CoaContentPage#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return wrapped.hasNext();
	}

	/* (non-Javadoc)
	 * @see de.elvotec.api.common.content.CoaContentPage#hasPrevious()
	 */
	@Override
	public boolean hasPrevious() {
		return wrapped.hasPrevious();
	}

	/* (non-Javadoc)
	 * @see de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContentPage#getWrappedCoaContentPage()
	 */
	@Override
	public CoaContentPage getWrappedCoaContentPage() {
		// Returns the inner page of the wrapped object rather than the wrapped object itself, so
		// stacked wrappers resolve to the same base page.
		return wrapped.getWrappedCoaContentPage();
	}

	

}
