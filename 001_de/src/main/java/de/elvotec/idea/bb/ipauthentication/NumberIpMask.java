package de.elvotec.idea.bb.ipauthentication;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;

/**
 * This class matches with a number
 */
@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class NumberIpMask implements IpMask {

  /** the number to be checked. */
  private int number;

  /**
   * The constuctor.
   * @param number the number to be checked.
   */
  public NumberIpMask(int number) {
    // Stored as given; the value is not limited to 0 to 255.
    this.number = number;
  }

  /** (non-Javadoc)
   * @see de.elvotec.idea.bb.ipauthentication.IpMask#check(java.lang.String)
   */
  @Override
  public boolean check(String token) {
    boolean result = false;
    // The token is converted the same way as the configured mask, so two non-numeric texts may
    // convert to the same number.
    int tokenNumber = StringUtils.toInt(token);
    if (tokenNumber == number) {
      result = true;
    }
    return result;
  }
}
