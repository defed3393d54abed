/*
 * Base for sessions that expose three views of one session: the real Session, a wrapped
 * AbstractCoaSession, and the CoaSession contract itself. Subclasses also run an IoletRequest
 * directly and report an integer session type.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;

import java.io.Serializable;

/**
 * Basisklasse der Sessions, die eine reale Session und eine gewrappte CoaSession liefern.
 */
@RevisionInfo(revision = "$Revision: 1.15 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractSession implements Serializable, CoaSession
{
	private static final long serialVersionUID = -6446346658847053075L;

	public abstract Session getRealSession();

	public abstract AbstractCoaSession getWrappedSession();

	/**
	 * Implementations may throw any checked Exception, so callers must handle failure themselves.
	 */
	public abstract IoletResponse executeIoletRequestUnsynchronized(IoletRequest request) throws Exception;

	public abstract int getSessionType();

}
