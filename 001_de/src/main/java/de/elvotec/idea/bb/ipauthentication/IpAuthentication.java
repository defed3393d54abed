package de.elvotec.idea.bb.ipauthentication;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This object keeps the authentication information for a single configuration.<br>
 * There can be more than one configuration behind a key. All configurations behind a key will be treated with boolean OR.<br>
 * A single configuration consists of four ip masks, which must be matched with boolean AND.<br>
 * A single ip mask can be:<br>
 * <code><ul>
 * <li>Asterik mask (match any string)</li>
 * <li>Range mask (a pair: [intfrom, intto])</li>
 * <li>Number mask (match a number: e.g. 127)</li>
 * </ul></code>
 */
@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class IpAuthentication {

  /**
   * Besides trace output, a failed check on a null address is also sent to trace, per the
   * condition in authenticate.
   */
  private static Logger system_configurationLogger = LoggerFactory
      .getLogger(BasicLoggerConstants.SYSTEM_CONFIGURATION);

  /** keeps a list of ip mask arrays */
  private List/* <IpMask[]> */ipMasks;

  /** stores the host address, which is always authenticated */
  private String hostAddress;

  /**
   * Constructor.
   * 
   * @param hostAddress host address 
   */
  public IpAuthentication(String hostAddress) {
    this.hostAddress = hostAddress;
    // Starts empty; while no mask has been added, authenticate accepts every address.
    ipMasks = new ArrayList();
  }

  /**
   * Adds a mask for a single configuration.<br>
   * Example:<code>
   * <ul><li>127.x.x.x possible mask would be "127.*.*.*"</li>
   * <li>127.0.28.x possible mask would be "127.0.28.*"</li></ul></code><br>
   * etc.
   * 
   * @param mask the ip mask with ip pattern like 127.*.10-20(from-to).23
   * @return true if added, false otherwise
   */
  public boolean addMask(String mask) {
    boolean result = false;
    // The dot is escaped because split takes a regular expression; "127.*.*.*" gives four tokens.
    String[] tokens = mask.split("\\.");
    // Only masks with exactly four parts are kept; "127.*.*" or a trailing fifth part returns
    // false and adds nothing.
    if (tokens.length == 4) {
      IpMask[] masks = isValidIpMask(tokens);
      if (masks != null) {
        ipMasks.add(masks);
        result = true;
      }
    }
    return result;
  }

  /**
   * Creates the masks for the given array of string tokens split from a mask "a.b.c.d".
   * 
   * @param aMask list of ip tokens
   * @return masks for the ip tokens
   */
  private IpMask[] isValidIpMask(String[] aMask) {
    // Callers pass exactly four tokens, so this array size matches the loop and pos never exceeds
    // 3.
    IpMask[] result = new IpMask[4];

    int pos = 0;
    for (String subMask : aMask) {
      if ("*".equals(subMask)) {
        // One shared instance serves every "*" position, since the mask holds no state.
        result[pos] = asterikIpMask;
      } else {
        // Only the first '-' splits a range, so "10-20" gives from 10 and to 20.
        int minusPos = subMask.indexOf('-');
        if (minusPos == -1) {
          // Non-numeric text is converted by StringUtils.toInt and stored as whatever number that
          // yields; the mask is still added.
          result[pos] = new NumberIpMask(StringUtils.toInt(subMask));
        } else {
          result[pos] = new RangeIpMask(
              StringUtils.toInt(subMask.substring(0, minusPos)),
              StringUtils.toInt(subMask.substring(minusPos + 1)));
        }
      }
      ++pos;
    }
    return result;
  }

  /**
   * Shared asterik mask instance
   */
  private AsterikIpMask asterikIpMask = new AsterikIpMask();

  /**
   * Authenticates the given IP against the list of masks.<br>
   * Performs a boolean OR by members of list<br> 
   * Performs a boolean AND by each member of a list member when checking the tokens of an IP.<br>
   * Returns true if the list is empty or the IP equals the host address.<br>
   * 
   * @param anIP An ip prepared as a.b.c.d
   * @return true if given IP matches one of the masks
   */
  public boolean authenticate(String anIP) {
    boolean result = false;
    
    // No configured masks means no restriction, so every address, even null, is accepted.
    if (ipMasks == null || ipMasks.isEmpty()) {
      result = true;
    } else {
      if (anIP != null) {
        // The server's own host address is always accepted, before any mask is checked.
        result = anIP.equals(hostAddress);
      }
    }
    
    if (!result && anIP != null) {
      // An address that does not split into four dotted parts never matches a mask.
      String[] ipToken = anIP.split("\\.");
      if (ipToken.length == 4) {
        // The configurations are combined with OR: the first one that matches ends the search.
        for (Object element : ipMasks) {
          IpMask[] mask = (IpMask[])element;
          if (authenticate(mask, ipToken)) {
            result = true;
            break;
          }
        }
      }
    }
    
    // Logs at trace level, the result is returned unchanged.
    if (system_configurationLogger.isTraceEnabled() || (!result && anIP == null)) {
        system_configurationLogger.trace("ip authentication result (" + anIP + ", " + result + ")");
    }
    return result;
  }

  /**
   * Authenticates a single list of masks against array of ip tokens.<br>
   * Performs a boolean AND by each member of a list member when checking the tokens of an IP.<br>
   * Returns false if any of the masks does not match.<br>
   * 
   * @param aMask list of ip masks
   * @param ipToken list of tokens ip split up by ( "." )
   * @return true if all ip tokens match the given and-ready masks, false otherwise
   */
  private boolean authenticate(IpMask[] aMask, String[] ipToken) {
    // All four positions must match (AND); the loop stops at the first position that fails.
    boolean result = true;
    int i = 0;
    for (IpMask token : aMask) {
      // Position i of the mask checks position i of the address; both arrays have four entries.
      if (!token.check(ipToken[i])) {
        result = false;
        break;
      }
      ++i;
    }
    return result;
  }
}
