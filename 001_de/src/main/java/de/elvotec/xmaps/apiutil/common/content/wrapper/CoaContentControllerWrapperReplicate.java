package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;

/** A {@link CoaContentControllerWrapper} that replicates the real content of
 every <code>CoaContent</code> read by <code>readCoaContent()</code>, so the
 caller gets no "real" retrieved content objects from the cache.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentControllerWrapperReplicate extends CoaContentControllerWrapper {

	/** Creates a new <code>CoaContentControllerWrapperReplicate</code> and calls
	 {@link CoaContentControllerWrapper#CoaContentControllerWrapper(
	 de.elvotec.api.common.content.CoaContentController)}.
	 @param wrapped
	 * This controller will be used for all internal invocations.
	 */
	public CoaContentControllerWrapperReplicate(CoaContentController wrapped) {
		// The argument must be an InternalCoaContentController; any other CoaContentController
		// fails here with a ClassCastException.
		super((InternalCoaContentController) wrapped);
	}

	/** Creates a new <code>CoaContentControllerWrapperReplicate</code> and calls
	 {@link #CoaContentControllerWrapperReplicate(CoaContentController)}.
	 @param wrapped
	 * This controller will be used for all internal invocations.
	 @param controllerFlags
	 * ignored.
	 */
	public CoaContentControllerWrapperReplicate(CoaContentController wrapped, int controllerFlags) {
		// The flags are dropped, so both constructors build identical wrappers.
		this(wrapped);
	}

	/** @see de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentControllerWrapper#readCoaContent(de.elvotec.api.common.session.CoaSession,
	 java.lang.String, java.lang.String, int) */
	@Override
	public CoaContent readCoaContent(CoaSession session, String projectName, String contentPath, int status)
	        throws AccessNotGrantedException {
		// The content comes from the wrapped controller and may be null, which updateSession
		// passes through as null.
		final CoaContent content = super.readCoaContent(session, projectName, contentPath, status);
		// Passing true makes every read return a fresh CoaContentImpl over a replicated real
		// content, so changes by the caller do not reach the object the wrapped controller
		// returned.
		final CoaContent result = updateSession(session, content, true);
		return result;
	}

	/** Updates the session of the coa-content.
	 @param session
	 * the new session
	 @param content
	 * the {@link de.elvotec.api.common.content.CoaContent} to update
	 @param replicateRealContent
	 * 		if set to <code>true</code> the real content will be replicated using
	 * 		{@link de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor#defaultReplicate}.
	 * 		Otherwise the existing real content is used with the new session.
	 @return <code>CoaContentImpl</code>, or <code>null</code> if <code>content</code> is <code>null</code> */
	public static CoaContent updateSession(CoaSession session,
	                                CoaContent content,
	                                boolean replicateRealContent) {
		CoaContent result = null;

		// A null content yields null without touching the session or replicating anything.
		if(content!=null) {
			// The content must be an InternalCoaContent, otherwise a ClassCastException is thrown.
			StandardContent realContent = ((InternalCoaContent) content).getRealContent();
			if (replicateRealContent) {
				// The replica is cast back to StandardContent, so defaultReplicate must return the
				// same type it was given.
				realContent = DBReplicationVisitor.defaultReplicate(realContent);
			}

			// The result is always a new CoaContentImpl bound to the given session, whether or not
			// the real content was replicated.
			result = new CoaContentImpl( realContent, session );
		}
		return result;
	}

}
