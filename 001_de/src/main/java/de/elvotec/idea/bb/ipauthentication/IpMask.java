package de.elvotec.idea.bb.ipauthentication;

import de.elvotec.common.revision.RevisionInfo;

/**
 * One position of a dotted IPv4 address is matched by one mask.
 */
@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface IpMask {

  /**
   * Checks whether given token matches this mask.
   * 
   * @param token the token to be compared
   * @return true on match, false otherwise
   */
  boolean check(String token);
}
