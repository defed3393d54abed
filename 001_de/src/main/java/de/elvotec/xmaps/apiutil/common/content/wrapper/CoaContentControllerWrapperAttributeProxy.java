/*
 * Decorates a content controller so that the contents it hands out are wrapped by the attribute
 * proxy wrappers. readCoaContent wraps the single content, and each of the six page retrieval
 * methods wraps the resulting page. Incoming pages and contents are still unwrapped by the base
 * class before they reach the inner controller. The class also adds CONTROLLER_USE_ATTRIBUTE_PROXY
 * to the reported controller flags.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.content.CoaContentFilter;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectExistsException;
import de.elvotec.api.exception.ObjectNotFoundException;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Wrapper for {@link CoaContentController}.
 * It returns contents wrapped by {@link CoaContentWrapperAttributeProxy}
 * on {@link #readCoaContent(CoaSession, String, String, int)} and all methods that retrieve a {@link CoaContentPage}.
 * 
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentControllerWrapperAttributeProxy
extends CoaContentControllerWrapper {
	
	public int getControllerTypeFlags() {
		return super.getControllerTypeFlags() | CoaContentControllerFactory.CONTROLLER_USE_ATTRIBUTE_PROXY;
	}
	
	public CoaContentControllerWrapperAttributeProxy(CoaContentController wrapped) {
		// The argument must implement InternalCoaContentController, otherwise construction fails
		// with ClassCastException.
		super((InternalCoaContentController) wrapped);
	}

	public CoaContentControllerWrapperAttributeProxy(CoaContentController wrapped, int flags) {
		// flags is not read, so this behaves exactly like the one-argument constructor.
		this(wrapped);
	}
	
	public void updateCoaContent(CoaSession session, CoaContent content) throws AccessNotGrantedException,
	ObjectExistsException, ObjectNotFoundException, LockNotGrantedException {
		// A two-argument update goes to the base three-argument overload with unlockcontents set
		// to true, so every plain update through this wrapper passes true as that flag to the
		// inner controller.
		super.updateCoaContent(session, content, true);
	}
	
	public CoaContentPage getFirstCoaContentPage(CoaContentPage previousPage) {
		// The base call unwraps the incoming page and asks the inner controller; only the result
		// is wrapped with the attribute proxy.
		return CoaContentPageWrapperAttributeProxy.unmodifiableContent(super.getFirstCoaContentPage(previousPage));
	}

	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter, int iMaxObjectsPerPage)
	throws AccessNotGrantedException {
		return CoaContentPageWrapperAttributeProxy.unmodifiableContent(super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage));
	}

	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter, int iMaxObjectsPerPage,
			boolean optimizedResultSet, boolean restrictList) throws AccessNotGrantedException {
		return CoaContentPageWrapperAttributeProxy.unmodifiableContent(super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage, optimizedResultSet, restrictList));
	}

	public CoaContentPage getLastCoaContentPage(CoaContentPage previousPage) {
		return CoaContentPageWrapperAttributeProxy.unmodifiableContent(super.getLastCoaContentPage(previousPage));
	}
	
	public CoaContentPage getNextCoaContentPage(CoaContentPage previousPage) {
		return CoaContentPageWrapperAttributeProxy.unmodifiableContent(super.getNextCoaContentPage(previousPage));
	}
	
	public CoaContentPage getPreviousCoaContentPage(CoaContentPage nextPage) {
		return CoaContentPageWrapperAttributeProxy.unmodifiableContent(super.getPreviousCoaContentPage(nextPage));
	}
	
	public CoaContent readCoaContent(CoaSession session, String project, String path, int status) throws AccessNotGrantedException {
		// super dispatches to the base delegation and not to another override here, so this layer
		// wraps the inner controller's content exactly once.
		return CoaContentWrapperAttributeProxy.unmodifiable(super.readCoaContent(session, project, path, status));
	}
	
}
