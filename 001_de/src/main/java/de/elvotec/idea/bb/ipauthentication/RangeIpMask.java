package de.elvotec.idea.bb.ipauthentication;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;

/**
 * This class matches with a range
 */
@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RangeIpMask implements IpMask {

  /** low range */
  private int from;
  /** high range */
  private int to;

  /**
   * The constructor.
   * @param from low range
   * @param to high range
   */
  public RangeIpMask(int from, int to) {
    this.from = from;
    this.to = to;
  }

  /** (non-Javadoc)
   * @see de.elvotec.idea.bb.ipauthentication.IpMask#check(java.lang.String)
   */
  @Override
  public boolean check(String token) {
    boolean result = false;
    int tokenNumber = StringUtils.toInt(token);
    // Both ends count, so "10-20" accepts 10 and 20; when from is greater than to nothing matches.
    if (tokenNumber >= from && tokenNumber <= to) {
      result = true;
    }
    return result;
  }
}
