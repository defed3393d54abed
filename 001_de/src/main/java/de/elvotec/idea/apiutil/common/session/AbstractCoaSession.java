package de.elvotec.idea.apiutil.common.session;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.user.CoaUser;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.AbstractSession;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.log.Console;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpSession;

/**
 * Das ist die Superklasse fuer Sessions, die an Anwender der COA
 * weitergereicht werden. Sie enthaelt eine wrapped Session (Implementierung
 * Session) und reicht die folgenden Verhalten an diese weiter:
 * <ol>
 * <li>Getter/Setter von Attributen
 * <li>setTimeout
 * <li>getTimeout
 * <li>assignUserTrusted in den Ausfuehrungen mit und ohne Spezifikation
 * <li>assignUser in den Ausfuehrungen mit und ohne Spezifikation
 * </ol>
 */
@RevisionInfo(revision = "$Revision: 1.27 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractCoaSession extends AbstractSession {

	private static final long serialVersionUID = 4829217213609460542L;

	/** Wrapped session. */
	private Session wrappedSession;
	
	/**
	 * Every delegating method below goes through getRealSession(), so any of them throws
	 * NullPointerException until setRealSession has been called.
	 */
	@Override
	public final Session getRealSession() {
		return wrappedSession;
	}
	
	/**
	 * Subclass constructors call this right after super(), so the wrapper is bound to its inner
	 * session before it is handed out.
	 */
	public final void setRealSession(final Session sessionToWrap) {
		wrappedSession = sessionToWrap;
	}

	/**
	 * Returns the wrapper itself, not the inner session, so callers keep the COA-facing object.
	 */
	@Override
	public final AbstractCoaSession getWrappedSession() {
		return this;
	}

	@Override
	public final IoletResponse executeIoletRequest(IoletRequest request)
			throws Exception {
		return getRealSession().executeIoletRequest(request);
	}

	/**
	 * Same delegation as executeIoletRequest, but goes to the inner session's unsynchronized
	 * variant.
	 */
	@Override
	public final IoletResponse executeIoletRequestUnsynchronized(
			IoletRequest request) throws Exception {
		// the current session runs its requests unsynchronized anyway
		return getRealSession().executeIoletRequest(request);
	}

	/**
	 * Returns the id that has been set for this session object.
	 */
	@Override
	public final String getId() {
		return getRealSession().getId();
	}
	
	/**
	 * Returns the locale that has been set for this session object.
	 */
	@Override
	public final Locale getLocale() {
		return getRealSession().getLocale();
	}

	/**
	 * Returns the System Login Name that has been set for this session object.
	 */
	@Override
	public final String getLogin() {
		return getRealSession().getLogin();
	}

	/**
	 * Alters an attribute of the wrapped session.
	 */
	@Override
	public final Serializable setAttribute(final String name, final Serializable value)
	{
		return getRealSession().setAttribute(name, value);
	}

	/**
	 * Returns an attribute of the wrapped session.
	 */
	@Override
	public final Serializable getAttribute(final String name)
	{
		return getRealSession().getAttribute(name);
	}

	/**
	 * Removes an attribute of the wrapped session
	 * and returns the result of the wrapped session.
	 */
	@Override
	public final Serializable removeAttribute(final String name)
	{
		return getRealSession().removeAttribute(name);
	}

	/**
	 * Marks the wrapped session as invalid.
	 */
	public final void invalidate()
	{
		// the current session's invalidate only marks it as invalid
		getRealSession().invalidate();
	}

	/**
	 * Sets the session timeout
	 */
	public final int setTimeout(final int timeoutInSecs)
	{
		return getRealSession().setTimeout(timeoutInSecs);
	}

	/**
	 * Returns the session timeout
	 */
	public final int getTimeout()
	{
		return getRealSession().getTimeout();
	}

	/**
	 * Returns the enumeration of attribute keys
	 *
	 * @return The Enumeration of attribute keys
	 */
	@Override
	public final Enumeration getAttributeKeysEnumeration()
	{
		return getRealSession().getAttributeKeysEnumeration();
	}

	/**
	 * The assignUser and assignUserTrusted overloads are not final, unlike the methods above, so a
	 * subclass may override them.
	 */
	@Override
	public int assignUserTrusted(String userLogin, String directoryService) {
		return getRealSession().assignUserTrusted(userLogin, directoryService);
	}

	@Override
	public int assignUserTrusted(String userLogin, String directoryService,
								 String project, int sessionMultiplicityType) {
		return getRealSession().assignUserTrusted(userLogin, directoryService, project, sessionMultiplicityType);
	}


	@Override
	public int assignUserTrusted(String userLogin) {
		return getRealSession().assignUserTrusted(userLogin);
	}

	@Override
	public int assignUser(String userLogin, String pwd) {
		return getRealSession().assignUser(userLogin, pwd);
	}

	@Override
	public int assignUser(String userLogin, String pwd, String directoryService) {
		return getRealSession().assignUser(userLogin, pwd, directoryService);
	}

	@Override
	public int assignUser(String userLogin, String pwd, String directoryService,
										   String project, int sessionMultiplicityType) {
		return getRealSession().assignUser(userLogin, pwd, directoryService, project, sessionMultiplicityType);
	}

	/**
	 * This overload is not supported. The stack trace is printed to Console.err before the throw,
	 * so every call leaves a trace in the log even when the caller catches the exception.
	 */
	public int assignUser(String userLogin, String pwd, boolean encrypted) {
		UnsupportedOperationException e = new UnsupportedOperationException();
		e.printStackTrace(Console.err);
		throw e;
	}

	@Override
	public CoaUser getCoaUser() {
		return getRealSession().getCoaUser();
	}

	@Override
	@Deprecated
	public HttpSession getHttpSession() {
		return getRealSession().getHttpSession();
	}

	/**
	 * Registers the inner session, not this wrapper, under the COA entry point.
	 */
	public void registerThread(Thread thread){
		ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.COA, this.wrappedSession,thread);
	}
	/**
	 * Unregistering needs only the thread, with no session argument.
	 */
	public void unregisterThread(Thread thread){
		ThreadCenter.getInstance().unregisterThread(thread);
	}
}
