package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Iterator;

import org.apache.commons.collections.IteratorUtils;

/**
 * A wrapper for a pager. It transforms the {@link de.elvotec.api.common.content.CoaContent}'s into
 * {@link CoaContentWrapperAttributeProxy}'s.
 * */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentPageWrapperAttributeProxy extends CoaContentPageWrapper {

	private static final long serialVersionUID = 1216181717648444414L;

	public CoaContentPageWrapperAttributeProxy(InternalCoaContentPage wrapped) {
		// Only iterator() changes; paging flags are forwarded unchanged.
		super(wrapped);
	}

	/** Returns an iterator over the contained {@link de.elvotec.api.common.content.CoaContent}'s,
	 * each wrapped in a {@link CoaContentWrapperAttributeProxy}. */
    @Override
    public Iterator iterator() {
		// The elements are wrapped one by one as the iteration goes, not copied in advance.
		return IteratorUtils.transformedIterator(
				super.iterator(), 
				CoaContentWrapperAttributeProxy.TRANSFORMER);
	}
	
	public static CoaContentPage unmodifiableContent(final CoaContentPage page) {
		// The page must be an InternalCoaContentPage, otherwise a ClassCastException is thrown;
		// null gives null.
		final CoaContentPage result = (page==null) ? null : new CoaContentPageWrapperAttributeProxy((InternalCoaContentPage) page);
		return result;
	}
}
