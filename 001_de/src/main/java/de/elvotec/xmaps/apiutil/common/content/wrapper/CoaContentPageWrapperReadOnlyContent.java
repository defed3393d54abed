package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Iterator;

import org.apache.commons.collections.IteratorUtils;

/**
 * A wrapper for a pager. It transforms the {@link de.elvotec.api.common.content.CoaContent}'s into
 * {@link CoaContentWrapperReadOnly}'s.
 * */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentPageWrapperReadOnlyContent extends CoaContentPageWrapper {

	private static final long serialVersionUID = 1216181717648444414L;

	public CoaContentPageWrapperReadOnlyContent(InternalCoaContentPage wrapped) {
		// Only iterator() changes; paging flags are forwarded unchanged.
		super(wrapped);
	}

	/** Returns an iterator over the contained {@link de.elvotec.api.common.content.CoaContent}'s,
	 * which are not modifiable. */
    @Override
    public Iterator iterator() {
		// Each item is wrapped read-only as it is reached. Removal through the iterator is not
		// blocked here.
		return IteratorUtils.transformedIterator(
				super.iterator(), 
				CoaContentWrapperReadOnly.TRANSFORMER);
	}
	
	public static CoaContentPage unmodifiableContent(final CoaContentPage page) {
		// The page must be an InternalCoaContentPage, otherwise a ClassCastException is thrown;
		// null gives null.
		final CoaContentPage result = (page==null) ? null : new CoaContentPageWrapperReadOnlyContent((InternalCoaContentPage) page);
		return result;
	}
}
