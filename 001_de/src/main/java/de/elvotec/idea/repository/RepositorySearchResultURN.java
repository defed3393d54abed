/*
 * Names the lock for one repository search result: the id is the result's key, and the URN returns
 * itself as its lock URN, so locking it locks on that key.
 */
package de.elvotec.idea.repository;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

@RevisionInfo(revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $")
public class RepositorySearchResultURN extends URN implements LockURN {
  public static final String TYPE = "repositorysearchresult";
  private static final long serialVersionUID = 1L;


  public RepositorySearchResultURN(final String id) {
    super("reddot", TYPE, id);
  }

  public LockURN getLockURN() {
    return this;
  }

}
