/*
 * Keeps one SessionParameterHandler over the CoaSession and, for each ThreadInfo from
 * ThreadCenter, a WrappedParameterHandler around that shared handler, created on first request.
 * Creating a handler also binds a SessionThreadValuesResource for that ThreadInfo with
 * ResourceBinder. Its unbind calls removeThreadParameterHandler, so a map entry lasts as long as
 * the thread's binding. setSession replaces the session inside the shared handler, and every
 * wrapped handler still refers to that same handler object.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.util.bind.ResourceBinder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Diese Klasse verwaltet die Werte der Session und haelt je Thread einen eigenen ParameterHandler.
 */
@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SessionThreadValues implements Serializable
{
  private static final long serialVersionUID = 8195272071134878556L;

  // Sperrobjekt fuer den Zugriff auf threadParameter
  private static class ThreadParameterMonitor implements Serializable{
  }

  /**
   * A private Serializable class is used as the lock instead of a plain Object, because this final
   * field is serialized with the instance and Object is not Serializable.
   */
  private final ThreadParameterMonitor threadParameterMonitor = new ThreadParameterMonitor();
  /**
   * Keys rely on ThreadInfo equality, so all calls from one thread get the same handler.
   */
  private Map<ThreadInfo,WrappedParameterHandler> threadParameter;
  private SessionParameterHandler sessionParameterHandler;


	public SessionThreadValues( CoaSession session){

		this.sessionParameterHandler = new SessionParameterHandler( session);
    threadParameter = new HashMap<ThreadInfo,WrappedParameterHandler>();
	}


  public SessionParameterHandler getSessionParameterHandler()
  {
    return this.sessionParameterHandler;
  }

  public CoaSession getSession()
  {
    return this.sessionParameterHandler.getSession();
  }

  public void setSession( CoaSession session)
  {
    this.sessionParameterHandler.setSession( session);
  }

  public int getThreadSize()
  {
    return threadParameter.size();
  }

	public WrappedParameterHandler getThreadParameterHandler()
	{
		WrappedParameterHandler result = null;
    // Lookup and insertion run under one lock, so two threads cannot both miss and overwrite each
    // other's entries in the HashMap.
    synchronized (threadParameterMonitor)
    {
		ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo();
		result = threadParameter.get(threadInfo);
   		if (result == null)
  		{
       result = new WrappedParameterHandler(sessionParameterHandler);
       result.setType(ParameterHandlerConstants.ParameterHandlerType.SESSIONVALUE);
       // The entry is stored before the binding, so the resource always finds something to remove
       // on unbind.
       threadParameter.put(threadInfo, result);
       // beim Unbind des Threads wird der Handler wieder entfernt
       ResourceBinder.getInstance().bind( threadInfo, new SessionThreadValuesResource( this, threadInfo));
  		}
    }
		return result;
	}

	/**
	 * Removing a ThreadInfo that has no entry leaves the map unchanged.
	 */
	public void removeThreadParameterHandler(ThreadInfo threadInfo)
	{
   synchronized (threadParameterMonitor)
   {
      threadParameter.remove(threadInfo);
   }
	}


}
