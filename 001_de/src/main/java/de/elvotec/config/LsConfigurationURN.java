/*
 * Names the live server configuration resource with a URN built only from fixed strings, and acts
 * as its own lock URN.
 */
package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * Resource urn
 */

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class LsConfigurationURN extends URN implements LockURN {

  // constants ----------------------------------------------------------------

  /**
   * resource type
   */
  public static final String TYPE = "lsconfiguration";


  /**
   * constructor
   */
  public LsConfigurationURN() {
    // Each instance gets the same constant arguments, so no instance carries state of its own.
    super("reddot", TYPE, TYPE);
  }


  /**
   * interface LockURN
   */
  public LockURN getLockURN() {
    // No separate lock URN is built; this same object is returned.
    return this;
  }
}
