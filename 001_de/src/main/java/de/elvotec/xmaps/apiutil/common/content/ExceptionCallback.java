package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerCallbackAdapter;

/**
 * A callback object used to get some exceptions when performing an operation.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
class ExceptionCallback extends ManagerCallbackAdapter
{
   private Throwable ex;

   /**
    * get exception that has been thrown.
    * 
    * @return the exception or null
    */
   public Throwable getThrowable()
   {
      return ex;
   }

   /**
    * Stores the exception thrown.
    * 
    * @see de.elvotec.db.access.manager.ManagerCallbackAdapter#afterOperation(java.lang.Throwable)
    */
   public void afterOperation(Throwable e)
   {
      // Each call overwrites the earlier value, so only the last one is kept; the value stays null
      // if afterOperation never runs.
      this.ex = e;
   }
}
