/*
 * Decorates a content controller so that the contents it hands out are read-only. readCoaContent
 * wraps the content through CoaContentWrapperReadOnly, and each of the six page retrieval methods
 * wraps the page through CoaContentPageWrapperReadOnlyContent. Insert, update, lock, delete and
 * the other calls are inherited unchanged from the base wrapper, which unwraps incoming contents
 * and pages. The controller flags gain CONTROLLER_READONLY.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.content.CoaContentFilter;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Wrapper for {@link CoaContentController}.
 * It returns readonly {@link InternalCoaContent} objects
 * on {@link #readCoaContent(CoaSession, String, String, int)} and all methods that retrieve a {@link CoaContentPage}.
 * 
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentControllerWrapperReadOnly
extends CoaContentControllerWrapper {
	
	public int getControllerTypeFlags() {
		return super.getControllerTypeFlags() | CoaContentControllerFactory.CONTROLLER_READONLY;
	}
	
	public CoaContentControllerWrapperReadOnly(CoaContentController wrapped) {
		// The argument must implement InternalCoaContentController, otherwise construction fails
		// with ClassCastException.
		super((InternalCoaContentController) wrapped);
	}

	public CoaContentControllerWrapperReadOnly(CoaContentController wrapped, int flags) {
		// flags is not read, so this behaves like the one-argument constructor.
		this(wrapped);
	}
	
	public CoaContentPage getFirstCoaContentPage(CoaContentPage previousPage) {
		// The base call unwraps the incoming page before the inner controller sees it. The page it
		// returns is wrapped here so its contents come out read-only.
		return CoaContentPageWrapperReadOnlyContent.unmodifiableContent(super.getFirstCoaContentPage(previousPage));
	}

	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter, int iMaxObjectsPerPage)
	throws AccessNotGrantedException {
		return CoaContentPageWrapperReadOnlyContent.unmodifiableContent(super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage));
	}

	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter, int iMaxObjectsPerPage,
			boolean optimizedResultSet, boolean restrictList) throws AccessNotGrantedException {
		return CoaContentPageWrapperReadOnlyContent.unmodifiableContent(super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage, optimizedResultSet, restrictList));
	}

	public CoaContentPage getLastCoaContentPage(CoaContentPage previousPage) {
		return CoaContentPageWrapperReadOnlyContent.unmodifiableContent(super.getLastCoaContentPage(previousPage));
	}
	
	public CoaContentPage getNextCoaContentPage(CoaContentPage previousPage) {
		return CoaContentPageWrapperReadOnlyContent.unmodifiableContent(super.getNextCoaContentPage(previousPage));
	}
	
	public CoaContentPage getPreviousCoaContentPage(CoaContentPage nextPage) {
		return CoaContentPageWrapperReadOnlyContent.unmodifiableContent(super.getPreviousCoaContentPage(nextPage));
	}
	
	public CoaContent readCoaContent(CoaSession session, String project, String path, int status) throws AccessNotGrantedException {
		// Only this read and the page methods wrap their results. createCoaContent is inherited
		// unchanged, so a content created through this controller is not wrapped by this layer.
		return CoaContentWrapperReadOnly.unmodifiable(super.readCoaContent(session, project, path, status));
	}
	
}
