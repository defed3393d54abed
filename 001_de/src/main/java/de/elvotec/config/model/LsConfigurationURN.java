/*
 * Names the liveserver configuration settings as one lockable resource. Every instance is built
 * from the same constructor arguments, and each instance returns itself as its own lock URN.
 */
package de.elvotec.config.model;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * Liveserver URN for configuration settings.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $"
)
public class LsConfigurationURN extends URN implements LockURN {

  public static final String TYPE = "lsconfiguration";

  private static final long serialVersionUID = 1L;

  public LsConfigurationURN() {
    super("reddot", LsConfigurationURN.TYPE, LsConfigurationURN.TYPE);
  }

  public LockURN getLockURN() {
    return this;
  }

}
