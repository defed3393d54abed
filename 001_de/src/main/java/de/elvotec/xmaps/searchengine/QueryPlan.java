package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.searchengine.ErrorRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A query plan is set up with queryplan items when a search executes. Each query plan item
 * encapsulates itself specific data. Problems found while planning can be added as well.
 */
@RevisionInfo (revision = "$Revision: 1.9 $",
               name = "$Name: 11.0.0.329_201201102318 $")

public class QueryPlan
{

  // Both lists are created on the first add. Until then they stay null, so hasQueries/hasProblems
  // mean "at least one added".
  List queries = null;
  List problems = null;

  /**
   * Sets a query plan item to the queryplan.
   * @param query query plan item
   * @see #addProblem(ErrorRecord)
   */
  public void addQuery( QueryPlanItem query )
  {
    if ( queries == null )
      queries = new ArrayList();
    queries.add( query );
  }

  /**
   * Checks whether a filled query plan exists.
   * @return true query plan exists, otherwise false.
   */
  public boolean hasQueries()
  {
    return queries != null;
  }

  /**
   * Number of query plan items.
   * @return number ranges from 0
   */
  public int nrOfQueries()
  {
    return queries == null ? 0 : queries.size();
  }

  /**
   * A List of query plan items.
   * @return List of query plan items
   */
  public List getQueryList()
  {
    // With no queries, this returns a new empty list, and adding to it changes nothing here.
    // Otherwise it returns the live internal list.
    return queries == null ? new ArrayList() : queries;
  }

  /**
   * Sets a problem to a queryplan.
   * @param   problem  a {@link de.elvotec.dbaccess.xmaps.searchengine.ErrorRecord} that describes a problem
   * @see  #addQuery(QueryPlanItem)
   */
  public void addProblem( ErrorRecord problem )
  {
    if ( problems == null )
      problems = new ArrayList();
    problems.add( problem );
  }

  /**
   * Checks whether a query plan has at least one problem.
   * @return true if at least one problem exists, otherwise false.
   */
  public boolean hasProblems()
  {
    return problems != null;
  }

  /**
   * Number of problems within a query plan
   * @return number ranges from 0
   */
  public int nrOfProblems()
  {
    return problems == null ? 0 : problems.size();
  }

   /**
     * A {@code List} containing error messages.
     * @return List of {@link de.elvotec.dbaccess.xmaps.searchengine.ErrorRecord}
     */
   public List getProblemList()
  {
    // Same rule as getQueryList: an unconnected empty list when there are no problems, otherwise
    // the live internal list.
    return problems == null ? new ArrayList() : problems;
  }

}
