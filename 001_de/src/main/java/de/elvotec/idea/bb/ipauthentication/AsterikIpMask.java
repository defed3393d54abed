package de.elvotec.idea.bb.ipauthentication;

import de.elvotec.common.revision.RevisionInfo;

/**
 * This class matches with any string.
 */
@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class AsterikIpMask implements IpMask {

  /** (non-Javadoc)
   * @see de.elvotec.idea.bb.ipauthentication.IpMask#check(java.lang.String)
   */
  @Override
  public boolean check(String token) {
    // Every token matches, including null, an empty string or a non-numeric part, so a "*"
    // position never rejects an address.
    return true;
  }
}
