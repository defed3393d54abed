/*
 * Identifies a Session as a URN made of two fixed strings plus the session id, and acts as its own
 * LockURN.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SessionURN extends URN implements LockURN
{
  public static final String TYPE = "session";

  private static final long serialVersionUID = 1L;


  public SessionURN(Session session)
  {
    // Die Session-URN wird ueber die Id der Session identifiziert.
    super("reddot", "session", createId(session));
  }


  /**
   * A static helper is needed because instance methods cannot run before the super constructor
   * call.
   */
  private static String createId(Session session)
  {
    String result = session.getId();
    return result;
  }


  // Interface LockURN
  public LockURN getLockURN()
  {
    // Returns itself, so the lock form of this URN is the same object.
    return this;
  }
}
