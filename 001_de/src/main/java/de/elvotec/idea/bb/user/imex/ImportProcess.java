package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;

/**
 * Supertype of the import processes
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class ImportProcess extends AuthenticatedSchedulable
{
  /**
   * Left to subclasses to set; both priorities start at 0 until a setter is called.
   */
  protected int terminationPriority;
  private int processPriority;
  protected boolean reportWritten = false;

  @Override
  public int getTerminationPriority()
  {
    return terminationPriority;
  }

  @Override
  public void setTerminationPriority( final int terminationPriority )
  {
    this.terminationPriority = terminationPriority;
  }

  /**
   * InitMethod
   */
  public abstract void init();


  /**
   * Standard lease interval is 1 minute
   */
  @Override
  public long getPreferredLeaseInterval()
  {
    // 60000 ms, that is one minute.
    return 60000;
  }

  @Override
  public int getProcessPriority()
  {
    return processPriority;
  }

  @Override
  public void setProcessPriority( final int processPriority )
  {
    this.processPriority = processPriority;
  }

  /**
   * Names are not stored; getName always comes from the process info.
   */
  @Override
  public void setName( final String name )
  {
    // ignore but implement method
  }

  /**
   * Returns the process name of the process info, or an empty String if there is none.
   */
  @Override
  public String getName()
  {
    if ( getProcessInfo() != null )
    {
      return getProcessInfo().getProcessName();
    }
    else
    {
      return "";
    }
  }

  @Override
  public abstract boolean equals( Object obj );

  /**
   * Throw {@link UnsupportedOperationException}
   */
  @Override
  public int hashCode()
  {
    // Throwing keeps imports out of hash-based collections, since subclasses define equals without
    // a matching hash code.
    throw new UnsupportedOperationException();
  }

  protected void runPreConditions()
  {
    // no pre-conditions by default
  }

  protected void runPostConditions()
  {
    // no post-conditions by default
  }

  /**
   * Import processes use the StandardUserImEx task queue.
   */
  @Override
  public String getTaskQueue()
  {
    // All imports share this single queue name.
    return "StandardUserImEx";
  }

  public boolean isReportWritten()
  {
    return reportWritten;
  }

  public void setReportWritten( final boolean reportWritten )
  {
    this.reportWritten = reportWritten;
  }
}
