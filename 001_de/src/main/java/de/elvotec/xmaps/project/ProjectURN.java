/*
 * Names a project by a URN built from "reddot", the type "project" and the project id.
 */
package de.elvotec.xmaps.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectURN extends URN implements LockURN {

  public static final String TYPE = "project";

  private static final long serialVersionUID = 1L;

  public ProjectURN(String id) {
    super("reddot", TYPE, id);
  }

  @Override
  public LockURN getLockURN() {
    // Returns itself, so a project's lock is keyed by the same URN as the project.
    return this;
  }
}
