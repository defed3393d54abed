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
 * It evaluates content constraints when contents are read by {@link #readCoaContent(CoaSession, String, String, int)}
 * and when content pages are retrieved.
 * <p>
 * <b>Note that content constraints are not evaluated on content insert or update.</b>
 * 
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentControllerWrapperConstraints
extends CoaContentControllerWrapper {
	
	/**
	 * flags is unused; the cast requires an InternalCoaContentController.
	 */
	public CoaContentControllerWrapperConstraints(CoaContentController wrapped, int flags) {
		super((InternalCoaContentController) wrapped);
	}
	
	public int getControllerTypeFlags() {
		return super.getControllerTypeFlags() | CoaContentControllerFactory.CONTROLLER_RESPECT_CONTENTCONSTRAINTS;
	}


	/**
	 * Retrieves a {@link CoaContent} object and evaluates the content constraints.
	 * If the evaluation returns 1, no {@link CoaContent} object will be returned.
	 */
	public CoaContent readCoaContent(CoaSession session, String project, String path, int status)
	throws AccessNotGrantedException {
		CoaContent result = null;
		CoaContent content = super.readCoaContent(session, project, path, status);
		if (content != null) {
			// Only the result 1 hides the content; every other value, including any error code,
			// lets it through.
			int constraintsCheck = content.checkCoaContentConstraints(session);
			if (constraintsCheck != 1) {
				result = content;
			}
		}
		
		return result;
	}

	/**
	 * Retrieves the first {@link CoaContentPage} without the object cache and with constraint evaluation enabled.
	 */
	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter, int iMaxObjectsPerPage)
	throws AccessNotGrantedException {
		// Forces the object cache off and constraint evaluation on.
		return super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage, false, true);
	}
	
	/**
	 * Retrieves the first {@link CoaContentPage}; constraint evaluation is always enabled,
	 * regardless of the evaluateConstraints parameter.
	 */
	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter,
			int iMaxObjectsPerPage, boolean optimizedResultset, boolean evaluateConstraints)
	throws AccessNotGrantedException {
		// The caller's optimizedResultset is still honoured.
		return super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage, optimizedResultset, true);
	}

}
