/*
 * Binds one ThreadInfo to a SessionThreadValues instance so that releasing the binding drops that
 * thread's parameter handler. The resource reports itself to ResourceBinder as type
 * SESSIONTHREADVALUES.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.util.bind.ResourceBindable;
import de.elvotec.util.bind.ResourceBinderConstants;

/**
 * Bindbare Ressource, die beim Unbind den ParameterHandler des Threads aus den SessionThreadValues entfernt.
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SessionThreadValuesResource implements ResourceBindable
{

  private SessionThreadValues sessionThreadValues;

  private ThreadInfo threadInfo;

  public SessionThreadValuesResource( SessionThreadValues sessionThreadValues, ThreadInfo threadInfo)
  {
    this.sessionThreadValues = sessionThreadValues;
    this.threadInfo = threadInfo;
  }

  public void unbind()
  {
    // With a null ThreadInfo, unbind does nothing and the SessionThreadValues is left untouched.
    if (threadInfo != null)
    {
      sessionThreadValues.removeThreadParameterHandler( threadInfo);
    }
  }


  @Override
  public ResourceBinderConstants.BindableType getType()
  {
    return ResourceBinderConstants.BindableType.SESSIONTHREADVALUES;
  }

}
